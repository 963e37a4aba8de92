/*
 * Adapts a vector of strings to list rows, each showing its string in the row's label view.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.matrix.store4k.R;

import java.util.Vector;

public class StringListAdapter extends ArrayAdapter<String>
{

    public Context context;
    public Vector<String> items;

    public StringListAdapter(Context context, Vector<String> items) {
        super(context, R.layout.category_text_item24, items);

        this.context = context;
        this.items=items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call without reusing convertView; the text comes from the
        // items vector kept here, the same vector passed to the superclass.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.category_text_item24, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setText(items.get(position));
        return rowView;
    }
}
