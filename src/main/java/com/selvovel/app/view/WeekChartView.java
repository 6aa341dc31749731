/*
 * Draws seven vertical bars, one per day from six days ago through today, each over a faint
 * full-height track, with a day label below. Bar heights are scaled against the largest value.
 * Colors switch between light and dark sets by the night-mode flag, and today's bar has its own
 * pair. setValues replaces the data and redraws.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.selvovel.app.util.Fmt;

/** Day-by-day bars for the last seven days; the last bar is today. */
public class WeekChartView extends View {

    private long[] values = new long[7];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public WeekChartView(Context context) { this(context, null); }

    public WeekChartView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setValues(long[] v) {
        // Null becomes seven zeros. Any other array is kept as given and must hold at least seven
        // entries.
        values = v == null ? new long[7] : v;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        // Starting at 1 means an all-zero week divides by 1, and every bar shows its 6 dp minimum.
        long max = 1;
        for (long v : values) max = Math.max(max, v);

        // The bottom 18 dp is reserved for the day labels.
        float labelH = dp(18);
        float chartH = h - labelH;
        float slot = w / 7f;
        float barW = Math.min(dp(24), slot * 0.42f);

        paint.setTextSize(dp(9.5f));
        paint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < 7; i++) {
            float cx = slot * i + slot / 2f;
            float fraction = (float) values[i] / max;
            // With max 60, a value of 60 fills 86% of chartH and 30 fills 43%, never below 6 dp.
            float barH = Math.max(dp(6), chartH * 0.86f * fraction);
            // Subtracting 2 dp puts the bar's bottom at chartH − 2 dp, level with the track's
            // bottom.
            float top = chartH - barH - dp(2);
            boolean isToday = i == 6;

            // Track
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(dark ? 0x14FFFFFF : 0x14000000);
            rect.set(cx - barW / 2f, dp(2), cx + barW / 2f, chartH - dp(2));
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint);

            // Fill
            paint.setShader(new LinearGradient(0, top, 0, chartH,
                    isToday
                            ? (dark ? 0xFFE4FF8A : 0xFFB4E23A)
                            : (dark ? 0xCCD8FF4F : 0xCC7FA300),
                    isToday
                            ? (dark ? 0xFFB7E332 : 0xFF84A817)
                            : (dark ? 0x44B9E93A : 0x337FA300),
                    Shader.TileMode.CLAMP));
            rect.set(cx - barW / 2f, top, cx + barW / 2f, chartH - dp(2));
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint);
            paint.setShader(null);

            // Label
            paint.setColor(isToday ? (dark ? 0xFFD8FF4F : 0xFF6F9100) : 0xFF7A8494);
            // i − 6 passes offsets −6 through 0, with 0 for today; the text is centered under its
            // bar with its baseline 3 dp above the bottom.
            canvas.drawText(Fmt.dayLabel(i - 6), cx, h - dp(3), paint);
        }
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
