/*
 * Shows a grid of the device's launchable activities and starts the package of the one the user
 * picks. onCreateView first queries the package manager for ACTION_MAIN / CATEGORY_LAUNCHER
 * activities into resolveInfos, then attaches the inner AppListAdapter, which reads that same list
 * for its count, items and each cell's icon and label. The list must therefore be filled before
 * setAdapter. Grid and cell layouts both use the TV / tablet / mobile choice, driven by isTablet
 * and displayMetrics that onCreateView stores on the fragment.
 */
package app.settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import java.util.List;

public class AppListFragment extends Fragment {

    public GridView appGrid;
    public AppListAdapter appAdapter;
    public List<ResolveInfo> resolveInfos;
    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Logs the values that drive the layout choice: isTablet, density in dpi and as a scale,
        // and the screen size in pixels.
        Log.d("AppListFragment", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        // Uses the _tv layout when HomeActivity.isTvDevice returns true. Otherwise isTablet picks the
        // tablet or mobile layout.
        View view = inflater.inflate(HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.system_apps_grid_tv : isTablet ? R.layout.system_apps_grid : R.layout.system_apps_grid_mobile, container, false);
        try {
            // Searched in the activity's view tree, not in the view just inflated, so this
            // restyles a title owned by the host screen. A missing view or font asset ends up in
            // the catch and the title keeps its old look.
            TextView body = getActivity().findViewById(R.id.myapps1);
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "santor.otf");
            body.setTypeface(tf);
            body.setText(getResources().getString(R.string.system_apps));

        } catch (Exception e) {
            e.printStackTrace();

        }
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // One entry per launcher activity, not per package, so a package with two launcher
        // activities shows twice.
        resolveInfos = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
        appGrid = view.findViewById(R.id.apps_grid_id);
        appAdapter = new AppListFragment.AppListAdapter(view.getContext());
        appGrid.setAdapter(appAdapter);

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo resolveInfo = resolveInfos.get(position);
                // Uses the package's default launch intent, looked up by package name, rather than
                // the exact activity listed; two entries from one package start the same thing.
                Intent launch = getActivity().getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                // Request code 9800 tags any result returned to this fragment.
                startActivityForResult(launch, 9800);
            }
        });

        // Gives the grid first focus so D-pad navigation starts on the app list.
        appGrid.requestFocus();

        return view;
    }

    /**
     * A non-static inner class, so it reads the fragment's resolveInfos, isTablet and
     * displayMetrics directly; it needs onCreateView to have set them.
     */
    public class AppListAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;

        public AppListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Count follows the live list; the adapter keeps no copy.
            return resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return resolveInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids hold only while the list order stays the
            // same.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A layout is inflated only for a new cell; a recycled convertView keeps the layout it
            // was made with and is only rebound below.
            if (convertView == null) {
                convertView = HomeActivity.isTvDevice((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi) ? inflater.inflate(R.layout.apps_grid_item_tv, null) : isTablet ? inflater.inflate(R.layout.apps_grid_item, null) : inflater.inflate(R.layout.apps_grid_item_mobile, null);
            }

            try {
                ImageView appIcon = convertView.findViewById(R.id.app_logo);
                TextView appName = convertView.findViewById(R.id.app_name);

                // Icon and label are looked up on every bind. If a lookup throws, for example
                // because the package is gone since the query, the error is logged and a recycled
                // cell keeps its previous icon and text.
                appIcon.setImageDrawable(context.getPackageManager()
                        .getApplicationIcon(resolveInfos.get(position).activityInfo.packageName));
                // The package name becomes the icon's accessibility description.
                appIcon.setContentDescription(resolveInfos.get(position).activityInfo.packageName);
                appName.setText(context.getPackageManager()
                        .getApplicationLabel(resolveInfos.get(position).activityInfo.applicationInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }
}
