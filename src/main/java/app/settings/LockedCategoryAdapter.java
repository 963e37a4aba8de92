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

/**
 * Lists category names and shows a lock icon next to locked ones.
 */
public class LockedCategoryAdapter extends ArrayAdapter<String> {

    public Context context;
    public Vector<String> the_categories;


    public LockedCategoryAdapter(Context context, Vector<String> the_categories) {
        super(context, R.layout.text_item33, the_categories);
        this.context = context;
        this.the_categories = the_categories;

    }

    /**
     * A new row is inflated for every position; convertView is never reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.text_item33, parent, false);

        // 3. Get title & lock icon views from the rowView
        TextView txtTitle = (TextView) rowView.findViewById(R.id.cat_name);
        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.movie_lock);


        // 4. Set the text for textView
        txtTitle.setText(the_categories.get(position));

        try {

            // Lock state comes from AppData.lockMap keyed by the category name: a
            // missing entry or 0 hides the icon, any other value shows it. Errors are only logged,
            // leaving the icon as the layout defines it.
            if (AppData.lockMap.get(the_categories.get(position)) != null) {
                if (AppData.lockMap.get(the_categories.get(position)) != 0) {
                    imgIcon.setVisibility(View.VISIBLE);
                } else {
                    imgIcon.setVisibility(View.GONE);
                }
            } else {
                imgIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;

    }

}
