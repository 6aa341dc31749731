/*
 * The bottom dock of the main screen: four tabs (首页 书架 发现 我的) drawn as labels, the selected
 * one marked in the palette accent. A tap reports the tab index to the listener, also when the
 * tab is already selected, so MainActivity can refresh it. setStyle picks one of three looks:
 * 0 a floating capsule with a filled marker, 1 a flat full-width bar, 2 a minimal bar with an
 * underline.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selvovel.app.R;
import com.selvovel.app.util.Theme;

/** 底部导航坞。 */
public class DockNavView extends View {

    public interface Listener { void onTab(int index); }

    /** 导航样式名，下标即 Library.navStyle。 */
    public static final String[] STYLES = {"悬浮胶囊", "通栏", "极简"};
    private static final String[] LABELS = {"首页", "书架", "发现", "我的"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Listener listener;
    private int style;
    private int selected;

    public DockNavView(Context context) { this(context, null); }

    public DockNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public void setListener(Listener l) { listener = l; }

    public void setStyle(int s) {
        style = s < 0 || s >= STYLES.length ? 0 : s;
        invalidate();
    }

    /** 选中第 index 个标签并重绘。 */
    public void setSelected(int index, boolean animate) {
        if (index < 0 || index >= LABELS.length) return;
        selected = index;
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            int i = (int) (e.getX() / (getWidth() / (float) LABELS.length));
            i = Math.max(0, Math.min(LABELS.length - 1, i));
            performClick();
            if (listener != null) listener.onTab(i);
        }
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        int accent = Theme.color(getContext(), R.attr.sonoraAccent);
        float inset = style == 0 ? 12 * dp : 0;

        paint.setColor(style == 0 ? 0xE61C232C : 0xF20F141A);
        rect.set(inset, style == 0 ? 6 * dp : 0, w - inset, h - (style == 0 ? 6 * dp : 0));
        float corner = style == 0 ? rect.height() / 2f : 0;
        canvas.drawRoundRect(rect, corner, corner, paint);

        float slot = (w - 2 * inset) / LABELS.length;
        paint.setTextSize(14 * dp);
        for (int i = 0; i < LABELS.length; i++) {
            float cx = inset + slot * (i + 0.5f);
            boolean on = i == selected;
            if (on && style != 2) {
                paint.setColor(style == 0 ? accent : (accent & 0x00FFFFFF) | 0x33000000);
                rect.set(cx - slot * 0.36f, h / 2f - 16 * dp, cx + slot * 0.36f, h / 2f + 16 * dp);
                canvas.drawRoundRect(rect, 16 * dp, 16 * dp, paint);
            } else if (on) {
                paint.setColor(accent);
                canvas.drawRect(cx - 12 * dp, h - 8 * dp, cx + 12 * dp, h - 5 * dp, paint);
            }
            paint.setColor(on ? (style == 0 ? 0xFF0B0F14 : accent) : 0xFFA9B0B8);
            paint.setFakeBoldText(on);
            canvas.drawText(LABELS[i], cx, h / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
        paint.setFakeBoldText(false);
    }
}
