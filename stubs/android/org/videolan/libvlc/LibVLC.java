/*
 * Stand-in for LibVLC 3.x's org.videolan.libvlc.LibVLC (not the real library, whose engine is native
 * and cannot load under Robolectric; written from this app's calls). It holds what the stand-in
 * MediaPlayer needs: the HTTP user agent it opens streams with. The options are not interpreted.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    String httpUserAgent;

    public LibVLC(Context context, ArrayList<String> options) {
    }

    /** name: the application's name; http: the User-Agent of its HTTP requests (the last call wins). */
    public void setUserAgent(String name, String http) {
        httpUserAgent = http;
    }

    public void release() {
        // nothing native to free
    }
}
