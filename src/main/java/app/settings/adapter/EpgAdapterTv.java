package app.settings.adapter;

import android.content.Context;

import app.settings.model.EpgItem;

import com.matrix.store4k.R;

import java.util.Vector;

/** The short EPG on a TV: larger rows. */
public class EpgAdapterTv extends EpgAdapter {

    public EpgAdapterTv(Vector<EpgItem> programs, Context context) {
        super(programs, context, R.layout.epg_item_tv);
    }
}
