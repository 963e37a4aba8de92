/*
 * Turns a vector of programmes into list rows that each hold one epg_text line; the public
 * constructor picks epg_item, the protected one lets a subclass choose its own layout, and getView
 * inflates that layout only when no recycled row is passed in.
 */
package app.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.settings.model.EpgItem;

import com.matrix.store4k.R;

import java.util.Vector;

/**
 * The short EPG of the highlighted channel, one row per programme: "startTime - endTime  title".
 */
public class EpgAdapter extends ArrayAdapter<EpgItem> {

    public int rowLayout;

    public EpgAdapter(Vector<EpgItem> programs, Context context) {
        this(programs, context, R.layout.epg_item);
    }

    /** For the TV subclass: another row layout holding epg_text. */
    protected EpgAdapter(Vector<EpgItem> programs, Context context, int rowLayout) {
        // The vector goes straight to ArrayAdapter, so getItem and the row count read it directly.
        super(context, rowLayout, programs);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // Example: start "20:00", end "21:00" and title "News" give "20:00 - 21:00  News", with
        // two spaces before the title.
        EpgItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.epg_text)).setText(item.startTime + " - " + item.endTime + "  " + item.title);
        return convertView;
    }
}
