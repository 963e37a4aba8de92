/*
 * Stand-in for com.warkiz.widget.IndicatorSeekBar (not the real library; written from this app's
 * calls): a plain SeekBar whose changes go to an OnSeekChangeListener (onSeeking with the progress and
 * whether the user made it, and the start and end of a touch), with an Indicator whose text is the
 * indicator text format with "${PROGRESS}" replaced by the progress.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private final Indicator indicator = new Indicator(getContext());
    private String indicatorTextFormat = "${PROGRESS}";
    private OnSeekChangeListener onSeekChangeListener;

    public IndicatorSeekBar(Context context) {
        super(context);
        listen();
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        listen();
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listen();
    }

    private void listen() {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showProgress();
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onSeeking(new SeekParams(progress, fromUser));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
        showProgress();
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    public void setMax(float max) {
        setMax(Math.round(max));
    }

    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        showProgress();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        onSeekChangeListener = listener;
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void hideThumb(boolean hide) {
        Drawable thumb = getThumb();
        if (thumb != null) {
            thumb.setAlpha(hide ? 0 : 255);
            invalidate();
        }
    }

    private void showProgress() {
        indicator.setText(indicatorTextFormat.replace("${PROGRESS}", String.valueOf(getProgress())));
    }
}
