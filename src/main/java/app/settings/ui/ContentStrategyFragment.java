/*
 * Stores how content is loaded, chosen through two exclusive checkboxes. The value is saved under
 * "contenttype" in "sortContentPreferences", as "loadonruntime" for p1Box or "loadallinone" for
 * p2Box. onCreateView picks a TV, tablet or phone layout and inflates it outside the try block.
 * Inside the try it restores the checked box from preferences and wires the listeners. Each click
 * saves its value, shows a long restart hint and clears the other box, and D-pad left hands focus
 * to SettingActivity's menu. A click does not reload any content itself; the toast asks for a
 * restart.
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

public class ContentStrategyFragment extends Fragment {
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // isTablet is read from a boolean resource, so it tracks the resource qualifiers of the
        // current configuration.
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        int activeLayout;
        UiModeManager uiManager = (UiModeManager) this.requireActivity().getSystemService(Context.UI_MODE_SERVICE);

        // TV layout first, then tablet, then phone
        if (HomeActivity.isTvDevice(uiManager, this.displayMetrics.densityDpi)) {
            // The TV test comes before isTablet, so a TV that also reports isTablet uses this
            // layout.
            activeLayout = R.layout.fragment_content_strategy_androidtv;
        }
        else if (isTablet) {
            activeLayout = R.layout.fragment_content_strategy;
        }
        else {
            activeLayout = R.layout.fragment_content_strategy_mobile;
        }

        // Inflated before the try, so a layout failure reaches the caller instead of being
        // printed.
        final View rootView = layoutInflater.inflate(activeLayout, parent, false);

        try {
            final CheckBox p1Box = rootView.findViewById(R.id.p1_checkbox);
            final CheckBox p2Box = rootView.findViewById(R.id.p2_checkbox);
            SharedPreferences prefs = requireActivity().getSharedPreferences("sortContentPreferences", 0);
            // The default "loadallinone" checks p2Box when nothing is stored; a value matching
            // neither string leaves both boxes unchecked.
            String currentContentType = prefs.getString("contenttype", "loadallinone");

            if (currentContentType.equals("loadonruntime")) p1Box.setChecked(true);
            if (currentContentType.equals("loadallinone")) p2Box.setChecked(true);

            // D-pad left returns focus to the settings menu
            p1Box.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyPressed, KeyEvent event) {
                    // 21 is KeyEvent.KEYCODE_DPAD_LEFT and 0 is ACTION_DOWN; returning false keeps
                    // the default key handling.
                    if (keyPressed == 21 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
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
                    SharedPreferences prefs = requireActivity().getSharedPreferences("sortContentPreferences", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("contenttype", "loadonruntime");
                    // commit() writes synchronously, so the value is stored before the toast
                    // appears.
                    edit.commit();
                    // The restart hint shows on every click, even when the clicked option was
                    // already selected, because nothing compares it with the old value.
                    Toast.makeText(requireActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes_recommended), Toast.LENGTH_LONG).show();
                    // Clearing the other box keeps one box checked, matching the single stored
                    // value.
                    if (p2Box.isChecked()) {
                        p2Box.setChecked(false);
                    }
                }
            });

            p2Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p2Box.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences prefs = requireActivity().getSharedPreferences("sortContentPreferences", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("contenttype", "loadallinone");
                    edit.commit();
                    // The toast text and length are the same as for p1Box, so both choices give
                    // the same restart hint.
                    Toast.makeText(requireActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes_recommended), Toast.LENGTH_LONG).show();
                    if (p1Box.isChecked()) {
                        p1Box.setChecked(false);
                    }
                }
            });


        } catch (Exception e) {
            // Errors in finding the boxes or wiring the listeners are printed, and the already
            // inflated view is still returned.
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
