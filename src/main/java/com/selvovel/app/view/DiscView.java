/*
 * Draws an animated record player: a spinning disc with grooves, a sheen, a cover label, a glow,
 * an outer progress ring and a tonearm. The public setters only change state and schedule work.
 * The self-posting `frame` runnable eases spin speed, a breathing level (`smooth`) and the arm
 * position toward their targets, then invalidates. `onDraw` paints the layers back to front, using
 * the geometry and shaders built in `onSizeChanged`. The `fill` and `line` paints and `arcRect`
 * are shared by every draw helper, so style, width, cap and color left by one helper carry into
 * the next unless reset.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * DiscView — 纯 Canvas 绘制的唱片与唱臂动画。
 */
public class DiscView extends View {

    private Bitmap cover;
    /**
     * Last URL passed to `setCover`. A matching URL skips the reload only while a bitmap is
     * actually held.
     */
    private String coverUrl = "";

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint armPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF arcRect = new RectF();
    private final Path labelPath = new Path();

    private boolean playing;
    /**
     * Tints the glow, rotating arcs, progress ring, lit ticks, particles, stylus dot and pivot
     * cap.
     */
    private int accent = 0xFFD8FF4F;
    private float angle;          // 唱片旋转角 (deg)
    private float smooth;         // 呼吸起伏 (0-1)
    private float armDrop;        // 唱臂下放 (0-1)
    private float speed;          // 当前转速 deg/s
    /**
     * `kick` sets it to 1.4 and it decays by 2.6 per second, so a kick fades out in about 0.54 s.
     */
    private float boost;          // 点击瞬时加速 1→0
    private float time;           // 累计秒
    private float energy;         // 喂入的外部能量
    /**
     * External energy is used only while this timestamp is under 900 ms old; otherwise a synthetic
     * pulse is used.
     */
    private long lastEnergyAt;
    /**
     * Zero marks "no previous frame", which makes the next step use a fixed 16 ms.
     */
    private long lastFrame;

    private static final int TICKS = 60;
    private float progress;       // 0-1 播放进度 (外环仪表)

    private float cx, cy, r;
    private RadialGradient discShader;
    private RadialGradient glowShader;
    private LinearGradient sheenShader;
    /**
     * The accent value the current `glowShader` was built with. A mismatch or a null shader makes
     * `drawGlow` rebuild it.
     */
    private int accentApplied = 0;

    public DiscView(Context context) { this(context, null); }

    public DiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        line.setStyle(Paint.Style.STROKE);
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * One animation step: advance time, ease the state toward its targets, redraw, and repost only
     * while something is still moving.
     */
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            // After detach the step returns without reposting, which ends the loop.
            if (!attached) return;
            long now = SystemClock.uptimeMillis();
            // Capping the step at 50 ms keeps a stalled frame from jumping the angle. For example,
            // a 200 ms gap still advances only 0.05 s.
            float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
            lastFrame = now;
            time += dt;

            // 转速平滑：播放 30deg/s，停止 0
            float targetSpeed = playing ? 30f : 0f;
            float rate = playing ? 3.4f : 2.2f;
            // Exponential easing toward the target speed. Starting from rest at dt 0.016, the
            // factor is 3.4 × 0.016 = 0.0544, so speed goes from 0 to 1.63 deg/s on the first
            // frame.
            speed += (targetSpeed - speed) * Math.min(1f, rate * dt);
            // Easing never reaches exactly zero, so speed snaps to 0 below 0.2 deg/s. This lets
            // `needMore` become false.
            if (!playing && speed < 0.2f) speed = 0f;
            // Boost multiplies the spin. At boost 1.4 the factor is 1 + 4.48 = 5.48, so 30 deg/s
            // becomes about 164 deg/s. Speed is never negative, so the modulo keeps the angle in
            // [0, 360).
            angle = (angle + speed * dt * (1f + boost * 3.2f)) % 360f;
            boost = Math.max(0f, boost - dt * 2.6f);

            // 呼吸起伏：有外部能量用外部，否则模拟心跳
            float e;
            if (playing) {
                if (now - lastEnergyAt > 900) {
                    // Synthetic pulse from two sines. It ranges from 0.30 − 0.26 = 0.04 to 0.30 +
                    // 0.26 = 0.56.
                    e = 0.30f + 0.18f * (float) Math.sin(time * 1.9f) + 0.08f * (float) Math.sin(time * 4.3f + 0.7f);
                } else e = energy;
            } else e = 0f;
            // Clamps the chosen energy to 0..1 and eases `smooth` toward it at a rate of 5 per
            // second.
            smooth += (Math.max(0f, Math.min(1f, e)) - smooth) * Math.min(1f, dt * 5f);

            // Arm eases toward 1 (down) while playing and toward 0 (raised) otherwise.
            armDrop += ((playing ? 1f : 0f) - armDrop) * Math.min(1f, dt * 6.5f);
            invalidate();
            // While playing the loop never stops. Once stopped, it ends when speed and boost are
            // zero and the arm is within 0.002 of its rest position.
            boolean needMore = playing || speed > 0 || boost > 0 || Math.abs((playing ? 1f : 0f) - armDrop) > 0.002f;
            if (needMore) postOnAnimation(this);
        }
    };
    private boolean attached;

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    // 保证只有一条帧循环在跑
    private void scheduleFrame() {
        // Clearing any pending post first keeps `setPlaying`, `kick` and attach from stacking
        // loops. Two loops would each repost themselves and advance time and angle twice per
        // vsync.
        removeCallbacks(frame);
        postOnAnimation(frame);
    }

    public void setCover(String url) {
        if (url == null) url = "";
        // If an earlier load with this URL has not delivered or was cleared, `cover` is null and
        // the load is repeated.
        if (url.equals(coverUrl) && cover != null) return;
        coverUrl = url;
        if (url.isEmpty()) { cover = null; invalidate(); return; }
        final String asked = url;
        // Glide center-crops the image. `onResourceReady` stores it, and `onLoadCleared` nulls it
        // so `drawLabel` falls back to the plain label color; both only while `asked` is still the
        // current URL, so a slower earlier load cannot replace or wipe a newer cover.
        Glide.with(getContext()).asBitmap().load(url).transform(new CenterCrop())
                .into(new CustomTarget<Bitmap>() {
                    @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (asked.equals(coverUrl)) { cover = resource; invalidate(); }
                    }
                    @Override public void onLoadCleared(Drawable placeholder) { if (asked.equals(coverUrl)) { cover = null; invalidate(); } }
                });
    }

    public void setPlaying(boolean value) {
        if (playing == value) return;
        playing = value;
        // Resetting makes the first step after a play/stop change use 16 ms instead of the gap
        // since the last frame.
        lastFrame = 0;
        scheduleFrame();
    }

    public void setAccent(int color) {
        if (accent == color) return;
        accent = color;
        accentApplied = 0;  // 触发重建
        glowShader = null;
        invalidate();
    }

    /** 喂入外部能量 0-1 */
    public void setEnergy(float value) {
        // Clamps the value to 0..1 and stamps the time that keeps it in use for the next 900 ms.
        energy = Math.max(0f, Math.min(1f, value));
        lastEnergyAt = SystemClock.uptimeMillis();
    }

    /** 播放进度 0-1，驱动外环仪表。变化过小时不重绘。 */
    public void setProgress(float value) {
        float p = Math.max(0f, Math.min(1f, value));
        if (Math.abs(p - progress) < 0.001f) return;
        progress = p;
        invalidate();
    }

    /** 点击瞬时加速 */
    public void kick() {
        // Scheduling the frame lets a kick spin the disc briefly even when it is stopped.
        boost = 1.4f;
        scheduleFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Disc centre sits at 47.5% of the height and the radius is 46.5% of the shorter side. For
        // a 400×400 view: cx 200, cy 190, r 186.
        cx = w / 2f;
        cy = h * 0.475f;
        r = Math.min(w, h) * 0.465f;
        glowShader = null;
        // On a zero size the shaders stay unbuilt; `onDraw` returns early for the same reason.
        if (r <= 0) return;
        // Gradient centre is offset up-left for a lit highlight, and its radius of 1.4r reaches
        // the far rim.
        discShader = new RadialGradient(cx - r * 0.22f, cy - r * 0.28f, r * 1.4f,
                new int[]{0xFF2B3442, 0xFF141A23, 0xFF090C11},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
        // Spans the square 0..2r in local coordinates; `drawSheen` translates the canvas so this
        // square covers the disc.
        sheenShader = new LinearGradient(0, 0, r * 2, r * 2,
                new int[]{0x00FFFFFF, 0x0EFFFFFF, 0x30FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.44f, 0.52f, 1f}, Shader.TileMode.CLAMP);
        labelPath.reset();
        // Same radius as `lr` in `drawLabel`; the path clips the rotating cover to the label
        // circle.
        labelPath.addCircle(cx, cy, r * 0.345f, Path.Direction.CW);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleFrame();
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing the flag before `super` makes any already-posted frame return without
        // reposting.
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (r <= 0) return;
        drawGlow(canvas);
        drawDisc(canvas);
        drawGrooves(canvas);
        drawSheen(canvas);
        drawLabel(canvas);
        drawProgress(canvas);
        drawTonearm(canvas);
    }

    private void drawGlow(Canvas canvas) {
        // A rebuild is needed after `setAccent` or a size change, since both null or mismatch the
        // cached shader.
        if (glowShader == null || accentApplied != accent) {
            accentApplied = accent;
            glowShader = new RadialGradient(cx, cy, r * 1.7f,
                    new int[]{withAlpha(accent, 110), withAlpha(accent, 34), withAlpha(accent, 0)},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        }
        glowPaint.setShader(glowShader);
        // Glow alpha runs from 26 at rest to 158 at full energy.
        glowPaint.setAlpha((int) (26 + 132 * smooth));
        canvas.drawCircle(cx, cy, r * 1.7f, glowPaint);
        glowPaint.setShader(null);
    }

    private void drawDisc(Canvas canvas) {
        fill.setStyle(Paint.Style.FILL);
        // Opaque, as the tonearm leaves `fill` at a translucent accent.
        fill.setAlpha(255);
        if (discShader != null) {
            fill.setShader(discShader);
            canvas.drawCircle(cx, cy, r, fill);
            fill.setShader(null);
        }
        line.setStrokeWidth(dp(1f));
        line.setColor(0x22FFFFFF);
        canvas.drawCircle(cx, cy, r, line);
    }

    private void drawGrooves(Canvas canvas) {
        line.setStyle(Paint.Style.STROKE);
        // Twelve static rings from 0.447r (i = 1) to 0.964r (i = 12), with every third ring
        // brighter.
        for (int i = 1; i <= 12; i++) {
            line.setStrokeWidth(dp(0.55f));
            line.setColor(i % 3 == 0 ? 0x1AFFFFFF : 0x0BFFFFFF);
            canvas.drawCircle(cx, cy, r * (0.40f + i * 0.047f), line);
        }
        canvas.save();
        // Only the two accent arcs are rotated; the concentric grooves would look the same at any
        // angle.
        canvas.rotate(angle, cx, cy);
        line.setStrokeWidth(dp(1.2f));
        // Arc alpha rises from 34 to 104 with energy.
        line.setColor(withAlpha(accent, (int) (34 + 70 * smooth)));
        arcRect.set(cx - r * 0.84f, cy - r * 0.84f, cx + r * 0.84f, cy + r * 0.84f);
        canvas.drawArc(arcRect, 18, 40, false, line);
        arcRect.set(cx - r * 0.7f, cy - r * 0.7f, cx + r * 0.7f, cy + r * 0.7f);
        canvas.drawArc(arcRect, 196, 28, false, line);
        canvas.restore();
    }

    private void drawSheen(Canvas canvas) {
        if (sheenShader == null) return;
        canvas.save();
        // The sheen turns at 0.8 of the disc angle plus 24°, so the highlight drifts across the
        // grooves instead of riding with them.
        canvas.rotate(angle * 0.8f + 24f, cx, cy);
        canvas.translate(cx - r, cy - r);
        fill.setShader(sheenShader);
        canvas.drawCircle(r, r, r, fill);
        fill.setShader(null);
        canvas.restore();
    }

    private void drawLabel(Canvas canvas) {
        float lr = r * 0.345f;
        boolean drew = false;
        if (cover != null && !cover.isRecycled()) {
            canvas.save();
            // The clip is applied before the rotation, so the circle stays fixed while the cover
            // turns inside it.
            canvas.clipPath(labelPath);
            canvas.rotate(angle, cx, cy);
            // 封面缩放到 2*lr/min(w,h) 后中心对齐到 (cx,cy)
            float scale = (2f * lr) / Math.min(cover.getWidth(), cover.getHeight());
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - cover.getWidth() * scale / 2f, cy - cover.getHeight() * scale / 2f);
            // Rebuilt every draw because the bitmap can change between frames.
            BitmapShader bs = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bs.setLocalMatrix(matrix);
            fill.setShader(bs);
            canvas.drawCircle(cx, cy, lr, fill);
            fill.setShader(null);
            canvas.restore();
            drew = true;
        }
        if (!drew) {
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF1A222C);
            canvas.drawCircle(cx, cy, lr, fill);
        }

        // 厂牌描边 + 外环 + 中心孔
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(1.3f));
        line.setColor(withAlpha(accent, 96));
        canvas.drawCircle(cx, cy, lr, line);
        line.setStrokeWidth(dp(0.7f));
        line.setColor(0x2EFFFFFF);
        canvas.drawCircle(cx, cy, lr + dp(2.4f), line);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF05070A);
        // The centre spindle hole has a fixed 4.8 dp radius, independent of disc size.
        canvas.drawCircle(cx, cy, dp(4.8f), fill);
        line.setStrokeWidth(dp(0.9f));
        line.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, dp(4.8f), line);
    }

    /** 唱片外环：进度弧 + 计时刻度。 */
    private void drawProgress(Canvas canvas) {
        line.setStyle(Paint.Style.STROKE);
        // Round caps give the arc ends a soft tip. The cap is reset to BUTT at the end so later
        // strokes on `line` are not affected.
        line.setStrokeCap(Paint.Cap.ROUND);
        // Track ring sits just outside the disc rim at 1.02r.
        float pr = r * 1.02f;
        arcRect.set(cx - pr, cy - pr, cx + pr, cy + pr);
        // 进度弧 (发光底 + 主线)
        line.setStrokeWidth(dp(1f));
        line.setColor(0x16FFFFFF);
        canvas.drawArc(arcRect, 0f, 360f, false, line);
        if (progress > 0f) {
            line.setStrokeWidth(dp(2.4f));
            line.setColor(withAlpha(accent, 70));
            // Starts at −90°, which is 12 o'clock, and sweeps clockwise by progress × 360°.
            canvas.drawArc(arcRect, -90f, progress * 360f, false, line);
            line.setStrokeWidth(dp(1.2f));
            line.setColor(accent);
            canvas.drawArc(arcRect, -90f, progress * 360f, false, line);
        }
        // 60 格刻度（每格 6°），进度点亮前 N 格
        float ir = r * 1.05f, orr = r * 1.075f;
        // Truncates the lit count. Progress 0.5 lights 30 ticks; only progress 1 lights all 60.
        int lit = (int) (progress * TICKS);
        line.setStrokeWidth(dp(0.9f));
        for (int i = 0; i < TICKS; i++) {
            double a = Math.toRadians(i * (360.0 / TICKS) - 90.0);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            line.setColor(i < lit ? withAlpha(accent, 150) : 0x1AFFFFFF);
            canvas.drawLine(cx + ca * ir, cy + sa * ir, cx + ca * orr, cy + sa * orr, line);
        }
        // 播放卫星粒子（低能量时淡出）
        if (playing && smooth > 0.02f) {
            line.setStrokeWidth(dp(1f));
            for (int i = 0; i < 3; i++) {
                // The three dots sit i × 2.094 rad (about 120°) apart and orbit at 0.55 rad/s on a
                // ring at 1.09r.
                double a = time * 0.55 + i * 2.094;
                float rr = r * 1.09f;
                float x = cx + (float) Math.cos(a) * rr, y = cy + (float) Math.sin(a) * rr;
                fill.setStyle(Paint.Style.FILL);
                // Dot alpha runs from 40 to 160 with energy, which fades them as `smooth` falls.
                fill.setColor(withAlpha(accent, (int) (40 + 120 * smooth)));
                canvas.drawCircle(x, y, dp(1.7f), fill);
            }
        }
        line.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * 唱臂：枢轴座（基座）→细金属臂管→拾音头，
     * 头沿臂管方向朝唱片，下放到唱片端。
     */
    private void drawTonearm(Canvas canvas) {
        // The pivot sits 0.96r right of and 0.5r above the centre, about 1.08r away from it.
        float px = cx + r * 0.96f, py = cy - r * 0.5f;      // 枢轴（唱臂座圆心）
        // Adding up to 0.56 rad rotates the arm clockwise on screen as `armDrop` falls. At
        // `armDrop` 1 the arm points straight at the centre.
        float endA = (float) Math.atan2(cy - py, cx - px)   // 指向唱片中心
                + (1f - armDrop) * 0.56f;                    // 抬 0.56rad → 落下归零
        // Reach is about 1.08r − 0.36r = 0.72r, so a lowered head stops 0.36r from the centre,
        // just past the 0.345r label edge.
        float reach = (float) Math.hypot(cx - px, cy - py) - r * 0.36f;  // 枢轴→拾音点
        float hx = px + (float) Math.cos(endA) * reach;
        float hy = py + (float) Math.sin(endA) * reach;

        // 1) 臂管阴影
        armPaint.setStrokeWidth(dp(4.2f));
        armPaint.setColor(0x66000000);
        // Shadow is the same line, wider, darker and offset 1.5 dp right and 2 dp down.
        canvas.drawLine(px + dp(1.5f), py + dp(2.0f), hx + dp(1.5f), hy + dp(2.0f), armPaint);

        // 2) 臂管（银灰主体 + 内高光，两段描边做出金属感）
        armPaint.setStrokeWidth(dp(2.6f));
        armPaint.setColor(0xFFB9C4D0);
        canvas.drawLine(px, py, hx, hy, armPaint);
        armPaint.setStrokeWidth(dp(1.0f));
        armPaint.setColor(0x55FFFFFF);
        canvas.drawLine(px, py, hx, hy, armPaint);

        // 3) 拾音头（沿臂旋转，卡匣 + 针尖）
        canvas.save();
        // Rotating around the head aligns the cartridge's long axis with the arm; the stylus dot
        // then lies 6 dp further along the arm.
        canvas.rotate((float) Math.toDegrees(endA), hx, hy);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF20262F);
        arcRect.set(hx - dp(9f), hy - dp(4f), hx + dp(9f), hy + dp(4f));
        canvas.drawRoundRect(arcRect, dp(2f), dp(2f), fill);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(1f));
        line.setColor(0x66FFFFFF);
        canvas.drawRoundRect(arcRect, dp(2f), dp(2f), line);
        fill.setColor(accent);
        canvas.drawCircle(hx + dp(6f), hy, dp(1.8f), fill);  // 针尖高光
        canvas.restore();

        // 4) 底座枢轴盖
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF2A323E);
        canvas.drawCircle(px, py, dp(8.5f), fill);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(1f));
        line.setColor(0x44FFFFFF);
        canvas.drawCircle(px, py, dp(8.5f), line);
        fill.setColor(withAlpha(accent, 190));
        canvas.drawCircle(px, py, dp(2.2f), fill);
    }

    /**
     * Keeps the RGB of `color`, replaces its alpha, and clamps the alpha to 0..255. This makes
     * computed alphas such as 40 + 120 × smooth safe to pass.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
