package app.settings.listener;

import android.view.KeyEvent;
import android.view.View;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcTvPlayerActivity;

/**
 * Keys on the Search button of a live screen: none is taken, so the default D-pad focus search
 * moves off the button.
 */
public class SearchKeyListener implements View.OnKeyListener {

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
