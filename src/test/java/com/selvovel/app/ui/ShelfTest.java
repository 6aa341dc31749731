/*
 * Drives the shelf screen of MainActivity end to end under Robolectric on a fixed 393x851 dp
 * screen. The test seeds the library with one partly heard, partly cached book and three queued
 * books, two of them favourites. It then launches the activity, switches tabs and groups, and
 * checks both the rendered texts and the library's stored order. Every UI step goes through tap,
 * choose or gesture, and each lets Host.settle run afterwards so the next assertion sees the
 * updated list. The steps depend on their order: the pin, drag and batch steps each start from the
 * queue order the previous step left.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubs.StandIn;

/** The shelf tab: listening, favourites by group, the queue, the swipe menu and dragging. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp")
public class ShelfTest {

    @Test public void shelfListsGroupsPinsAndReorders() throws Exception {
        StandIn.start();
        Account.get().saveSession("t", "");
        Library lib = Library.get();
        // The counts asserted below, such as "2 本", assume the library holds only the books this
        // test creates.
        lib.resetAll();
        Book heard = book("lr-88002", "青锋录");
        heard.chapters.add(new Chapter(1, "第1集", "lr88002-1"));
        heard.chapters.add(new Chapter(2, "第2集", "lr88002-2"));
        // Chapter 2 lasts 600 and the progress below puts the listener 150_000 into it at index 1.
        // The "已听 25%" row fixes the units: 150_000 ms is 150 s, a quarter of 600 s.
        heard.chapters.get(1).dur = 600;
        lib.setProgress(heard.id, 1, 150_000);
        boolean[] cached = {false};
        // Caching chapter index 0 gives the "已缓存 1 集" part of the history row. The one-element
        // array lets the anonymous callback set a flag that the lambda below can read, since both
        // may only capture effectively final locals.
        Downloads.get().downloadChapter(heard, 0, new Downloads.Progress() {
            @Override public void progress(int pct) {}
            @Override public void done() { cached[0] = true; }
            @Override public void fail(String m) {}
        });
        assertTrue(Host.until(() -> cached[0], 8000));
        // The books are queued in this order, so the queue starts as b, c, d.
        for (String id : new String[]{"b", "c", "d"}) {
            book(id, "书" + id);
            lib.toggleQueue(id);
        }
        // b stays in the default group while c goes to "done", so each group filter below shows a
        // different subset.
        lib.toggleFav("b");
        lib.toggleFav("c");
        lib.setFavGroup("c", "done");

        MainActivity main = Host.launch(MainActivity.class, new Intent());
        tap(main, R.id.btnHistory);
        RecyclerView list = main.findViewById(R.id.list);
        // The single history row shows the title, chapter 2 of 2 with one cached chapter, and the
        // 25% worked out above.
        assertEquals(Arrays.asList("青锋录", "第 2 集 / 共 2 集 · 已缓存 1 集", "已听 25%"), Host.texts(list));

        tap(main, R.id.segFav);
        // Two favourites, b and c.
        assertEquals("2 本", ((TextView) main.findViewById(R.id.count)).getText().toString());
        tap(main, R.id.grpDone);
        assertEquals("书c", Host.texts(list).get(0));
        // No favourite is in "doing" yet, so the empty text shows.
        tap(main, R.id.grpDoing);
        assertEquals("这个分组还没有专辑", ((TextView) main.findViewById(R.id.empty)).getText().toString());
        // a long press files a favourite under a group
        tap(main, R.id.grpAll);
        // Row 0 of the all group is b, which the assertion below confirms; item 1 of the dialog
        // files it under "doing".
        list.getChildAt(0).performLongClick();
        choose(1);
        assertEquals("doing", lib.favGroup("b"));

        tap(main, R.id.segQueue);
        // swipe the last row left: its menu pins it to the top
        View last = list.getChildAt(2);
        // This is the row's vertical centre, so the horizontal swipe stays inside that row.
        float y = last.getTop() + last.getHeight() / 2f;
        // The finger swipes left from 80% to 5% of the width, without the hold that the drag below
        // uses.
        gesture(list, list.getWidth() * 0.8f, y, list.getWidth() * 0.05f, y, false);
        Host.settle(1000);
        // Item 0 of the swipe menu pins d, so the queue becomes d, b, c.
        choose(0);
        assertEquals(Arrays.asList("d", "b", "c"), lib.queueIds());
        // a long press drags the first row below the other two
        Host.settle(300);
        View first = list.getChildAt(0);
        float y0 = first.getTop() + first.getHeight() / 2f;
        // After the hold, the top row (d) moves 2.4 row heights down, past the centres of b and c,
        // so it lands last: b, c, d.
        gesture(list, first.getWidth() / 2f, y0, first.getWidth() / 2f, y0 + first.getHeight() * 2.4f, true);
        assertEquals(Arrays.asList("b", "c", "d"), lib.queueIds());
        // The visible rows follow the new order too, not only the stored queue.
        assertEquals(Arrays.asList("书b", "书c", "书d"), titles(list));
        // the menu's batch mode takes the checked books out of the queue
        gesture(list, list.getWidth() * 0.8f, y0, list.getWidth() * 0.05f, y0, false);
        Host.settle(1000);
        // Item 2 of the swipe menu starts batch mode, and item 1 of the next dialog toggles a
        // row's check. The queue left as b, d shows that c was the one taken out.
        choose(2);
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        assertEquals(Arrays.asList("b", "d"), lib.queueIds());
        // The count label now reflects the two books left in the queue.
        assertEquals("2 本", ((TextView) main.findViewById(R.id.count)).getText().toString());
    }

    private static void tap(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        Host.settle(300);
    }

    private static Book book(String id, String title) {
        Book b = new Book();
        b.id = id;
        b.title = title;
        // The book is handed to the library by remember before any id-based call, such as
        // toggleQueue, uses it.
        Library.get().remember(b);
        return b;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> t = new java.util.ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, so this sees just the
        // on-screen rows, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            t.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return t;
    }

    /** Picks an item of the dialog on screen. */
    private static void choose(int item) throws Exception {
        // This assumes the latest dialog is an AlertDialog with a list. getChildAt(item) matches
        // position item only while the list is not scrolled.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = ((AlertDialog) d).getListView();
        lv.performItemClick(lv.getChildAt(item), item, item);
        Host.settle(300);
    }

    /** A finger on the list: down, (held for a long press), moved in steps, up. */
    private static void gesture(RecyclerView rv, float x0, float y0, float x1, float y1, boolean hold) throws Exception {
        // Every event of the gesture shares this down time, so together they form one touch
        // sequence.
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The 800 pause before any move lets a long press trigger when hold is set.
        if (hold) Host.settle(800);
        for (int i = 1; i <= 12; i++) {
            // The steps are linear: at i = 6 the finger is halfway, so going from x0 = 314 to x1 =
            // 20 it is at 314 + (20 - 314) * 6 / 12 = 167.
            float x = x0 + (x1 - x0) * i / 12, y = y0 + (y1 - y0) * i / 12;
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            // Each move is followed by a 100 settle, so the list can react step by step.
            Host.settle(100);
        }
        // The final UP lands exactly on the target point.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        Host.settle(600);
    }
}
