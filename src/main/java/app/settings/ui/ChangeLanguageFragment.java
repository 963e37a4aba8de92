/*
 * Lists the app languages and applies the one the user picks. loadLanguages fills the languages
 * vector with display names and codes. onCreateView then picks a TV, tablet or phone layout, plus
 * a matching row layout for LanguageAdapter. A row click saves that entry's code under
 * "stblanguageis" in "stblanguagepref", shows a restart hint, passes the code to
 * LocaleHelper.setLocale and recreates the activity. D-pad left on the list returns focus to
 * SettingActivity's menu, which requires that activity as host.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.locale.LocaleHelper;
import app.settings.adapter.LanguageAdapter;
import app.settings.model.LanguageEntry;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

import java.util.Vector;

public class ChangeLanguageFragment extends Fragment {

    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    /**
     * Row positions from the list are used as indexes into this vector, so its order decides which
     * code each row saves.
     */
    public Vector<LanguageEntry> languages = new Vector<>();
    public LanguageAdapter adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clears first so that each onCreateView call rebuilds exactly three entries instead of
     * appending duplicates.
     */
    public final void loadLanguages() {
        languages.clear();
        languages.add(new LanguageEntry("English", "en"));
        languages.add(new LanguageEntry("Arabic", "ar"));
        languages.add(new LanguageEntry("Germany", "de"));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Stays null if a step before inflation throws, and the catch below then lets the method
        // return null.
        View rootView = null;
        try {
            loadLanguages();
            this.isTablet = getResources().getBoolean(R.bool.isTablet);
            this.displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
            int activeLayout;
            UiModeManager uiManager = (UiModeManager) this.requireActivity().getSystemService(Context.UI_MODE_SERVICE);

            // TV layout first, then tablet, then phone
            if (HomeActivity.isTvDevice(uiManager, this.displayMetrics.densityDpi)) {
                // The TV test runs before isTablet, so a TV that also reports isTablet gets the TV
                // layout.
                activeLayout = R.layout.fragment_change_language_tv;
            }
            else if (isTablet) {
                activeLayout = R.layout.fragment_change_language;
            }
            else {
                activeLayout = R.layout.fragment_change_language_mobile;
            }

            rootView = layoutInflater.inflate(activeLayout, parent, false);
            final ListView languageList = rootView.findViewById(R.id.language_list);

            // The same three-way test as above, so the row layout always matches the kind of
            // screen chosen for the list.
            if (HomeActivity.isTvDevice(uiManager, this.displayMetrics.densityDpi)) {
                adapter = new LanguageAdapter(requireActivity(), R.layout.multi_language_tv, languages);
            }
            else if (isTablet) {
                adapter = new LanguageAdapter(requireActivity(), R.layout.multi_language_box, languages);
            }
            else {
                adapter = new LanguageAdapter(requireActivity(), R.layout.multi_language_mobile, languages);
            }

            languageList.setAdapter(adapter);

            languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        SharedPreferences stblanguagepref = requireActivity().getSharedPreferences("stblanguagepref", 0);
                        SharedPreferences.Editor edit = stblanguagepref.edit();
                        // position is the clicked row index; for example, the second row saves
                        // "ar".
                        edit.putString("stblanguageis", languages.get(position).code);
                        // commit() writes synchronously, so the code is stored before recreate()
                        // tears the activity down.
                        edit.commit();
                        Toast.makeText(requireActivity(), getResources().getString(R.string.please_restart_your_app_to_apply_changes_recommended), Toast.LENGTH_SHORT).show();
                        LocaleHelper.setLocale(requireActivity(), languages.get(position).code).getResources();
                        // recreate() destroys and rebuilds the activity, so its views are inflated
                        // again after the locale change.
                        requireActivity().recreate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // D-pad left returns focus to the settings menu
            languageList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // 21 is KeyEvent.KEYCODE_DPAD_LEFT and 0 is ACTION_DOWN; returning false keeps
                    // the list's own key handling, such as moving between rows.
                    if (keyCode == 21 && event.getAction() == 0) {
                        ((SettingActivity) requireActivity()).focusMenu();
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Returns the inflated view even when wiring the adapter or listeners failed partway.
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
