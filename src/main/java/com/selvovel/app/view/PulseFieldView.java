/*
 * Animates a backdrop made of a radial glow, three rings that expand and fade in turn, and 64
 * particles orbiting a point a third of the way down, all scaled by a smoothed energy level.
 * setEnergy feeds the target level and setPlaying gates it. onDraw eases smooth toward that
 * target, then redraws itself every frame while attached and either playing or still fading out.
 * When playing without a setEnergy call for over 900 ms, a pair of sine waves stands in for the
 * energy.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class PulseFieldView extends View {
    private static final int COUNT = 64;

    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Particle[] particles = new Particle[COUNT];

    private int accent = 0xFFD8FF4F;
    private int glowColor;
    private float glowRadius;
    private RadialGradient glow;

    /**
     * energy is the latest clamped input, smooth is the eased value actually drawn, and time is
     * accumulated animation seconds.
     */
    private float energy;
    private float smooth;
    private float time;

    /**
     * A lastFrame of 0 means there was no previous frame, so the next draw uses a dt of 0.
     */
    private long lastFrame;
    private long lastEnergyAt;

    private boolean playing;

    private boolean running;

    public PulseFieldView(Context context) {
        this(context, null);
    }

    public PulseFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStyle(Paint.Style.FILL);

        // A fixed seed gives every instance the same particle layout.
        Random rnd = new Random(7);
        for (int i = 0; i < COUNT; i++) {
            Particle p = new Particle();
            p.angle = (float) (rnd.nextDouble() * Math.PI * 2);
            // Orbit radius is a fraction of base, between 0.14 and 0.48.
            p.radius = 0.14f + rnd.nextFloat() * 0.34f;
            p.speed = 0.12f + rnd.nextFloat() * 0.45f;
            p.size = 0.6f + rnd.nextFloat() * 1.4f;
            p.alpha = 0.35f + rnd.nextFloat() * 0.65f;
            p.phase = rnd.nextFloat() * 6.283f;
            p.wob = 0.8f + rnd.nextFloat() * 1.8f;
            particles[i] = p;
        }
    }

    public void setAccent(int color) {
        if (accent == color) return;
        accent = color;
        glow = null;
        invalidate();
    }

    public void setEnergy(float value) {
        energy = Math.max(0f, Math.min(1f, value));
        lastEnergyAt = SystemClock.uptimeMillis();
    }

    public void setPlaying(boolean value) {
        if (playing == value) return;
        playing = value;
        // Resetting lastFrame keeps the pause before this change out of the next dt. Playing
        // starts the frame loop; stopping draws once, and onDraw keeps going until smooth fades
        // out.
        lastFrame = 0;
        if (value) postInvalidateOnAnimation();
        else invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        glow = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        long now = SystemClock.uptimeMillis();
        if (lastFrame == 0) lastFrame = now;
        // dt is capped at 50 ms, so a two second gap advances the animation by only 0.05 s.
        float dt = Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        time += dt;

        float t = playing ? energy : 0f;

        // Without recent energy updates, fall back to a synthetic pulse
        if (playing && now - lastEnergyAt > 900) {

            // Ranges from roughly -0.03 to 0.55 before it is clamped to at least 0.05.
            float demo = 0.26f
                    + (float) Math.sin(time * 1.7) * 0.20f
                    + (float) Math.sin(time * 3.9 + 1.3f) * 0.09f;
            t = Math.max(0.05f, Math.min(1f, demo));
        }
        // Closes a share of the gap each frame: at 60 fps dt is about 0.0167, so 10% per frame.
        // Tiny values snap to 0 so the loop can stop.
        smooth += (t - smooth) * Math.min(1f, 6f * dt);
        if (smooth < 0.001f) smooth = 0;

        float dp = getResources().getDisplayMetrics().density;
        float base = Math.min(w, h) * 0.62f;
        float cx = w * 0.5f;
        float cy = h * 0.34f;

        // The gradient bakes in its center and radius, so it is rebuilt after a size or accent
        // change has cleared it.
        if (glow == null || glowColor != accent) {
            glowColor = accent;
            glowRadius = base;
            glow = new RadialGradient(cx, cy, glowRadius,
                    new int[]{withAlpha(accent, 92), withAlpha(accent, 0)},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        }
        glowPaint.setShader(glow);

        glowPaint.setAlpha((int) (26 + smooth * 120));
        canvas.drawCircle(cx, cy, glowRadius, glowPaint);
        glowPaint.setShader(null);

        ringPaint.setStrokeWidth(1.1f * dp);
        for (int i = 0; i < 3; i++) {

            // Each ring's phase runs from 0 to 1 every 1/0.28 (about 3.6) seconds, offset by a
            // third from the others. The ring grows outward and reaches alpha 0 at phase 1.
            float p = (time * 0.28f + i / 3f) % 1f;
            float rr = base * (0.16f + p * 0.66f) * (0.75f + smooth * 0.35f);
            int alpha = (int) (58f * (1f - p) * (0.25f + smooth));
            ringPaint.setColor(withAlpha(accent, alpha));
            canvas.drawCircle(cx, cy, rr, ringPaint);
        }

        for (Particle p : particles) {
            p.angle += p.speed * dt * (0.35f + smooth * 1.7f);
            float radius = p.radius * base
                    + (float) Math.sin(time * p.wob + p.phase) * 7f * dp * smooth;
            float x = cx + (float) Math.cos(p.angle) * radius;
            // The vertical offset is squeezed to 0.84 to make the orbit an ellipse, and a 5dp bob
            // keeps particles moving even at zero energy.
            float y = cy + (float) Math.sin(p.angle) * radius * 0.84f
                    + (float) Math.cos(time * p.wob * 0.7f + p.phase) * 5f * dp;

            int alpha = (int) ((14 + smooth * 150 * p.alpha));
            dotPaint.setColor(withAlpha(accent, alpha));
            canvas.drawCircle(x, y, (0.7f + p.size * smooth * 1.7f) * dp, dotPaint);
        }

        // Stops scheduling after detach, or once playback has stopped and smooth has faded below
        // 0.01.
        if (running && (playing || smooth > 0.01f)) postInvalidateOnAnimation();
    }

    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private static final class Particle {
        float angle, radius, speed, size, alpha, phase, wob;
    }
}
