/*
 * When no recycled view is given, inflates the phone-size category row, then writes the item at
 * that position into its label TextView; items and context are inherited from StringListAdapter
 * and set through its constructor.
 */
package app.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.StringListAdapter;

import com.matrix.store4k.R;

import java.util.Vector;

/**
 * Movie and series category names on a phone: StringListAdapter's rows in the phone size.
 */
public class CategoryListAdapter extends StringListAdapter {

    public CategoryListAdapter(Context context, Vector<String> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has this layout, so only its text is reset.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.category_text_item24_mobile, parent, false);
        ((TextView) convertView.findViewById(R.id.label)).setText(items.get(position));
        return convertView;
    }
}
