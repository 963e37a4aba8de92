/*
 * Settings page for picking the player used for live streams, shown as three checkboxes that
 * behave like radio buttons. The choice is one string in the liveplayerPreferences1 file under key
 * liveappplayer1, and liveexoplayer1 is the default when nothing is saved. Each click checks its
 * own box, saves its value with commit and unchecks the other two. Pressing left on the Android
 * box returns focus to the SettingActivity menu. The layout is picked TV first, then tablet, then
 * phone.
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

public class LivePlayerOptionsFragment extends Fragment {


    public DisplayMetrics displayMetrics;

    public boolean isTablet;


    public LivePlayerOptionsFragment() {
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

        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        View view = null;

        // The TV check wins over isTablet, as in the other settings pages.
        if (HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            view =inflater.inflate(R.layout.fragment_live_player_options_tv, container, false);
        }else if(isTablet){
            view =inflater.inflate(R.layout.fragment_live_player_options, container, false);

        }else{
            view = inflater.inflate(R.layout.fragment_live_player_options_mobile, container, false);
        }

        // An exception while wiring the checkboxes is only logged, and the inflated view is still
        // returned, possibly without some listeners.
        try {

            final CheckBox android_player_checkbox = (CheckBox) view.findViewById(R.id.android_player_checkbox);
            final CheckBox exo_player_checkbox = (CheckBox) view.findViewById(R.id.exo_player_checkbox);
            final CheckBox vlc_player_checkbox = (CheckBox) view.findViewById(R.id.vlc_player_checkbox);

            // With nothing saved, including after ClearCacheFragment empties this file, the exo
            // box shows checked. A stored value that matches none of the three strings leaves all
            // boxes unchecked.
            SharedPreferences prefs2 = getActivity().getSharedPreferences("liveplayerPreferences1", Context.MODE_PRIVATE);
            String str2 = prefs2.getString("liveappplayer1", "liveexoplayer1");
            if (str2.equals("liveandroidplayer1")) {
                android_player_checkbox.setChecked(true);

            }

            if (str2.equals("liveexoplayer1")) {
                exo_player_checkbox.setChecked(true);

            }


            if (str2.equals("livevlcplayer1")) {
                vlc_player_checkbox.setChecked(true);
            }



            // Returning false lets the checkbox still handle the key in its usual way; the menu
            // focus is added on top of that. The cast requires the host activity to be a
            // SettingActivity.
            android_player_checkbox.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Testing ACTION_DOWN makes the focus move happen once per press, not again on
                    // key release.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        SettingActivity activity = (SettingActivity) getActivity();
                        activity.focusMenu();

                    }

                    return false;
                }
            });

            android_player_checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    android_player_checkbox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences prefs = getActivity().getSharedPreferences("liveplayerPreferences1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("liveappplayer1", "liveandroidplayer1");
                    // commit writes to disk before the other boxes are unchecked, so the choice is
                    // saved when the handler returns.
                    editor.commit();

                    // Unchecking the other two keeps exactly one box checked, matching the single
                    // saved value.
                    if (exo_player_checkbox.isChecked()) {
                        exo_player_checkbox.setChecked(false);
                    }
                    if (vlc_player_checkbox.isChecked()) {
                        vlc_player_checkbox.setChecked(false);
                    }


                }
            });
            // Same steps as the Android box, saving liveexoplayer1 instead.
            exo_player_checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    exo_player_checkbox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences prefs = getActivity().getSharedPreferences("liveplayerPreferences1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("liveappplayer1", "liveexoplayer1");
                    editor.commit();

                    if (vlc_player_checkbox.isChecked()) {
                        vlc_player_checkbox.setChecked(false);
                    }

                    if (android_player_checkbox.isChecked()) {
                        android_player_checkbox.setChecked(false);
                    }

                }
            });

            // Same steps again, saving livevlcplayer1 and clearing the other two boxes.
            vlc_player_checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    vlc_player_checkbox.setChecked(true); // a click on the chosen box leaves it chosen
                    SharedPreferences prefs = getActivity().getSharedPreferences("liveplayerPreferences1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("liveappplayer1", "livevlcplayer1");
                    editor.commit();

                    if (android_player_checkbox.isChecked()) {
                        android_player_checkbox.setChecked(false);
                    }

                    if (exo_player_checkbox.isChecked()) {
                        exo_player_checkbox.setChecked(false);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }




}
