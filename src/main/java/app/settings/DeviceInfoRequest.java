/*
 * Sends a JSON body through Volley's JsonObjectRequest and replaces the request headers with one
 * explicit content type.
 */
package app.settings;

import com.android.volley.toolbox.JsonObjectRequest;

import com.dalvaria.meplayerib4k.InstructionsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The device-registration POST of InstructionsActivity: a JSON body sent with a JSON content type.
 */
public class DeviceInfoRequest extends JsonObjectRequest {

    public DeviceInfoRequest(InstructionsActivity activity, int method, String url, JSONObject body,
                             DeviceInfoListener listener, DeviceInfoErrorListener errorListener) {
        // Volley sends the body's string form as the request body; a null body sends none.
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so this content type is the only header sent.
        HashMap<String, String> headers = new HashMap<String, String>();
        // Declares UTF-8 JSON, matching the body JsonObjectRequest builds from the JSONObject.
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }
}
