/*
 * Exercises the Library singleton's favourites, queue and listening progress, each test starting
 * from resetAll with three remembered books a, b and c. Favourites toggle on and off, can be
 * pinned ahead of others and fall into groups, where a book with no set group counts as doing once
 * it has progress. The queue keeps an order that moveQueue and pinQueue change, ignoring
 * out-of-range moves and unknown ids. Progress clamps negative positions, orders listening books
 * by when they were last set, and picks the book to continue.
 */
package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Library: favourites and their groups, the queue, listening progress. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Library lib;

    /**
     * Library is process-wide, so resetAll is needed first or state from other tests would leak
     * in.
     */
    @Before public void fresh() {
        lib = Library.get();
        lib.resetAll();
        for (String id : new String[]{"a", "b", "c"}) {
            Book b = new Book();
            b.id = id;
            // remember registers each book so the methods that return Book lists can resolve these
            // ids.
            lib.remember(b);
        }
    }

    private static List<String> ids(List<Book> books) {
        List<String> out = new ArrayList<>();
        for (Book b : books) out.add(b.id);
        return out;
    }

    @Test public void favouritesToggleGroupAndPin() {
        assertTrue(lib.toggleFav("a"));
        assertTrue(lib.toggleFav("b"));
        assertTrue(lib.toggleFav("c"));
        // Toggling c again removes it and returns false, leaving two favourites.
        assertFalse(lib.toggleFav("c"));
        assertEquals(2, lib.favCount());
        lib.pinFav("b");
        // Pinning b puts it ahead of a, which was added first.
        assertEquals(Arrays.asList("b", "a"), ids(lib.favBooks(null)));
        // no group set: "doing" once there is progress, else "want"; a set group wins
        lib.setProgress("a", 0, 1000);
        assertEquals("doing", lib.favGroup("a"));
        assertEquals("want", lib.favGroup("b"));
        lib.setFavGroup("a", "done");
        assertEquals(Arrays.asList("a"), ids(lib.favBooks("done")));
        assertEquals(Arrays.asList("b"), ids(lib.favBooks("want")));
    }

    @Test public void queueTogglesMovesAndPins() {
        for (String id : new String[]{"a", "b", "c"}) assertTrue(lib.toggleQueue(id));
        // Moving index 0 to 2 carries a to the end: a, b, c becomes b, c, a.
        lib.moveQueue(0, 2);
        assertEquals(Arrays.asList("b", "c", "a"), lib.queueIds());
        // Index 3 is past the end, so the move is ignored and the order stays.
        lib.moveQueue(0, 3);
        assertEquals(Arrays.asList("b", "c", "a"), lib.queueIds());
        lib.pinQueue("a");
        // x is not in the queue, so pinning it changes nothing and only a moves to the front.
        lib.pinQueue("x");
        assertEquals(Arrays.asList("a", "b", "c"), ids(lib.queueBooks()));
        assertFalse(lib.toggleQueue("b"));
        assertFalse(lib.inQueue("b"));
    }

    @Test public void progressOrdersListeningAndPicksTheBookToContinue() throws Exception {
        assertNull(lib.continueBook());
        // A negative position is stored as 0.
        lib.setProgress("a", 2, -50);
        // The short sleep gives b a later timestamp, so it sorts first and is the book to
        // continue.
        Thread.sleep(5);
        lib.setProgress("b", 0, 9000);
        assertEquals(0, lib.progress("a").pos);
        assertEquals(Arrays.asList("b", "a"), ids(lib.listeningBooks()));
        assertEquals("b", lib.continueBook().id);
        lib.removeProgress("a");
        assertEquals(Arrays.asList("b"), ids(lib.listeningBooks()));
        lib.clearProgress();
        assertNull(lib.continueBook());
    }
}
