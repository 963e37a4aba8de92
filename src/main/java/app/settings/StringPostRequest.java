/*
 * Sends form-encoded fields taken from whichever screen created the request. Each constructor
 * binds a supplier to that screen's parameter map. getParams reads the map through the supplier
 * when Volley builds the body, so changes the screen makes before sending are still included.
 */
package app.settings;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dalvaria.meplayerib4k.HideCatActivity;
import com.dalvaria.meplayerib4k.HideMobileCatActivity;
import com.dalvaria.meplayerib4k.MoviesOneActivity;
import com.dalvaria.meplayerib4k.TvSeriesM3uDetailActivity;
import com.dalvaria.meplayerib4k.TvSeriesOneActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A form POST whose fields are the owner screen's request parameters, read when Volley sends it.
 */
public class StringPostRequest extends StringRequest {
    /** The owner's current parameters (null sends none). */
    public final Supplier<Map<String, String>> params;

    /** MoviesOneActivity: get_vod_info with its requestParams. */
    public StringPostRequest(MoviesOneActivity owner, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // The lambda reads owner.requestParams when it is called, not here, so a map swapped in
        // after queuing is the one that gets sent.
        this.params = () -> owner.requestParams;
    }

    /** HideCatActivity: get_vod_categories / get_series_categories with its requestParams. */
    public StringPostRequest(HideCatActivity owner, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = () -> owner.requestParams;
    }

    /** HideMobileCatActivity: the same with its parms. */
    public StringPostRequest(HideMobileCatActivity owner, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // HideMobileCatActivity holds its fields in parms, so this supplier reads that field
        // instead.
        this.params = () -> owner.parms;
    }

    /** TvSeriesOneActivity: get_series_info with its requestParams. */
    public StringPostRequest(TvSeriesOneActivity owner, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = () -> owner.requestParams;
    }

    /** TvSeriesM3uDetailActivity: get_series_info with its requestParams. */
    public StringPostRequest(TvSeriesM3uDetailActivity owner, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = () -> owner.requestParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The whole header map is this one entry, telling the server that the body is URL-encoded
        // form fields.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> current = params.get();
        // Returns a copy, so Volley encodes a snapshot of the map; a null map gives the request no
        // body.
        return current == null ? null : new HashMap<>(current);
    }
}
