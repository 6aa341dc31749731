/*
 * The five colour palettes. A palette is a theme (AppTheme.Lime … AppTheme.Amber) that sets the
 * accent attribute sonoraAccent; apply sets the one stored in Library.palette on an activity
 * before its views inflate, and color reads a theme attribute back as a colour. The palette order
 * matches SplashActivity's accent array and PetCommands' palette names.
 */
package com.selvovel.app.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.selvovel.app.R;
import com.selvovel.app.data.Library;

/** 配色主题。 */
public final class Theme {
    private Theme() {}

    private static final int[] STYLES = {
            R.style.AppTheme_Lime, R.style.AppTheme_Ocean, R.style.AppTheme_Sakura,
            R.style.AppTheme_Violet, R.style.AppTheme_Amber};
    private static final String[] NAMES = {"青柠", "海蓝", "樱雾", "暮紫", "暖橙"};

    public static int count() { return STYLES.length; }

    /** 当前配色编号；Library 未就绪或越界时为 0。 */
    public static int current() {
        Library lib = Library.get();
        int p = lib == null ? 0 : lib.palette;
        return p < 0 || p >= STYLES.length ? 0 : p;
    }

    public static String name(int i) { return NAMES[i < 0 || i >= NAMES.length ? 0 : i]; }

    public static void apply(Activity a) { a.setTheme(STYLES[current()]); }

    /** 全屏透明对话框的主题（自绘遮罩）。 */
    public static int dialogStyle() { return R.style.SonoraDialog; }

    /** 读取主题属性中的颜色，如 R.attr.sonoraAccent。 */
    public static int color(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, tv, true);
        if (tv.resourceId != 0) return ctx.getColor(tv.resourceId);
        return tv.data;
    }
}
