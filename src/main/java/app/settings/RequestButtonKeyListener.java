package app.settings;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.SettingActivity;

/**
 * D-pad LEFT on a settings page's button hands focus back to the settings menu.
 */
public class RequestButtonKeyListener implements View.OnKeyListener {
    public final Fragment fragment;

    public RequestButtonKeyListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            ((SettingActivity) fragment.getActivity()).focusMenu();
        }
        return false;
    }
}
