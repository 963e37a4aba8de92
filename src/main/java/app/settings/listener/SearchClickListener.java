package app.settings.listener;

import android.view.View;

import com.dalvaria.meplayerib4k.OldLiveTv.OIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.ONIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.OVlcTvPlayerActivity;

/**
 * The live screens' search button: a click opens the host's search dialog. One constructor per
 * host screen.
 */
public class SearchClickListener implements View.OnClickListener {
    /** Opens the host's search dialog. */
    public Runnable showSearchDialog;

    // Xtream box screens (OldLiveTv)
    public SearchClickListener(OIjkTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(ONIjkTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(OVlcTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    @Override
    public void onClick(View view) {
        showSearchDialog.run();
    }
}
