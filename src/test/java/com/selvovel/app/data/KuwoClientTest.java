/*
 * Checks KuwoClient.normalize on hand-written JSON objects and KuwoClient.rankings against routed
 * HTTP answers. normalize takes an all-digit album id from albumId, then route.params.albumId,
 * then id, and returns null when none qualifies. It also makes covers https, prefixing bare paths
 * with the album-cover host, takes the first non-zero episode count, shortens play counts, and
 * strips entities and tags from titles. The last test clears the rank memo and fails the tab list
 * so that rankings falls back to a fixed tab.
 */
package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import stubs.Catalogue;
import stubs.StandIn;

/** KuwoClient.normalize: ids, covers and counts from the payload shapes it meets; the rank tabs. */
@RunWith(RobolectricTestRunner.class)
public class KuwoClientTest {

    /**
     * Parses the string and casts it to JsonObject, so each case must be a JSON object literal.
     */
    private static Book norm(String json) {
        return KuwoClient.normalize((JsonObject) JsonParser.parseString(json));
    }

    @Test public void idsMustBeDigitsFromAnyOfTheKnownKeys() {
        assertEquals("kw-12", norm("{\"albumId\":12}").id);
        assertEquals("12", norm("{\"albumId\":12}").albumId);
        // route.params.albumId wins over a top-level id of 5.
        assertEquals("kw-77", norm("{\"route\":{\"params\":{\"albumId\":\"77\"}},\"id\":5}").id);
        assertEquals("kw-5", norm("{\"id\":\"5\"}").id);
        // A prefixed value is not all digits, so the book is rejected rather than stripped down to
        // 12.
        assertNull(norm("{\"albumId\":\"kw-12\"}"));
        assertNull(norm("{\"name\":\"无编号\"}"));
        // normalize also registers the book in Library, so looking up its kw- id returns an equal
        // Book.
        assertEquals(norm("{\"albumId\":12}"), Library.get().book("kw-12"));
    }

    @Test public void coversBecomeHttpsAndRelativeOnesGetTheAlbumCoverHost() {
        assertEquals("https://img1.kuwo.cn/star/albumcover/120/9.png", norm("{\"id\":1,\"web_albumpic_short\":\"120/9.png\"}").cover);
        assertEquals("https://img.example/a.png", norm("{\"id\":1,\"img\":\"//img.example/a.png\"}").cover);
        assertEquals("https://img.example/b.png", norm("{\"id\":1,\"coverImg\":\" http://img.example/b.png \"}").cover);
        // An ftp url gives an empty cover, as does having no cover key at all.
        assertEquals("", norm("{\"id\":1,\"pic\":\"ftp://img.example/c.png\"}").cover);
        assertEquals("", norm("{\"id\":1}").cover);
    }

    @Test public void countsTakeTheFirstNonZeroKeyAndPlaysAreShortened() {
        // songTotal 0 is skipped and songNum 12.9 truncates to 12; listencnt 123456 becomes 12.3万
        // (123456 / 10000, one decimal), 386000000 becomes 3.9亿 (3.86 rounded), and a non-numeric
        // count gives 0.
        Book b = norm("{\"id\":1,\"songTotal\":0,\"songNum\":\"12.9\",\"listencnt\":\"123456\"}");
        assertEquals(12, b.episodes);
        assertEquals("12.3万", b.plays);
        assertEquals("3.9亿", norm("{\"id\":1,\"playCnt\":386000000}").plays);
        assertEquals("0", norm("{\"id\":1,\"playCnt\":\"many\"}").plays);
        Book t = norm("{\"id\":1,\"name\":\"A&amp;B <b>C</b>\",\"category\":\"悬疑\",\"subtitle\":\"全本\"}");
        assertEquals("A&B C", t.title);
        // Tags are the category, then 热播, then the subtitle.
        assertEquals(Arrays.asList("悬疑", "热播", "全本"), t.tags);
        assertEquals("未命名专辑", norm("{\"id\":1}").title);
    }

    @Test public void rankingsAskForTheFixedTabWhenTheTabListFails() throws Exception {
        StandIn s = StandIn.start();
        // Removing the rank entry from the static memo forces a fresh request instead of returning
        // any cached rank result.
        ReflectionHelpers.<Map<String, ?>>getStaticField(KuwoClient.class, "memo").remove("rank");
        // Only the tag-list path answers 503; every other path still gets the catalogue's answer.
        s.route((r, p) -> p.contains("/bang/tagList") ? new MockResponse().setResponseCode(503) : Catalogue.kuwo(r, p),
                "wapi.kuwo.cn");
        try {
            BookSourceTest.Got<List<Book>> got = new BookSourceTest.Got<>();
            KuwoClient.rankings(got);
            Object books = got.await();
            // A non-empty list shows the fallback produced books, and the request log shows the
            // fixed tab and tag were asked for.
            assertTrue(String.valueOf(books), books instanceof List && !((List<?>) books).isEmpty());
            assertTrue(s.seen.stream().anyMatch(u -> u.contains("/bang/dataList?tabId=13&tagId=27&")));
        } finally {
            // Restores the normal route so later tests see a working tag list.
            s.route(Catalogue::kuwo, "wapi.kuwo.cn");
        }
    }
}
