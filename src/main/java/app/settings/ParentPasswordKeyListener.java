package app.settings;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.SettingActivity;

/**
 * Keys on a password field of a settings page: LEFT goes back to the settings menu, ENTER or DOWN
 * lets the page move focus on (to the field still missing, or to the send button).
 */
public class ParentPasswordKeyListener implements View.OnKeyListener {
    public final Fragment fragment;
    public final Runnable next;

    public ParentPasswordKeyListener(ParentalControlFragment fragment) {
        this.fragment = fragment;
        this.next = fragment::validatePasswords;
    }

    public ParentPasswordKeyListener(HideCategoriesFragment fragment) {
        this.fragment = fragment;
        this.next = fragment::focusNext;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            ((SettingActivity) fragment.getActivity()).focusMenu();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            next.run();
        }
        return false;
    }
}
