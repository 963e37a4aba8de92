/*
 * Re-enables focus and clicks on a ChangeBackgroundFragment's twelve wallpaper tiles, reading the
 * tile fields when it runs rather than when it is built.
 */
package app.settings;

import android.widget.ImageView;

/**
 * Makes the wallpaper tiles focusable and clickable again (the reverse of setViewsUnfocusable).
 */
public class FocusResetTask implements Runnable {
    public final ChangeBackgroundFragment fragment;

    public FocusResetTask(ChangeBackgroundFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Collects all twelve fields so that one loop treats every tile the same way.
        ImageView[] tiles = {fragment.backgroundView1, fragment.backgroundView2, fragment.backgroundView3,
                fragment.backgroundView4, fragment.backgroundView5, fragment.backgroundView6,
                fragment.backgroundView7, fragment.backgroundView8, fragment.backgroundView9,
                fragment.backgroundView10, fragment.backgroundView11, fragment.backgroundView12};
        for (ImageView tile : tiles) {
            // A null tile is skipped instead of throwing, so the remaining tiles are still
            // restored.
            if (tile != null) {
                tile.setFocusable(true);
                tile.setClickable(true);
            }
        }
    }
}
