package app.settings;

import android.graphics.drawable.Drawable;

import b.c.a.s.j.c_2;
import b.c.a.s.k.b_2;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import androidx.core.content.ContextCompat;

/**
 * Sets HomeActivity's background layout from a loaded image; holder.activity.backgroundLayout must
 * exist before any callback runs.
 */
public class HomeBackgroundTarget extends c_2 {
    @Override
    public void c(Drawable drawable) {

    }

    public final HomeActivity.HomeBackgroundHolder holder;

    public HomeBackgroundTarget(HomeActivity.HomeBackgroundHolder holder) {
        this.holder = holder;
    }

    @Override
    public void a(Object data, b_2 transition) {
        // data must be a Drawable; anything else throws ClassCastException.
        Drawable drawable = (Drawable) data;
        holder.activity.backgroundLayout.setBackground(drawable);

    }

    @Override
    public void a(Drawable drawable) {
        // Both a(Drawable) and b(Drawable) ignore the drawable passed in and use
        // colorSettingBackground.
        holder.activity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }

    @Override
    public void b(Drawable drawable) {
        holder.activity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));

    }


}
