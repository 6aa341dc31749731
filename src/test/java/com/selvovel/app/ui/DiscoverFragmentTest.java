package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.databinding.FragmentDiscoverBinding;
import com.selvovel.app.player.PlaybackService;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.ui.adapter.BookGridAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

/** The discover tab against the catalogue stand-in (genres 41..48; 47 has 31 albums, 48 none). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class DiscoverFragmentTest {
    private MainActivity main;
    private StandIn standIn;

    @Before public void start() throws Exception {
        standIn = StandIn.start();
        // Emptied so that earlier tests' album requests don't count towards this test's
        // assertions.
        standIn.seen.clear();
        // A real bind names the service it reached; Robolectric's default name is null, which
        // Media3's controller (built on the first play) cannot take.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), null);
        Account.get().saveSession("t", "");
        // The main screen is launched directly, signed in by the saved session, skipping the
        // splash.
        main = Host.launch(MainActivity.class, new Intent());
    }

    /**
     * Splits the dock into four equal slots and sends a single ACTION_UP at the centre of the slot
     * for tab, which the tests rely on to switch tabs. For tab 2 on a dock of width W, x = W * 2.5
     * / 4 = 0.625 W, and y is half the dock's height.
     */
    private void tapDock(int tab) {
        View dock = main.findViewById(R.id.navDock);
        float x = dock.getWidth() * (tab + 0.5f) / 4;
        long t = SystemClock.uptimeMillis();
        dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, dock.getHeight() / 2f, 0));
    }

    private FragmentDiscoverBinding discover() {
        // Looks the fragment up by its tag each time and binds its current view. requireView
        // throws if the view does not exist yet.
        DiscoverFragment f = (DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag("tab2");
        return FragmentDiscoverBinding.bind(f.requireView());
    }

    private List<Book> books(FragmentDiscoverBinding b) {
        return ((BookGridAdapter) b.grid.getAdapter()).items();
    }

    /** Waits until the grid shows a load whose first card is of genreName. */
    private FragmentDiscoverBinding loaded(String genreName) throws Exception {
        // Polls for up to 12 s until three things hold: the grid has items, the first book is of
        // genreName, and the spinner is gone. That rules out both an empty grid and a grid still
        // showing the previous genre.
        assertTrue(Host.until(() -> {
            FragmentDiscoverBinding b = discover();
            return b.grid.getAdapter().getItemCount() > 0 && books(b).get(0).genre.equals(genreName)
                    && b.loading.getVisibility() == View.GONE;
        }, 12000));
        return discover();
    }

    /**
     * The selected chip is recognised only by its ink text colour. The method returns null when no
     * chip has it.
     */
    private String selectedChip(FragmentDiscoverBinding b) {
        for (int i = 0; i < b.chipRow.getChildCount(); i++) {
            TextView c = (TextView) b.chipRow.getChildAt(i);
            if (c.getCurrentTextColor() == main.getColor(R.color.ink)) return c.getText().toString();
        }
        return null;
    }

    /** Album-page requests the stand-in got whose query holds part. */
    private int requests(String part) {
        int n = 0;
        // Both parts must match, so a query part such as "classifyId=41&" ends with '&' and is
        // only counted on album-page URLs.
        for (String s : standIn.seen) if (s.contains("kw/albums") && s.contains(part)) n++;
        return n;
    }

    @Test public void dockTabShowsGenreChipsAndBooksThatOpenAndPlay() throws Exception {
        tapDock(2);
        FragmentDiscoverBinding b = loaded("玄幻奇幻");
        // One chip per genre, 41 to 48, and the first genre is selected by default.
        assertEquals(8, b.chipRow.getChildCount());
        assertEquals("玄幻奇幻", selectedChip(b));
        assertEquals("「玄幻奇幻」· 共 " + books(b).size() + " 本，已经到底了", b.tip.getText().toString());

        RecyclerView.ViewHolder card = b.grid.findViewHolderForAdapterPosition(0);
        card.itemView.performClick();
        assertEquals(books(b).get(0).id, started(DetailActivity.class).getStringExtra("bookId"));

        // A long press on the cover plays the book without the detail screen, so the test waits
        // for the player screen and then checks the player's book.
        card.itemView.findViewById(R.id.cover).performLongClick();
        assertTrue(Host.until(() -> started(PlayerActivity.class) != null, 8000));
        assertEquals(books(b).get(0).id, PlayerManager.get().book().id);
    }

    /** The first activity of class cls started since the last call, or null. */
    private Intent started(Class<?> cls) {
        // Drains the queue of started activities and skips the other classes. Intents it passes
        // over are consumed, so a later call cannot find them.
        Intent i;
        while ((i = shadowOf(main).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    @Test public void homeGenreChipOpensDiscoverOnThatGenreBeforeAndAfterItsView() throws Exception {
        ViewGroup home = main.findViewById(R.id.genreRow);
        assertTrue(Host.until(() -> home.getChildCount() == 8, 8000));
        // First visit: the tab's view does not exist yet when showGenre arrives.
        home.getChildAt(2).performClick();
        FragmentDiscoverBinding b = loaded("悬疑推理");
        assertEquals("悬疑推理", selectedChip(b));
        assertEquals(1, requests("classifyId=43&pn=1"));
        assertEquals(0, requests("classifyId=41&"));

        tapDock(0);
        Host.settle(300);
        // Second visit, with the tab's view already made: index 3 is genre 44.
        home.getChildAt(3).performClick();
        b = loaded("历史人文");
        assertEquals("历史人文", selectedChip(b));
    }

    @Test public void moreCatsOpensTheCategorySheetAndAPickLoadsIt() throws Exception {
        tapDock(2);
        FragmentDiscoverBinding b = loaded("玄幻奇幻");
        b.moreCats.performClick();
        Host.settle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView cats = sheet.findViewById(R.id.catList);
        assertEquals(8, cats.getAdapter().getItemCount());
        // Position 5 in the sheet is genre 46. Picking it should close the sheet as well as load
        // the genre.
        cats.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertFalse(sheet.isShowing());
        b = loaded("助眠解压");
        assertEquals("助眠解压", selectedChip(b));
    }

    @Test public void scrollingToTheEndPagesUntilAShortPage() throws Exception {
        tapDock(2);
        loaded("玄幻奇幻");
        ((TextView) discover().chipRow.getChildAt(6)).performClick();
        FragmentDiscoverBinding b = loaded("儿童故事");
        assertEquals(30, books(b).size());
        assertEquals("「儿童故事」· 已加载 30 本，上滑加载更多", b.tip.getText().toString());
        // Upward scrolls never ask for a page.
        b.grid.scrollBy(0, -500);
        Host.settle(300);
        // No pn=2 request may follow the upward scroll.
        assertEquals(0, requests("classifyId=47&pn=2"));

        // Scrolling far past the end asks for page 2, which brings the total to 30 + 1 = 31.
        b.grid.scrollBy(0, 100000);
        assertTrue(Host.until(() -> books(discover()).size() == 31, 8000));
        assertEquals("「儿童故事」· 共 31 本，已经到底了", b.tip.getText().toString());
        // The short page ended paging: more scrolling asks for nothing.
        b.grid.scrollBy(0, -300);
        b.grid.scrollBy(0, 100000);
        Host.settle(500);
        // The one-item page ended paging: there is exactly one page-2 request and never a page 3.
        assertEquals(1, requests("classifyId=47&pn=2"));
        assertEquals(0, requests("classifyId=47&pn=3"));
    }

    @Test public void shuffleReordersTheLoadedBooks() throws Exception {
        tapDock(2);
        loaded("玄幻奇幻");
        ((TextView) discover().chipRow.getChildAt(6)).performClick();
        // Genre 47 is used so that 30 books are in the grid to reorder.
        FragmentDiscoverBinding b = loaded("儿童故事");
        List<Book> before = books(b);
        b.shuffle.performClick();
        List<Book> after = books(b);
        assertNotEquals(ids(before), ids(after));
        // Same ids as a set, different as a list: the shuffle only reorders and neither drops nor
        // duplicates a book.
        assertEquals(new java.util.HashSet<>(ids(before)), new java.util.HashSet<>(ids(after)));
    }

    private static List<String> ids(List<Book> list) {
        List<String> out = new ArrayList<>();
        for (Book x : list) out.add(x.id);
        return out;
    }

    @Test public void pullToRefreshReloadsTheFirstPage() throws Exception {
        tapDock(2);
        FragmentDiscoverBinding b = loaded("玄幻奇幻");
        // The count taken before the pull, so the assertion below sees a new first-page request
        // rather than the initial one.
        int before = requests("classifyId=41&pn=1");
        // What the pull gesture ends in; SwipeRefreshLayout's own spinner animation, which calls
        // the listener when it ends, does not run under Robolectric.
        b.refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(b.refresh, "mListener")).onRefresh();
        // A pull shows only the swipe layout's own indicator, not the central loading spinner.
        assertEquals(View.GONE, b.loading.getVisibility());
        assertTrue(Host.until(() -> requests("classifyId=41&pn=1") > before, 5000));
        b = loaded("玄幻奇幻");
        // Once the reload has shown, the refreshing flag must be reset.
        assertTrue(Host.until(() -> !discover().refresh.isRefreshing(), 5000));
    }

    @Test public void loadingThenEmptyTextsAndARetapRetries() throws Exception {
        tapDock(2);
        loaded("玄幻奇幻");
        FragmentDiscoverBinding b = discover();
        ((TextView) b.chipRow.getChildAt(7)).performClick();
        // These checks run right after the tap, before any response, so they see the loading
        // state: spinner, loading tip, and a cleared grid.
        assertEquals(View.VISIBLE, b.loading.getVisibility());
        assertEquals("正在加载「相声评书」…", b.tip.getText().toString());
        assertEquals(0, b.grid.getAdapter().getItemCount());

        assertTrue(Host.until(() -> discover().status.getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, b.loading.getVisibility());
        // After the empty answer the status text replaces the spinner, and the tip reports that
        // nothing loaded.
        assertEquals("这个分类暂时没有专辑\n下拉刷新重试", b.status.getText().toString());
        assertEquals("「相声评书」· 没有加载到专辑", b.tip.getText().toString());

        // Re-tapping the tab reloads an empty grid (a full one is kept, see the paging test).
        int before = requests("classifyId=48&pn=1");
        tapDock(2);
        assertTrue(Host.until(() -> requests("classifyId=48&pn=1") > before, 5000));
    }
}
