/*
 * Decrypts the reply's "data" field with AppConfig.secretKey, parses the result as JSON and writes
 * its device_key into the activity's deviceKeyView.
 */
package app.settings;

import com.android.volley.Response;

import com.dalvaria.meplayerib4k.InstructionsActivity;

import org.json.JSONObject;

/**
 * The registration service's reply {"data": encrypted {"device_key": …}}: shows the device key on
 * InstructionsActivity.
 */
public class DeviceInfoListener implements Response.Listener<JSONObject> {
    public final InstructionsActivity activity;

    public DeviceInfoListener(InstructionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String decrypted = CryptoUtil.decrypt(AppConfig.secretKey, response.getString("data"));
            activity.deviceKeyView.setText(new JSONObject(decrypted).getString("device_key"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
