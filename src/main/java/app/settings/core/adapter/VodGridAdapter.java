package app.settings.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.settings.AppData;
import app.settings.adapters.VodGridAdapter.CellHolder;
import app.settings.model.Channel2;

import java.util.Vector;

/**
 * M3U movies or series as a poster grid: logo, name and a star when the name is in
 * AppData.favouriteNames. Cell layouts: category_text_item95 (box), category_text_item96 (phone,
 * tablet) or category_text_item_androidtv (TV).
 */
public class VodGridAdapter extends ArrayAdapter<Channel2> {

    public int cellLayout;

    public VodGridAdapter(Context context, int cellLayout, Vector<Channel2> entries) {
        super(context, cellLayout, entries);
        this.cellLayout = cellLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(cellLayout, parent, false);
        Channel2 entry = getItem(position);
        CellHolder.of(convertView).show(getContext(), entry.logo, entry.name, AppData.favouriteNames.contains(entry.name));
        return convertView;
    }
}
