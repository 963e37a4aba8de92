/*
 * Acts as the Glide target that shows a loaded image as the home screen background. On success it
 * sets the drawable on holder.activity.backgroundLayout. When a load starts, fails or is cleared,
 * it paints the colorSettingBackground colour there instead. holder.activity and its
 * backgroundLayout must therefore already be set before Glide calls back.
 */
package app.settings;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import androidx.core.content.ContextCompat;

public class HomeBackgroundTarget extends CustomTarget<Drawable> {
    @Override
    public void onLoadCleared(Drawable drawable) {
        // Glide calls this when it releases the image, and swapping in the colour stops the layout
        // from holding a drawable Glide may reuse.
        holder.activity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));
    }

    public final HomeActivity.HomeBackgroundHolder holder;

    public HomeBackgroundTarget(HomeActivity.HomeBackgroundHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onResourceReady(Drawable data, Transition<? super Drawable> transition) {
        // The drawable belongs to Glide and stays valid for display until onLoadCleared runs.
        holder.activity.backgroundLayout.setBackground(data);

    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        // Both onLoadStarted and onLoadFailed ignore the drawable passed in and use
        // colorSettingBackground.
        holder.activity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        holder.activity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }


}
