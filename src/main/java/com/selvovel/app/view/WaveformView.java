/*
 * Draws four thin rounded bars centered in the view in the theme accent color. A main-thread
 * Handler ticks every 80 ms to advance the phase and redraw. Each tick reposts itself only while
 * the view is playing, attached and shown. setPlaying, attaching and the window becoming visible
 * each post a fresh tick after removing any pending one, so only one chain runs. When paused, the
 * bars form a still, faded staircase.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.selvovel.app.R;
import com.selvovel.app.util.Theme;

/**
 * Slim animated waveform bars. Animation runs as a single Handler tick only while this view is
 * actually visible AND playing.
 */
public class WaveformView extends View {

    private static final long FRAME_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean playing;
    private float phase;
    private boolean attached;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Any failed condition ends the chain without reposting; isShown also fails when an
            // ancestor is hidden.
            if (!playing || !attached || !isShown()) return;
            // 0.22 per 80 ms tick is about 2.75 radians per second.
            phase += 0.22f;
            invalidate();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public WaveformView(Context context) { this(context, null); }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPlaying(boolean value) {
        if (playing == value) return;
        playing = value;
        handler.removeCallbacks(tick);
        if (playing) {
            // Starting play resets the phase, so the bars always begin from the same shape.
            phase = 0f;
            handler.post(tick);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (playing) handler.post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        handler.removeCallbacks(tick);
        if (visibility == VISIBLE && playing && attached) handler.post(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bars = 4;
        float gap = dp(2.4f);
        float barWidth = dp(2.2f);
        // Four bars and three gaps come to 16 dp, which x centers in the view.
        float total = bars * barWidth + (bars - 1) * gap;
        float x = (getWidth() - total) / 2f;
        float midY = getHeight() / 2f;
        float maxHeight = getHeight() * 0.72f;

        paint.setColor(Theme.color(getContext(), R.attr.sonoraAccent));
        // setAlpha must follow setColor, which would otherwise replace the alpha with the color's
        // own.
        paint.setAlpha(playing ? 235 : 95);
        for (int i = 0; i < bars; i++) {
            float h;
            if (playing) {
                float v = Math.abs(sin(phase + i * 1.05f));
                // Heights run from 28% to 100% of maxHeight, itself 72% of the view height;
                // neighbors are 1.05 radians apart, so they peak at different times.
                h = maxHeight * (0.28f + 0.72f * v);
            } else {
                // Paused heights are 22, 28, 34 and 40% of maxHeight, rising left to right.
                h = maxHeight * (0.22f + 0.06f * i);
            }
            float left = x + i * (barWidth + gap);
            bar.set(left, midY - h / 2f, left + barWidth, midY + h / 2f);
            canvas.drawRoundRect(bar, barWidth / 2f, barWidth / 2f, paint);
        }
    }

    private static float sin(float v) { return (float) Math.sin(v); }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
