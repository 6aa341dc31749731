/*
 * A single end-to-end test drives SearchActivity through an empty search, live suggestions,
 * results from two sources, favouriting, opening and previewing a book, a search with no match,
 * and the recent-search list on a second launch. StandIn.start runs first, and every wait uses
 * Host.until to poll until the asynchronous UI appears or the time runs out. Recent searches are
 * cleared at the start and checked at the end, so the steps depend on running in this order within
 * one test.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Library;
import com.selvovel.app.player.PlaybackService;
import com.selvovel.app.player.PlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.StandIn;

/** The search screen against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test public void suggestsSearchesBothSourcesKeepsRecentAndFavours() throws Exception {
        StandIn.start();
        // the player's media session: a named service with no binder, so the controller just waits
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), null);
        // Cleared first so that the recent list checked later holds only this test's two queries.
        Library.get().clearRecentSearch();
        SearchActivity s = Host.launch(SearchActivity.class, new Intent());
        // Pressing go with empty input only shows a hint toast.
        s.findViewById(R.id.go).performClick();
        assertEquals("输入书名或主播试试", ShadowToast.getTextOfLatestToast());

        EditText input = s.findViewById(R.id.input);
        View box = s.findViewById(R.id.suggestBox);
        input.setText("岳川");
        // Suggestions load asynchronously after typing, and the box becomes visible when they
        // arrive, listing the narrator's two titles.
        assertTrue(Host.until(() -> box.getVisibility() == View.VISIBLE, 5000));
        assertEquals(Arrays.asList("烽火河西", "孤城剑影"), Host.texts(box));

        s.findViewById(R.id.go).performClick();
        RecyclerView results = s.findViewById(R.id.results);
        // the narrator's books of the first source, then the backup source's
        assertTrue(Host.until(() -> Host.texts(results).contains("秦关月"), 8000));
        // Results keep source order: the first source's two books, then the backup source's one.
        assertEquals(Arrays.asList("烽火河西", "孤城剑影", "秦关月"), Arrays.asList(
                title(results, 0), title(results, 1), title(results, 2)));
        // The action button on the third row makes that book, id lr-88009, a favourite.
        results.getChildAt(2).findViewById(R.id.action).performClick();
        assertTrue(Library.get().isFav("lr-88009"));
        // Tapping a row body starts a screen with the book's id in the bookId extra.
        results.getChildAt(0).performClick();
        assertEquals("kw-30115", shadowOf(s).getNextStartedActivity().getStringExtra("bookId"));
        results.getChildAt(1).findViewById(R.id.preview).performClick();
        // The preview loads the book into PlayerManager and then opens PlayerActivity, so peek
        // polls without consuming the started intent.
        assertTrue(Host.until(() -> shadowOf(s).peekNextStartedActivity() != null, 8000));
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals("kw-30117", PlayerManager.get().book().id);

        // A query with no match empties the adapter and shows the status line.
        input.setText("查无此书");
        s.findViewById(R.id.go).performClick();
        TextView status = s.findViewById(R.id.status);
        assertTrue(Host.until(() -> status.getVisibility() == View.VISIBLE, 8000));
        assertEquals("没有找到相关专辑", status.getText().toString());
        assertEquals(0, results.getAdapter().getItemCount());

        // recent searches, newest first: a chip searches again, and no dropdown comes back over
        // the results; then they are cleared
        SearchActivity again = Host.launch(SearchActivity.class, new Intent());
        View recent = again.findViewById(R.id.recentRow);
        assertEquals(Arrays.asList("查无此书", "岳川"), Host.texts(recent));
        ((ViewGroup) ((ViewGroup) recent).getChildAt(0)).getChildAt(1).performClick();
        RecyclerView more = again.findViewById(R.id.results);
        assertTrue(Host.until(() -> Host.texts(more).contains("秦关月"), 8000));
        // The extra wait gives a late suggestion response time to reopen the box.
        Host.settle(1000);
        assertEquals(View.GONE, again.findViewById(R.id.suggestBox).getVisibility());
        // The repeated query moves to the front, with no duplicate entry.
        assertEquals(Arrays.asList("岳川", "查无此书"), Library.get().recentSearch());
        again.findViewById(R.id.clearRecent).performClick();
        // Clearing hides the whole recent section, not only the chips.
        assertEquals(View.GONE, again.findViewById(R.id.recentWrap).getVisibility());
        assertTrue(Library.get().recentSearch().isEmpty());
    }

    /**
     * Reads the title of the laid-out child at i, which matches the adapter position only while
     * the list is unscrolled.
     */
    private static String title(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }
}
