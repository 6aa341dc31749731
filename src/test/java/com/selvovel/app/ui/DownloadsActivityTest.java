package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.databinding.ActivityDownloadsBinding;
import com.selvovel.app.databinding.FragmentProfileBinding;
import com.selvovel.app.util.Fmt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIn;

/** The cache row and the downloads screen, over chapters really downloaded from the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared Downloads instance that the screens use too. The test empties it before
     * downloading, so the totals count only these chapters.
     */
    private final Downloads dl = Downloads.get();

    /**
     * Two chained callbacks: a search finds the album, then BookSource.album fetches it with its
     * chapter list, which download and the label checks need. The test waits up to 10 s for the
     * second callback.
     */
    private static Book album(String title) throws Exception {
        AtomicReference<Book> found = new AtomicReference<>();
        BookSource.search(title, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                BookSource.album(data.get(0), new KuwoClient.Cb<Book>() {
                    @Override public void ok(Book b) { found.set(b); }
                });
            }
        });
        assertTrue(Host.until(() -> found.get() != null, 10000));
        return found.get();
    }

    /**
     * Progress steps are ignored; the method returns only after done is called, within 10 s.
     */
    private void download(Book b, int index) throws Exception {
        boolean[] done = {false};
        dl.downloadChapter(b, index, new Downloads.Progress() {
            @Override public void progress(int pct) {}
            @Override public void done() { done[0] = true; }
        });
        assertTrue(Host.until(() -> done[0], 10000));
    }

    /** The delete chips under the list, in layout order. */
    private static List<View> chips(ViewGroup v, String text, List<View> out) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c instanceof TextView && text.equals(((TextView) c).getText().toString())) out.add(c);
            if (c instanceof ViewGroup) chips((ViewGroup) c, text, out);
        }
        return out;
    }

    private static void confirm() throws Exception {
        // Deletions that ask first only act on the dialog's positive button. The short settle then
        // lets the list and summary update.
        ShadowDialog.getLatestDialog().findViewById(R.id.dPositive).performClick();
        Host.settle(100);
    }

    @Test public void cacheRowOpensTheDownloadsWhichDeleteChaptersBooksAndAll() throws Exception {
        StandIn.start();
        Account.get().saveSession("token-downloads", "");
        // The main screen starts with this preference already set to done.
        app.getSharedPreferences("sonora_prefs", 0).edit().putBoolean("battery_prompt_done", true).commit();
        dl.clearAll();
        Book a = album("星河剑冢"), c = album("雾港疑案");
        download(a, 0);
        download(a, 1);
        // Three chapters in all, matching the "共 3 集" summary below.
        download(c, 0);

        MainActivity main = Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        main.switchTab(3);
        Host.settle(300);
        FragmentProfileBinding p = FragmentProfileBinding.bind(main.getSupportFragmentManager().findFragmentByTag("tab3").getView());
        // The cache row shows the same formatted total that Downloads reports.
        assertEquals(Fmt.size(dl.totalBytes()), p.tvCache.getText().toString());
        p.rowCache.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadsActivity.class.getName(), open.getComponent().getClassName());

        DownloadsActivity d = Host.launch(DownloadsActivity.class, open);
        // The activity's layout is the first child of the content view, so the binding is made
        // from it.
        ActivityDownloadsBinding b = ActivityDownloadsBinding.bind(((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0));
        List<String> shown = Host.texts(b.list);
        assertTrue(shown.contains(a.title));
        assertTrue(shown.contains(c.title));
        // Chapter index 1 is labelled as episode 2 with that chapter's title.
        assertTrue(shown.contains("第 2 集 · " + a.chapters.get(1).title));
        assertEquals("共 3 集 · " + Fmt.size(dl.totalBytes()), b.tvSummary.getText().toString());

        // One chapter: its file is gone and the summary follows.
        File first = new File(dl.path(a.chapters.get(0).rid));
        // The first "删除" chip in layout order belongs to chapter 0 of the first album.
        chips(b.list, "删除", new ArrayList<>()).get(0).performClick();
        Host.settle(100);
        assertFalse(first.exists());
        assertFalse(dl.isDownloaded(a.chapters.get(0).rid));
        // One of three chapters removed: the count drops to 2 and the size follows Downloads' new
        // total.
        assertEquals("共 2 集 · " + Fmt.size(dl.totalBytes()), b.tvSummary.getText().toString());

        // The second book, after its notice.
        chips(b.list, "删除本书", new ArrayList<>()).get(1).performClick();
        confirm();
        assertEquals(0, dl.countForBook(c.id));
        assertFalse(Host.texts(b.list).contains(c.title));

        b.btnClear.performClick();
        confirm();
        assertEquals(0, dl.count());
        // With nothing left, the summary reads zero chapters and 0 KB. The empty view replaces the
        // list and the clear button.
        assertEquals("共 0 集 · 0 KB", b.tvSummary.getText().toString());
        assertEquals(View.VISIBLE, b.empty.getVisibility());
        assertEquals(View.GONE, b.btnClear.getVisibility());
        assertEquals(0, b.list.getChildCount());
    }
}
