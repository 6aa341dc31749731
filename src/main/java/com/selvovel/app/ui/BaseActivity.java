/*
 * Gives every screen a window background made of the chosen backdrop with a translucent black veil
 * above it. It is applied in onCreate and again in onResume, so a changed Library.bgStyle shows
 * when a screen comes back. backdropFor maps a style to one of eight preset drawables, or for
 * BG_CUSTOM to a user image that is center-cropped to the screen's aspect ratio and scaled to
 * screen size. That decoded bitmap lives in a static cache keyed by the file's modification time
 * and is shared by all screens.
 */
package com.selvovel.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selvovel.app.R;
import com.selvovel.app.data.Library;

import java.io.File;

/**
 * 所有界面的共同背景：选中的背景图 + 半透明黑色遮罩，
 * 两层叠加后设为 window 背景。
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyBackdrop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyBackdrop();
    }

    protected void applyBackdrop() {
        // Style 0 is used while Library is not yet initialized.
        int style = Library.get() == null ? 0 : Library.get().bgStyle;
        Drawable photo = backdropFor(this, style);
        // If no drawable resolves, the existing window background is left unchanged.
        if (photo == null) return;
        // The ARGB value has alpha 0x40 (about 25%). Later layers draw on top, so the veil darkens
        // the photo.
        Drawable veil = new ColorDrawable(0x40000000);
        getWindow().setBackgroundDrawable(new LayerDrawable(new Drawable[]{photo, veil}));
    }

    /** 自定义背景的编号：紧跟在预设图之后。 */
    public static final int BG_CUSTOM = 8;

    /**
     * The style number indexes this array directly, so presets are 0..7 and BG_CUSTOM (8) is the
     * next free number.
     */
    private static final int[] BG_IDS = {
            R.drawable.bg_photo_0, R.drawable.bg_photo_1,
            R.drawable.bg_photo_2, R.drawable.bg_photo_3,
            R.drawable.bg_photo_4, R.drawable.bg_photo_5,
            R.drawable.bg_photo_6, R.drawable.bg_photo_7
    };

    /** 把背景编号（含自定义）解析成 drawable；越界编号回退到第一张预设。 */
    public static Drawable backdropFor(Context ctx, int style) {
        // Style 8 with no readable custom file falls back to 0, and an out-of-range style such as
        // 12 or -1 also becomes 0.
        if (style == BG_CUSTOM) {
            Drawable d = customBackdrop(ctx);
            if (d != null) return d;
            style = 0;   // 自定义丢失时回退到第一张预设
        }
        if (style < 0 || style >= BG_IDS.length) style = 0;
        return ContextCompat.getDrawable(ctx, BG_IDS[style]);
    }

    private static Bitmap customCache;
    /**
     * Holds the lastModified value of the file that customCache was decoded from.
     */
    private static long customStamp;

    /**
     * 读取并裁剪用户选的图：下采样解码省内存，再按屏幕比例居中裁切、缩放到屏幕尺寸。
     * 文件未改动时复用缓存的位图。
     */
    private static Drawable customBackdrop(Context ctx) {
        File f = new File(ctx.getFilesDir(), "bg_custom.jpg");
        if (!f.isFile()) return null;
        long stamp = f.lastModified();
        // A matching stamp reuses the shared bitmap, wrapped in a new BitmapDrawable on each call.
        if (customCache != null && !customCache.isRecycled() && stamp == customStamp) {
            return new BitmapDrawable(ctx.getResources(), customCache);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the image dimensions without allocating pixels. A missing or
        // non-image file gives non-positive sizes and returns null, which falls back to a preset.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= 1440) sample *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        if (src == null) return null;

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int sw = src.getWidth(), sh = src.getHeight();
        // For a 1080×2400 screen the target is 0.45. A 1500×1000 source is wider than that, so ch
        // = 1000, cw = 450 and the crop starts at x = 525.
        float target = dm.widthPixels / (float) dm.heightPixels;
        int cw, ch;
        if (sw / (float) sh > target) { ch = sh; cw = Math.round(sh * target); }
        else { cw = sw; ch = Math.round(sw / target); }
        // createBitmap can return the source itself when the crop covers all of it, so src is
        // recycled only when a new bitmap was made. The same check guards cropped after scaling.
        Bitmap cropped = Bitmap.createBitmap(src, (sw - cw) / 2, (sh - ch) / 2, cw, ch);
        if (cropped != src) src.recycle();
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, dm.widthPixels, dm.heightPixels, true);
        if (scaled != cropped) cropped.recycle();
        customCache = scaled;
        customStamp = stamp;
        return new BitmapDrawable(ctx.getResources(), scaled);
    }
}
