/*
 * Chooses between two hide-categories activities by device type and starts the chosen one by class
 * name inside the app's package.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.dalvaria.meplayerib4k.HomeActivity;

/**
 * Opens the hide-categories screen: the phone one on a phone, otherwise the TV/tablet one.
 * Started by class name.
 */
public class HideCategoriesClickListener implements View.OnClickListener {
    public final HideCategoriesFragment fragment;

    public HideCategoriesClickListener(HideCategoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Context context = fragment.requireActivity();
        // TV detection uses HomeActivity.isTvDevice with the UI mode service and the fragment's
        // screen density.
        boolean tv = HomeActivity.isTvDevice((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE), fragment.displayMetrics.densityDpi);
        // The phone screen is picked only when the device is neither a tablet nor a TV; e.g.
        // isTablet false and tv false gives HideMobileCatActivity.
        String screen = !fragment.isTablet && !tv ? "HideMobileCatActivity" : "HideCatActivity";
        try {
            fragment.startActivity(new Intent().setClassName(context, "com.dalvaria.meplayerib4k." + screen));
        } catch (Exception e) {
            Log.d("HideCategoriesClick", "cannot open " + screen + ": " + e);
        }
    }
}
