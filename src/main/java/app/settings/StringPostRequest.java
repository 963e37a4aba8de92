package app.settings;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dalvaria.meplayerib4k.TvSeriesOneActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * A form POST (application/x-www-form-urlencoded) to the panel. Its fields are a copy of the
 * owner screen's parameter map, read when the queue sends the request. One constructor per owner.
 */
public class StringPostRequest extends StringRequest {

    /** Hands out the owner's current parameter map; each constructor sets it. */
    public interface ParamsSource {
        Map<String, String> get();
    }

    public final ParamsSource paramsSource;

    /** TvSeriesOneActivity: get_series_info with its requestParams. */
    public StringPostRequest(TvSeriesOneActivity owner, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        paramsSource = () -> owner.requestParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = paramsSource.get();
        return params == null ? null : new HashMap<>(params);
    }
}
