package app.settings.adapter;

import android.content.Context;

import com.matrix.store4k.R;

import java.util.Vector;

/**
 * The settings menu titles with the phone row.
 */
public class MobileSettingsAdapter extends TvSettingsAdapter {

    public MobileSettingsAdapter(Context context, Vector<String> titles) {
        super(context, R.layout.settings_item_mobile, titles);
    }
}
