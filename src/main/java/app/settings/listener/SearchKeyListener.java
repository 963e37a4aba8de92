package app.settings.listener;

import android.view.KeyEvent;
import android.view.View;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.OIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.ONIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.OVlcTvPlayerActivity;

/**
 * Keys on the live screens' search button: none is consumed, so the D-pad's own focus search
 * moves off the button to the lists. One constructor per host screen.
 */
public class SearchKeyListener implements View.OnKeyListener {

    // Xtream box screens (OldLiveTv)
    public SearchKeyListener(OIjkTvPlayerActivity host) {
    }

    public SearchKeyListener(ONIjkTvPlayerActivity host) {
    }

    public SearchKeyListener(OVlcTvPlayerActivity host) {
    }

    // M3U box screens with the category panel (LiveTv)
    public SearchKeyListener(M3uTvBoxExoTvPlayerActivity host) {
    }

    public SearchKeyListener(M3uTvBoxIjkTvPlayerActivity host) {
    }

    public SearchKeyListener(M3uTvBoxVlcTvPlayerActivity host) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }
}
