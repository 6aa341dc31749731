/*
 * Small text formatters shared by the screens and the data layer: a playing time as m:ss or
 * h:mm:ss, a day key "yyyy-MM-dd" counted from today (the listening history is stored under these
 * keys), a one-character weekday label for the week chart, a play count shortened with 万 / 亿, and
 * a file size in KB / MB / GB (the downloads screen and the profile's cache row).
 */
package com.selvovel.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 文本格式化：时长、日期键、星期标签、播放量、文件大小。 */
public final class Fmt {
    private Fmt() {}

    /** 毫秒 → "m:ss"，满一小时为 "h:mm:ss"；负数按 0。 */
    public static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** 今天加 offset 天的日期键，如 dayKey(-1) 是昨天的 "yyyy-MM-dd"。 */
    public static String dayKey(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(offset).getTime());
    }

    /** 周图标签：今天为「今」，其余为星期几的一个字（一 … 日）。 */
    public static String dayLabel(int offset) {
        if (offset == 0) return "今";
        // Calendar counts Sunday as 1, so Sunday maps to 日 and Monday (2) to 一.
        int d = day(offset).get(Calendar.DAY_OF_WEEK);
        return "日一二三四五六".substring(d - 1, d);
    }

    /** 播放量：满一亿记「x.x亿」，满一万记「x.x万」，否则原数。 */
    public static String plays(long n) {
        if (n >= 100000000L) return String.format(Locale.CHINA, "%.1f亿", n / 100000000.0);
        if (n >= 10000L) return String.format(Locale.CHINA, "%.1f万", n / 10000.0);
        return String.valueOf(Math.max(0, n));
    }

    /** 字节数 → 「x KB」，满 1 MB 记「x.x MB」，满 1 GB 记「x.xx GB」。 */
    public static String size(long bytes) {
        double kb = Math.max(0, bytes) / 1024.0;
        if (kb >= 1024 * 1024) return String.format(Locale.US, "%.2f GB", kb / (1024 * 1024));
        if (kb >= 1024) return String.format(Locale.US, "%.1f MB", kb / 1024);
        return String.format(Locale.US, "%.0f KB", kb);
    }

    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return c;
    }
}
