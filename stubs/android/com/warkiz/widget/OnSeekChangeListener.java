/*
 * Stand-in for IndicatorSeekBar's com.warkiz.widget.OnSeekChangeListener (not the real library;
 * written from this app's calls): what an IndicatorSeekBar tells its listener.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
