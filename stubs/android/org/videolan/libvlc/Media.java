/*
 * Stand-in for LibVLC 3.x's org.videolan.libvlc.Media (not the real library; written from this app's
 * calls): the address of a stream for the stand-in MediaPlayer, and the VideoTrack type it reports.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** The player keeps what it needs once setMedia has run, so there is nothing to free. */
    public void release() {
    }

    public static class VideoTrack {
        public int width;
        public int height;
    }
}
