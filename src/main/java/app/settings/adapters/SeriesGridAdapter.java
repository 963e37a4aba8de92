package app.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.settings.AppData;
import app.settings.adapters.VodGridAdapter.CellHolder;
import app.settings.model.SeriesItem;

import java.util.Vector;

/**
 * Xtream series as a poster grid: cover, name and a star when the series' id is in
 * AppData.favouriteIds. Cell layouts: category_text_item96 (phone, tablet),
 * category_text_item_box_poster (box) or category_text_item_android_tv_poster (TV).
 */
public class SeriesGridAdapter extends ArrayAdapter<SeriesItem> {

    public int cellLayout;

    public SeriesGridAdapter(Context context, int cellLayout, Vector<SeriesItem> series) {
        super(context, cellLayout, series);
        this.cellLayout = cellLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(cellLayout, parent, false);
        SeriesItem item = getItem(position);
        CellHolder.of(convertView).show(getContext(), item.imageUrl, item.name, AppData.favouriteIds.contains(item.streamId));
        return convertView;
    }
}
