/*
 * Draws a level badge around its center: up to three concentric rings, a circle of small dots
 * whose count grows with the level, and a faint outer halo from level 6. Level 0 draws nothing,
 * and setAccent and setLevel only store a value and invalidate.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PendantView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int accent = 0xFFD8FF4F;
    private int level;

    public PendantView(Context context) { this(context, null); }

    public PendantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        dot.setStyle(Paint.Style.FILL);
    }

    public void setAccent(int color) {
        accent = color;
        invalidate();
    }

    public void setLevel(int lv) {
        // Negative levels are stored as 0, which hides the badge.
        level = Math.max(0, lv);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (level <= 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dp = getResources().getDisplayMetrics().density;
        // The outer ring radius is half the shorter side less a 2dp margin.
        float max = Math.min(getWidth(), getHeight()) / 2f - 2f * dp;

        // Levels 0 to 2 give one ring, 3 to 5 give two, and 6 and above give three. Each inner
        // ring is 2.6dp smaller, thicker and fainter (alpha 130, 92, 54).
        int rings = Math.min(3, 1 + level / 3);
        for (int i = 0; i < rings; i++) {
            ring.setStrokeWidth((1.2f + i * 0.6f) * dp);
            ring.setColor(withAlpha(accent, 130 - i * 38));
            canvas.drawCircle(cx, cy, max - i * 2.6f * dp, ring);
        }

        // Level 1 gives 4 dots and level 6 gives 14, spaced evenly and starting from the top
        // because of the minus 90 degrees.
        int dots = 2 + level * 2;
        dot.setColor(withAlpha(accent, 210));
        for (int i = 0; i < dots; i++) {
            double angle = Math.toRadians((360.0 / dots) * i - 90);
            float r = max + 1.4f * dp;
            float x = cx + (float) Math.cos(angle) * r;
            float y = cy + (float) Math.sin(angle) * r;
            canvas.drawCircle(x, y, 1.3f * dp, dot);
        }

        if (level >= 6) {
            ring.setStrokeWidth(0.8f * dp);
            ring.setColor(withAlpha(accent, 45));
            canvas.drawCircle(cx, cy, max + 4f * dp, ring);
        }
    }

    /**
     * Keeps the RGB of color, replaces its own alpha, and clamps alpha into 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
