/*
 * Exercises Downloads end to end: a chapter saved from its row's download button then plays from
 * its local file with no stream request, a whole album is saved through downloadAll, and the saved
 * index is reloaded by building a fresh Downloads through its Context constructor. The second test
 * checks that a repeat request for a chapter already downloading is refused while the first still
 * finishes. It also checks that finished files are named by rid with no .part left behind, and
 * that an entry whose file was deleted is dropped on reload. Waits poll with Host.until, so each
 * later assertion holds only once the background work has reported.
 */
package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.player.Playing;
import com.selvovel.app.ui.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/** Offline chapters: saved from the stand-in's streams, played from the file, indexed for the next start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /** A Downloads made afresh over the saved index, as on the app's next start. */
    private static Downloads restarted() {
        // Reads the singleton's private ctx by reflection and calls the Context constructor
        // directly, so the new instance loads the index from storage instead of reusing the
        // singleton's in-memory state.
        Context ctx = ReflectionHelpers.getField(Downloads.get(), "ctx");
        return ReflectionHelpers.callConstructor(Downloads.class, ClassParameter.from(Context.class, ctx));
    }

    /**
     * Builds a bare Book holding only the kw- prefixed id and the album id, asks BookSource.album
     * to fill it, and waits up to 10 s for the callback; the one-element array lets the lambda
     * hand its result out.
     */
    private static Book album(String id) throws Exception {
        Book bare = new Book();
        bare.id = "kw-" + id; bare.albumId = id;
        Book[] got = {null};
        BookSource.album(bare, got0 -> got[0] = got0);
        assertTrue(Host.until(() -> got[0] != null, 10000));
        return got[0];
    }

    @Test public void aDownloadedChapterPlaysFromItsFileAndABookDownloadsWhole() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        Downloads dl = Downloads.get();
        // Row 7 is the eighth chapter; in these tests a rid is the album id followed by the
        // chapter number in four digits, so it is 301050008, matching the toast's chapter 8.
        Playing.row(d, 7).findViewById(R.id.dl).performClick();           // the row's download button
        assertTrue(Host.until(() -> dl.isDownloaded("301050008"), 10000));
        assertTrue(Host.until(() -> "第 8 集已缓存".equals(ShadowToast.getTextOfLatestToast()), 1000));
        assertTrue(new File(dl.path("301050008")).length() > 44);
        // mark and since bracket the requests made while playing, so the check below proves no
        // request named this rid: playback read the local file, reported as the 本地 quality.
        int mark = Playing.mark();
        PlayerManager pm = Playing.play(d, 7);
        assertEquals("本地", pm.actualQuality());
        assertFalse(String.join(" ", Playing.since(mark)).contains("301050008"));

        // The album has 6 chapters, which is the count done must report; after the restart the
        // index holds all 6 under kw-30123 next to the chapter saved above.
        Book sleep = album("30123");                                          // 6 chapters
        int[] ok = {-1};
        dl.downloadAll(sleep, new Downloads.AllProgress() {
            @Override public void progress(int done, int total, int chPct) {}
            @Override public void done(int n) { ok[0] = n; }
        });
        assertTrue(Host.until(() -> ok[0] == 6, 20000));
        Downloads next = restarted();
        assertEquals(6, next.countForBook("kw-30123"));
        assertTrue(next.isDownloaded("301050008"));
        // rid 301230006 is chapter 6, list index 5, so the title saved in the index must equal the
        // album's.
        assertEquals(sleep.chapters.get(5).title, next.item("301230006").title);
    }

    /** Files are named by rid, complete files only; the index keeps what exists on disk. */
    @Test public void filesAreNamedByRidAndTheIndexDropsMissingFiles() throws Exception {
        Playing.startApp();
        Book book = album("30108");
        Downloads dl = Downloads.get();
        String[] failed = {null};
        boolean[] done = {false};
        Downloads.Progress cb = new Downloads.Progress() {
            @Override public void progress(int pct) {}
            @Override public void done() { done[0] = true; }
            @Override public void fail(String msg) { failed[0] = msg; }
        };
        // Both calls share cb, so failed and done record different calls: the second, made before
        // the first finishes, fails at once with the in-progress message while the first
        // completes.
        dl.downloadChapter(book, 2, cb);
        dl.downloadChapter(book, 2, cb);                                      // the same chapter twice at once
        assertEquals("这一集正在下载", failed[0]);
        assertTrue(Host.until(() -> done[0], 10000));
        File f = new File(dl.path("301080003"));
        assertEquals("301080003.mp3", f.getName());                           // a .wav link is neither .flac nor .m4a
        // No .part file is left beside the final file once the download has completed.
        assertFalse(new File(f.getParent(), "301080003.part").exists());
        Downloads.Item it = dl.item("301080003");
        assertEquals(2, it.ch);
        assertEquals(book.title, it.bookTitle);
        // The index entry keeps the chapter index, the book's title and the file's exact byte
        // size.
        assertEquals(f.length(), it.size);

        // Removing the file outside Downloads and then reloading shows the constructor drops
        // entries whose file is gone.
        assertTrue(f.delete());
        Downloads next = restarted();
        assertNull(next.item("301080003"));
        assertEquals(0, next.countForBook(book.id));
    }
}
