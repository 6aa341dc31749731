/*
 * Shows lyric lines around the vertical centre, with the current line larger, bold and
 * accent-colored. `setLines` replaces the list and resets scrolling; `setIndex` sets a clamped
 * target line. Each `onDraw` moves the fractional `display` 20% of the way toward `target` and
 * requests another frame until it settles. It then draws only the lines within 2.8 line heights of
 * centre, fading them with distance.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.selvovel.app.player.PlayerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡拉OK式滚动歌词：当前行高亮居中，目标行切换时逐帧弹性滚动。
 */
public class LyricsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The list passed to `setLines` is kept as given; a null is replaced by an empty list.
     */
    private List<PlayerManager.LyricLine> lines = new ArrayList<>();
    private float display;   // 当前视觉上"锚在"中心的行（弹性逼近 target）
    private int target;      // 目标行（用于平滑滚到当前播放行）

    public LyricsView(Context context) { this(context, null); }

    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /** 载入歌词，display 与 target 归零。 */
    public void setLines(List<PlayerManager.LyricLine> data) {
        lines = data == null ? new ArrayList<>() : data;
        display = 0;
        target = 0;
        invalidate();
    }

    public void setIndex(int index) {
        // With no lines the target resets and no redraw is requested, since `onDraw` only shows
        // the placeholder.
        if (lines.isEmpty()) { target = 0; return; }
        target = Math.max(0, Math.min(index, lines.size() - 1));
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        if (w <= 0 || getHeight() <= 0) return;
        if (lines.isEmpty()) {
            paint.setColor(0x66FFFFFF); paint.setTextSize(dp(13)); paint.setFakeBoldText(false);
            canvas.drawText("暂无歌词", w / 2f, getHeight() / 2f, paint);
            return;
        }

        // 弹性逼近目标行
        if (Math.abs(target - display) > 0.005f) {
            display += (target - display) * 0.2f;
            postInvalidateOnAnimation();
        } else display = target;

        float cx = w / 2f, cy = getHeight() / 2f;
        // Caps line height at 46 dp, or less on short views, so about 2.6 lines fit on each side
        // of centre.
        float lineH = Math.min(dp(46), getHeight() / 5.2f);
        for (int i = 0; i < lines.size(); i++) {
            float d = i - display;
            if (Math.abs(d) > 2.8f) continue;
            float y = cy + d * lineH;
            float ad = Math.abs(d);
            // Opacity falls 0.32 per line of distance, with a floor of 0.16. At d = 1 it is 0.68
            // (alpha 173); from about 2.6 lines on it holds at 0.16 (alpha 40).
            int alpha = (int) (255 * Math.max(0.16f, 1f - ad * 0.32f));
            // Highlight applies within 0.55 of centre, so it switches mid-scroll. Alpha is set
            // after `setColor`, which would otherwise overwrite it.
            if (ad < 0.55f) { paint.setColor(0xFFD8FF4F); paint.setTextSize(dp(16.5f)); paint.setFakeBoldText(true); }
            else { paint.setColor(0xFFFFFFFF); paint.setTextSize(dp(13)); paint.setFakeBoldText(false); paint.setAlpha(alpha); }
            // Ellipsizes to the width minus 36 dp, measured with a `TextPaint` built from the
            // current size and bold settings.
            String text = TextUtils.ellipsize(lines.get(i).text, new TextPaint(paint), w - dp(36), TextUtils.TruncateAt.END).toString();
            canvas.drawText(text, cx, y, paint);
            paint.setAlpha(255);
        }
    }
}
