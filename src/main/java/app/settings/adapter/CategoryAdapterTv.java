package app.settings.adapter;

import android.content.Context;

import com.matrix.store4k.R;

import java.util.List;

/**
 * Live category names on a TV: larger rows, same cat_name id. (The simple name CategoryAdapter in
 * this package is the HideCat block list, hence the full name below.)
 */
public class CategoryAdapterTv extends app.settings.adapters.CategoryAdapter {

    public CategoryAdapterTv(Context context, List<String> names) {
        super(context, names, R.layout.category_item_tv);
    }
}
