/*
 * Settings screen that shows whether the device is connected and which kind of network is active.
 * updateNetworkStatus takes the type label and icon from the active network, then scans all
 * networks for one in the CONNECTED state and writes both results to the views. It runs once when
 * the view is built, and again two seconds after each press of the check button, while a spinner
 * replaces the results. The second button opens the system Wi-Fi settings. Both buttons send D-pad
 * presses toward the hosting SettingActivity's menu.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;

public class NetworkStatusFragment extends Fragment {
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    public Button checkNetworkButton,openNetworkButton;
    public TextView networkStatusText, networkTypeText;
    /**
     * Kept between calls. It starts empty and changes only when the active network is Wi-Fi or
     * Ethernet, so with no active network or another type the previous label stays.
     */
    public String networkTypeName = "";
    public ProgressBar progressBar;
    public ImageView networkIcon;
    /**
     * connected and statusText hold the outcome of the last updateNetworkStatus call.
     */
    public boolean connected = false;
    public String statusText = "";

    /**
     * Needs the views bound by onCreateView first. Any exception is caught and printed, including
     * one from requireActivity when the fragment is detached, and views not yet updated keep their
     * old content.
     */
    public final void updateNetworkStatus() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // The two type checks are separate ifs. A type that matches neither leaves both the
            // label and the icon unchanged.
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkTypeName = getResources().getString(R.string.wifi);
                    networkIcon.setBackgroundResource(R.drawable.wifi_net);
                } if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    networkTypeName = getResources().getString(R.string.ethernet_wire);
                    networkIcon.setBackgroundResource(R.drawable.ethernet_net);
                }
            }

            // The connected state comes from scanning every network, not from the active one, so
            // the status and type shown can come from different networks.
            Context context = requireActivity();
            boolean isConnected = false;

            // Connected if any known network reports the CONNECTED state
            try {
                ConnectivityManager connectivityService = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null service or a null array leaves isConnected false, so the status reads as
                // not connected.
                if (connectivityService != null) {
                    NetworkInfo[] networkInfoArr = connectivityService.getAllNetworkInfo();
                    if (networkInfoArr != null) {
                        for (int i = 0; i < networkInfoArr.length; i++) {
                            if (networkInfoArr[i].getState() == NetworkInfo.State.CONNECTED) {
                                isConnected = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            connected = isConnected;
            statusText = connected ? getResources().getString(R.string.connected) : getResources().getString(R.string.not_connected);
            networkStatusText.setText(statusText);
            networkTypeText.setText(networkTypeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NetworkStatusFragment() {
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
        // Picks the TV layout when HomeActivity.isTvDevice returns true for the UI mode manager
        // and screen density. Otherwise it picks the tablet or phone layout from the isTablet
        // resource. Each layout must hold every id looked up below, or a listener call hits null.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        /*Applying Layout depends on devices like mobile,TV,tablet*/
        int layoutId = HomeActivity.isTvDevice((UiModeManager) requireActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.fragment_fragment_wifi_tv : isTablet ? R.layout.fragment_fragment_wifi : R.layout.fragment_fragment_wifi_mobile;
        View v = inflater.inflate(layoutId, container, false);
        /* Binding controller buttons with xml*/
        networkStatusText = (TextView) v.findViewById(R.id.net_status);
        networkTypeText = (TextView) v.findViewById(R.id.net_type);
        networkIcon = (ImageView) v.findViewById(R.id.net_iv);

        // Spinner shown in place of the results while a delayed recheck is pending.
        progressBar = (ProgressBar) v.findViewById(R.id.main_progress);

        checkNetworkButton = (Button) v.findViewById(R.id.check_network_btn);
        openNetworkButton = (Button) v.findViewById(R.id.open_network_btn);
        // Key handlers act only on ACTION_DOWN, so one press moves focus once. Returning false
        // lets default focus handling see the key too. The cast requires requireActivity() to be a
        // SettingActivity, or it throws ClassCastException.
        checkNetworkButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //handle left navigation
                    ((SettingActivity)requireActivity()).focusMenu();
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //handle up navigation
                    ((SettingActivity)requireActivity()).focusMenu();
                }

                return false;
            }
        });
        openNetworkButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //handle left navigation
                    ((SettingActivity)requireActivity()).focusMenu();
                }

                return false;
            }
        });

        // Fills the views once before any click; this only works because the views are bound
        // above.
        updateNetworkStatus();


        checkNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    // Results are made INVISIBLE rather than GONE, so the layout keeps their space
                    // while the spinner shows.
                    networkStatusText.setVisibility(View.INVISIBLE);
                    networkTypeText.setVisibility(View.INVISIBLE);
                    networkIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The no-argument Handler posts to the looper of the thread that handles the
                    // click. Every click posts its own runnable, so repeated presses each trigger
                    // an update two seconds later.
                    final Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // If the fragment has been detached by then, updateNetworkStatus
                                // catches the failure internally, and the visibility changes below
                                // still run on the old views.
                                updateNetworkStatus();
                                networkStatusText.setVisibility(View.VISIBLE);
                                networkTypeText.setVisibility(View.VISIBLE);
                                networkIcon.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                }catch (Exception e){
                    e.printStackTrace();
                }



            }
        });

        openNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Opens the system Wi-Fi settings screen with request code 0.
                    Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // Any exception from startActivityForResult(mIntent, 0) is only printed, and the click has no other
                    // effect.
                    startActivityForResult(mIntent, 0);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        return v;
    }

}
