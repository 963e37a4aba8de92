/*
 * Shows a settings page with one button that wipes the app's local state. A click calls clean() on
 * CacheCleaner and StorageCleaner, empties thirteen shared-preference files, and deletes the cache
 * directory tree, the .apk files in the external download folder and the top-level files in the
 * internal files directory. It then shows a cancelable progress dialog for three seconds, followed
 * by a toast. The layout is chosen by device class: TV first, then tablet, then phone.
 * focusClearButton lets other code move focus onto the button once the view exists.
 */
package app.settings;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.settings.db.CacheCleaner;
import app.settings.storage.StorageCleaner;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import java.io.File;

public class ClearCacheFragment extends Fragment {
    public Button clear_cache_button;
    public DisplayMetrics displayMetrics;


    public boolean isTablet;
    /**
     * Both cleaners are created in onCreateView with the host activity and are used only by the
     * click handler.
     */
    public CacheCleaner FilePathStorage;
    public StorageCleaner storagePath;

    public ClearCacheFragment() {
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

        // Read from a boolean resource, so the value follows the resource qualifiers of the
        // current configuration.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        View view = null;

        // The TV check comes first, so a TV gets the TV layout even when isTablet is true.
        if (HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            view =inflater.inflate(R.layout.fragment_clear_cache_tv, container, false);
        }else
        if(isTablet){
            view = inflater.inflate(R.layout.fragment_clear_cache, container, false);
        }else {
            view =inflater.inflate(R.layout.fragment_clear_cache_mobile, container, false);
        }

         FilePathStorage = new CacheCleaner(getActivity());
        storagePath = new StorageCleaner(getActivity());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        clear_cache_button = (Button) view.findViewById(R.id.clear_cache_btn);
        try {
            // Wrapped on its own so that, if setting the key listener fails, the failure is only
            // logged and the click listener below is still attached.
            clear_cache_button.setOnKeyListener(new RequestButtonKeyListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
        clear_cache_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    if (FilePathStorage != null) {
                        FilePathStorage.clean();
                    }

                    if (storagePath != null) {
                        storagePath.clean();
                    }

                    // Fourteen lookups cover thirteen distinct files, because "Preferences"
                    // appears twice. Emptying them resets the live player choice and the main
                    // screen style read by the other settings fragments to their defaults, and
                    // removes the portalpass key written by ParentPasswordClickListener.
                    SharedPreferences dialog_editor = getActivity().getSharedPreferences("sortContentPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor1 = getActivity().getSharedPreferences("LiveScreenPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor2 = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor3 = getActivity().getSharedPreferences("StbHwPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor4 = getActivity().getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor5 = getActivity().getSharedPreferences("vodPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor6 = getActivity().getSharedPreferences("liveplayerPreferences1", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor7 = getActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor8 = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor9 = getActivity().getSharedPreferences("MainScreenPreferences", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor10 = getActivity().getSharedPreferences("SortManagementPref", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor11 = getActivity().getSharedPreferences("stblanguagepref", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor12 = getActivity().getSharedPreferences("loginauthprefs", Context.MODE_PRIVATE);
                    SharedPreferences dialog_editor13 = getActivity().getSharedPreferences("backgroundPref", Context.MODE_PRIVATE);
                    // apply() changes memory at once and writes to disk in the background, unlike
                    // the commit() calls in the other settings fragments.
                    dialog_editor.edit().clear().apply();
                    dialog_editor1.edit().clear().apply();
                    dialog_editor2.edit().clear().apply();
                    dialog_editor3.edit().clear().apply();
                    dialog_editor4.edit().clear().apply();
                    dialog_editor5.edit().clear().apply();
                    dialog_editor6.edit().clear().apply();
                    dialog_editor7.edit().clear().apply();
                    dialog_editor8.edit().clear().apply();
                    dialog_editor9.edit().clear().apply();
                    dialog_editor10.edit().clear().apply();
                    dialog_editor11.edit().clear().apply();
                    dialog_editor12.edit().clear().apply();
                    dialog_editor13.edit().clear().apply();


                    // Failures are swallowed so the later steps still run. deleteRecursively stops
                    // at the first child it cannot delete, which leaves the rest of the tree in
                    // place.
                    try {
                        File cacheDir = getActivity().getCacheDir();
                        deleteRecursively(cacheDir);
                    } catch (Exception e) {

                    }

                    try {
                        // A missing folder is created rather than scanned. Otherwise only
                        // top-level names ending in .apk are deleted, and subfolders are left
                        // alone.
                        String dir = Environment.getExternalStorageDirectory().toString() + "/" + "download" + "/";
                        File folder = new File(dir);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        } else {
                            File[] files = folder.listFiles();
                            if (files != null) {
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].getName().endsWith(".apk")) {
                                        files[i].delete();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }

                    try {
                        // Only the direct children of the files directory are removed. File.delete
                        // fails on a non-empty subdirectory, so such a subdirectory stays.
                        File rootDir = new File(getActivity().getFilesDir().getAbsolutePath());
                        if (rootDir.exists()) {
                            File[] cachedFiles = rootDir.listFiles();
                            if (cachedFiles != null) {
                                for (int i = 0; i < cachedFiles.length; i++) {
                                    cachedFiles[i].delete();
                                }
                            }
                        }

                        // The deletions above run synchronously on the calling thread and are
                        // already finished here, so the dialog is only a fixed pause and does not
                        // track any work.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getResources().getString(R.string.refreshing_please_wait));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(true);
                        progressDialog.show();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // isShowing is false if the user cancelled the dialog, which is
                                // allowed because it is cancelable; dismiss is then skipped, but
                                // the toast still appears.
                                if (progressDialog.isShowing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                // the dialog's context: the page may have been replaced within the 3 s
                                Toast.makeText(progressDialog.getContext(), progressDialog.getContext().getString(R.string.all_data_refreshed), Toast.LENGTH_LONG).show();

                            }
                        }, 3000);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Deletes depth-first, children before their directory, because File.delete removes only empty
     * directories. Returns false for null or for a path that is neither a file nor a directory,
     * and stops at the first child that fails. Example: for dir holding a.txt and sub/b.txt, it
     * deletes a.txt, then b.txt, then sub, then dir, taking children in the order list() returns
     * them.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    public void focusClearButton() {
        try {
            // Before onCreateView runs the field is null, and the resulting exception is only
            // logged.
            clear_cache_button.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
