/*
 * Builds and shows a one-off modal notice from an inflated layout with an eyebrow, title, message
 * and one or two buttons, stretched to most of the screen width. Each call creates a new Dialog
 * and binding, so nothing is shared between calls.
 */
package com.selvovel.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selvovel.app.databinding.DialogNoticeBinding;

/** In-app notice dialog built from a custom layout. */
public final class SonoraDialog {
    private SonoraDialog() {}

    /** negative may be null or empty to hide the negative button. */
    public static void show(Activity activity, String eyebrow, String title, String message,
                            String positive, Runnable onPositive, String negative, boolean cancelable) {
        // A finishing or destroyed activity cannot host a window, so the call returns without
        // showing anything.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogNoticeBinding d = DialogNoticeBinding.inflate(LayoutInflater.from(activity));
        dialog.setContentView(d.getRoot());
        dialog.setCancelable(cancelable);

        d.dEyebrow.setText(eyebrow);
        d.dTitle.setText(title);
        d.dMessage.setText(message);
        d.dPositive.setText(positive);
        // The dialog is dismissed before the callback runs, so the callback may safely open
        // another dialog or screen.
        d.dPositive.setOnClickListener(v -> {
            dialog.dismiss();
            if (onPositive != null) onPositive.run();
        });
        if (negative == null || negative.isEmpty()) {
            d.dNegative.setVisibility(View.GONE);
        } else {
            d.dNegative.setText(negative);
            // The negative button only dismisses; whether back or an outside tap also closes the
            // dialog depends on the cancelable flag.
            d.dNegative.setOnClickListener(v -> dialog.dismiss());
        }

        Window w = dialog.getWindow();
        if (w != null) {
            // The transparent window background lets the layout's own background and corners show,
            // while the 0.62 dim darkens the activity behind.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.62f);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // If showing throws, the error is swallowed and the final resize is skipped.
        try {
            dialog.show();
        } catch (Exception e) {
            return; // dialog could not be shown; give up silently
        }
        // The width is set again after show(), now to 92% of the screen: 1080 px wide gives 993.6,
        // which the int cast truncates to 993.
        Window shown = dialog.getWindow();
        if (shown != null) {
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            shown.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
