/*
 * Drives PlayerManager from a started app through Playing's helpers, checking the requests each
 * play makes, the player's state and the values Library saves. Tests cover a tapped chapter row,
 * saved progress and home's continue card, chapter stepping and clamping, the end of a chapter
 * under each play mode, per-book speed, the quality and adaptive settings, intro skip, counted
 * listening time, and the playback service's session and notification. Playing.mark and
 * Playing.since bracket the requests one action makes, and Host.settle and Host.until advance or
 * poll the clock so background work finishes before assertions. The chapters here last 3 s, which
 * the end-of-chapter timings rely on.
 */
package com.selvovel.app.player;

import static com.selvovel.app.player.Playing.BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Library;
import com.selvovel.app.ui.DetailActivity;
import com.selvovel.app.ui.MainActivity;
import com.selvovel.app.ui.PlayHelper;
import com.selvovel.app.ui.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Playing chapters through PlayerManager, from the app's start against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test public void aChapterTappedOnDetailPlaysTheResolvedStream() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        int mark = Playing.mark();
        Playing.row(d, 0).performClick();           // a first chapter is never prefetched
        // The tap also opens PlayerActivity besides starting playback.
        assertEquals(PlayerActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        PlayerManager pm = Playing.playing(0);
        List<String> asked = Playing.since(mark);
        // The chapter's rid is first resolved at 320 quality, then the link it returns is fetched.
        assertTrue(asked.contains("GET http://203.0.113.10/kuwo.php?type=320&rid=301050001"));
        assertTrue(asked.contains("GET https://stream.standin.test/kw/301050001-320.wav"));
        assertEquals(Player.STATE_READY, pm.player.getPlaybackState());
        // The service session's player, not only PlayerManager's, must report playing.
        assertTrue(Host.playback.getSessions().get(0).getPlayer().isPlaying());
        Host.settle(1000);
        // After a 1 s settle the position is past 500 ms, so playback advances with the clock; the
        // duration is the chapter's 3 s.
        assertTrue(pm.position() > 500);
        assertEquals(3000, pm.duration());
    }

    @Test public void progressIsSavedAndHomesContinueCardResumesIt() throws Exception {
        PlayerManager pm = Playing.play(Playing.detail(Playing.startApp()), 1);
        // 1.5 s of play followed by a pause leaves chapter index 1 saved at 1000 ms or more.
        Host.settle(1500);
        pm.pause();
        Host.settle(200);
        Library.Prog p = Library.get().progress(BOOK);
        assertEquals(1, p.ch);
        assertTrue(p.pos >= 1000);

        MainActivity main = Playing.startApp();
        // The continue card's first text is the book's title.
        assertEquals("长街灯火", Host.texts(main.findViewById(R.id.qdContinue)).get(0));
        int mark = Playing.mark();
        main.findViewById(R.id.dockContinue).performClick();
        Playing.playing(1);
        // Resuming starts at or after the saved position and resolves chapter index 1's stream
        // again.
        assertTrue(pm.position() >= p.pos);
        assertTrue(Playing.since(mark).contains("GET http://203.0.113.10/kuwo.php?type=320&rid=301050002"));
    }

    @Test public void nextAndPreviousMoveByChapter() throws Exception {
        PlayerManager pm = Playing.play(Playing.detail(Playing.startApp()), 0);
        pm.prev();                                   // at the first chapter it only restarts
        assertEquals(0, pm.index());
        pm.next();
        Playing.playing(1);
        pm.prev();
        Playing.playing(0);
        pm.play(pm.book(), 99);                     // clamped to the last chapter
        Playing.playing(35);
        // next on the last chapter, index 35, stays put and sets an error message instead.
        pm.next();
        assertEquals(35, pm.index());
        Host.settle(100);
        assertEquals("已经是最后一集了", pm.error());
    }

    /** The end of a chapter: auto-next, then each play mode's choice. */
    @Test public void chapterEndFollowsThePlayMode() throws Exception {
        PlayerManager pm = Playing.play(Playing.detail(Playing.startApp()), 0);
        Library lib = Library.get();
        Playing.playing(1);                          // the 3 s chapter ended: auto-next
        lib.playMode = 1;                            // repeat one
        Host.settle(1300);                           // ends closer than 1.2 s count once
        // Seeking to 2.5 s of the 3 s chapter makes it end soon; with repeat one it restarts index
        // 1 from under 1 s.
        pm.seekTo(2500);
        assertTrue(Host.until(() -> pm.index() == 1 && pm.isPlaying() && pm.position() < 1000, 4000));
        lib.playMode = 2;                            // loop the book: the last wraps to the first
        // Under loop mode the last chapter runs out and wraps to index 0.
        pm.play(pm.book(), 35);
        Playing.playing(35);
        Playing.playing(0);
        lib.playMode = 0;
        // With mode 0 and auto-next off, the end leaves the player ENDED on index 0 and not
        // playing.
        lib.autoNext = false;
        Host.settle(1300);
        pm.seekTo(2500);
        assertTrue(Host.until(() -> pm.player.getPlaybackState() == Player.STATE_ENDED, 4000));
        // The extra settle checks that nothing moves on to the next chapter after the end.
        Host.settle(1500);
        assertEquals(0, pm.index());
        assertFalse(pm.isPlaying());
    }

    @Test public void speedIsKeptPerBook() throws Exception {
        MainActivity main = Playing.startApp();
        DetailActivity d = Playing.detail(main);
        PlayerManager pm = Playing.play(d, 0);
        pm.setSpeedForBook(1.5f);
        assertEquals(1.5f, Library.get().speedForBook(BOOK), 0);
        // Another album must play at Library's global speed, not at the 1.5 set for BOOK.
        PlayHelper.play(main, Library.get().book("kw-30109"), 0, false);   // another album, at the global speed
        assertTrue(Host.until(() -> pm.isPlaying() && pm.book().id.equals("kw-30109"), 10000));
        assertEquals(Library.get().speed, pm.player.getPlaybackParameters().speed, 0);
        // Playing BOOK again brings back its own 1.5x.
        Playing.play(d, 0);
        assertEquals(1.5f, pm.player.getPlaybackParameters().speed, 0);
    }

    @Test public void theQualitySettingReachesTheResolver() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        // Setting flac before playing makes the resolver ask for flac, and the player reports flac
        // as the quality it got.
        Library.get().quality = "flac";
        int mark = Playing.mark();
        PlayerManager pm = Playing.play(d, 0);
        assertTrue(Playing.since(mark).contains("GET http://203.0.113.10/kuwo.php?type=flac&rid=301050001"));
        assertEquals("flac", pm.actualQuality());
        int low = Playing.mark();
        // setQuality resolves the current chapter again, now asking for type 128.
        pm.setQuality("128");
        assertTrue(Host.until(() -> pm.isPlaying() && "128".equals(pm.actualQuality()), 10000));
        assertTrue(Playing.since(low).contains("GET http://203.0.113.10/kuwo.php?type=128&rid=301050001"));
        Library.get().adaptive = true;              // adaptive: 128 off Wi-Fi, whatever the setting
        int adaptive = Playing.mark();
        pm.setQuality("320");
        assertTrue(Host.until(() -> Playing.since(adaptive).contains("GET http://203.0.113.10/kuwo.php?type=128&rid=301050001"), 10000));
    }

    @Test public void introSkipStartsPastTheIntro() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        // An intro skip of 2 means playback starts at 2000 ms or later.
        Library.get().introSkip = 2;
        PlayerManager pm = Playing.play(d, 0);
        assertTrue(pm.position() >= 2000);
    }

    @Test public void listeningTimeIsAdded() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        long total = Library.get().totalSec(), today = Library.get().daySec(0);
        // Heard at 1x from the chapter's start, so that the chapter does not end meanwhile.
        Library.get().setSpeedForBook(BOOK, 1f);
        Library.get().setProgress(BOOK, 0, 0);
        PlayerManager pm = Playing.play(d, 0);
        // The position is taken after play starts so that only what is heard from here is
        // compared.
        long from = pm.position();
        Host.settle(2500);
        long added = Library.get().totalSec() - total, heard = pm.position() - from;
        assertTrue(added >= 2);
        // Listening time counts whole seconds, so added may differ from the heard milliseconds by
        // up to 1000.
        assertTrue("added " + added + " s for " + heard + " ms heard", Math.abs(added * 1000 - heard) <= 1000);
        assertTrue(Library.get().daySec(0) - today >= 2);
    }

    /** The service the app starts, its session's notification, and a lock screen's prev / next. */
    @Test public void theServiceHoldsTheSessionAndItsNotification() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        Playing.play(d, 1);
        // Playing starts PlaybackService, the next service the application started.
        assertEquals(PlaybackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The foreground notification's title is the book title followed by the three-digit
        // chapter number for index 1.
        assertTrue(Host.until(() -> "长街灯火 第002集".equals(shadowOf(Host.playback).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE)), 3000));
        assertEquals("default_channel_id", shadowOf(Host.playback).getLastForegroundNotification().getChannelId());

        // A MediaController bound to PlaybackService's session acts as a lock screen or other
        // outside controller would.
        ListenableFuture<MediaController> lock = new MediaController.Builder(d, new SessionToken(d,
                new ComponentName(d, PlaybackService.class))).buildAsync();
        assertTrue(Host.until(lock::isDone, 3000));
        MediaController c = lock.get();
        assertTrue(c.isPlaying() && c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)
                && c.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS));
        // seekToNext and seekToPrevious pass through the session to PlayerManager, moving to index
        // 2 and back to 1.
        c.seekToNext();
        Playing.playing(2);
        c.seekToPrevious();
        Playing.playing(1);
        // Releasing the controller disconnects it from the session so it does not outlive the
        // test.
        c.release();
    }
}
