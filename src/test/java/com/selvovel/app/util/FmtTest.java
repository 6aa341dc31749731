/*
 * Checks Fmt's text for durations, play counts, day keys and labels, and byte sizes, using plain
 * JUnit with no Android runtime.
 */
package com.selvovel.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class FmtTest {
    @Test public void timeShowsMinutesOrHours() {
        assertEquals("0:00", Fmt.time(-5));
        // 65_999 ms is 65.999 s and shows as 1:05, so partial seconds are dropped.
        assertEquals("1:05", Fmt.time(65_999));
        // 3_723_000 ms is 1 h 2 min 3 s.
        assertEquals("1:02:03", Fmt.time(3_723_000));
    }

    @Test public void playsShortenWithWanAndYi() {
        assertEquals("9999", Fmt.plays(9999));
        assertEquals("1.2万", Fmt.plays(12_345));
        assertEquals("1.5亿", Fmt.plays(150_000_000));
    }

    @Test public void dayKeysCountFromToday() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long day = f.parse(Fmt.dayKey(0)).getTime() - f.parse(Fmt.dayKey(-1)).getTime();
        // Rounding to hours keeps the check at 24 even on a 23- or 25-hour day.
        assertEquals(24, Math.round(day / 3_600_000.0));
        assertEquals("今", Fmt.dayLabel(0));
        // The labels for -1 and -8 are seven days apart and compare equal.
        assertEquals(Fmt.dayLabel(-1), Fmt.dayLabel(-8));
        assertNotEquals(Fmt.dayLabel(-1), Fmt.dayLabel(-2));
    }

    @Test public void sizesInKbMbGb() {
        assertEquals("0 KB", Fmt.size(0));
        assertEquals("1023 KB", Fmt.size(1023 * 1024));
        assertEquals("1.0 MB", Fmt.size(1024 * 1024));
        // 3L << 29 is 1.5 × 2^30 bytes.
        assertEquals("1.50 GB", Fmt.size(3L << 29));
    }
}
