/*
 * The intro drawn by SplashActivity: an accent disc grows out of the dark, a ring widens around
 * it and the app name fades in below. After about 1.6 seconds the view reports that it finished;
 * a tap reports it at once as skipped. The callback fires only once either way.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** 启动动画：强调色圆盘 + 光环 + 应用名，结束或点击跳过时回调一次。 */
public class SplashView extends View {

    /** skipped 为 true 表示用户点击跳过。 */
    public interface OnFinish { void onFinish(boolean skipped); }

    private static final long DURATION = 1600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent;
    private OnFinish onFinish;
    private long start;
    private boolean done;

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (done) return;
            if (SystemClock.uptimeMillis() - start >= DURATION) { finish(false); return; }
            invalidate();
            postOnAnimation(this);
        }
    };

    public SplashView(Context context, int accent) {
        super(context);
        this.accent = accent;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnFinish(OnFinish cb) { onFinish = cb; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start = SystemClock.uptimeMillis();
        post(frame);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) finish(true);
        return true;
    }

    private void finish(boolean skipped) {
        if (done) return;
        done = true;
        removeCallbacks(frame);
        if (onFinish != null) onFinish.onFinish(skipped);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float dp = getResources().getDisplayMetrics().density;
        // t runs 0 → 1 over the intro; the disc reaches full size at 40%, the name at 60%.
        float t = done ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION);
        float grow = Math.min(1f, t / 0.4f);
        float cx = w / 2f, cy = h * 0.44f, r = 44 * dp * grow;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        canvas.drawCircle(cx, cy, r, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setColor((accent & 0x00FFFFFF) | ((int) (160 * (1 - t)) << 24));
        canvas.drawCircle(cx, cy, r + 40 * dp * t, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor((0xF2F5EA) | ((int) (255 * Math.max(0f, Math.min(1f, (t - 0.3f) / 0.3f))) << 24));
        paint.setTextSize(26 * dp);
        canvas.drawText("闪猫有声", cx, cy + r + 56 * dp, paint);
    }
}
