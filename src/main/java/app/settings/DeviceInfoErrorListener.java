package app.settings;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dalvaria.meplayerib4k.InstructionsActivity;

/**
 * The registration POST failed: InstructionsActivity looks the service's address up and posts there.
 */
public class DeviceInfoErrorListener implements Response.ErrorListener {
    public final InstructionsActivity activity;

    public DeviceInfoErrorListener(InstructionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        InstructionsActivity.startUrlLookup(activity);
    }
}
