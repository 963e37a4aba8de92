/*
 * Lets the user choose between two live-screen styles with a pair of checkboxes. The choice is
 * saved under "Livemainscreen" in "LiveScreenPreferences", as "Livescreenclassic" for the lite box
 * or "Livescreennormal" for the general box. onCreateView selects a TV, tablet or phone layout and
 * inflates it. It then attaches key listeners that return focus to SettingActivity's menu, checks
 * the box for the stored value, and attaches click listeners that save the clicked option and
 * clear the other box. Everything runs in one try block, so a failure is printed and the method
 * returns the view built so far, or null if inflation was not reached.
 */
package app.settings.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class ChangeLiveScreenFragment extends Fragment {

    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = null;
        try {
            // isTablet comes from a boolean resource, so it follows the configuration's resource
            // qualifiers.
            this.isTablet = getResources().getBoolean(R.bool.isTablet);
            this.displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
            int activeLayout;
            UiModeManager uiManager = (UiModeManager) this.requireActivity().getSystemService(Context.UI_MODE_SERVICE);

            // TV layout first, then tablet, then phone
            if (HomeActivity.isTvDevice(uiManager, this.displayMetrics.densityDpi)) {
                // The TV test wins over isTablet, so a TV that also reports isTablet gets the TV
                // layout.
                activeLayout = R.layout.fragment_change_live_screen_tv;
            }
            else if (isTablet) {
                activeLayout = R.layout.fragment_change_live_screen;
            }
            else {
                activeLayout = R.layout.fragment_change_live_screen_mobile;
            }

            // attachToRoot is false because the fragment manager attaches the returned view to
            // parent.
            rootView = layoutInflater.inflate(activeLayout, parent, false);
            final CheckBox liteCheckBox = rootView.findViewById(R.id.lite_checkbox);
            final CheckBox generalCheckBox = rootView.findViewById(R.id.general_checkbox);

            // D-pad left or up returns focus to the settings menu
            liteCheckBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // 21 is KeyEvent.KEYCODE_DPAD_LEFT and 0 is ACTION_DOWN, so the menu is
                    // focused once per press rather than also on release.
                    if (keyCode == 21 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    // 19 is KeyEvent.KEYCODE_DPAD_UP; the lite box answers both left and up, so
                    // either press leaves it for the menu.
                    if (keyCode == 19 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    return false;
                }
            });

            generalCheckBox.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyPressed, KeyEvent event) {
                    // The general box reacts only to D-pad up on key down; D-pad left on it is not
                    // sent to the menu.
                    if (keyPressed == 19 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    // Returning false leaves the event unconsumed, so default focus movement still
                    // happens.
                    return false;
                }
            });


            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("LiveScreenPreferences", 0);
            // The default "Livescreennormal" means a first run shows the general box checked; any
            // other unknown stored string checks neither box.
            String currentScreenSelected = sharedPreferences.getString("Livemainscreen", "Livescreennormal");
            Log.d("FragmentChangeLiveScree", "onCreateView: " + currentScreenSelected);

            // The click listeners are attached below, and setChecked from code does not fire
            // OnClickListener anyway, so restoring the state writes nothing back.
            if (currentScreenSelected.equals("Livescreenclassic"))
                liteCheckBox.setChecked(true);
            if (currentScreenSelected.equals("Livescreennormal"))
                generalCheckBox.setChecked(true);

            liteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    liteCheckBox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("LiveScreenPreferences", 0);
                    SharedPreferences.Editor spe = sharedPreferences.edit();
                    spe.putString("Livemainscreen", "Livescreenclassic");
                    // commit() saves synchronously, before the other box is cleared.
                    spe.commit();
                    // Clearing the other box keeps one box checked, matching the single stored
                    // string.
                    if (generalCheckBox.isChecked())
                        generalCheckBox.setChecked(false);
                }
            });

            generalCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    generalCheckBox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("LiveScreenPreferences", 0);
                    SharedPreferences.Editor spe = sharedPreferences.edit();
                    spe.putString("Livemainscreen", "Livescreennormal");
                    spe.commit();
                    if (liteCheckBox.isChecked())
                        liteCheckBox.setChecked(false);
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
