package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.data.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.StandIn;

/** The home tab against the catalogue stand-in: feed, rankings, genres, continue card, links out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test public void homeTabFillsFromTheCatalogueAndLinksOut() throws Exception {
        StandIn.start();
        Account.get().saveSession("t", "");
        Book going = new Book();
        going.id = "lr-88002"; going.albumId = "88002"; going.title = "青锋录";
        going.chapters.add(new Chapter(1, "第1集", "lr88002-1"));
        going.chapters.get(0).dur = 840;
        Library.get().remember(going);
        Library.get().setProgress(going.id, 0, 210_000);

        Activity main = Host.launch(MainActivity.class, new Intent());
        View root = main.getWindow().getDecorView();
        ViewGroup ranks = main.findViewById(R.id.rankList);
        assertTrue(Host.until(() -> ranks.getChildCount() == 5
                && Host.texts(main.findViewById(R.id.heroCard)).contains("长街灯火"), 10000));

        // hero: first album of the home modules; 24 albums of the first source + 8 of the backup
        assertEquals("01 / 32", ((TextView) main.findViewById(R.id.heroIndex)).getText().toString());
        // rankings: most played first, the backup source mixed in after three
        List<String> rank = Host.texts(ranks);
        assertEquals("星河剑冢", rank.get(1));
        assertTrue(rank.contains("雾港疑案") && rank.contains("太初神墟"));
        List<String> genres = Host.texts(main.findViewById(R.id.genreRow));
        assertEquals("玄幻奇幻", genres.get(0));
        assertEquals(8, genres.size());
        // continue card and rail from the saved progress: 210 s of 840 s
        assertEquals("青锋录", ((TextView) main.findViewById(R.id.qdContinue)).getText().toString());
        assertEquals("剩 10:30 · 第 1 集", ((TextView) main.findViewById(R.id.qdContinueSub)).getText().toString());
        assertEquals(250, ((ProgressBar) main.findViewById(R.id.qdProgress)).getProgress());
        assertTrue(Host.texts(main.findViewById(R.id.continueRail)).contains("上次听到第 1 集"));

        RecyclerView reco = main.findViewById(R.id.recoRail);
        RecyclerView grid = main.findViewById(R.id.featureGrid);
        assertEquals(12, reco.getAdapter().getItemCount());
        assertEquals(6, grid.getAdapter().getItemCount());
        // scrolling to the end tops the grid up from the feed, and the grid grows to show them
        Host.settle(1500);   // covers in place: nothing else on screen lays out again
        int tall = grid.getHeight();
        NestedScrollView scroll = main.findViewById(R.id.scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Host.settle(300);
        assertEquals(14, grid.getAdapter().getItemCount());
        assertTrue(grid.getHeight() > tall);

        main.findViewById(R.id.sceneSleep).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("助眠", search.getStringExtra("query"));
        main.findViewById(R.id.heroDetail).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("kw-30105", detail.getStringExtra("bookId"));
        assertTrue(Library.get().homeBooks().size() >= 30);
        // quick dock: favourites open the shelf on its favourites
        main.findViewById(R.id.dockFav).performClick();
        Host.settle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupRow).getVisibility());
    }
}
