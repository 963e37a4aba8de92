package app.settings.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.matrix.store4k.R;

import java.util.List;

/**
 * Live category names (Favourite, History/Recent, then the categories). The box screens read the
 * row's cat_name back when a row is highlighted.
 */
public class CategoryAdapter extends ArrayAdapter<String> {

    public CategoryAdapter(Context context, List<String> names) {
        this(context, names, R.layout.category_item);
    }

    /** For the TV subclass: the same rows with another row layout holding cat_name. */
    protected CategoryAdapter(Context context, List<String> names, int rowLayout) {
        super(context, rowLayout, R.id.cat_name, names);
    }
}
