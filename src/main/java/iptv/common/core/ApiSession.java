package iptv.common.core;

import android.content.Context;

import java.util.Vector;

import app.settings.LockableItem;

/**
 * The session with a MAG/stalker middleware portal that IjkBoxPlayerActivity's stalker branch
 * uses. This app has no such portal: no screen starts the player with a stalker portal and nothing
 * sets the host. So the session is a pass-through without a server: no token, status 0 (go on), no
 * resolved link (the player then plays the item's own URL) and no further episodes.
 */
public class ApiSession {
    public static String host;
    public static String token;
    /** The last portal answer's status: 0 ok, 403 refused. */
    public static int statusCode;

    /** Logs in and returns the session token. */
    public static String authenticate(String host, String unused) {
        statusCode = 0;
        return "";
    }

    /** The account status: 0 active, 2 blocked, other values stop. */
    public static int checkStatus(String host, String unused, String token, Context context) {
        return 0;
    }

    /** The playable address of a portal link; "" when the portal gives none. */
    public static String fetchLink(String host, String unused, String token, String link, String extension, String unused2) {
        statusCode = 0;
        return "";
    }

    /** Episodes start..end of a series. */
    public static Vector<StreamItem> fetchChunk(String host, String unused, String token, LockableItem series, int start, int end) {
        return new Vector<>();
    }
}
