/*
 * A still field of small stars behind the main screen. The positions come from a fixed seed, so
 * the sky looks the same on every launch; MainActivity only fades it with setAlpha.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/** 星空背景层。 */
public class StarFieldView extends View {
    private static final int STARS = 90;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StarFieldView(Context context) { this(context, null); }

    public StarFieldView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        Random r = new Random(7);
        for (int i = 0; i < STARS; i++) {
            float x = r.nextFloat() * getWidth(), y = r.nextFloat() * getHeight();
            paint.setColor(0xFFFFFF | ((90 + r.nextInt(166)) << 24));
            canvas.drawCircle(x, y, (0.6f + r.nextFloat()) * dp, paint);
        }
    }
}
