/*
 * Robolectric tests of PlayHelper.play on the app started by Playing.startApp. One test plays a
 * search result's preview as the listed album. The other clamps a bare book's out-of-range chapter
 * into range, resolves its album before playing, and checks that an unknown album only toasts.
 * Playing.playing(i) waits for chapter i, and Playing.started is called once first to clear the
 * activities that earlier steps started.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.player.Playing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** PlayHelper: a search result's preview, chapter clamping, and albums resolved before playing. */
@RunWith(RobolectricTestRunner.class)
public class PlayHelperTest {

    @Test public void aSearchResultsPreviewPlaysItsFirstChapter() throws Exception {
        MainActivity main = Playing.startApp();
        main.findViewById(R.id.sceneNight).performClick();                 // home's scene chip: 武侠
        // The scene chip asks for SearchActivity, and the test launches that recorded intent
        // itself.
        Activity search = Host.launch(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView results = search.findViewById(R.id.results);
        assertTrue(Host.until(() -> results.getChildCount() > 0, 10000));
        // The first text in the first result row is taken as that result's title.
        String title = Host.texts(results.getChildAt(0)).get(0);
        ((ViewGroup) results.getChildAt(0)).findViewById(R.id.preview).performClick();
        PlayerManager pm = Playing.playing(0);                               // the album was listed first
        assertEquals(title, pm.book().title);
        assertTrue(pm.chapters().size() > 1);
        assertEquals(PlayerActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void chaptersAreClampedAndUnknownAlbumsOnlyToast() throws Exception {
        MainActivity main = Playing.startApp();
        Book bare = new Book();
        bare.id = "kw-30106"; bare.albumId = "30106"; bare.title = "南城旧事";  // 24 chapters, none listed yet
        Playing.started(main);
        // Chapter 99 of a 24-chapter album is clamped to the last index, 23; false as the last
        // argument starts no player screen, so nothing appears in the started list.
        PlayHelper.play(main, bare, 99, false);
        PlayerManager pm = Playing.playing(23);
        assertEquals(24, pm.chapters().size());
        assertTrue(Playing.started(main).isEmpty());
        // -3 is clamped to 0, and true starts PlayerActivity exactly once.
        PlayHelper.play(main, pm.book(), -3, true);
        assertEquals(0, pm.index());
        assertEquals(List.of(PlayerActivity.class.getName()), Playing.started(main));

        Book unknown = new Book();
        unknown.id = "kw-1"; unknown.albumId = "1"; unknown.title = "查无此书";
        // An album with no listing only toasts; the current book stays kw-30106 and no activity is
        // started.
        PlayHelper.play(main, unknown, 0, true);
        assertTrue(Host.until(() -> "专辑目录暂时拿不到，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("kw-30106", pm.book().id);
        assertTrue(Playing.started(main).isEmpty());
    }
}
