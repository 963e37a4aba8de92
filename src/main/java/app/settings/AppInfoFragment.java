/*
 * Fills an info page with the app's version name and code, the current AppConfig.pendingUpdateUrl
 * text and two MAC strings from DeviceUtil. The layout is picked once in onCreateView, TV first,
 * then tablet or mobile by the isTablet resource. All filling happens inside an outer try whose
 * catch does nothing, so any failure leaves the remaining fields at their layout defaults and the
 * view is still returned.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

public class AppInfoFragment extends Fragment {
    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    public AppInfoFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the _tv layout when HomeActivity.isTvDevice returns true. Otherwise isTablet picks the
        // tablet or mobile layout.
        View view = inflater.inflate(HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.fragment_app_info_tv : isTablet ? R.layout.fragment_app_info : R.layout.fragment_app_info_mobile, container, false);



        try {
            // Looks up this app's own package with no extra flags; a lookup failure skips every
            // setText below.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;

            int verCod = pInfo.versionCode;

            TextView appversion = view.findViewById(R.id.app_version);
            TextView appversionCode = view.findViewById(R.id.app_versioncode);
            TextView appversioninfos = view.findViewById(R.id.appversioninfo);
            TextView appexpdate = view.findViewById(R.id.app_expiry);

            appversion.setText(version + "");
            // The + "" makes an int into a String, so setText(CharSequence) is called instead of
            // setText(int), which would treat the number as a string resource id.
            appversionCode.setText(verCod + "");
            // The localized label and the version name are joined with no separator added here, so
            // any spacing must come from the string resource.
            appversioninfos.setText(getResources().getString(R.string.current_application_version) + version);
            // String concatenation turns a null pendingUpdateUrl into the text "null" rather than
            // throwing.
            appexpdate.setText(AppConfig.pendingUpdateUrl + "");

            TextView macAddStb = view.findViewById(R.id.app_mac1);
            TextView macAddStb2 = view.findViewById(R.id.app_mac2);


            // Nested try so a failure reading MAC values is only logged and the version fields
            // already set stay visible.
            try {
                // The getter runs up to three times: null check, empty check, then display. A null
                // or empty result shows the no_macid_available string instead.
                macAddStb.setText((DeviceUtil.getMacAddress(getActivity()) != null && !DeviceUtil.getMacAddress(getActivity()).isEmpty()) ? DeviceUtil.getMacAddress(getActivity()) + "" : getResources().getString(R.string.no_macid_available));

                // Same null-or-empty rule for the Ethernet value, with the same fallback text.
                macAddStb2.setText((DeviceUtil.getEthernetMac() != null && !DeviceUtil.getEthernetMac().isEmpty()) ? DeviceUtil.getEthernetMac() + "" : getResources().getString(R.string.no_macid_available));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception r){

        }

        return view;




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
