/*
 * Shows two mutually exclusive checkboxes for the auto-boot option and stores the choice under
 * "currentbootornot" in the "setautobootoption" preferences, as "setyes" for p1Box or "setno" for
 * p2Box. onCreateView picks a TV, tablet or phone layout and inflates it. It then checks the box
 * that matches the stored value and wires click listeners that save the new value and uncheck the
 * other box. Key listeners send D-pad left back to SettingActivity's menu, so the fragment must be
 * hosted by that activity for the cast in those listeners to succeed.
 */
package app.settings.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class AutoBootFragment extends Fragment {
    /**
     * Filled from the default display in onCreateView and read there only for densityDpi; it is
     * null until the first view is created.
     */
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Read from a boolean resource, so the value follows the resource qualifiers of the
        // current configuration.
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        int activeLayout;
        UiModeManager uiManager = (UiModeManager) this.requireActivity().getSystemService(Context.UI_MODE_SERVICE);

        // TV layout first, then tablet, then phone
        if (HomeActivity.isTvDevice(uiManager, this.displayMetrics.densityDpi)) {
            // The TV test runs before isTablet, so a device that is both a TV and a tablet gets
            // the TV layout.
            activeLayout = R.layout.fragment_auto_boot_up_tv;
        }
        else if (isTablet) {
            activeLayout = R.layout.fragment_auto_boot_up;
        }
        else {
            activeLayout = R.layout.fragment_auto_boot_up_mobile;
        }

        // attachToRoot is false because the fragment manager adds the returned view to parent
        // itself.
        final View rootView = layoutInflater.inflate(activeLayout, parent, false);

        // Any exception while finding the boxes or reading preferences is printed, and the
        // inflated view is still returned, possibly without listeners.
        try {
            final CheckBox p1Box = rootView.findViewById(R.id.p1_checkbox);
            final CheckBox p2Box = rootView.findViewById(R.id.p2_checkbox);
            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("setautobootoption", 0);
            // The default is an empty string, which matches neither test below, so on first use
            // both boxes start unchecked; a stored "setno" checks only p2Box.
            String currentSet = sharedPreferences.getString("currentbootornot", "");

            if (currentSet.equals("setyes")) p1Box.setChecked(true);
            if (currentSet.equals("setno")) p2Box.setChecked(true);

            // D-pad left returns focus to the settings menu
            p1Box.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View param1View, int keyPressed, KeyEvent event) {
                    // 21 is KeyEvent.KEYCODE_DPAD_LEFT and 0 is ACTION_DOWN, so focusMenu runs
                    // once per press and not again on release; returning false leaves the event
                    // unconsumed, so normal key handling still runs.
                    if (keyPressed == 21 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    return false;
                }
            });

            p2Box.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View param1View, int keyPressed, KeyEvent event) {
                    if (keyPressed == 21 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    return false;
                }
            });

            p1Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1Box.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("setautobootoption", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("currentbootornot", "setyes");
                    // commit() writes synchronously, so the value is saved before the other box is
                    // cleared.
                    editor.commit();
                    // Clearing the other box keeps at most one box checked, matching the single
                    // stored string; the click listener does not run when setChecked is called
                    // from code.
                    if (p2Box.isChecked()) {
                        p2Box.setChecked(false);
                    }
                }
            });

            p2Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p2Box.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("setautobootoption", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("currentbootornot", "setno");
                    editor.commit();
                    if (p1Box.isChecked()) {
                        p1Box.setChecked(false);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

}
