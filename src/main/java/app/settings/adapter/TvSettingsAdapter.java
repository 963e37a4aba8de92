/*
 * Fills one TextView, settings_item_title, per menu title; the two-argument constructor uses the
 * TV row, and the three-argument one takes any layout, which lets subclasses change only the row.
 */
package app.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.matrix.store4k.R;

import java.util.Vector;

/**
 * The settings menu titles, one row each (TV rows).
 */
public class TvSettingsAdapter extends ArrayAdapter<String> {
    public Vector<String> titles;
    public int rowLayout;

    public TvSettingsAdapter(Context context, Vector<String> titles) {
        this(context, R.layout.settings_item_tv, titles);
    }

    /**
     * titles is the same vector ArrayAdapter holds, so a change to it alters both the row count
     * and the text that getView reads by position.
     */
    public TvSettingsAdapter(Context context, int rowLayout, Vector<String> titles) {
        super(context, rowLayout, titles);
        this.titles = titles;
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.settings_item_title)).setText(titles.get(position));
        return convertView;
    }
}
