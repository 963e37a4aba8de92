/*
 * Stand-in for LibVLC 3.x's org.videolan.libvlc.IVLCVout (not the real library; written from this
 * app's calls): the video output of a MediaPlayer. The stand-in draws nothing into the views.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }
}
