/*
 * Adapts a vector of LockableItem entries to rows that show each item's title and a lock icon
 * whose visibility follows the item's lockState.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.matrix.store4k.R;

import java.util.Vector;

public class LockableItemAdapter extends ArrayAdapter<LockableItem>
{

    public Context context;
    public Vector<LockableItem> items;

    public LockableItemAdapter(Context context, Vector<LockableItem> items) {
        super(context, R.layout.category_text_item21, items);

        this.context = context;
        this.items=items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused; text and lock state
        // are read from the items vector kept here, which is the same vector handed to the
        // superclass.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.category_text_item21, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        ImageView lockIcon =(ImageView)rowView.findViewById(R.id.movie_lock);
        textView.setText(items.get(position).title);
        // Only a lockState of exactly 0 hides the icon; any other value, negatives included, shows
        // it.
        if(items.get(position).lockState==0)
            lockIcon.setVisibility(View.GONE);
        else
            lockIcon.setVisibility(View.VISIBLE);


        return rowView;
    }
}
