/*
 * Robolectric tests of PlayerActivity: transport controls, speed and quality, play mode, sleep
 * timer, white noise, bookmarks and favourite, lyrics, the chapter sheet and downloads. Each test
 * opens the player through open, which starts the app, plays a chapter with PlayHelper and
 * launches the intent it started. The test then acts through taps and dialogs and checks both the
 * screen and the PlayerManager or Library singletons. dialog keeps only dialogs whose context
 * unwraps to this activity, and choose and button act on that dialog.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.Library;
import com.selvovel.app.player.NoisePlayer;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.player.Playing;
import com.selvovel.app.util.Fmt;
import com.selvovel.app.view.DiscView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player screen as the app opens it: from the started app, PlayHelper.play resolves a catalogue
 * album, plays chapter i and starts the player with PlayHelper.open's intent. A stand-in chapter is a
 * 3 s WAV that AudioOut plays in clock time; autoNext is off, so an ended chapter stays where it is.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Shared with the code under test; the tests that depend on marks or favourites clear them
     * first.
     */
    private final PlayerManager pm = PlayerManager.get();
    private final Library lib = Library.get();

    /** The app started, then PlayHelper plays chapter i of a catalogue album and opens the player. */
    private PlayerActivity open(String albumId, int i) throws Exception {
        MainActivity main = Playing.startApp();
        // Set before playing so an ended 3 s chapter stays put instead of moving on while the test
        // works.
        lib.autoNext = false;
        Book bare = new Book();
        bare.id = "kw-" + albumId; bare.albumId = albumId;
        // Clears earlier started intents so the poll below finds the one PlayHelper starts.
        Playing.started(main);
        PlayHelper.play(main, bare, i, true);
        Intent[] open = {null};
        // Resolving the album is asynchronous, so the assignment inside the poll captures the
        // intent as soon as it appears.
        assertTrue(Host.until(() -> (open[0] = shadowOf(main).getNextStartedActivity()) != null, 8000));
        assertEquals(PlayerActivity.class.getName(), open[0].getComponent().getClassName());
        PlayerActivity p = Host.launch(PlayerActivity.class, open[0]);
        playing(i);
        return p;
    }

    /** Chapter i plays its own stream (the one before plays on while the next is resolved). */
    private void playing(int i) throws Exception {
        // Checking the index alone is not enough, because it changes before the new stream is
        // resolved and playing.
        assertTrue(Host.until(() -> pm.index() == i && !pm.isResolving() && pm.isPlaying(), 10000));
    }

    private static String text(PlayerActivity p, int id) { return ((TextView) p.findViewById(id)).getText().toString(); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static void tap(PlayerActivity p, int id) { p.findViewById(id).performClick(); }

    /**
     * The resource the big play button's drawable was created from: ic_pause while playing,
     * ic_play while paused.
     */
    private static int icon(PlayerActivity p) {
        return shadowOf(((ImageView) p.findViewById(R.id.playBig)).getDrawable()).getCreatedFromResId();
    }

    /** The player's latest shown dialog (the main screen below may show its own notices). */
    private static Dialog dialog(PlayerActivity p) {
        // Walks from the newest dialog back, unwrapping each ContextWrapper until it reaches this
        // activity; throws AssertionError when no showing dialog belongs to it.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Context c = all.get(i).getContext();
            while (c instanceof ContextWrapper && c != p) c = ((ContextWrapper) c).getBaseContext();
            if (c == p && all.get(i).isShowing()) return all.get(i);
        }
        throw new AssertionError("no dialog");
    }

    /** Picks the row labelled item in the player's choice dialog. */
    private static void choose(PlayerActivity p, String item) {
        // Matches each adapter item's toString against the label and clicks that row; the test
        // fails if no row matches.
        ListView list = ((AlertDialog) dialog(p)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) { list.performItemClick(null, i, i); return; }
        }
        fail("no choice " + item);
    }

    private static void button(PlayerActivity p, int which) throws Exception {
        ((AlertDialog) dialog(p)).getButton(which).performClick();
        // Gives the click's dialog changes time to land before the next lookup.
        Host.settle(100);
    }

    /**
     * Returns the first EditText found depth-first, or null if there is none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { EditText e = edit(g.getChildAt(i)); if (e != null) return e; }
        }
        return null;
    }

    @Test public void transportMovesThroughTheBook() throws Exception {
        PlayerActivity p = open("30121", 6);
        List<String> shown = Host.texts(p.getWindow().getDecorView());
        // Chapter index 6 shows as 1-based 第 7 集 of 8, the next row names chapter 8, and 0:03 is
        // the 3 s length.
        assertTrue(shown.toString(), shown.containsAll(List.of("助眠解压", "海浪摇篮曲 第007集", "海浪摇篮曲",
                "第 7 集 / 共 8 集", "第 8 集 · 海浪摇篮曲 第008集", "0:03")));
        // a cover asked for and cleared at once stays cleared when its load lands
        DiscView disc = p.findViewById(R.id.disc);
        disc.setCover("https://img1.kuwo.cn/star/albumcover/300/30101.png");
        disc.setCover("");
        Host.settle(1500);
        // Reads the private field directly, since the cleared cover leaves nothing visible to
        // check.
        assertNull(ReflectionHelpers.getField(disc, "cover"));
        assertEquals(R.drawable.ic_pause, icon(p));
        tap(p, R.id.playBig);
        Host.settle(200);
        assertFalse(pm.isPlaying());
        assertEquals(R.drawable.ic_play, icon(p));
        tap(p, R.id.playBig);
        playing(6);

        // Only moments into the chapter, going back 15 s leaves the position under 300 ms.
        tap(p, R.id.back15);
        assertTrue(pm.position() < 300);
        SeekBar seek = p.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // Progress 500 lands at 1500 ms, half of the 3 s chapter, which shows as 0:01 while
        // dragging; the player is at 1500 once the drag stops.
        seek.setProgress(500);
        drag.onProgressChanged(seek, 500, true);
        assertEquals("0:01", text(p, R.id.tCur));
        drag.onStopTrackingTouch(seek);
        assertEquals(1500, pm.position());
        tap(p, R.id.fwd15);
        // Forward 15 s on a 3 s chapter ends within 100 ms of its end.
        assertTrue(pm.position() >= pm.duration() - 100);

        // The up-next card moves to index 7, the last chapter, and then hides because nothing
        // follows.
        tap(p, R.id.upnext);
        playing(7);
        assertEquals(View.GONE, p.findViewById(R.id.upnext).getVisibility());
        tap(p, R.id.next);
        Host.settle(200);
        // Next on the last chapter shows a status line instead of moving; going back to the
        // previous chapter hides it.
        assertEquals("已经是最后一集了", text(p, R.id.pStatus));
        tap(p, R.id.prev);
        playing(6);
        assertEquals(View.GONE, p.findViewById(R.id.pStatus).getVisibility());

        tap(p, R.id.btnPoster);
        // The poster share is wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("《海浪摇篮曲》第 7 集"));
        tap(p, R.id.close);
        assertTrue(p.isFinishing());
    }

    @Test public void speedAndQualityChange() throws Exception {
        PlayerActivity p = open("30121", 0);
        assertEquals("高品", text(p, R.id.chipQuality));
        tap(p, R.id.btnSpeed);
        choose(p, "1.5x");
        Host.settle(200);
        // Speed is stored per book and applied to the player; the stored value is set back to 1
        // afterwards.
        assertEquals(1.5f, lib.speedForBook("kw-30121"), 0f);
        assertEquals(1.5f, pm.player.getPlaybackParameters().speed, 0f);
        assertEquals("1.5x", text(p, R.id.chipSpeed));
        lib.setSpeedForBook("kw-30121", 1f);

        // The chip shows the quality the resolver served once the chapter is resolved again.
        int mark = Playing.mark();
        tap(p, R.id.chipQuality);
        choose(p, "标准");
        assertTrue(Host.until(() -> pm.isPlaying() && "标准".equals(text(p, R.id.chipQuality)), 8000));
        assertEquals("128", lib.quality);
        // The chosen quality 128 appears as the type parameter of the chapter's resolve request.
        assertTrue(Playing.since(mark).contains("GET http://203.0.113.10/kuwo.php?type=128&rid=301210001"));
    }

    /** The mode chip steps 0 (in order) -> 1 (repeat the chapter) -> 2 (loop the book) -> 0. */
    @Test public void modeCyclesThroughTheThreeModes() throws Exception {
        PlayerActivity p = open("30121", 0);
        lib.playMode = 7;   // a mode the player does not know plays like 0, so it steps to 1
        StringBuilder seen = new StringBuilder();
        // Each tap appends the stored mode number and the chip label, giving the 1, 2, 0 sequence.
        for (int i = 0; i < 3; i++) { tap(p, R.id.chipMode); seen.append(lib.playMode).append(text(p, R.id.chipMode)); }
        assertEquals("1单集循环2列表循环0顺序播放", seen.toString());
    }

    @Test public void sleepTimerShowsItsChoice() throws Exception {
        PlayerActivity p = open("30121", 1);
        tap(p, R.id.btnSleep);
        choose(p, "30 分钟");
        Host.settle(100);
        // The chip counts down, so it may already read a few seconds under 30:00.
        assertTrue(text(p, R.id.chipSleep), text(p, R.id.chipSleep).matches("30:00|29:5\\d"));
        tap(p, R.id.chipSleep);
        choose(p, "关闭定时");
        Host.settle(100);
        assertEquals("定时关闭", text(p, R.id.chipSleep));
    }

    /** A minute timer pauses when it runs out; "end of this chapter" holds the player there. */
    @Test public void sleepTimerEnds() throws Exception {
        PlayerActivity p = open("30121", 1);
        tap(p, R.id.btnSleep);
        choose(p, "15 分钟");
        // Moving the clock 15 minutes forward fires the timer: the player pauses and the chip
        // returns to its idle label.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        Host.settle(300);
        assertFalse(pm.player.getPlayWhenReady());
        assertEquals("定时关闭", text(p, R.id.chipSleep));

        // With automatic next on, stopping on chapter 1 can only come from the end-of-chapter
        // timer.
        lib.autoNext = true;
        tap(p, R.id.playBig);
        playing(1);
        tap(p, R.id.btnSleep);
        choose(p, "播完本集");
        Host.settle(100);
        assertEquals("本集结束", text(p, R.id.chipSleep));
        // The flag clears when the chapter ends; after a further settle the player is still on
        // index 1 and paused.
        assertTrue(Host.until(() -> !pm.pauseAtChapterEnd(), 5000));
        Host.settle(1000);
        assertEquals(1, pm.index());
        assertFalse(pm.isPlaying());
        assertEquals("定时关闭", text(p, R.id.chipSleep));
    }

    @Test public void noiseTurnsOnAndOff() throws Exception {
        PlayerActivity p = open("30121", 0);
        TextView noise = p.findViewById(R.id.btnNoise);
        // The off colour is kept so the test can show that the colour changes when noise is on and
        // returns when it is off.
        int off = noise.getCurrentTextColor();
        tap(p, R.id.btnNoise);
        assertTrue(NoisePlayer.get().isOn());
        assertEquals("白噪音已开启", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, noise.getCurrentTextColor());
        tap(p, R.id.btnNoise);
        assertFalse(NoisePlayer.get().isOn());
        assertEquals(off, noise.getCurrentTextColor());
    }

    @Test public void marksAndFavourite() throws Exception {
        // Clears earlier marks and the favourite so the counts and toggles below start from a
        // known state.
        for (Library.Mark m : lib.marks("kw-30121")) lib.removeMark("kw-30121", m.at);
        if (lib.isFav("kw-30121")) lib.toggleFav("kw-30121");
        PlayerActivity p = open("30121", 4);
        // fav and btnFav are two controls on the same favourite state.
        tap(p, R.id.fav);
        assertTrue(lib.isFav("kw-30121"));
        assertEquals("已收藏", text(p, R.id.btnFav));
        tap(p, R.id.btnFav);
        assertFalse(lib.isFav("kw-30121"));

        tap(p, R.id.playBig);
        Host.settle(100);
        long at = pm.position();
        tap(p, R.id.btnMarks);
        // The first positive button leads to a note dialog; the second saves the mark with that
        // note at the position read before.
        button(p, DialogInterface.BUTTON_POSITIVE);
        edit(dialog(p).getWindow().getDecorView()).setText("伏笔");
        button(p, DialogInterface.BUTTON_POSITIVE);
        List<Library.Mark> marks = lib.marks("kw-30121");
        assertEquals(1, marks.size());
        assertEquals(4, marks.get(0).ch);
        // The mark keeps chapter index 4 and the exact position read before the dialog opened.
        assertEquals(at, marks.get(0).pos);
        assertEquals("伏笔", marks.get(0).note);

        tap(p, R.id.btnMarks);
        ListView rows = ((AlertDialog) dialog(p)).getListView();
        // A row reads the 1-based chapter, Fmt.time of the position, two spaces, then the note.
        assertEquals("第 5 集 · " + Fmt.time(at) + "  伏笔", rows.getAdapter().getItem(0).toString());
        // A long-press on a row deletes that mark.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertTrue(lib.marks("kw-30121").isEmpty());
    }

    @Test public void markJumpsToItsChapterAndPlace() throws Exception {
        for (Library.Mark m : lib.marks("kw-30121")) lib.removeMark("kw-30121", m.at);
        // Chapter index 2 at 1500 ms is listed as 第 3 集 · 0:01.
        lib.addMark("kw-30121", 2, 1500, "");
        PlayerActivity p = open("30121", 0);
        tap(p, R.id.btnMarks);
        choose(p, "第 3 集 · 0:01");
        playing(2);
        // Allows up to one second of playback after the jump to 1500 ms.
        assertTrue(String.valueOf(pm.position()), pm.position() >= 1500 && pm.position() < 2500);
        assertEquals("海浪摇篮曲 第003集", text(p, R.id.pTitle));
    }

    @Test public void lyricsFollowThePlayer() throws Exception {
        PlayerActivity p = open("30121", 3);
        tap(p, R.id.btnLyric);
        assertEquals(View.VISIBLE, p.findViewById(R.id.lyricPanel).getVisibility());
        View lyrics = p.findViewById(R.id.lyricsView);
        // The lyrics view is checked to hold the player's own lyric list.
        assertEquals(pm.lyric(), ReflectionHelpers.getField(lyrics, "lines"));
        // Lines are stamped 00:00.00 (the chapter title), 00:01.50 and 00:02.50.
        assertTrue(Host.until(() -> "潮水来了又去".equals(text(p, R.id.pLyric)), 6000));
        // The view's target index follows the current line: 1 at 1.5 s and 2 at 2.5 s.
        assertEquals(1, (int) ReflectionHelpers.getField(lyrics, "target"));
        assertTrue(Host.until(() -> "跟着海浪呼吸".equals(text(p, R.id.pLyric)), 6000));
        assertEquals(2, (int) ReflectionHelpers.getField(lyrics, "target"));
        tap(p, R.id.lyricClose);
        assertEquals(View.GONE, p.findViewById(R.id.lyricPanel).getVisibility());
    }

    @Test public void chapterSheetSearchesSortsPlaysAndDownloadsAll() throws Exception {
        PlayerActivity p = open("30122", 0);
        tap(p, R.id.btnChapters);
        Dialog sheetDialog = dialog(p);
        View sheet = sheetDialog.findViewById(R.id.list).getRootView();
        RecyclerView list = sheet.findViewById(R.id.list);
        EditText search = sheet.findViewById(R.id.search);
        // Album 30122 lists 12 chapters; the search text "3" narrows them to one.
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(text(sheet, R.id.meta), text(sheet, R.id.meta).startsWith("共 12 集"));
        search.setText("3");
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(text(sheet, R.id.meta).startsWith("找到 1 集"));
        search.setText("");
        // One tap reverses the list, which the first row playing index 11 confirms.
        sheet.findViewById(R.id.sort).performClick();
        assertEquals("正序", text(sheet, R.id.sort));
        Host.settle(300);
        list.getChildAt(0).performClick();   // reversed, the first row is the last chapter
        playing(11);
        assertFalse(sheetDialog.isShowing());

        tap(p, R.id.btnChapters);
        View again = dialog(p).findViewById(R.id.list).getRootView();
        // The batch button caches all 12 chapters, and the sheet's meta line then reports the
        // cached count.
        again.findViewById(R.id.batch).performClick();
        assertTrue(Host.until(() -> "已缓存 12 集".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(12, Downloads.get().countForBook("kw-30122"));
        assertEquals("共 12 集 · 已缓存 12", text(again, R.id.meta));
    }

    @Test public void downloadSavesTheCurrentChapter() throws Exception {
        PlayerActivity p = open("30120", 0);
        // The current chapter's rid is read before the download so it can be checked as downloaded
        // afterwards.
        String rid = pm.chapter().rid;
        tap(p, R.id.btnDownload);
        // The button label changes as soon as the download starts, before it finishes.
        assertTrue(text(p, R.id.btnDownload).startsWith("下载中"));
        // The file is kept (and the button may read 已下载) just before the done callback runs.
        assertTrue(Host.until(() -> "第 1 集已缓存".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(Downloads.get().isDownloaded(rid));
        assertEquals("已下载", text(p, R.id.btnDownload));
    }
}
