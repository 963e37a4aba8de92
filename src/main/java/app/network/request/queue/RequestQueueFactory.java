/*
 * Keeps one Volley queue bound to the application context, and rebuilds it only when a caller
 * brings a different application context.
 */
package app.network.request.queue;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue (one per application).
 */
public class RequestQueueFactory {
    private static RequestQueue queue;
    private static Context queueContext;

    public static synchronized RequestQueue newRequestQueue(Context context) {
        // Contexts are compared by identity, and the synchronized method keeps concurrent first
        // calls from building two queues.
        if (queue == null || queueContext != context.getApplicationContext()) {
            queueContext = context.getApplicationContext();
            queue = Volley.newRequestQueue(queueContext);
        }
        return queue;
    }
}
