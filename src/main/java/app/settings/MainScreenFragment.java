/*
 * Settings page for choosing the home screen style, grid or italic, with two checkboxes kept
 * mutually exclusive. The choice lives in the MainScreenPreferences file under key stbmainscreen
 * and defaults to stbmainscreengrid. Each click saves its value with commit, shows a toast asking
 * for a restart and unchecks the other box. D-pad up on either box, and left on the grid box,
 * returns focus to the SettingActivity menu. Inflation and wiring share one try block, so a
 * failure is only logged and the method can then return null.
 */
package app.settings;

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

public class MainScreenFragment extends Fragment {


    public DisplayMetrics displayMetrics;


    public boolean isTablet;

    public MainScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            getArguments().getString("param1");
            getArguments().getString("param2");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // Inflation sits inside the try as well, so if it throws, view stays null and null is
        // returned.
        try {

            isTablet = getResources().getBoolean(R.bool.isTablet);
            displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The TV check wins over isTablet, so a TV always gets the TV layout.
            if (HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
                view = inflater.inflate(R.layout.fragment_change_main_screen_tv, container, false);
            } else
            if(isTablet){
                view = inflater.inflate(R.layout.fragment_change_main_screen, container, false);
            }else{
                view = inflater.inflate(R.layout.fragment_change_main_screen_mobile, container, false);

            }

            final CheckBox grid_checkbox = (CheckBox) view.findViewById(R.id.grid_checkbox);
            final CheckBox italic_checkbox = (CheckBox) view.findViewById(R.id.italic_checkbox);



            // Both branches only move focus; returning false leaves the key to the checkbox's
            // normal handling. The cast requires the host activity to be a SettingActivity.
            grid_checkbox.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        SettingActivity activity = (SettingActivity) getActivity();
                        activity.focusMenu();
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        SettingActivity activity = (SettingActivity) getActivity();
                        activity.focusMenu();
                    }
                    return false;
                }
            });

            // The italic box reacts only to up; left gets no special handling here.
            italic_checkbox.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        SettingActivity activity = (SettingActivity) getActivity();
                        activity.focusMenu();
                    }
                    return false;
                }
            });


            // With no saved value, including after ClearCacheFragment empties this file, the grid
            // box starts checked. An unknown value leaves both boxes unchecked.
            SharedPreferences prefs = getActivity().getSharedPreferences("MainScreenPreferences", Context.MODE_PRIVATE);
            String str = prefs.getString("stbmainscreen", "stbmainscreengrid");
            if (str.equals("stbmainscreengrid")) {
                grid_checkbox.setChecked(true);
            }
            if (str.equals("stbmainscreenitalic")) {
                italic_checkbox.setChecked(true);
            }

            grid_checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    grid_checkbox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences prefs = getActivity().getSharedPreferences("MainScreenPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("stbmainscreen", "stbmainscreengrid");
                    editor.commit();

                    // The toast appears on every click, even when grid was already the saved
                    // choice.
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes), Toast.LENGTH_LONG).show();
                    if (italic_checkbox.isChecked()) {
                        italic_checkbox.setChecked(false);
                    }

                }
            });
            italic_checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mirrors the grid handler, saving stbmainscreenitalic and unchecking the grid
                    // box.
                    italic_checkbox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences prefs = getActivity().getSharedPreferences("MainScreenPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("stbmainscreen", "stbmainscreenitalic");
                    editor.commit();

                    Toast.makeText(getActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes), Toast.LENGTH_LONG).show();
                    if (grid_checkbox.isChecked()) {
                        grid_checkbox.setChecked(false);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

}
