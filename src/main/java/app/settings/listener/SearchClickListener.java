package app.settings.listener;

import android.view.View;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcTvPlayerActivity;

/**
 * The Search button of a live screen: opens the host's search dialog.
 */
public class SearchClickListener implements View.OnClickListener {
    /** The host's showSearchDialog, set by each host's constructor. */
    public Runnable showSearchDialog;

    // M3U box screens (LiveTv)
    public SearchClickListener(M3uTvBoxExoNormalTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(M3uTvBoxExoTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(M3uTvBoxIjkNormalTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(M3uTvBoxIjkTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(M3uTvBoxVlcNormalTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(M3uTvBoxVlcTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    @Override
    public void onClick(View view) {
        showSearchDialog.run();
    }
}
