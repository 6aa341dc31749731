/*
 * Follows the mini player of MainActivity through one playback. A hero-card click starts chapter
 * index 0, and the test reads the mini player's title, chapter line, progress and cover. It then
 * pauses through the mini player's own button and waits until the player folds away to a floating
 * button. Finally it restores the player from that button and opens the player screen. Each check
 * builds on the state the previous step left.
 */
package com.selvovel.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.player.Playing;
import com.selvovel.app.ui.MainActivity;
import com.selvovel.app.ui.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mini player on the main screen while a book plays. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerViewTest {

    @Test public void showsThePlayingBookFoldsWhenIdleAndOpensThePlayer() throws Exception {
        MainActivity main = Playing.startApp();
        MiniPlayerView mini = main.findViewById(R.id.miniPlayer);
        View fab = main.findViewById(R.id.miniFab);
        main.findViewById(R.id.heroPlay).performClick();          // home's hero card: chapter 1
        PlayerManager pm = Playing.playing(0);
        assertEquals(Playing.BOOK, pm.book().id);
        Host.settle(1000);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("长街灯火", Host.texts(main.findViewById(R.id.miniTitle)).get(0));
        // Index 0 is the first chapter, which is why the chapter line reads "第 1 集".
        assertEquals("第 1 集 · " + pm.chapter().title, Host.texts(main.findViewById(R.id.miniChapter)).get(0));
        assertTrue(((ProgressBar) main.findViewById(R.id.miniProgress)).getProgress() > 0);
        assertNotNull(((ImageView) main.findViewById(R.id.miniCover)).getDrawable());

        ImageView play = main.findViewById(R.id.miniPlay);
        // The shadow records which resource the drawable came from, so the icon is told apart by
        // resource id: ic_pause while playing.
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        Host.settle(300);
        assertFalse(pm.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        Host.settle(6500);                                      // six idle seconds fold it
        assertTrue(mini.isCollapsed());
        assertEquals(View.GONE, mini.getVisibility());
        // When folded, the mini player is GONE and the floating button is shown in its place.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Host.settle(300);
        assertEquals(View.VISIBLE, mini.getVisibility());
        main.findViewById(R.id.miniCard).performClick();
        // Only the start request is checked; Robolectric records the intent without launching
        // PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
