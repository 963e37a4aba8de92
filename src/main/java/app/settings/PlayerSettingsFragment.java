/*
 * Settings screen for choosing one of three video players. The choice is stored as "appplayer" in
 * the private "playerPreferences" SharedPreferences, with "vodexoplayer" as the default when
 * nothing is saved. When the view is built, the box matching the saved value is checked. Each
 * box's click handler writes its own value with a synchronous commit and unchecks the other two,
 * so the boxes act as a single choice. The layout differs for TV, tablet and phone.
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

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class PlayerSettingsFragment extends Fragment {
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    public PlayerSettingsFragment() {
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        /*Applying Layout depends on devices like mobile,TV,tablet*/
        int layoutId = HomeActivity.isTvDevice((UiModeManager) requireActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.fragment_video_player_tv : isTablet ? R.layout.fragment_video_player : R.layout.fragment_video_player_mobile;
        View v = inflater.inflate(layoutId, container, false);
        // If a box is missing from the chosen layout or any setup step throws, the catch prints
        // the error and the view is returned without some or all of its listeners.
        try{
            CheckBox localPlayerCheckBox = (CheckBox) v.findViewById(R.id.android_player_checkbox);
            CheckBox exoPlayerCheckBox = (CheckBox) v.findViewById(R.id.exo_player_checkbox);
            CheckBox vlcPlayerCheckBox = (CheckBox) v.findViewById(R.id.vlc_player_checkbox);
            SharedPreferences preferences = requireActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);
            // A stored value that is not one of the three strings leaves every box unchecked.
            String value = preferences.getString("appplayer","vodexoplayer");
            if (value.equals("vodijkplayer"))
                localPlayerCheckBox.setChecked(true);
            if (value.equals("vodexoplayer"))
                exoPlayerCheckBox.setChecked(true);
            if (value.equals("vodvlcplayer"))
                vlcPlayerCheckBox.setChecked(true);
            // Only this box sends DPAD_LEFT back to the menu. The cast requires requireActivity() to be a
            // SettingActivity.
            localPlayerCheckBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        //handle left navigation
                        ((SettingActivity)requireActivity()).focusMenu();
                    }

                    return false;
                }
            });
            localPlayerCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    localPlayerCheckBox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences.Editor editor = requireActivity().getSharedPreferences("playerPreferences",Context.MODE_PRIVATE).edit();
                    editor.putString("appplayer","vodijkplayer");
                    // commit writes to storage before returning, so the new value is saved before
                    // the other boxes change.
                    editor.commit();
                    // The listeners capture the three local boxes. Unchecking the other two is
                    // what keeps at most one box checked.
                    if (exoPlayerCheckBox.isChecked())
                        exoPlayerCheckBox.setChecked(false);
                    if (vlcPlayerCheckBox.isChecked())
                        vlcPlayerCheckBox.setChecked(false);
                }
            });
            exoPlayerCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exoPlayerCheckBox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences.Editor editor = requireActivity().getSharedPreferences("playerPreferences",Context.MODE_PRIVATE).edit();
                    editor.putString("appplayer","vodexoplayer");
                    // Same pattern as the first box: save first, then clear the other two.
                    editor.commit();
                    if (vlcPlayerCheckBox.isChecked())
                        vlcPlayerCheckBox.setChecked(false);
                    if (localPlayerCheckBox.isChecked())
                        localPlayerCheckBox.setChecked(false);
                }
            });
            vlcPlayerCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vlcPlayerCheckBox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences.Editor editor = requireActivity().getSharedPreferences("playerPreferences",Context.MODE_PRIVATE).edit();
                    editor.putString("appplayer","vodvlcplayer");
                    // Same pattern as the first box, storing "vodvlcplayer".
                    editor.commit();
                    if (localPlayerCheckBox.isChecked())
                        localPlayerCheckBox.setChecked(false);
                    if (exoPlayerCheckBox.isChecked())
                        exoPlayerCheckBox.setChecked(false);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        return v;
    }

}
