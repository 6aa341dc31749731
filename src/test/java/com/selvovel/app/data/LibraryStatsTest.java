package com.selvovel.app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selvovel.app.util.Fmt;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The listening figures the profile shows: streak, the week's bars, sum and active days. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStatsTest {
    @Test public void streakAndWeekFigures() {
        Library lib = Library.get();
        lib.resetAll();
        // Past days can only come from the stored history.
        Map<String, Long> history = ReflectionHelpers.getField(lib, "history");
        history.put(Fmt.dayKey(-1), 40L);
        history.put(Fmt.dayKey(-2), 25L);
        history.put(Fmt.dayKey(-4), 60L);
        history.put(Fmt.dayKey(-7), 500L);
        // Nothing today yet: the streak counts from yesterday and stops at the gap on day -3.
        assertEquals(2, lib.streak());
        assertArrayEquals(new long[]{0, 0, 60, 0, 25, 40, 0}, lib.week());
        assertEquals(125, lib.weekSumSec());
        assertEquals(3, lib.weekActiveDays());

        lib.addListen(30);
        assertEquals(3, lib.streak());
        assertEquals(30, lib.week()[6]);
        assertEquals(155, lib.weekSumSec());
        assertEquals(4, lib.weekActiveDays());
    }
}
