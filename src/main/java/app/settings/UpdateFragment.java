/*
 * Checks for a newer app build and, on request, downloads an APK and starts its installation. When
 * the view is created it picks a TV, tablet or phone layout, shows the app version and two device
 * identifiers, and sends a Volley GET built from AppConfig.updateRequestUrl and the current
 * version, whose listeners are given this fragment; showNoUpdate and showUpdateAvailable update
 * the status views. Pressing the update button starts UpdateDownloadTask on downloadUrl once
 * write-storage permission is held, asking for it first when needed and starting the task from
 * onRequestPermissionsResult. The task writes app.apk, stores its folder in downloadPath and calls
 * installApk, which may first send the user to the unknown-sources screen and retry from
 * onActivityResult.
 */
package app.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;

import app.network.request.queue.RequestQueueFactory;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.SettingActivity;
import com.matrix.store4k.R;
import com.android.volley.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateFragment extends Fragment
{

    public Button updateButton;
    public TextView statusText;
    /**
     * Holds the latest download task so onDestroyView and the progress dialog's cancel button can
     * cancel it; a new press replaces it without cancelling the old one.
     */
    public UpdateDownloadTask downloadTask = null;
    public RelativeLayout loadingLayout;
    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    /**
     * Passed as the only parameter to each UpdateDownloadTask started here.
     */
    public String downloadUrl = "";
    /**
     * Set by the background task to the external download folder, ending in a slash, and read by
     * installApk, which appends app.apk; it stays empty until a download with a known size has
     * begun.
     */
    public String downloadPath = "";

    public UpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // isTablet alone does not decide the layout: a TV device gets the TV layout first, and
        // isTablet only picks between tablet and phone.
        isTablet=getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi) ? R.layout.fragment_fragment_update_tv : isTablet? R.layout.fragment_fragment_update : R.layout.fragment_fragment_update_mobile, container, false);
        try
        {
            updateButton = (Button) view.findViewById(R.id.getupdate_button);
            statusText = (TextView) view.findViewById(R.id.update_checking_text);
            loadingLayout = (RelativeLayout) view.findViewById(R.id.update_loadinglayout);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        // The permission is checked on every press; when it is missing, the answer
                        // arrives in onRequestPermissionsResult with code 4123, which starts the
                        // same download.
                        if (isStoragePermissionGranted(UpdateFragment.this))
                        {
                            downloadTask = new UpdateDownloadTask(getActivity());
                            downloadTask.execute(new String[]{downloadUrl});
                        } else
                        {
                            requestStoragePermission();
                        }
                    }
                    catch (Exception e){e.printStackTrace();}
                }
            });

            TextView versionInfoText = (TextView) view.findViewById(R.id.appversioninfo);
            TextView mac1Text = (TextView) view.findViewById(R.id.app_mac1);
            TextView mac2Text = (TextView) view.findViewById(R.id.app_mac2);
            try
            {
                // Stores the installed versionName in AppConfig.appVersion before the version
                // check below appends it to the request URL; if this throws, appVersion keeps its
                // earlier value and the identifiers below are not set.
                AppConfig.appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                versionInfoText.setText(getResources().getString(R.string.application_version) + AppConfig.appVersion);
                // DeviceUtil.getMacAddress may be called up to three times here; a null or empty
                // result shows the no_macid_available text instead.
                String
                        mac1 = DeviceUtil.getMacAddress(getActivity())!=null && !DeviceUtil.getMacAddress(getActivity()).isEmpty() ? DeviceUtil.getMacAddress(getActivity())
                        : getResources().getString(R.string.no_macid_available);

                mac1Text.setText(mac1);

                String mac2 = DeviceUtil.getEthernetMac()!=null && !DeviceUtil.getEthernetMac().isEmpty() ? DeviceUtil.getEthernetMac()
                        : getResources().getString(R.string.no_macid_available);

                mac2Text.setText(mac2);
            }
            catch (Exception e){e.printStackTrace();}

        // Nested in the outer try, so it runs only when the button and text lookups above did not
        // throw; a failure here still lets the inflated view be returned.
        try
        {
            updateButton.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // The host activity must be a SettingActivity or the cast throws inside the
                    // handler; returning false lets the key event go on to default handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        ((SettingActivity) getActivity()).focusMenu();
                    }
                    return false;
                }
            });
            // The version is appended with no separator, so updateRequestUrl must already end
            // where the version belongs.
            String requestUrl = AppConfig.updateRequestUrl + AppConfig.appVersion;
            StringRequest versionCheckRequest = new StringRequest(Request.Method.GET, requestUrl, new UpdateResponseListener(this), new UpdateErrorListener(this));
            // Responses go to UpdateResponseListener and failures to UpdateErrorListener, both
            // holding this fragment.
            RequestQueueFactory.newRequestQueue(getActivity()).add(versionCheckRequest);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        }

        catch (Exception e){e.printStackTrace();}
        return view;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) makes isCancelled true, so the copy loop stops at its next read, installApk
        // is skipped, and onCancelled runs in place of onPostExecute to dismiss the dialog.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onDestroyView();
    }


    /**
     * Only forwards to checkStoragePermission on the given fragment.
     */
    public static boolean isStoragePermissionGranted(UpdateFragment context) {
        if (context.checkStoragePermission()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first listed permission that is not granted; with the single
     * WRITE_EXTERNAL_STORAGE entry the result is that permission's status. Needs the fragment
     * attached, since getActivity is used.
     */
    public final boolean checkStoragePermission() {
        String permissionStrings[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int permissionStatus = 0;

        for (String permission : permissionStrings) {
            permissionStatus = getActivity().checkCallingOrSelfPermission(permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final void installApk() {
        try {
            Log.d("FragmentUpdate","installApkProgramatically: " +downloadPath);;
            // This settings intent is started only when the API 26 branch below finds that
            // installs are not yet allowed; every other path replaces it.
            Intent intent= new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getActivity().getPackageName())));
            Uri uri;
            // API 26 and up use a content URI whose authority is derived from the package name,
            // API 24 and 25 use a fixed authority string, and earlier levels use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Log.d("FragmentUpdate","installApkProgramatically: called0");;
                if (!getActivity().getPackageManager().canRequestPackageInstalls()) {
                    Log.d("FragmentUpdate","installApkProgramatically: called1");;

                    // the result comes back in onActivityResult, which retries the install once
                    // the permission is granted
                    startActivityForResult(intent, 79);
                    return;
                }
                else
                {
                    Log.d("FragmentUpdate","installApkProgramatically: called2");;

                    // The authority is this package's name plus ".provider", so a FileProvider
                    // must be declared under that authority with a path covering the download
                    // folder, or getUriForFile throws and the catch below only logs it.
                    uri = FileProvider.getUriForFile(getActivity(),getActivity().
                            getPackageName()+".provider",new File(downloadPath+"app.apk"));
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // CLEAR_TASK with NEW_TASK clears any existing task of the installer activity
                    // before it starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Lets the installer read the content URI, which it could not open otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {

                intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(downloadPath+"app.apk");
                // Matches the provider only when the fixed authority equals the one the manifest
                // declares for this package.
                intent.setDataAndType(FileProvider.getUriForFile(getActivity(),"com.dalvaria.meplayerib4k.provider",file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
            else
            {
                // The two-argument File constructor gives the same path as the concatenation used
                // above because downloadPath already ends with a slash.
                uri = Uri.fromFile(new File(downloadPath, "app.apk"));
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Request code 0 has no case in onActivityResult, so the installer's result is not
            // acted on.
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Log.i("FragmentUpdate", "" + e.getMessage());
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void requestStoragePermission() {
        String permissionStrings[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The code 4123 is matched in onRequestPermissionsResult; below API 23 no request is
            // made.
            requestPermissions(permissionStrings, 4123);
        }
    }

    public void showNoUpdate() {
        // The null checks let this run even when onCreateView could not find a view; other
        // exceptions, such as getResources throwing while the fragment is detached, are only
        // printed.
        try {
            if (statusText != null)
                statusText.setText(getResources().getString(R.string.no_update_available));
            if (loadingLayout != null)
                loadingLayout.setVisibility(View.GONE);
            if (updateButton != null)
                updateButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showUpdateAvailable() {
        // Like showNoUpdate, but shows the button with the update_available text so the user can
        // start the download.
        try {
            if (statusText != null)
                statusText.setText(getResources().getString(R.string.update_is_available));
            if (loadingLayout != null)
                loadingLayout.setVisibility(View.GONE);
            if (updateButton != null)
            {
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setText(getResources().getString(R.string.update_available));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the URL as its only String parameter and reports progress as percent strings;
     * doInBackground runs on a worker thread, while the other callbacks run on the UI thread and
     * touch the dialog and the outer fragment.
     */
    public class UpdateDownloadTask extends AsyncTask {

        /**
         * Created in onPreExecute; onCancelled and onPostExecute dismiss it when it is showing.
         */
        public ProgressDialog progressDialog;
        public Context context;

        public UpdateDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                Log.d("Dev", "exception in oncancelled of asynk " + e.getLocalizedMessage());
            }

        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.downloading_application));
            // Determinate with a maximum of 100, so the percent values map straight onto the bar;
            // back cannot dismiss it, leaving the negative button as the way out.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancels through the outer downloadTask field, which is this task only when
                    // it was the last one started.
                    downloadTask.cancel(true);
                }
            });
            try {
                progressDialog.show();
            } catch (Exception e) {

            }
            super.onPreExecute();
        }

        // Returns the download folder on success, "shut" when the size is unknown, null on error
        @Override
        public Object doInBackground(Object[] paramVarArgs) {
            String[] arrayOfString = (String[]) paramVarArgs;
            String localObject1;
            HttpURLConnection localHttpURLConnection = null;
            try {
                URL localURL = new URL(arrayOfString[0]);
                localHttpURLConnection = (HttpURLConnection) localURL.openConnection();
                localHttpURLConnection.setRequestMethod("GET");
                localHttpURLConnection.connect();
                int i = localHttpURLConnection.getContentLength();
                // getContentLength gives -1 when no usable length is known; that case returns
                // "shut" without writing a file, since the percentages need the total.
                if (i != -1) {
                    downloadPath = Environment.getExternalStorageDirectory() + "/download/";
                    Log.d("app Path", downloadPath);
                    File localFile = new File(downloadPath);
                    // If the folder cannot be created, opening the output stream throws and the
                    // catch below makes the task return null.
                    localFile.mkdirs();
                    File apkFile = new File(localFile, "app.apk");
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    try (FileOutputStream localFileOutputStream = new FileOutputStream(apkFile);
                         InputStream localInputStream = localHttpURLConnection.getInputStream()) {
                        byte[] arrayOfByte = new byte[1024];
                        long j = 0L;
                        while (true) {
                            int read = localInputStream.read(arrayOfByte);
                            // Cancellation is checked once per 1024-byte read, so a cancel stops
                            // the copy within one chunk and leaves the partial file on disk.
                            if (read == -1 || isCancelled()) {
                                break;
                            }
                            j += read;
                            // Worked in long so the product cannot overflow: with i = 2,000,000
                            // and j = 500,000 bytes read, 100 * 500,000 / 2,000,000 gives 25.
                            int k = (int)(100L * j / i);
                            String[] arrayOfString2 = new String[1];
                            arrayOfString2[0] = ("" + k);
                            publishProgress(arrayOfString2);
                            localFileOutputStream.write(arrayOfByte, 0, read);
                        }
                    }
                    if (!isCancelled()) {
                        // Runs on the worker thread, before onPostExecute dismisses the progress
                        // dialog.
                        installApk();
                    }

                    // A cancelled task also returns the folder here, but onPostExecute is not
                    // called for it, so the value goes unused.
                    return downloadPath;
                }
                localObject1 = "shut";
            } catch (Exception localException) {
                localException.printStackTrace();
                localObject1 = null;
            } finally {
                // Runs on every exit, including the "shut" result and the exception path.
                if (localHttpURLConnection != null) {
                    localHttpURLConnection.disconnect();
                }
            }
            return localObject1;
        }

        @Override
        public void onPostExecute(Object o) {
            String localObject = (String) o;
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception localException) {
                Log.d("Dev", "Exception in on post execute . " + localException.getLocalizedMessage());
            }


            // null, "null", empty and "shut" all count as failure and show a toast; a folder path
            // counts as success and shows nothing.
            if (localObject == null || localObject.equalsIgnoreCase("null") || localObject.isEmpty() || localObject.equals("shut")) {
                Toast.makeText(context, context.getString(R.string.sorry_app_cannot_download_at_moment), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            String[] progress = (String[]) values;
            // Each value is a percent string from doInBackground, parsed back into the bar
            // position.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        switch (requestCode) {
            case (4123): {
                // An empty grantResults array means the request was interrupted and is treated
                // like a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    downloadTask = new UpdateDownloadTask(getActivity());
                    downloadTask.execute(new String[]{downloadUrl});
                } else {
                    // The denial toast shows only when the platform says a rationale is due, which
                    // is not the case once the user has asked not to be prompted again.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        Toast.makeText(getActivity(), getResources().getString(R.string.oops_you_denied_permission), Toast.LENGTH_SHORT).show();
                    }

                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case (79):
                Log.d("FragmentUpdate","onActivityResult: called "
                        );
                // Retries only when the user came back with installs from this app allowed, or
                // below API 26 where that setting does not exist; otherwise the downloaded file
                // stays without being installed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getActivity().getPackageManager().canRequestPackageInstalls()) {
                    installApk();
                }

                break;
        }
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
