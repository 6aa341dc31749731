/*
 * Draws 26 rounded bars across the width, centered vertically and sharing one left-to-right
 * gradient. While playing, a runnable advances the phase each animation frame, and the bars follow
 * two combined sine waves. While paused the runnable stops and the bars keep a fixed shape from a
 * single sine. setPlaying starts and stops the loop.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** A bar waveform. Always shows the shape. Moves while playing; stays still
 *  (and stops its loop) while paused. */
public class WaveView extends View {

    private static final int BARS = 26;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean playing;
    private float phase;
    private long lastFrame;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            long now = SystemClock.uptimeMillis();
            // A zero first step keeps paused time out of the phase, which then advances 2.4
            // radians per second.
            float dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1000f;
            lastFrame = now;
            phase += dt * 2.4f;
            invalidate();
            postOnAnimation(this);
        }
    };

    public WaveView(Context context) { this(context, null); }

    public WaveView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setPlaying(boolean value) {
        if (playing == value) return;
        playing = value;
        lastFrame = 0;
        removeCallbacks(loop);
        // Removing first keeps one loop; when pausing, the run check also stops any tick already
        // queued.
        if (value) post(loop);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        float slot = (float) w / BARS;
        // Each bar takes 42% of its slot, at least 2 px, and is centered in it: w 260 gives slot
        // 10, bar 4.2 and left edges at 10i + 2.9.
        float bar = Math.max(2f, slot * 0.42f);
        float mid = h * 0.5f;

        paint.setShader(new LinearGradient(0, 0, w, 0,
                0x66D8FF4F, 0xFFD8FF4F, Shader.TileMode.CLAMP));

        for (int i = 0; i < BARS; i++) {
            float amp;
            if (playing) {
                // The inner sum lies within ±0.78, so amp runs from 0.24 to about 0.83; the paused
                // amp spans 0.22 to 0.56, and heights never drop below 3 px.
                amp = (float) (0.24 + Math.abs(
                        0.5 * Math.sin(i * 0.62f + phase)
                        + 0.28 * Math.sin(i * 1.31f - phase * 0.7f)) * 0.76);
            } else {
                amp = (float) (0.22 + Math.abs(Math.sin(i * 0.9f)) * 0.34);
            }
            float barH = Math.max(3f, h * amp);
            float left = i * slot + (slot - bar) / 2f;
            rect.set(left, mid - barH / 2f, left + bar, mid + barH / 2f);
            canvas.drawRoundRect(rect, bar / 2f, bar / 2f, paint);
        }
        paint.setShader(null);
    }
}
