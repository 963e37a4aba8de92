/*
 * Offers twelve bundled wallpaper thumbnails; clicking one saves its drawable name under
 * "newbackgroundis" in the "backgroundPref" preferences and shows a confirmation toast. The
 * fragment is the click listener of every tile, and onClick maps the clicked id to a name,
 * bg_mainN to back(110+N). Tiles 1, 5 and 9 also handle D-pad left in three steps. They make every
 * tile unfocusable and unclickable, move focus to the SettingActivity menu, then post a
 * FocusResetTask to run 500 ms later. A FocusResetTask is also posted when the view is created.
 * Thumbnails load through Glide at 300×169 px with caching off.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class ChangeBackgroundFragment extends Fragment implements View.OnClickListener {

    /**
     * Tile N is bound to id bg_mainN and shows drawable back(110+N); for example, tile 12 is
     * bg_main12 / back122.
     */
    public ImageView backgroundView1, backgroundView2, backgroundView3,
            backgroundView4, backgroundView5, backgroundView6,
            backgroundView7, backgroundView8, backgroundView9,
            backgroundView10, backgroundView11, backgroundView12;

    public boolean isTablet;
    public DisplayMetrics displayMetrics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the _tv layout when HomeActivity.isTvDevice returns true. Otherwise isTablet picks the
        // tablet or mobile layout.
        View v = inflater.inflate(HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.fragment_change_background_tv : isTablet ? R.layout.fragment_change_background : R.layout.fragment_change_background_mobile, container, false);
        // Each of the three layout variants must define bg_main1 to bg_main12, because every tile
        // is used right after lookup with no null check.
        backgroundView1 = v.findViewById(R.id.bg_main1);
        backgroundView2 = v.findViewById(R.id.bg_main2);
        backgroundView3 = v.findViewById(R.id.bg_main3);
        backgroundView4 = v.findViewById(R.id.bg_main4);
        backgroundView5 = v.findViewById(R.id.bg_main5);
        backgroundView6 = v.findViewById(R.id.bg_main6);
        backgroundView7 = v.findViewById(R.id.bg_main7);
        backgroundView8 = v.findViewById(R.id.bg_main8);
        backgroundView9 = v.findViewById(R.id.bg_main9);
        backgroundView10 = v.findViewById(R.id.bg_main10);
        backgroundView11 = v.findViewById(R.id.bg_main11);
        backgroundView12 = v.findViewById(R.id.bg_main12);
        // All twelve share this fragment's onClick, which tells them apart by view id.
        backgroundView1.setOnClickListener(this);
        backgroundView2.setOnClickListener(this);
        backgroundView3.setOnClickListener(this);
        backgroundView4.setOnClickListener(this);
        backgroundView5.setOnClickListener(this);
        backgroundView6.setOnClickListener(this);
        backgroundView7.setOnClickListener(this);
        backgroundView8.setOnClickListener(this);
        backgroundView9.setOnClickListener(this);
        backgroundView10.setOnClickListener(this);
        backgroundView11.setOnClickListener(this);
        backgroundView12.setOnClickListener(this);


        try{
            // A Handler made with no arguments posts to the current thread's Looper, here the main
            // thread. The task is constructed with this fragment and runs 500 ms after view
            // creation.
            new Handler().postDelayed(new FocusResetTask(ChangeBackgroundFragment.this), 500);

        }catch (Exception e){
            e.printStackTrace();

        }

        // Only tiles 1, 5 and 9 get a D-pad-left handler; the other tiles keep default key
        // handling.
        backgroundView1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on key-down only, so one press runs the sequence once, not again on key-up.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {

                    // The tiles are made unfocusable and unclickable before focusMenu() runs. They cannot
                    // take focus or clicks until something sets them focusable again.
                    disableFocus(ChangeBackgroundFragment.this);



                    ((SettingActivity)getActivity()).focusMenu();

                    // Scheduled after the menu has focus, so the FocusResetTask runs 500 ms after
                    // focus has moved away from the tiles.
                    scheduleFocusReset();


                }


                // Not consuming the key lets default handling still process it.
                return false;
            }
        });

        backgroundView5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Same three steps as tile 1: disable tiles, focus the menu, schedule the
                    // reset.
                    disableFocus(ChangeBackgroundFragment.this);

                    ((SettingActivity)getActivity()).focusMenu();

                    scheduleFocusReset();


                }

                return false;
            }
        });

        backgroundView9.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Same three steps as tile 1.
                    disableFocus(ChangeBackgroundFragment.this);

                    ((SettingActivity)getActivity()).focusMenu();

                    scheduleFocusReset();


                }

                return false;
            }
        });

        try {
        // Loads by resource id with the memory and disk caches both skipped and decodes at 300×169
        // px, a ratio of about 1.775, close to 16:9 (1.778). All twelve loads share one try, so an
        // exception stops the loads after it.
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back111)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView1);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back112)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView2);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back113)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView3);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back114)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView4);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back115)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView5);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back116)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView6);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back117)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView7);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back118)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView8);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back119)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView9);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back120)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView10);
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back121)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView11);
        // Last tile, back122, in the same order as the names in onClick.
        Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back122)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(300,169).into(backgroundView12);

        }catch (Exception e){
            e.printStackTrace();
        }


        return v;
    }





    /**
     * Static entry point that just calls setViewsUnfocusable on the given instance.
     */
    public static void disableFocus(ChangeBackgroundFragment changeBackgroundFragment) {

        changeBackgroundFragment.setViewsUnfocusable();

    }

    /**
     * Clears focusable and clickable on all twelve tiles so D-pad focus and clicks cannot land on
     * them. Nothing in this class turns them back on. One try covers all tiles, so a null tile
     * leaves the tiles after it unchanged.
     */
    public final void setViewsUnfocusable() {

        try {
            backgroundView1.setFocusable(false);
            backgroundView1.setClickable(false);
            backgroundView2.setFocusable(false);
            backgroundView2.setClickable(false);
            backgroundView3.setFocusable(false);
            backgroundView3.setClickable(false);
            backgroundView4.setFocusable(false);
            backgroundView4.setClickable(false);
            backgroundView5.setFocusable(false);
            backgroundView5.setClickable(false);
            backgroundView6.setFocusable(false);
            backgroundView6.setClickable(false);
            backgroundView7.setFocusable(false);
            backgroundView7.setClickable(false);
            backgroundView8.setFocusable(false);
            backgroundView8.setClickable(false);
            backgroundView9.setFocusable(false);
            backgroundView9.setClickable(false);
            backgroundView10.setFocusable(false);
            backgroundView10.setClickable(false);
            backgroundView11.setFocusable(false);
            backgroundView11.setClickable(false);
            backgroundView12.setFocusable(false);
            backgroundView12.setClickable(false);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts a new FocusResetTask 500 ms ahead on the calling thread's Looper; each call queues its
     * own task.
     */
    public final void scheduleFocusReset() {

        try {
            new Handler().postDelayed(new FocusResetTask(ChangeBackgroundFragment.this), 500);
        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Stores the choice and shows a toast; any failure, for example a detached fragment with no
     * activity, is only logged.
     */
    public void saveBackground(String backgroundName){

        try {
            // Mode 0 is Context.MODE_PRIVATE, so only this app can read the preferences.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("backgroundPref", 0).edit();
            // The value is the drawable's name, such as "back115", not its integer resource id.
            editor.putString("newbackgroundis", backgroundName);
            // commit() writes synchronously on the calling thread, so the value is stored before
            // the toast appears.
            editor.commit();

            Toast.makeText(getActivity(),getResources().getString(R.string.you_have_changed_main_screen_wall),Toast.LENGTH_SHORT).show();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try{
            // Empty only until a case matches; the default branch returns, so an empty name is
            // never saved.
            String viewName = "";
            // Example: clicking bg_main5 sets "back115" and saves it. Any id not listed returns
            // without saving or showing a toast.
            switch (v.getId()){
                case R.id.bg_main1:
                    viewName = "back111";
                    break;
                case R.id.bg_main2:
                    viewName = "back112";
                    break;
                case R.id.bg_main3:
                    viewName = "back113";
                    break;
                case R.id.bg_main4:
                    viewName = "back114";
                    break;
                case R.id.bg_main5:
                    viewName = "back115";
                    break;
                case R.id.bg_main6:
                    viewName = "back116";
                    break;
                case R.id.bg_main7:
                    viewName = "back117";
                    break;
                case R.id.bg_main8:
                    viewName = "back118";
                    break;
                case R.id.bg_main9:
                    viewName = "back119";
                    break;
                case R.id.bg_main10:
                    viewName = "back120";
                    break;
                case R.id.bg_main11:
                    viewName = "back121";
                    break;
                case R.id.bg_main12:
                    viewName = "back122";
                    break;
                default:
                    return;
            }

            saveBackground(viewName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Public no-argument constructor the framework uses to recreate the fragment.
     */
    public ChangeBackgroundFragment() {
        // Required empty public constructor
    }

    /**
     * Argument keys read by onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }

    }
}
