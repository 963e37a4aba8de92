/*
 * Stand-in for IndicatorSeekBar's com.warkiz.widget.Indicator (not the real library; written from
 * this app's calls): the bubble over the thumb, here a plain TextView holding the bar's indicator text.
 * The app only shows or hides it.
 */
package com.warkiz.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class Indicator {
    private final TextView contentView;

    Indicator(Context context) {
        contentView = new TextView(context);
    }

    public View getContentView() {
        return contentView;
    }

    void setText(CharSequence text) {
        contentView.setText(text);
    }
}
