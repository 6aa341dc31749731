/*
 * Draws an animated record: a shaded disc with groove rings, a rotating sheen, a center label
 * showing album art or a flat fill, and fixed highlights. A single frame runnable advances the
 * angle, the speed and a decaying boost on each animation frame. It reschedules itself only while
 * something still moves, and setSpinning, kick and attaching to a window start it. Shaders and the
 * label clip path depend on the view size, so onSizeChanged builds them once and onDraw reuses
 * them. setCover loads a bitmap through Glide and redraws when it arrives or is cleared.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/** A spinning record. Caches the disc shaders when it's laid out. Draws the album art clipped
 *  inside the label whenever it's available. */
public class VinylView extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    private Bitmap cover;
    private String coverUrl = "";

    private RadialGradient discShader;
    private LinearGradient sheenShader;
    private final Path labelPath = new Path();

    private float angle;       // current rotation, degrees
    private float speed;       // current angular speed, deg/sec (lerps toward target)
    private boolean spinning;
    private boolean attached;
    /**
     * Uptime of the previous frame; 0 means there is none, so the next step uses a fixed 16 ms.
     */
    private long lastFrame;
    /**
     * Extra speed factor: kick sets it to 1.3 and it drains at 2.6 per second, so it lasts 0.5 s.
     */
    private float boost;

    // Advances rotation, speed and boost by the elapsed time; reschedules itself while moving.
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // This check is what ends the loop once the view leaves the window.
            if (!attached) return;
            long now = SystemClock.uptimeMillis();
            // The measured gap is capped at 50 ms, so a stall or a return after detaching advances
            // the disc by at most one 50 ms step.
            float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
            lastFrame = now;
            float target = spinning ? 15f : 0f;
            // Speed eases toward its target by a fraction of the gap each frame. Spinning from
            // rest at dt 0.016 gives ramp 0.0384 and a first-frame speed of 0.576 deg/s; stopping
            // uses the faster 3.4 rate.
            float ramp = Math.min(1f, (spinning ? 2.4f : 3.4f) * dt);
            speed += (target - speed) * ramp;
            // The exponential approach never reaches zero by itself, so a slowing disc is snapped
            // to rest below 0.15 deg/s, letting the loop end.
            if (!spinning && speed < 0.15f) speed = 0f;
            // The step is scaled by 1 + 3.6 × boost, so right after kick the disc turns 5.68 times
            // faster; speed never goes negative, so the modulo keeps the angle in [0, 360).
            angle = (angle + speed * dt * (1f + boost * 3.6f)) % 360f;
            boost = Math.max(0f, boost - dt * 2.6f);
            invalidate();
            // Reschedules while spinning, coasting or boosted; once all are idle the loop ends
            // after this invalidate and needs a new post to restart.
            if (spinning || speed > 0f || boost > 0f) postOnAnimation(this);
        }
    };

    public VinylView(Context context) { this(context, null); }

    public VinylView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        line.setStyle(Paint.Style.STROKE);
        label.setStyle(Paint.Style.FILL);
    }

    public void setCover(String url) {
        if (url == null) url = "";
        // A repeated URL is skipped only when its bitmap is already present, so it is requested
        // again if an earlier load hasn't delivered.
        if (url.equals(coverUrl) && cover != null) return;
        coverUrl = url;
        // A null or empty URL clears the art, and the label falls back to the flat fill.
        if (url.isEmpty()) {
            cover = null;
            invalidate();
            return;
        }
        // Each callback acts only while `asked` is still the current URL, so a slower earlier load
        // cannot replace or wipe a newer cover.
        final String asked = url;
        Glide.with(getContext())
                .asBitmap()
                .load(url)
                .transform(new CenterCrop())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (!asked.equals(coverUrl)) return;
                        cover = resource;
                        invalidate();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Dropping the reference when Glide clears the load stops onDraw from
                        // drawing that bitmap.
                        if (!asked.equals(coverUrl)) return;
                        cover = null;
                        invalidate();
                    }
                });
    }

    public void setSpinning(boolean value) {
        if (spinning == value) return;
        spinning = value;
        // The next frame then uses a 16 ms step instead of a gap that includes idle time.
        lastFrame = 0L;
        if (value) {
            // Removing a pending frame first keeps one loop; two chained copies would each advance
            // the angle.
            removeCallbacks(frame);
            postOnAnimation(frame);
        } else invalidate();
    }

    public void kick() {
        // Restarts the loop even when idle; after 0.5 s the boost is gone and the loop ends unless
        // the disc is spinning.
        boost = 1.3f;
        removeCallbacks(frame);
        postOnAnimation(frame);
    }

    /** Rebuild cached shaders for the new radius. Runs on size change, not per frame. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Shader and path coordinates are absolute, so they must be rebuilt when the size changes;
        // with no positive radius the old ones are kept and onDraw draws nothing anyway.
        float r = radius();
        if (r <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        discShader = new RadialGradient(
                cx - r * 0.24f, cy - r * 0.3f, r * 1.35f,
                new int[]{0xFF2A3340, 0xFF12171F, 0xFF0A0D13},
                new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP);
        sheenShader = new LinearGradient(
                cx - r, 0, cx + r, 0,
                new int[]{0x00FFFFFF, 0x1AFFFFFF, 0x4DFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.4f, 0.52f, 1f}, Shader.TileMode.CLAMP);
        labelPath.reset();
        // Uses the same 0.355 factor as lr in onDraw; the art clip and the label rings only line
        // up while the two match.
        labelPath.addCircle(cx, cy, r * 0.355f, Path.Direction.CW);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        removeCallbacks(frame);
        // Redraws at least once and resumes motion if the view was spinning while detached.
        postOnAnimation(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Half the smaller side minus 1 dp keeps the rim strokes inside the bounds; 200 by 180 px at
     * density 2 gives 90 − 2 = 88 px.
     */
    private float radius() { return (Math.min(getWidth(), getHeight()) / 2f) - dp(1); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        float cx = w / 2f, cy = h / 2f;
        float r = radius();
        if (r <= 0) return;

        // Body shading
        if (discShader != null) {
            fill.setStyle(Paint.Style.FILL);
            fill.setShader(discShader);
            canvas.drawCircle(cx, cy, r, fill);
            fill.setShader(null);
        }

        // Groove rings
        line.setStrokeWidth(dp(0.6f));
        for (int i = 1; i <= 9; i++) {
            line.setColor(i % 2 == 0 ? 0x24FFFFFF : 0x12FFFFFF);
            // Nine rings from 0.552r to 0.968r in steps of 0.052r, in two alternating colors, all
            // outside the label.
            canvas.drawCircle(cx, cy, r * (0.5f + i * 0.052f), line);
        }

        // Rim highlight + rotating sheen
        line.setStrokeWidth(dp(1.3f));
        line.setColor(0x3DFFFFFF);
        canvas.drawCircle(cx, cy, r - dp(0.5f), line);

        if (sheenShader != null) {
            canvas.save();
            // Turning at 0.8 times the disc angle, offset by 26 degrees, makes the sheen move
            // against the grooves.
            canvas.rotate(angle * 0.8f + 26f, cx, cy);
            fill.setShader(sheenShader);
            canvas.drawCircle(cx, cy, r, fill);
            fill.setShader(null);
            canvas.restore();
        }

        // Center label: album art clipped to circle, rotating with the vinyl
        float lr = r * 0.355f;
        if (cover != null && !cover.isRecycled()) {
            canvas.save();
            canvas.clipPath(labelPath);
            canvas.rotate(angle, cx, cy);
            float diameter = lr * 2f;
            // Scaling by the shorter side makes the art cover the label: a 300 by 400 bitmap with
            // lr 50 gets scale 1/3, becomes 100 by 133.3, and is shifted so its center sits at
            // (cx, cy).
            float scale = diameter / Math.min(cover.getWidth(), cover.getHeight());
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - cover.getWidth() * scale / 2f, cy - cover.getHeight() * scale / 2f);
            BitmapShader bs = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bs.setLocalMatrix(matrix);
            label.setShader(bs);
            canvas.drawCircle(cx, cy, lr, label);
            label.setShader(null);
            canvas.restore();
        } else {
            // Also used when the bitmap has been recycled.
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF1B2430);
            canvas.drawCircle(cx, cy, lr, fill);
        }

        line.setStrokeWidth(dp(1.2f));
        line.setColor(0x38D8FF4F);
        canvas.drawCircle(cx, cy, lr, line);
        line.setStrokeWidth(dp(0.7f));
        line.setColor(0x22FFFFFF);
        canvas.drawCircle(cx, cy, lr + dp(2.2f), line);

        // Spindle hole
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF05070A);
        canvas.drawCircle(cx, cy, dp(4.6f), fill);
        line.setStrokeWidth(dp(0.9f));
        line.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, dp(4.6f), line);

        // Highlight arcs on the right side
        line.setStrokeWidth(dp(1.8f));
        line.setColor(0x3DFFFFFF);
        // Arc angles run clockwise from the positive x axis, so −32 to +32 centers this arc on the
        // right edge. The arcs and the glint are drawn unrotated and stay fixed.
        canvas.drawArc(new RectF(cx - r * 0.92f, cy - r * 0.92f, cx + r * 0.92f, cy + r * 0.92f), -32f, 64f, false, line);
        line.setStrokeWidth(dp(1f));
        line.setColor(0x22D8FF4F);
        canvas.drawArc(new RectF(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f), 6f, 44f, false, line);

        // Glint at top-right
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0x66D8FF4F);
        canvas.drawCircle(cx + r * 0.52f, cy - r * 0.55f, dp(2.1f), fill);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
