/*
 * Draws a round animated avatar as a custom View. Each frame, onDraw lays down a dark disc, a
 * shaded glass sphere, a rotating sweep-gradient ring and, while playing, two pulse rings, then
 * hands off to one of seven character painters chosen by style. A posted Runnable invalidates
 * every 50 ms while the view is active and has something to animate, and it flips the shared blink
 * flag that every painter reads. Setters, touch and lifecycle hooks always remove the Runnable
 * before posting it again, so only one redraw chain is queued. All painters share one Paint, RectF
 * and Path, so each step must set its own style, shader, color and width before drawing.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round animated pet avatar. Every style is drawn over the same glass sphere
 * with a rotating orbit ring; the pet blinks and breathes while motion is on.
 *
 *   - setMotion(boolean)  idle animation: blinking, breathing, bobbing
 *   - setActive(boolean)  the animation loop runs only while active
 *   - setPlaying(boolean) pulse rings around the sphere and an awake cat
 *   - lookUp()            short look-up / wake-up
 *   - setStyle(int)       which pet to draw
 *   - press feedback: the orb compresses ~7% on touch and springs back
 *
 * Styles:
 *   0 = Robot
 *   1 = Ghost
 *   2 = Pet Jelly
 *   3 = Planet
 *   4 = Pet Cat
 *   5 = Cloud
 *   6 = Rocket
 */
public class PetView extends View {

    /**
     * Near-black used for eyes, mouths and blink lines in every style.
     */
    private static final int INK = 0xFF111310;
    /**
     * Opaque accent shared by the orbit ring, pulse rings, sparks and glints. Many translucent
     * colors below repeat its low 24 bits with a different alpha byte.
     */
    private static final int LIME = 0xFFC9F53D;

    /**
     * Holds style, shader, color, width and alpha from one draw step to the next. A step that
     * skips setting one of these inherits whatever the previous step left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch bounds for ovals, arcs and round rects. A value is only valid until the next set
     * call.
     */
    private final RectF rect = new RectF();
    /**
     * Scratch path reused for outlines, ears, nose, flames, fins and tendrils. drawStar also
     * resets it, so no outline survives a star call.
     */
    private final Path face = new Path();
    /**
     * Uptime at construction. The animation clock t is measured from here, so phases stay
     * continuous when motion is toggled.
     */
    private long startAt;

    /**
     * Starts true, so a new view blinks and bobs as soon as it is attached.
     */
    private boolean motion = true;
    /**
     * Checked at the top of each loop tick, so clearing it stops the chain even if a post is still
     * pending.
     */
    private boolean active = true;   // only the active card animates
    /**
     * Drives the pulse rings and the awake cat, and also keeps t advancing when motion is off.
     */
    private boolean playing;
    /**
     * Always held within 0..6 by setStyle.
     */
    private int style;

    // --- Press / squash ---
    private boolean pressed;
    /**
     * Stays 0 until the first release, and onDraw uses that to skip the recoil wobble.
     */
    private long releaseAt;
    /**
     * Eased scale that moves 20% of the remaining gap toward its target on each onDraw.
     */
    private float pressScale = 1f;

    // --- Idle blink ---
    private boolean blink;
    /**
     * Time of the last blink change. Ticks are 50 ms apart, so the eyes close once more than 3400
     * ms has passed and reopen on the third tick after, which gives roughly a 150 ms blink every
     * ~3.5 s.
     */
    private long lastBlink;

    // Reused scratch geometry
    private final Path circlePath = new Path();
    /**
     * Tail curve rebuilt every cat frame, then measured to place the travelling orb.
     */
    private final Path tailPath = new Path();
    private final PathMeasure tailMeasure = new PathMeasure();

    // Cached orbit shader and its rotation matrix
    private SweepGradient ringShader;
    /**
     * -1 forces the sweep shader to be built on the first draw. After that it is rebuilt only when
     * the ring radius drifts by more than half a pixel or the view's size changes.
     */
    private float ringRadius = -1f;
    /**
     * Reused each frame to spin the cached sweep gradient around the view center.
     */
    private final Matrix ringMatrix = new Matrix();

    // End of the look-up window
    private long lookUntil;

    // Animation loop: redraws every 50 ms and drives the blink.
    private final Runnable loop = new Runnable() {
        // Each tick posts itself again, so at most one chain runs as long as every poster removes
        // the old callback first.
        @Override public void run() {
            // Returns without reposting, which ends the chain. A still, unpressed, non-playing or
            // inactive view costs nothing until a setter or a touch posts the loop again; a
            // release first gets a second of redraws for its 0.6 s recoil and the scale easing
            // back to 1.
            long now = SystemClock.uptimeMillis();
            if (!active || (!motion && !pressed && !playing && now - releaseAt >= 1000)) return;
            // Blinking advances only with motion on; pressing or playing alone keeps the redraws
            // going without blinking.
            if (motion) {
                if (!blink && now - lastBlink > 3400) {
                    blink = true;
                    lastBlink = now;
                } else if (blink && now - lastBlink > 130) {
                    blink = false;
                    lastBlink = now;
                }
            }
            // Schedules onDraw, which reads the current uptime itself, so a late tick never skips
            // animation phase.
            invalidate();
            postDelayed(this, 50);
        }
    };

    /**
     * Delegates so that both constructors share the clock setup and the paint cap.
     */
    public PetView(Context c) {
        this(c, null);
    }

    public PetView(Context c, AttributeSet a) {
        super(c, a);
        // Both the animation clock and the blink timer start here. The first blink therefore comes
        // about 3.4 s after construction.
        startAt = SystemClock.uptimeMillis();
        lastBlink = startAt;
        // Rendering goes through a hardware layer; every invalidate re-renders it.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Round caps apply to every stroked line and arc, which gives the blink lines and smiles
        // soft ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Does not skip unchanged values, so calling it always restarts the loop when there is
     * something to animate.
     */
    public void setMotion(boolean on) {
        motion = on;
        // Blinks advance only with motion on, so one in progress ends here.
        if (!on) blink = false;
        // Removing before posting keeps a single chain, instead of doubling the redraw rate on
        // repeated calls.
        removeCallbacks(loop);
        if (active && (on || playing)) post(loop);
        invalidate();
    }

    /**
     * Runs the animation loop only while this view is the active one.
     */
    public void setActive(boolean active) {
        // Skipping an unchanged value avoids restarting the loop and redrawing for nothing.
        if (this.active == active) return;
        this.active = active;
        removeCallbacks(loop);
        if (active && (motion || playing)) post(loop);
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Stops redraws while the window is hidden, and restarts them only when returning to
        // VISIBLE with something to animate.
        if (visibility != VISIBLE) removeCallbacks(loop);
        else if (active && (motion || playing)) {
            removeCallbacks(loop);
            post(loop);
        }
    }

    /**
     * An unchanged value returns early, so repeated calls do not restart the pulse rings or the
     * loop.
     */
    public void setPlaying(boolean playing) {
        if (this.playing == playing) return;
        this.playing = playing;
        removeCallbacks(loop);
        // Posts without checking active; an inactive view's tick returns at once, so the chain
        // ends after one run.
        if (motion || playing) post(loop);
        invalidate();
    }

    /**
     * Tap feedback: wakes the pet for about 2.6 s (the cat lifts and opens
     * its eyes), then redraws once the window has passed.
     */
    public void lookUp() {
        // Cat painting compares uptime against this deadline, so the cat stays awake for 2600 ms
        // from the call.
        lookUntil = SystemClock.uptimeMillis() + 2600;
        // Restarts an animating loop so the wake-up shows on the next tick, instead of waiting up
        // to 50 ms.
        if (motion || playing) {
            removeCallbacks(loop);
            post(loop);
        }
        // Fires 100 ms after the deadline, so uptime is then past lookUntil and a still view draws
        // the cat asleep again even with no loop running.
        postDelayed(() -> invalidate(), 2700);
        invalidate();
    }

    /**
     * 0 = Robot, 1 = Ghost, 2 = Pet Jelly, 3 = Planet, 4 = Cat, 5 = Cloud,
     * 6 = Rocket.
     */
    public void setStyle(int style) {
        // Values out of range fall back to Robot, so setStyle(9) selects style 0 and returns early
        // if that is already the style.
        if (style < 0 || style > 6) style = 0;
        if (this.style == style) return;
        this.style = style;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posts on motion alone; the tick itself checks active and playing.
        removeCallbacks(loop);
        if (motion) post(loop);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sweep gradient is centred on the old size; the next draw builds it again.
        ringShader = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending ticks before the base detach runs, so no redraw is queued for a detached
        // view.
        removeCallbacks(loop);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Masked action ignores the pointer index, so extra fingers do not count as a press or
        // release.
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            pressed = true;
            // With motion off no loop is running, so one is started. The tick keeps running while
            // pressed is true, which animates the squash toward 0.93.
            if (!motion) {
                removeCallbacks(loop);
                post(loop);
            }
            invalidate();
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            // Recording the release time only on a real release keeps a stray CANCEL from
            // restarting the recoil.
            if (pressed) {
                pressed = false;
                releaseAt = SystemClock.uptimeMillis();
            }
            invalidate();
        }
        // Returns the base View's result. UP and CANCEL only reach this method when that result
        // for DOWN was true, as it is for a clickable view.
        return super.onTouchEvent(e);
    }

    /**
     * Converts dp to pixels with the display density. For example, 1.5 dp at density 3 becomes 4.5
     * px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Leaves a 1.5 dp margin so the outer strokes stay inside the bounds. For example, a
        // 120×100 px view at density 2 gets R = 50 − 3 = 47 px.
        float R = Math.min(w, h) / 2f - dp(1.5f);
        // A radius of 6 dp or less draws nothing at all, not even the aura.
        if (R <= dp(6)) return;

        long now = SystemClock.uptimeMillis();
        float t = 0f;
        // Without motion or playing, t stays 0, so every sine-driven offset freezes at its
        // phase-zero pose.
        if (motion || playing) t = (now - startAt) / 1000f;

        // Press squash + release overshoot.
        float targetScale = pressed ? 0.93f : 1f;
        // Frame-driven easing: the gap to the target shrinks by a factor of 0.8 per draw. Pressing
        // from 1 gives 0.986, then 0.9748, then about 0.966.
        pressScale += (targetScale - pressScale) * 0.2f;
        float recoil = 0f;
        if (!pressed && releaseAt > 0) {
            float since = (now - releaseAt) / 1000f;
            // Damped sine: 26 rad/s with amplitude 0.05 decaying as e^(−7s), cut off after 0.6 s.
            // At 0.06 s this gives about 0.05 × 1.0 × 0.66 ≈ +0.033 overshoot.
            if (since < 0.6f) recoil = (float) (Math.sin(26f * since) * 0.05 * Math.exp(-since * 7f));
        }
        float scaleMul = pressScale + recoil;

        // Breathing of ±1.2% with a period of about 3.7 s (2π / 1.7).
        float bob = motion ? (float) Math.sin(t * 1.7) * 0.012f : 0f;

        // Squash and idle breathing scale the whole orb.
        canvas.save();
        // Scales about the center, so the aura, sphere, rings and character all squash and breathe
        // together until the final restore.
        canvas.scale(scaleMul * (1f + bob), scaleMul * (1f + bob), cx, cy);

        // ── 1. Aura ──
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF15171C);
        // Opaque base disc at full radius; every later layer is drawn on top of it.
        canvas.drawCircle(cx, cy, R, paint);
        // Faint rim highlight along the top.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.1f));
        paint.setColor(0x2EFFFFFF);
        // Inset by 0.6 dp so the 1.1 dp stroke does not overrun the disc. The arc runs from 195°
        // to 345°, measured clockwise from +x with y pointing down, which is the top of the disc.
        canvas.drawArc(new RectF(cx - R + dp(0.6f), cy - R + dp(0.6f), cx + R - dp(0.6f), cy + R - dp(0.6f)), 195f, 150f, false, paint);

        // ── 2. Spherical glass ──
        float sphereR = R * 0.87f;
        paint.setStyle(Paint.Style.FILL);
        // Off-center light source up and to the left, with a radius of 1.5× the sphere so the
        // darkest stop lands beyond the far edge.
        paint.setShader(new RadialGradient(
                cx - R * 0.22f, cy - R * 0.26f, sphereR * 1.5f,
                new int[]{0xFF232C1A, 0xFF141A12, 0xFF0A0D0A},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, sphereR, paint);
        // Translucent lime glow centered 0.46R below the middle, tinting the lower sphere over the
        // dark fill.
        paint.setShader(new RadialGradient(
                cx, cy + R * 0.46f, sphereR * 0.95f,
                new int[]{0x8FC9F53D, 0x33C9F53D, 0x00C9F53D},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, sphereR, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.6f));
        paint.setColor(0xB3B9F03A);
        // Lime rim along the bottom, from 48° to 132°.
        canvas.drawArc(new RectF(cx - sphereR, cy - sphereR, cx + sphereR, cy + sphereR), 48f, 84f, false, paint);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(0x24FFFFFF);
        // Faint white rim across the top, from 205° to 335°, opposite the lime one.
        canvas.drawArc(new RectF(cx - sphereR, cy - sphereR, cx + sphereR, cy + sphereR), 205f, 130f, false, paint);

        // ── 3. Orbit ring ──
        float ringR = R * 0.76f;
        if (ringShader == null || Math.abs(ringRadius - ringR) > 0.5f) {
            // Transparent up to 0.62 of the sweep (about 223°), peaking at 0.80 (288°) and fading
            // by 360°, so only a comet-like segment is visible.
            ringShader = new SweepGradient(cx, cy,
                    new int[]{0x00C9F53D, 0x00C9F53D, LIME, 0x00C9F53D},
                    new float[]{0f, 0.62f, 0.80f, 1f});
            ringRadius = ringR;
        }
        // Spins at 46°/s; for example, t = 10 gives 460 % 360 = 100°. With motion off the ring
        // parks at 40°.
        ringMatrix.setRotate(motion ? (t * 46f % 360f) : 40f, cx, cy);
        // Only the matrix changes per frame, so the cached gradient is reused.
        ringShader.setLocalMatrix(ringMatrix);
        paint.setShader(ringShader);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.4f));
        canvas.drawCircle(cx, cy, ringR, paint);
        paint.setShader(null);

        // Expanding pulse rings while playing.
        if (playing) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.1f));
            for (int i = 0; i < 2; i++) {
                // Each ring cycles every 2 s, half a cycle apart. At t = 1.2, ring 0 has phase 0.6
                // (radius 0.896R, alpha 28) and ring 1 has phase 0.1 (radius 0.816R, alpha 63).
                float phase = (t * 0.5f + i * 0.5f) % 1f;
                float pr = R * (0.8f + phase * 0.16f);
                paint.setColor(withAlpha(LIME, (int) (70 * (1f - phase))));
                canvas.drawCircle(cx, cy, pr, paint);
            }
        }

        // Style 0, and any value not listed, draws the Robot.
        switch (style) {
            case 1: drawGhost(canvas, cx, cy, R, t); break;
            case 2: drawPetJelly(canvas, cx, cy, R, t); break;
            case 3: drawPlanet(canvas, cx, cy, R, t); break;
            case 4: drawPetCat(canvas, cx, cy, R, t); break;
            case 5: drawCloud(canvas, cx, cy, R, t); break;
            case 6: drawRocket(canvas, cx, cy, R, t); break;
            default: drawRobot(canvas, cx, cy, R, t); break;
        }
        // Undoes the squash scale so the next frame starts from an unscaled canvas.
        canvas.restore();
    }

    /**
     * Returns the shared scratch path, so it must be used before the next circleClip call.
     */
    private Path circleClip(float cx, float cy, float sr) {
        circlePath.reset();
        circlePath.addCircle(cx, cy, sr, Path.Direction.CW);
        return circlePath;
    }

    // ──────────────────────────────────────────────────────────── Ghost
    // Ghost with a wavy hem, blush cheeks, eyes with highlights and a calm
    // smile; bobs gently while in motion.
    private void drawGhost(Canvas canvas, float cx, float cy, float R, float t) {
        // Bob of ±5.5% of R; every part of the ghost adds dy so the whole body moves as one.
        float dy = motion ? (float) Math.sin(t * 1.6) * R * 0.055f : 0f;
        float w = R * 0.96f;
        float h = R * 0.92f;
        float left = cx - w / 2f;
        float right = cx + w / 2f;
        float top = cy - h * 0.52f + dy;
        float bottom = cy + h * 0.38f + dy;
        int scallops = 3;
        float segW = w / scallops;

        face.reset();
        // Outline order: up the left side, a dome whose control points sit 0.18w above top, down
        // the right side, then the scalloped hem from right to left.
        face.moveTo(left, bottom);
        face.lineTo(left, top + w * 0.46f);
        face.cubicTo(left, top - w * 0.18f, right, top - w * 0.18f, right, top + w * 0.46f);
        face.lineTo(right, bottom);
        for (int i = 0; i < scallops; i++) {
            float x2 = right - i * segW;
            float x1 = x2 - segW;
            // Even scallops pull their control point up and odd ones push it down. A quadratic
            // reaches half its control offset, so with w = 96 the outer notches rise 4.8 px and
            // the middle one sags 1.9 px.
            float dip = (i % 2 == 0) ? -w * 0.10f : w * 0.04f;
            face.quadTo((x1 + x2) / 2f, bottom + dip, x1, bottom);
        }
        face.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xFFF3F7EE);
        canvas.drawPath(face, paint);

        // Belly shadow clipped to the ghost.
        canvas.save();
        // Clipping keeps the belly oval inside the ghost, including the hem notches.
        canvas.clipPath(face);
        paint.setColor(0x1F2A3520);
        rect.set(cx - w / 2f, cy + h * 0.10f + dy, cx + w / 2f, cy + h * 0.55f + dy);
        canvas.drawOval(rect, paint);
        canvas.restore();

        // Blush cheeks.
        paint.setColor(0x66C9F53D);
        canvas.drawCircle(cx - w * 0.22f, cy + h * 0.06f + dy, R * 0.072f, paint);
        canvas.drawCircle(cx + w * 0.22f, cy + h * 0.06f + dy, R * 0.072f, paint);

        // Eyes, with a small highlight when open.
        float eyeY = cy + dy;
        float eyeR = R * 0.074f;
        float eyeDx = w * 0.17f;
        paint.setColor(INK);
        // Blink draws short lines, then resets to FILL so the open-eye path and later fills are
        // unaffected.
        if (blink) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.8f));
            canvas.drawLine(cx - eyeDx - R * 0.06f, eyeY, cx - eyeDx + R * 0.06f, eyeY, paint);
            canvas.drawLine(cx + eyeDx - R * 0.06f, eyeY, cx + eyeDx + R * 0.06f, eyeY, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            canvas.drawCircle(cx - eyeDx, eyeY, eyeR, paint);
            canvas.drawCircle(cx + eyeDx, eyeY, eyeR, paint);
            paint.setColor(0xFFFFFFFF);
            // Highlights sit up and to the left, matching the light direction of the glass sphere.
            canvas.drawCircle(cx - eyeDx - R * 0.022f, eyeY - R * 0.024f, R * 0.024f, paint);
            canvas.drawCircle(cx + eyeDx - R * 0.022f, eyeY - R * 0.024f, R * 0.024f, paint);
        }

        // Mouth — calm smile.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.7f));
        paint.setColor(INK);
        rect.set(cx - R * 0.09f, cy + R * 0.10f + dy, cx + R * 0.09f, cy + R * 0.20f + dy);
        // An arc from 15° to 165° covers the lower half of the ellipse, which reads as a smile.
        canvas.drawArc(rect, 15f, 150f, false, paint);

        // Two lime sparks beside the ghost.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LIME);
        // Sparks are drawn unclipped and follow the bob through dy.
        canvas.drawCircle(cx - w * 0.40f, cy - h * 0.30f + dy, R * 0.035f, paint);
        canvas.drawCircle(cx + w * 0.42f, cy - h * 0.12f + dy, R * 0.026f, paint);
    }

    // ───────────────────────────────────────────────── Pet Jelly
    // Dome on top with swaying tendrils below.
    private void drawPetJelly(Canvas canvas, float cx, float cy, float R, float t) {
        float hoodW = R * 1.08f;
        float hoodH = R * 0.84f;
        float top = cy - R * 0.34f;
        float bottom = cy + R * 0.10f;

        face.reset();
        face.moveTo(cx - hoodW / 2f, bottom);
        // Dome control points sit 0.62 hoodH above top, so the bell rises well above top.
        face.cubicTo(cx - hoodW / 2f, top - hoodH * 0.62f,
                cx + hoodW / 2f, top - hoodH * 0.62f, cx + hoodW / 2f, bottom);
        // The two quads close the underside through the center. Their control points 0.08R below
        // the base make the rim sag about 0.04R.
        face.quadTo(cx + hoodW * 0.24f, bottom + R * 0.08f, cx, bottom);
        face.quadTo(cx - hoodW * 0.24f, bottom + R * 0.08f, cx - hoodW / 2f, bottom);
        face.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xFFCDF25C);
        canvas.drawPath(face, paint);

        canvas.save();
        // Clipping confines the shine and lower shading to the hood shape.
        canvas.clipPath(face);
        paint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx - R * 0.18f, top - R * 0.02f, R * 0.22f, paint);
        paint.setColor(0x1F2A3A06);
        rect.set(cx - hoodW, cy + R * 0.02f, cx + hoodW, bottom + R * 0.10f);
        canvas.drawOval(rect, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(0x55FFFFFF);
        // Outlines the hood before face is rebuilt for the tendrils; after the loop the hood shape
        // is gone.
        canvas.drawPath(face, paint);

        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xCCC9F53D);
        // Four tendrils at −1.5 to +1.5 steps of 0.18 hoodW. Each is offset by 0.9 rad, so they
        // sway out of step. They read t directly, so they also sway while playing with motion off.
        for (int i = 0; i < 4; i++) {
            float sx = cx + (i - 1.5f) * hoodW * 0.18f;
            float wave = (float) Math.sin(t * 2.2 + i * 0.9) * R * 0.07f;
            face.reset();
            face.moveTo(sx, bottom - R * 0.02f);
            // The S-curve flips the sway at its middle control point and ends at 60% of the swing.
            face.cubicTo(sx + wave, bottom + R * 0.10f,
                    sx - wave, bottom + R * 0.18f,
                    sx + wave * 0.6f, bottom + R * 0.27f);
            canvas.drawPath(face, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(INK);
        float eyeY = cy - R * 0.06f;
        float eyeR = R * 0.060f;
        float eyeDx = hoodW * 0.15f;
        if (blink) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.6f));
            canvas.drawLine(cx - eyeDx - R * 0.04f, eyeY, cx - eyeDx + R * 0.04f, eyeY, paint);
            canvas.drawLine(cx + eyeDx - R * 0.04f, eyeY, cx + eyeDx + R * 0.04f, eyeY, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            canvas.drawCircle(cx - eyeDx, eyeY, eyeR, paint);
            canvas.drawCircle(cx + eyeDx, eyeY, eyeR, paint);
        }
        // Two soft white glints drawn last, so they sit over the dome and eyes.
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx - R * 0.19f, cy - R * 0.22f, R * 0.055f, paint);
        canvas.drawCircle(cx + R * 0.19f, cy - R * 0.19f, R * 0.038f, paint);
    }

    // ───────────────────────────────────────────────────────── Planet
    // Lime world with craters and a tilted ring, a few stars around it and a
    // pulsing glint while in motion.
    private void drawPlanet(Canvas canvas, float cx, float cy, float R, float t) {
        // Planet radius is 56% of R.
        float pr = R * 0.56f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // World body with a highlight and a lower shadow.
        paint.setColor(LIME);
        canvas.drawCircle(cx, cy, pr, paint);
        canvas.save();
        // The clip keeps the highlight and the lower shadow within the planet disc.
        canvas.clipPath(circleClip(cx, cy, pr));
        paint.setColor(0xFFE9FF9A);
        canvas.drawCircle(cx - pr * 0.34f, cy - pr * 0.38f, pr * 0.60f, paint);
        paint.setColor(0x1F3A4A0A);
        rect.set(cx - pr, cy + pr * 0.25f, cx + pr, cy + pr * 1.1f);
        canvas.drawOval(rect, paint);
        canvas.restore();
        // Craters.
        paint.setColor(0x33708A18);
        // The craters need no clip: each lies inside the disc. For example, the first reaches
        // 0.30·pr + 0.22·pr = 0.52·pr from the center, within the 1·pr radius.
        canvas.drawCircle(cx - pr * 0.30f, cy - pr * 0.18f, pr * 0.22f, paint);
        canvas.drawCircle(cx + pr * 0.28f, cy + pr * 0.24f, pr * 0.15f, paint);
        canvas.drawCircle(cx + pr * 0.10f, cy - pr * 0.42f, pr * 0.10f, paint);

        // Tilted ring.
        canvas.save();
        // Tilts the ring 18° counterclockwise on screen. The 3.5 pr × 0.68 pr oval is drawn over
        // the whole planet, not behind it.
        canvas.rotate(-18f, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.9f));
        paint.setColor(0xCCC9F53D);
        rect.set(cx - pr * 1.75f, cy - pr * 0.34f, cx + pr * 1.75f, cy + pr * 0.34f);
        canvas.drawOval(rect, paint);
        canvas.restore();

        // Stars, plus a pulsing glint while in motion.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        drawStar(canvas, cx - R * 0.52f, cy - R * 0.42f, R * 0.055f);
        drawStar(canvas, cx + R * 0.50f, cy - R * 0.30f, R * 0.038f);
        drawStar(canvas, cx + R * 0.36f, cy + R * 0.46f, R * 0.030f);
        if (motion) {
            // glint runs from 0 to 1, giving an alpha between 90 and 190. At sin = 1 the dot is
            // drawn at alpha 190.
            float glint = 0.5f + 0.5f * (float) Math.sin(t * 1.4f);
            paint.setColor(withAlpha(LIME, (int) (90 + 100 * glint)));
            canvas.drawCircle(cx + R * 0.50f, cy - R * 0.05f, R * 0.03f, paint);
        }
    }

    /**
     * Four-point sparkle: four quadratic sides from top → right → bottom → left, each pulled
     * toward the center by control points at 0.24r. Uses the caller's paint and overwrites face.
     */
    private void drawStar(Canvas canvas, float x, float y, float r) {
        face.reset();
        face.moveTo(x, y - r);
        face.quadTo(x + r * 0.24f, y - r * 0.24f, x + r, y);
        face.quadTo(x + r * 0.24f, y + r * 0.24f, x, y + r);
        face.quadTo(x - r * 0.24f, y + r * 0.24f, x - r, y);
        face.quadTo(x - r * 0.24f, y - r * 0.24f, x, y - r);
        canvas.drawPath(face, paint);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and clamps it to 0..255. For example, withAlpha(LIME, 300) gives
        // 0xFFC9F53D, and a negative alpha gives a fully transparent color.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    // ───────────────────────────────────────────────────────── Pet Cat
    // Chubby oval cat with ears, whiskers and blush. It sleeps (line eyes,
    // slow breathing) unless playing or looking up; awake, a light orb runs
    // along its tail.
    private void drawCatTail(Canvas canvas, float cx, float cy, float R, float t,
                             boolean awake, float dy) {
        tailPath.reset();
        // The tail starts at the lower right of the head and curls up to (0.78R, −0.32R). It gets
        // dy but not the head's lift, since it is drawn outside the translated block.
        tailPath.moveTo(cx + R * 0.30f, cy + R * 0.26f + dy);
        tailPath.cubicTo(cx + R * 0.80f, cy + R * 0.34f + dy,
                cx + R * 0.98f, cy - R * 0.02f + dy,
                cx + R * 0.78f, cy - R * 0.32f + dy);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Sets the round cap again so the thick tail strokes have rounded ends whatever the
        // earlier steps did.
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Widths scale with R rather than dp, so the tail thickens with the view.
        paint.setStrokeWidth(R * 0.10f);
        paint.setColor(awake ? 0xFFEBCBA4 : 0xFFD6BEA2);
        canvas.drawPath(tailPath, paint);
        // The asleep branch returns early, leaving FILL set like the awake path does.
        if (!awake) {
            // Asleep: a thin faint lime line along the tail.
            paint.setStrokeWidth(R * 0.055f);
            paint.setColor(0x26C9F53D);
            canvas.drawPath(tailPath, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        // Awake: lime glow ribbon + a light orb travelling along the tail.
        paint.setStrokeWidth(R * 0.19f);
        paint.setColor(0x30C9F53D);
        canvas.drawPath(tailPath, paint);
        paint.setStrokeWidth(R * 0.08f);
        paint.setColor(0xA6C9F53D);
        canvas.drawPath(tailPath, paint);
        // Measured each frame because the path moves with dy.
        tailMeasure.setPath(tailPath, false);
        float tlen = tailMeasure.getLength();
        // A zero length would leave no position to place the orb, so it is skipped.
        if (tlen > 0) {
            // The orb runs from base to tip every 1 / 0.45 ≈ 2.2 s, then jumps back to the base.
            float phase = (t * 0.45f) % 1f;
            float[] pos = new float[2];
            float[] tan = new float[2];
            // The orb is drawn only when a position is returned.
            if (tailMeasure.getPosTan(tlen * phase, pos, tan)) {
                float orbR = R * 0.13f;
                paint.setShader(new RadialGradient(
                        pos[0], pos[1], orbR,
                        new int[]{0xE6E9FF9A, 0x66C9F53D, 0x00C9F53D},
                        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pos[0], pos[1], orbR, paint);
                paint.setShader(null);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawPetCat(Canvas canvas, float cx, float cy, float R, float t) {
        // Awake while playing or during the look-up window.
        long now = SystemClock.uptimeMillis();
        // Awake only while playing or before the lookUp deadline.
        boolean awake = playing || now < lookUntil;
        float dy = motion ? (float) Math.sin(t * 1.5) * R * 0.050f : 0f;
        // Sleep overrides the bob with a slow ±1.2% breath. With t frozen at 0 this is 0, so a
        // still sleeping cat lies flat.
        if (!awake) dy = (float) Math.sin(t * 0.9) * R * 0.012f; // soft sleep breath
        // The head lifts while looking up and sinks a little while asleep.
        float headLift = 0f;
        // Negative is up on screen: the head lifts 6% of R during the look window and drops 2%
        // while asleep. Awake only through playing, it stays at 0.
        if (now < lookUntil) headLift = -R * 0.06f;
        else if (!awake) headLift = R * 0.02f;

        drawCatTail(canvas, cx, cy, R, t, awake, dy);

        canvas.save();
        // Everything until the restore (ears, head, face) moves together with the bob and lift;
        // the tail already used dy alone.
        canvas.translate(0, dy + headLift);

        // Ears.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF1D3B0);
        face.reset();
        // Ears are drawn before the head, which then covers their bases.
        face.moveTo(cx - R * 0.42f, cy - R * 0.24f);
        face.lineTo(cx - R * 0.30f, cy - R * 0.60f);
        face.lineTo(cx - R * 0.08f, cy - R * 0.34f);
        face.close();
        canvas.drawPath(face, paint);
        face.reset();
        face.moveTo(cx + R * 0.42f, cy - R * 0.24f);
        face.lineTo(cx + R * 0.30f, cy - R * 0.60f);
        face.lineTo(cx + R * 0.08f, cy - R * 0.34f);
        face.close();
        canvas.drawPath(face, paint);

        // Head — plain ellipse.
        rect.set(cx - R * 0.46f, cy - R * 0.38f, cx + R * 0.46f, cy + R * 0.34f);
        paint.setColor(0xFFF7DFC0);
        canvas.drawOval(rect, paint);

        // Eyes — open dots with highlights when awake, lines when asleep or blinking.
        paint.setColor(INK);
        // Eyes open only when awake and not mid-blink. A sleeping cat shows lines whatever the
        // blink state.
        if (awake && !blink) {
            canvas.drawCircle(cx - R * 0.17f, cy - R * 0.02f, R * 0.068f, paint);
            canvas.drawCircle(cx + R * 0.17f, cy - R * 0.02f, R * 0.068f, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx - R * 0.19f, cy - R * 0.04f, R * 0.022f, paint);
            // Both highlights sit 0.02R left of their eye centers, so the light falls from the
            // same side on each eye.
            canvas.drawCircle(cx + R * 0.15f, cy - R * 0.04f, R * 0.022f, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.7f));
            canvas.drawLine(cx - R * 0.24f, cy, cx - R * 0.10f, cy, paint);
            canvas.drawLine(cx + R * 0.10f, cy, cx + R * 0.24f, cy, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Nose — small downward triangle.
        paint.setColor(0xFFE58C96);
        face.reset();
        face.moveTo(cx, cy + R * 0.10f);
        face.lineTo(cx - R * 0.05f, cy + R * 0.04f);
        face.lineTo(cx + R * 0.05f, cy + R * 0.04f);
        face.close();
        canvas.drawPath(face, paint);

        // Whiskers — three per side, fanning out.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.4f));
        paint.setColor(0xFF9C7A5A);
        for (int i = -1; i <= 1; i++) {
            // Rows at i = −1, 0, 1 sit 0.07R apart, and the inner ends tilt by i × 0.02R to fan
            // out. For example, the top row runs from cy − 0.01R at the outer end to cy − 0.03R at
            // the inner end.
            float wy = cy + R * 0.06f + i * R * 0.07f;
            canvas.drawLine(cx - R * 0.44f, wy, cx - R * 0.20f, wy + i * R * 0.02f, paint);
            canvas.drawLine(cx + R * 0.44f, wy, cx + R * 0.20f, wy + i * R * 0.02f, paint);
        }

        // Blush.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x55E89AA0);
        canvas.drawCircle(cx - R * 0.30f, cy + R * 0.12f, R * 0.06f, paint);
        canvas.drawCircle(cx + R * 0.30f, cy + R * 0.12f, R * 0.06f, paint);
        canvas.restore();
    }

    // ────────────────────────────────────────────────────────────── Cloud
    // Fluffy puffs with a face and three pulsing rain drops below.
    private void drawCloud(Canvas canvas, float cx, float cy, float R, float t) {
        // The translate moves the puffs, face and rain together by ±4% of R.
        float dy = motion ? (float) Math.sin(t * 1.3) * R * 0.04f : 0f;
        canvas.save();
        canvas.translate(0, dy);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEAF1E7);
        // Three overlapping circles plus a flat base oval form one silhouette in a single color.
        canvas.drawCircle(cx - R * 0.26f, cy + R * 0.02f, R * 0.26f, paint);
        canvas.drawCircle(cx + R * 0.02f, cy - R * 0.14f, R * 0.33f, paint);
        canvas.drawCircle(cx + R * 0.30f, cy + R * 0.04f, R * 0.22f, paint);
        rect.set(cx - R * 0.48f, cy - R * 0.02f, cx + R * 0.50f, cy + R * 0.28f);
        canvas.drawOval(rect, paint);

        // Eyes — open dots, or calm blink line.
        float ey = cy - R * 0.02f;
        paint.setColor(INK);
        if (blink) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.6f));
            canvas.drawLine(cx - R * 0.20f, ey, cx - R * 0.08f, ey, paint);
            canvas.drawLine(cx + R * 0.08f, ey, cx + R * 0.20f, ey, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            canvas.drawCircle(cx - R * 0.14f, ey, R * 0.058f, paint);
            canvas.drawCircle(cx + R * 0.14f, ey, R * 0.058f, paint);
        }

        // Smiley.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        canvas.drawArc(new RectF(cx - R * 0.08f, cy + R * 0.06f, cx + R * 0.08f, cy + R * 0.16f), 20f, 140f, false, paint);

        // Rain — three drops of decreasing opacity.
        paint.setStyle(Paint.Style.FILL);
        // a swings from 0.2 to 1.0, so the first drop's alpha ranges from 28 to 140, scaled down
        // to 100 and 70 for the next two.
        float a = motion ? (0.6f + 0.4f * (float) Math.sin(t * 2.4)) : 1f;
        paint.setColor(withAlpha(0xFF7FD4FF, (int) (140 * a)));
        canvas.drawCircle(cx - R * 0.34f, cy + R * 0.40f, R * 0.045f, paint);
        paint.setColor(withAlpha(0xFF7FD4FF, (int) (100 * a)));
        canvas.drawCircle(cx - R * 0.16f, cy + R * 0.48f, R * 0.035f, paint);
        paint.setColor(withAlpha(0xFF7FD4FF, (int) (70 * a)));
        canvas.drawCircle(cx + R * 0.10f, cy + R * 0.42f, R * 0.030f, paint);
        canvas.restore();
    }

    // ──────────────────────────────────────────────────────── Rocket
    // Tilted rocket; the flame flickers while in motion.
    private void drawRocket(Canvas canvas, float cx, float cy, float R, float t) {
        canvas.save();
        // All rocket coordinates below are relative to the view center, turned 14° clockwise.
        canvas.translate(cx, cy);
        canvas.rotate(14f);
        // The flame scales between 0.64 and 1.0. At 1, the outer tip reaches 0.70R below center
        // and the inner one 0.56R.
        float flame = motion ? (0.82f + 0.18f * (float) Math.sin(t * 9f)) : 1f;
        paint.setStyle(Paint.Style.FILL);
        // Exhaust flame beneath the body, outer and inner.
        paint.setColor(0xFFFFA63D);
        face.reset();
        face.moveTo(-R * 0.16f, R * 0.36f);
        face.lineTo(R * 0.16f, R * 0.36f);
        face.lineTo(0f, R * (0.36f + 0.34f * flame));
        face.close();
        canvas.drawPath(face, paint);
        paint.setColor(0xFFFFE27A);
        face.reset();
        face.moveTo(-R * 0.08f, R * 0.36f);
        face.lineTo(R * 0.08f, R * 0.36f);
        face.lineTo(0f, R * (0.36f + 0.20f * flame));
        face.close();
        canvas.drawPath(face, paint);
        // Fins at the sides.
        paint.setColor(0xFF4FBF7A);
        face.reset();
        face.moveTo(-R * 0.30f, R * 0.10f);
        face.lineTo(-R * 0.50f, R * 0.38f);
        face.lineTo(-R * 0.20f, R * 0.34f);
        face.close();
        canvas.drawPath(face, paint);
        face.reset();
        face.moveTo(R * 0.30f, R * 0.10f);
        face.lineTo(R * 0.50f, R * 0.38f);
        face.lineTo(R * 0.20f, R * 0.34f);
        face.close();
        canvas.drawPath(face, paint);
        // Body.
        rect.set(-R * 0.26f, -R * 0.30f, R * 0.26f, R * 0.38f);
        paint.setColor(0xFFF2F5EC);
        canvas.drawRoundRect(rect, R * 0.24f, R * 0.24f, paint);
        // Nose cone.
        paint.setColor(LIME);
        face.reset();
        face.moveTo(-R * 0.26f, -R * 0.24f);
        face.lineTo(0f, -R * 0.56f);
        face.lineTo(R * 0.26f, -R * 0.24f);
        face.close();
        canvas.drawPath(face, paint);
        // Window — frame, glass and a glint.
        paint.setColor(0xFF28405A);
        canvas.drawCircle(0f, -R * 0.04f, R * 0.15f, paint);
        paint.setColor(0xFF8ED9FF);
        canvas.drawCircle(0f, -R * 0.04f, R * 0.11f, paint);
        paint.setColor(0x88FFFFFF);
        canvas.drawCircle(-R * 0.04f, -R * 0.08f, R * 0.035f, paint);
        canvas.restore();
    }

    // ────────────────────────────────────────────────────────────── Robot
    // Default style — rounded face plate with side pods, sound-wave arcs,
    // a bobbing antenna and a floating indicator dot.
    private void drawRobot(Canvas canvas, float cx, float cy, float R, float t) {
        // Face plate bounds.
        float bodyW = R * 0.94f;
        // The plate is 0.94R × 0.80R, raised 0.02R. Its corner radius is 30% of its height.
        float bodyH = R * 0.80f;
        float left = cx - bodyW / 2f;
        float topY = cy - bodyH / 2f - R * 0.02f;
        float right = cx + bodyW / 2f;
        float bottom = cy + bodyH / 2f - R * 0.02f;
        float notch = bodyH * 0.30f;

        // Side pods.
        float podW = bodyW * 0.11f;
        float podH = bodyH * 0.26f;
        paint.setStyle(Paint.Style.FILL);
        // Vertical metallic gradient, shared by both pods through the same shader.
        paint.setShader(new LinearGradient(0f, cy - bodyH * 0.12f, 0f, cy + bodyH * 0.12f,
                new int[]{0xFFB7BDC4, 0xFF7C838C},
                null, Shader.TileMode.CLAMP));
        // Each pod sits 55% outside the plate edge and 45% inside; the plate drawn later hides the
        // inner part.
        rect.set(left - podW * 0.55f, cy - podH / 2f, left + podW * 0.45f, cy + podH / 2f);
        canvas.drawRoundRect(rect, podW * 0.45f, podW * 0.45f, paint);
        rect.set(right - podW * 0.45f, cy - podH / 2f, right + podW * 0.55f, cy + podH / 2f);
        canvas.drawRoundRect(rect, podW * 0.45f, podW * 0.45f, paint);
        paint.setShader(null);
        // Sound-wave arcs on both sides.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.7f));
        paint.setColor(LIME);
        // Each side gets three arcs, from −34° to 34° on the right and from 146° to 214° on the
        // left. Radii start at 0.57R, beyond the pods' outer edge at about 0.53R. Each arc's phase
        // lags the previous one by 0.85 rad, so the brightening moves outward.
        for (int i = 0; i < 3; i++) {
            float phase = 0.5f + 0.5f * (float) Math.sin(t * 3.2f - i * 0.85f);
            // With motion on, alpha runs from 0.55 to 1.0 with the wave. With motion off the arcs
            // are fixed at 0.9, 0.72 and 0.54 from inner to outer.
            float glow = motion ? (0.55f + phase * 0.45f) : (0.9f - i * 0.18f);
            float r = R * (0.57f + i * 0.068f + phase * 0.012f);
            paint.setAlpha((int) (255 * glow));
            rect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(rect, -34f, 68f, false, paint);
            canvas.drawArc(rect, 146f, 68f, false, paint);
        }
        // Restores full opacity after setAlpha, so no later step inherits the faded alpha.
        paint.setAlpha(255);

        // Antenna with a bobbing lime bulb.
        float antTop = topY - R * 0.17f;
        float bobY = motion ? (float) Math.sin(t * 2.2) * R * 0.022f : 0f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFF3A3F45);
        // The stalk starts just inside the plate top, which is drawn later, so its base is
        // covered.
        canvas.drawLine(cx, topY + R * 0.02f, cx, antTop + bobY, paint);
        float bulb = R * 0.055f;
        paint.setStyle(Paint.Style.FILL);
        // The gradient is centered on the bulb and follows the bob, so the bulb's shine moves with
        // it.
        paint.setShader(new RadialGradient(cx, antTop + bobY, bulb,
                new int[]{0xFFF2FFC2, LIME, 0xFF8FBE1E},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, antTop + bobY, bulb, paint);
        paint.setShader(null);
        // Floating indicator dot at the upper left.
        float mx = cx - R * 0.42f;
        // This dot uses its own 1.8 rad/s rate with a 0.8 rad offset, so it floats out of step
        // with the antenna.
        float my = cy - R * 0.40f + (motion ? (float) Math.sin(t * 1.8 + 0.8) * R * 0.022f : 0f);
        paint.setColor(0x40C9F53D);
        canvas.drawCircle(mx, my, R * 0.055f, paint);
        paint.setColor(LIME);
        canvas.drawCircle(mx, my, R * 0.032f, paint);

        face.reset();
        rect.set(left, topY, right, bottom);
        // The plate and the tail triangle are two contours of one path, so a single gradient
        // shades both.
        face.addRoundRect(rect, notch, notch, Path.Direction.CW);
        // Speech-bubble tail under the face plate.
        float tx = left + bodyW * 0.30f;
        float ty = bottom - dp(1f);
        face.moveTo(tx, ty - bodyH * 0.02f);
        face.lineTo(tx + bodyW * 0.015f, ty + bodyH * 0.20f);
        face.lineTo(tx + bodyW * 0.20f, ty - bodyH * 0.02f);
        face.close();
        paint.setStyle(Paint.Style.FILL);
        // The gradient spans from the plate top to the tail tip at bottom + 0.20 bodyH, so the
        // tail gets the darkest shade.
        paint.setShader(new LinearGradient(0f, topY, 0f, bottom + bodyH * 0.20f,
                new int[]{0xFFFFFFFF, 0xFFF3F6EE, 0xFFD9DFD3},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(face, paint);
        paint.setShader(null);

        // Eyes, with a highlight when open.
        float eyeR = bodyW * 0.115f;
        float eyeY = cy + bodyH * 0.02f;
        float eyeDx = bodyW * 0.185f;
        paint.setColor(INK);
        // Blink lines are 1.6 eyeR wide and stay in STROKE style, which the smile below needs
        // anyway.
        if (blink) {
            // Blink.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.9f));
            canvas.drawLine(cx - eyeDx - eyeR * 0.8f, eyeY, cx - eyeDx + eyeR * 0.8f, eyeY, paint);
            canvas.drawLine(cx + eyeDx - eyeR * 0.8f, eyeY, cx + eyeDx + eyeR * 0.8f, eyeY, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx - eyeDx, eyeY, eyeR, paint);
            canvas.drawCircle(cx + eyeDx, eyeY, eyeR, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx - eyeDx - eyeR * 0.32f, eyeY - eyeR * 0.34f, eyeR * 0.32f, paint);
            canvas.drawCircle(cx + eyeDx - eyeR * 0.32f, eyeY - eyeR * 0.34f, eyeR * 0.32f, paint);
        }

        // Smile.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.9f));
        paint.setColor(INK);
        float mw = bodyW * 0.21f;
        float mh = bodyH * 0.15f;
        rect.set(cx - mw / 2f, cy + bodyH * 0.07f, cx + mw / 2f, cy + bodyH * 0.07f + mh);
        // An arc from 18° to 162° on a short ellipse gives a wide, shallow smile.
        canvas.drawArc(rect, 18f, 144f, false, paint);
    }
}
