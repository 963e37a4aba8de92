package app.settings;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.matrix.store4k.R;

import androidx.core.content.ContextCompat;

/**
 * Same as HomeBackgroundTarget but for the settings screen; holder.activity.topLayout must
 * be set before any callback runs.
 */
public class SettingBackgroundTarget extends CustomTarget<Drawable> {

    public final SettingActivityHolder holder;

    public SettingBackgroundTarget(SettingActivityHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onResourceReady(Drawable data, Transition<? super Drawable> transition) {
        holder.activity.topLayout.setBackground(data);


    }

    @Override
    public void onLoadStarted(Drawable drawable) {

        // Both onLoadStarted and onLoadFailed ignore the drawable passed in and use
        // colorSettingBackground.
        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }

    @Override
    public void onLoadFailed(Drawable drawable) {

        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }

    /**
     * Replaces the current background with colorSettingBackground.
     */
    @Override
    public void onLoadCleared(Drawable drawable) {

        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }
}
