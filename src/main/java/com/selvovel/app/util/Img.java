/*
 * Loads a cover URL into an ImageView through Glide, center-cropped, with a dark placeholder
 * while it loads and when the URL is empty or fails. A view whose activity is already gone is
 * left alone, because Glide refuses to start a load for a destroyed activity.
 */
package com.selvovel.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** 封面图加载（Glide）。 */
public final class Img {
    private Img() {}

    private static final int PLACEHOLDER = 0xFF1C232C;

    public static void load(ImageView view, String url) {
        if (view == null) return;
        Activity a = activity(view.getContext());
        if (a != null && (a.isFinishing() || a.isDestroyed())) return;
        if (url == null || url.trim().isEmpty()) {
            Glide.with(view).clear(view);
            view.setImageDrawable(new ColorDrawable(PLACEHOLDER));
            return;
        }
        Glide.with(view)
                .load(url.trim())
                .centerCrop()
                .placeholder(new ColorDrawable(PLACEHOLDER))
                .error(new ColorDrawable(PLACEHOLDER))
                .into(view);
    }

    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
