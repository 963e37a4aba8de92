/*
 * Turns a click on a live screen's search button into a call of that screen's showSearchDialog.
 * Each constructor accepts one host screen type and stores a method reference bound to that host
 * in showSearchDialog. As a result, onClick needs no knowledge of which screen it serves.
 */
package app.settings.listener;

import android.view.View;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcTvPlayerActivity;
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
        // The reference captures this host object, so the listener keeps the screen reachable for
        // as long as the button holds the listener.
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(ONIjkTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

    public SearchClickListener(OVlcTvPlayerActivity host) {
        showSearchDialog = host::showSearchDialog;
    }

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
        // The clicked view is not used. Every constructor sets the field, so the call reaches the
        // host given at construction, unless the public field has since been reassigned.
        showSearchDialog.run();
    }
}
