package app.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.matrix.store4k.R;

import java.util.Vector;

import app.settings.AppConfig;
import app.settings.db.CategoryBlockStore;

/**
 * The category names of one section on the hide-categories screens, each with its blocked state
 * from CategoryBlockStore (key AppConfig.contactEmail + name; type live → catptable, vod →
 * movieptable, series → seriesptable). A row binds what its layout has: cat_checkbox (text = the
 * name, checked = not blocked), or cat_name with the cat_img picture ("allowit"/allow_pic when
 * allowed, "lockit"/lock_pic when blocked).
 */
public class CategoryAdapter extends ArrayAdapter<String> {
    public Vector<String> names;
    public int rowLayout;
    public String type;

    public CategoryAdapter(Context context, int rowLayout, Vector<String> names, String type) {
        super(context, rowLayout, names);
        this.names = names;
        this.rowLayout = rowLayout;
        this.type = type;
    }

    public String table() {
        if (type.equals("live")) {
            return "catptable";
        } else if (type.equals("vod")) {
            return "movieptable";
        }
        return "seriesptable";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        String name = names.get(position);
        boolean blocked;
        CategoryBlockStore store = new CategoryBlockStore(getContext());
        try {
            blocked = store.getBlocked(table()).contains(AppConfig.contactEmail + name);
        } finally {
            store.close();
        }
        CheckBox checkBox = convertView.findViewById(R.id.cat_checkbox);
        if (checkBox != null) {
            checkBox.setText(name);
            checkBox.setChecked(!blocked);
        }
        TextView nameView = convertView.findViewById(R.id.cat_name);
        if (nameView != null) {
            nameView.setText(name);
        }
        ImageView picture = convertView.findViewById(R.id.cat_img);
        if (picture != null) {
            picture.setContentDescription(blocked ? "lockit" : "allowit");
            picture.setBackgroundResource(blocked ? R.drawable.lock_pic : R.drawable.allow_pic);
        }
        return convertView;
    }
}
