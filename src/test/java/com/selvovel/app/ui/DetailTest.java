package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.player.PlaybackService;
import com.selvovel.app.player.PlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.StandIn;

/** The book detail screen against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Test public void detailLoadsChaptersInStepsAndActsOnTheBook() throws Exception {
        StandIn.start();
        // Binding to PlaybackService now reports a component name instead of null, because the
        // play button later in this test starts the player.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), null);
        // the book as a search result left it in the library
        Book[] found = new Book[1];
        // The search answers asynchronously, so the callback stores the first result in a one-slot
        // array that the lambda below can read.
        BookSource.search("星河剑冢", new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> v) { found[0] = v.get(0); }
        });
        assertTrue(Host.until(() -> found[0] != null, 5000));
        // Library outlives single tests, so any saved progress for this book is cleared. That is
        // why the play button starts fresh with its start label and index 0 further down.
        Library.get().removeProgress("kw-30101");

        DetailActivity d = Host.launch(DetailActivity.class,
                new Intent().putExtra("bookId", found[0].id));
        ViewGroup list = d.findViewById(R.id.chapterList);
        // The chapter count label is set only once the album's total is known, so it marks the end
        // of loading.
        assertTrue(Host.until(() -> text(d, R.id.chMeta).equals("128 集"), 8000));
        assertEquals("墨白 · 玄幻奇幻", text(d, R.id.meta));
        assertEquals("0 播放 · 128 集", text(d, R.id.stats));
        assertEquals(24, list.getChildCount());
        assertEquals("序章 剑冢开启", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("21:00", ((TextView) list.getChildAt(0).findViewById(R.id.dur)).getText().toString());
        d.findViewById(R.id.moreChapters).performClick();
        // The first tap adds 60 rows (24 to 84) and the second adds the remaining 44 (84 to 128),
        // after which the button hides.
        assertEquals(84, list.getChildCount());
        d.findViewById(R.id.moreChapters).performClick();
        assertEquals(128, list.getChildCount());
        assertEquals(View.GONE, d.findViewById(R.id.moreChapters).getVisibility());

        d.findViewById(R.id.descMore).performClick();
        assertEquals("收起 ‹", text(d, R.id.descMore));
        d.findViewById(R.id.fav).performClick();
        assertTrue(Library.get().isFav("kw-30101"));
        d.findViewById(R.id.queueBtn).performClick();
        assertTrue(Library.get().inQueue("kw-30101"));
        assertEquals("已加入播放队列", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.shareBtn).performClick();
        // The share goes through a chooser, so the real share intent is the one wrapped in the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("在闪猫有声听《星河剑冢》：墨白", share.getStringExtra(Intent.EXTRA_TEXT));

        // one chapter's download: resolved, fetched from the stand-in's stream, marked done
        list.getChildAt(1).findViewById(R.id.dl).performClick();
        // Row index 1 is the second chapter: its toast names episode 2, and its rid ends in 0002.
        assertTrue(Host.until(() -> "第 2 集已缓存".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(Downloads.get().isDownloaded("301010002"));

        assertEquals("开始播放", text(d, R.id.playBtn));
        d.findViewById(R.id.playBtn).performClick();
        assertEquals("kw-30101", PlayerManager.get().book().id);
        assertEquals(0, PlayerManager.get().index());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // back from the player, which saved progress in chapter 3: the button now resumes
        Library.get().setProgress("kw-30101", 2, 60_000);
        // Pausing and resuming the activity makes the screen read the new progress again without
        // being recreated.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(d);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(d);
        // Chapter index 2 is zero-based, so the label shows episode 3.
        assertEquals("继续收听 · 第 3 集", text(d, R.id.playBtn));
        assertFalse(d.isFinishing());
    }

    @Test public void anAlbumNeitherSourceHasShowsTheErrorWithoutLoading() throws Exception {
        StandIn.start();
        Book gone = new Book();
        gone.id = "kw-39999"; gone.albumId = "39999"; gone.title = "无处可寻";
        Library.get().remember(gone);
        DetailActivity d = Host.launch(DetailActivity.class, new Intent().putExtra("bookId", gone.id));
        assertTrue(Host.until(() -> d.findViewById(R.id.status).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, d.findViewById(R.id.loading).getVisibility());
        // back on the screen later: still no spinner beside the error
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(d);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(d);
        // A resume must not restart the spinner beside the error, and the count stays at 0
        // chapters.
        assertEquals(View.GONE, d.findViewById(R.id.loading).getVisibility());
        assertEquals("0 集", text(d, R.id.chMeta));
    }

    private static String text(DetailActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
