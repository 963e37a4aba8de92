/*
 * Shows a settings page with one button that opens the device's system Settings screen. The layout
 * is picked once in onCreateView: TV when HomeActivity.isTvDevice says so, otherwise tablet or
 * mobile by the isTablet resource. Pressing D-pad left on the button hands focus to the menu of
 * the hosting SettingActivity, so the fragment works only inside that activity.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class AllSettingsFragment extends Fragment {

    /**
     * Read from the R.bool.isTablet resource, so the resource qualifiers of the current
     * configuration decide it.
     */
    public boolean isTablet;
    public DisplayMetrics displayMetrics;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        // Must run before the inflate below, because densityDpi from these metrics is an input to
        // the TV check.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the _tv layout when HomeActivity.isTvDevice returns true. Otherwise isTablet picks the
        // tablet or mobile layout.
        View view = inflater.inflate(HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.fragment_all_settings_tv : isTablet ? R.layout.fragment_all_settings : R.layout.fragment_all_settings_mobile, container, false);

        Button butn = view.findViewById(R.id.open_all_settings_btn);
        butn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings.ACTION_SETTINGS is the platform action for the top-level system
                // Settings screen; request code 0 tags the result.
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            }
        });

        butn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of DPAD_LEFT calls focusMenu(), so one press triggers it once. The
                // cast requires the host activity to be a SettingActivity.
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN){

                    ((SettingActivity)getActivity()).focusMenu();

                }

                // Returning false leaves the key unconsumed, so default focus handling still runs
                // after focusMenu().
                return false;
            }
        });




        return  view;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restore.
     */
    public AllSettingsFragment() {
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
}
