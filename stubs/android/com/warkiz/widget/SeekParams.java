/*
 * Stand-in for IndicatorSeekBar's com.warkiz.widget.SeekParams (not the real library; written from
 * this app's calls): one progress change of an IndicatorSeekBar.
 */
package com.warkiz.widget;

public class SeekParams {
    public int progress;
    public boolean fromUser;

    SeekParams(int progress, boolean fromUser) {
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
