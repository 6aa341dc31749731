package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvovel.app.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandIn;

/** Merging both sources, and falling back from the first source to the backup. */
@RunWith(RobolectricTestRunner.class)
public class BookSourceTest {

    /** The last value a callback got, or its failure as "!message". */
    static final class Got<T> implements KuwoClient.Cb<T> {
        volatile Object last;
        @Override public void ok(T v) { last = v; }
        @Override public void fail(String m) { last = "!" + m; }
        Object await() throws Exception {
            assertTrue(Host.until(() -> last != null, 8000));
            Host.settle(800);   // the other source may still add to it
            return last;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(Object books) {
        List<String> out = new ArrayList<>();
        for (Book b : (List<Book>) books) out.add(b.id);
        return out;
    }

    @Test public void searchPutsOneBackupBookAfterEveryThreeAndDropsRepeats() throws Exception {
        StandIn.start();
        Got<List<Book>> genre = new Got<>();
        BookSource.search("玄幻", genre);
        assertEquals(Arrays.asList("kw-30101", "kw-30102", "kw-30103", "lr-88003", "kw-30104", "lr-88004"),
                ids(genre.await()));
        // the backup's copy of 雾港疑案 has the same title and narrator as the first source's
        Got<List<Book>> narrator = new Got<>();
        BookSource.search("老K", narrator);
        assertEquals(Arrays.asList("kw-30109", "kw-30111"), ids(narrator.await()));
        Got<List<Book>> none = new Got<>();
        BookSource.search("查无此书", none);
        assertEquals("!没有找到相关专辑", none.await());
    }

    @Test public void albumAndStreamFallBackWhenTheFirstSourceHasNone() throws Exception {
        StandIn.start();
        // no chapters on the first source: found on the backup by title, keeping its own id
        Book q = new Book();
        q.id = "kw-30119"; q.albumId = "30119"; q.title = "青锋录"; q.narrator = "青岚";
        Got<Book> album = new Got<>();
        BookSource.album(q, album);
        Book got = (Book) album.await();
        assertEquals("kw-30119", got.id);
        assertEquals(56, got.chapters.size());
        assertEquals("lr88002-1", got.chapters.get(0).rid);
        assertEquals(1300, got.chapters.get(0).dur);
        assertEquals(got, Library.get().book("kw-30119"));

        Book lost = new Book();
        lost.id = "kw-1"; lost.albumId = "1"; lost.title = "无名之书";
        Got<Book> miss = new Got<>();
        BookSource.album(lost, miss);
        assertEquals("!专辑目录暂时拿不到，请稍后再试", miss.await());

        // PLAY has only 128 for this album: 320 and flac fail, the anti resolver answers
        Got<KuwoClient.Stream> alt = new Got<>();
        BookSource.resolve("MUSIC_301040001", "320", alt);
        KuwoClient.Stream s = (KuwoClient.Stream) alt.await();
        assertEquals("https://stream.standin.test/kw/301040001-128.wav", s.url);
        assertTrue(StandIn.start().seen.contains(
                "GET https://antiserver.kuwo.cn/anti.s?type=convert_url&format=mp3&response=url&rid=MUSIC_301040001"));
        Got<KuwoClient.Stream> backup = new Got<>();
        BookSource.resolve("lr88002-3", "320", backup);
        assertEquals("https://stream.standin.test/lr/88002-3.wav", ((KuwoClient.Stream) backup.await()).url);
    }
}
