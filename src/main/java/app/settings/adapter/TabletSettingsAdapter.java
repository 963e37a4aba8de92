package app.settings.adapter;

import android.content.Context;

import com.matrix.store4k.R;

import java.util.Vector;

/**
 * The settings menu titles with the tablet row.
 */
public class TabletSettingsAdapter extends TvSettingsAdapter {

    public TabletSettingsAdapter(Context context, Vector<String> titles) {
        super(context, R.layout.settings_item, titles);
    }
}
