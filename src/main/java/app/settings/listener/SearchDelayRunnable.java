package app.settings.listener;

import android.view.View;

import com.dalvaria.meplayerib4k.OldLiveTv.OIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.ONIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.OVlcTvPlayerActivity;

import java.util.function.Supplier;

/**
 * Posted by the live screens a moment after they start: shows their search button, which starts
 * invisible, and makes it focusable. One constructor per host screen.
 */
public class SearchDelayRunnable implements Runnable {
    /** The host's search button, read when the runnable runs. */
    public Supplier<View> searchButton;

    // Xtream box screens (OldLiveTv)
    public SearchDelayRunnable(OIjkTvPlayerActivity host) {
        searchButton = () -> host.searchButton;
    }

    public SearchDelayRunnable(ONIjkTvPlayerActivity host) {
        searchButton = () -> host.searchButton;
    }

    public SearchDelayRunnable(OVlcTvPlayerActivity host) {
        searchButton = () -> host.searchButton;
    }

    @Override
    public void run() {
        View button = searchButton.get();
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setFocusable(true);
        }
    }
}
