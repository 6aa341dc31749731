/*
 * Checks under Robolectric that each Theme palette index yields its accent colour, and that an
 * out-of-range stored palette maps to palette 0.
 */
package com.selvovel.app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.selvovel.app.R;
import com.selvovel.app.data.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * The array is indexed by palette number, so its order must follow Theme's palettes.
     */
    private static final int[] ACCENTS = {R.color.accent_lime, R.color.accent_ocean,
            R.color.accent_sakura, R.color.accent_violet, R.color.accent_amber};

    /** Each palette applies the accent the splash shows for it. */
    @Test public void eachPaletteAppliesItsAccent() {
        assertEquals(ACCENTS.length, Theme.count());
        for (int p = 0; p < Theme.count(); p++) {
            // The palette is set on the shared library before apply reads it.
            Library.get().palette = p;
            Activity a = Robolectric.buildActivity(Activity.class).get();
            Theme.apply(a);
            assertEquals(ContextCompat.getColor(a, ACCENTS[p]), Theme.color(a, R.attr.sonoraAccent));
        }
    }

    @Test public void aStoredPaletteOutOfRangeFallsBackToTheFirst() {
        // 9 is past the last index (count is five), so current() gives 0.
        Library.get().palette = 9;
        assertEquals(0, Theme.current());
        assertEquals("青柠", Theme.name(Theme.current()));
        Library.get().palette = 3;
        assertEquals("暮紫", Theme.name(Theme.current()));
    }
}
