/*
 * Picks between a normal and a modern live TV type, saved under "ltt_key" in the "ltt_pref_file"
 * preferences as "ltt_set_normal" or "ltt_set_modern". onCreateView chooses a TV, tablet or phone
 * layout and inflates it. It then checks the box for the stored mode, or the normal box when
 * nothing is stored, and wires two listeners on each box. Clicks save the mode, show a restart
 * notice and clear the other box, and D-pad left returns focus to SettingActivity's menu. Unlike
 * the other settings screens, the toast is shown before the value is written.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class LiveTvTypeFragment extends Fragment {
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // isTablet follows a boolean resource, so its value depends on the configuration's
        // resource qualifiers.
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        int activeLayout;
        UiModeManager uiManager = (UiModeManager) this.requireActivity().getSystemService(Context.UI_MODE_SERVICE);

        // TV layout first, then tablet, then phone
        if (HomeActivity.isTvDevice(uiManager, this.displayMetrics.densityDpi)) {
            // The TV test runs first, so a TV that also reports isTablet gets the TV layout.
            activeLayout = R.layout.fragment_live_tv_type_tv;
        }
        else if (isTablet) {
            activeLayout = R.layout.fragment_live_tv_type;
        }
        else {
            activeLayout = R.layout.fragment_live_tv_typ_mobile;
        }

        // Inflated outside the try, so an inflation failure propagates to the caller rather than
        // being printed.
        final View rootView = layoutInflater.inflate(activeLayout, parent, false);

        try {

            final CheckBox p1Box = rootView.findViewById(R.id.p1_checkbox);
            final CheckBox p2Box = rootView.findViewById(R.id.p2_checkbox);
            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("ltt_pref_file", 0);
            // The default "ltt_set_normal" makes a first run show p1Box checked; for example, a
            // stored "ltt_set_modern" checks only p2Box.
            String currentLiveTvTypeMode = sharedPreferences.getString("ltt_key", "ltt_set_normal");

            // A stored string matching neither mode leaves both boxes unchecked.
            if (currentLiveTvTypeMode.equals("ltt_set_normal")) p1Box.setChecked(true);
            if (currentLiveTvTypeMode.equals("ltt_set_modern")) p2Box.setChecked(true);

            // D-pad left returns focus to the settings menu
            p1Box.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyPressed, KeyEvent event) {
                    // 21 is KeyEvent.KEYCODE_DPAD_LEFT and 0 is ACTION_DOWN, so focusMenu runs
                    // once per press.
                    if (keyPressed == 21 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    // Returning false leaves the event unconsumed, so the default key handling
                    // still runs.
                    return false;
                }
            });

            p2Box.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyPressed, KeyEvent event) {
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
                    // The try in onCreateView does not cover this listener when it runs later, so
                    // an exception here is not caught by that block.
                    Toast.makeText(requireActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes), Toast.LENGTH_SHORT).show();
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("ltt_pref_file", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ltt_key", "ltt_set_normal");
                    // commit() writes synchronously, so the mode is stored before the other box is
                    // cleared.
                    editor.commit();
                    // Unchecking the other box keeps one box checked, matching the single stored
                    // mode.
                    if (p2Box.isChecked()) {
                        p2Box.setChecked(false);
                    }
                }
            });

            p2Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p2Box.setChecked(true); // a click on the chosen box leaves it chosen
                    // The same notice as for p1Box, shown on every click even when modern was
                    // already selected.
                    Toast.makeText(requireActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes), Toast.LENGTH_SHORT).show();
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("ltt_pref_file", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ltt_key", "ltt_set_modern");
                    editor.commit();
                    if (p1Box.isChecked()) {
                        p1Box.setChecked(false);
                    }
                }
            });

        } catch (Exception e) {
            // Errors in finding the boxes or wiring the listeners are printed, and the inflated
            // view is still returned.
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
