/*
 * Fetches audiobook search results, a mixed discovery list, album chapter lists and playable
 * stream URLs from a JSON proxy endpoint and two chapter-menu hosts, and delivers each result on
 * the main thread through the callback's ok or fail. Most public entry points hand their work to
 * async, which runs it on the IO pool and posts the outcome back. Network text passes through get,
 * parse and dataOf before the str, num and array helpers read fields from it. Chapter lists are
 * kept in three maps keyed by album id: putAlbum writes them and cachedAlbum reads them with a
 * thirty-minute expiry, while loadRest fills in later menu pages on the BG thread after the first
 * page has already been returned. Chapter ids take the form lr<album>-<section>, which resolve
 * splits apart again.
 */
package com.selvovel.app.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class LrtsClient {
    /**
     * Proxy endpoint driven by its query string: type=1 with name searches, albumId lists a whole
     * album, and type=5 with id or a bare id returns a play URL.
     */
    private static final String BASE = "http://www.tingshu8.top/yuan1/lr.php";
    private static final String MENU_PATH = "/ajax/getBookMenu";
    /**
     * Used both as the requested page size and to compute fallback chapter numbers and the page
     * count in loadRest.
     */
    private static final int MENU_PAGE_SIZE = 60;
    /**
     * Tried in order; the first host that returns a non-empty chapter list wins.
     */
    private static final String[] MENU_HOSTS = {"https://m.lrts.me", "https://m.lanrentingshu.com"};
    private static final String UA = "Mozilla/5.0 (Linux; Android 10; SM-G975F) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS).build();
    /**
     * Used only for the full-album proxy fetch, which may be slow; callTimeout caps the whole call
     * at 120 seconds, whatever the read timeouts allow.
     */
    private static final OkHttpClient slow = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(75, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS).build();
    /**
     * Runs every task handed to async, so at most four requests from the public entry points run
     * at once.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Single thread, so background page loads for different albums run one after another.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Matches chapter ids such as lr123-45, capturing the album id 123 and the section 45.
     */
    private static final Pattern RID = Pattern.compile("^lr(\\d+)-(\\d+)$");
    private static final Map<String, List<Chapter>> ALBUM_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ALBUM_TOTAL = new ConcurrentHashMap<>();
    /**
     * Write time per album; cachedAlbum treats a missing or stale entry as a miss, so removing
     * only this entry invalidates the cached list.
     */
    private static final Map<String, Long> ALBUM_AT = new ConcurrentHashMap<>();
    private static final long ALBUM_TTL = 30 * 60 * 1000L;
    private static final String[] DISCOVER_WORDS = {"玄幻", "都市", "悬疑", "历史"};
    /**
     * Written on an IO thread by discover's task and read by discover on the caller's thread.
     */
    private static List<Book> discoverCache;
    private static long discoverAt;
    private static final long DISCOVER_TTL = 30 * 60 * 1000L;

    private LrtsClient() {}

    /**
     * Books built by this class carry ids of the form lr-<albumId>.
     */
    public static boolean isBackupBook(Book book) {
        return book != null && book.id != null && book.id.startsWith("lr-");
    }

    public static boolean isBackupRid(String rid) {
        return rid != null && RID.matcher(rid.trim()).matches();
    }

    /**
     * A blank or null keyword succeeds with an empty list; a search with no hits fails instead.
     */
    public static void search(String keyword, KuwoClient.Cb<List<Book>> cb) {
        String q = keyword == null ? "" : keyword.trim();
        async(cb, () -> {
            if (TextUtils.isEmpty(q)) return new ArrayList<>();
            List<Book> out = rawSearch(q, 20);
            if (out.isEmpty()) throw new IOException("没有找到相关专辑");
            return out;
        });
    }

    /**
     * A fresh cache hit calls cb.ok directly on the caller's thread instead of posting through
     * async, and it hands out a copy so the caller cannot alter the cache.
     */
    public static void discover(KuwoClient.Cb<List<Book>> cb) {
        if (discoverCache != null && !discoverCache.isEmpty()
                && System.currentTimeMillis() - discoverAt < DISCOVER_TTL) {
            cb.ok(new ArrayList<>(discoverCache));
            return;
        }
        async(cb, () -> {
            // One thread per word, so all four searches run at the same time.
            ExecutorService pool = Executors.newFixedThreadPool(DISCOVER_WORDS.length);
            List<Future<List<Book>>> futures = new ArrayList<>();
            for (String word : DISCOVER_WORDS) futures.add(pool.submit(() -> rawSearch(word, 8)));
            List<List<Book>> groups = new ArrayList<>();
            // The seven-second budget is shared across all futures, but each wait gets at least
            // 300 ms; if the first search takes 6.9 s, the second waits max(300, 100) = 300 ms.
            long deadline = System.currentTimeMillis() + 7000;
            for (Future<List<Book>> f : futures) {
                try {
                    long left = Math.max(300, deadline - System.currentTimeMillis());
                    // A search that times out or fails is dropped without an error, so groups
                    // holds only the searches that finished.
                    groups.add(f.get(left, TimeUnit.MILLISECONDS));
                } catch (Exception ignored) {}
            }
            // Interrupts any search still running after the deadline.
            pool.shutdownNow();
            List<Book> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Interleave the groups round by round, skipping duplicates
            for (int round = 0; ; round++) {
                boolean added = false;
                for (List<Book> group : groups) {
                    if (group == null || round >= group.size()) continue;
                    // Any group still holding a book at this round keeps the rounds going.
                    added = true;
                    Book b = group.get(round);
                    // With groups [A, B] and [B, C], round 0 adds A and B, and round 1 skips the
                    // duplicate B and adds C. Books with a null id all share the key "", so only
                    // the first of them is kept.
                    if (seen.add(b.id == null ? "" : b.id)) {
                        out.add(b);
                    }
                }
                if (!added) break;
            }
            if (out.isEmpty()) throw new IOException("没有找到相关专辑");
            // Only a non-empty result is cached, because the empty case threw above.
            discoverCache = out;
            discoverAt = System.currentTimeMillis();
            return out;
        });
    }

    /**
     * Any network or parse failure returns an empty list, so callers cannot tell an error from a
     * search with no hits.
     */
    private static List<Book> rawSearch(String q, int pageSize) {
        String url = BASE + "?type=1&name=" + enc(q) + "&page=1&pageSize=" + pageSize;
        JsonObject data;
        try { data = dataOf(parse(get(url))); } catch (Exception e) { return new ArrayList<>(); }
        JsonArray list = array(data, "list");
        List<Book> out = new ArrayList<>();
        if (list == null) return out;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String albumId = str(o, "albumId");
            if (TextUtils.isEmpty(albumId)) continue;
            Book b = new Book();
            b.albumId = albumId;
            b.id = "lr-" + albumId;
            b.title = clean(str(o, "title"));
            // Falls back to the query text when the entry has no usable title.
            if (b.title.isEmpty()) b.title = q;
            b.author = clean(str(o, "author"));
            b.narrator = clean(first(str(o, "announcer"), b.author));
            b.cover = first(str(o, "bestCover"), str(o, "cover"));
            b.desc = clean(str(o, "intro"));
            b.plays = plays(str(o, "playCount"));
            b.score = num(o, "score");
            b.genre = "有声书";
            // Every book found is registered with the Library before it is returned.
            Library.get().remember(b);
            out.add(b);
        }
        return out;
    }

    /**
     * Tries its sources in order: chapters already on the book and under six hours old, then the
     * thirty-minute album cache, then the paged menu hosts, and finally the full proxy list on the
     * slow client.
     */
    public static void album(Book base, KuwoClient.Cb<Book> cb) {
        async(cb, () -> {
            if (base == null) throw new IOException("专辑信息缺失");
            String albumId = base.albumId;
            // Recovers the album id by dropping the three-character lr- prefix from the book id.
            if (TextUtils.isEmpty(albumId) && isBackupBook(base)) {
                albumId = base.id.substring(3);
            }
            if (TextUtils.isEmpty(albumId)) throw new IOException("专辑目录暂时拿不到");
            base.albumId = albumId;
            if (TextUtils.isEmpty(base.id)) base.id = "lr-" + albumId;

            // An unknown episode count counts as complete; otherwise the chapter count must reach
            // the episode count capped at 1200, so a book with 1500 episodes and 1200 chapters is
            // complete.
            boolean complete = base.episodes <= 0
                    || (base.chapters != null && base.chapters.size() >= Math.min(base.episodes, 1200));
            // 21600000 ms is six hours.
            if (base.tracksLoaded && base.hasTracks() && complete
                    && System.currentTimeMillis() - base.tracksAt < 21600000L) return base;

            List<Chapter> cached = cachedAlbum(albumId);
            if (cached != null && !cached.isEmpty()) {
                Integer total = ALBUM_TOTAL.get(albumId);
                // Prefers the total stored with the cache and falls back to the book's own episode
                // count.
                apply(base, cached, total == null ? base.episodes : total);
                return base;
            }

            MenuPage first = null;
            // A menu failure is swallowed here so that the proxy fallback below still runs.
            try { first = menu(albumId, 1); } catch (Exception ignored) {}
            if (first != null && !first.list.isEmpty()) {
                List<Chapter> chapters = new ArrayList<>(first.list);
                int total = first.total > 0 ? first.total : chapters.size();
                apply(base, chapters, total);
                putAlbum(albumId, chapters, total);
                // The callback receives the first page at once, while loadRest may later replace
                // base.chapters from the BG thread.
                loadRest(albumId, total, chapters, base);
                return base;
            }

            JsonObject data = null;
            IOException lastErr = null;
            // Up to two attempts; a response with no list array counts as a failure and is
            // retried.
            for (int attempt = 0; attempt < 2 && data == null; attempt++) {
                try {
                    data = dataOf(parse(get(slow, BASE + "?albumId=" + enc(albumId), null)));
                    if (data != null && array(data, "list") == null) data = null;
                } catch (IOException e) {
                    lastErr = e;
                }
            }
            // lastErr is null when both attempts answered without a list, so a generic message is
            // used instead.
            if (data == null) throw lastErr != null ? lastErr
                    : new IOException("专辑目录暂时拿不到，请稍后再试");

            JsonArray list = array(data, "list");
            List<Chapter> chapters = new ArrayList<>();
            int index = 0;
            for (JsonElement e : list) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                index++;
                // Uses the server's section number, or else the running position among object
                // entries.
                int no = num(o, "section");
                if (no <= 0) no = index;
                String title = clean(first(str(o, "title"), str(o, "name")));
                if (title.isEmpty()) title = "第 " + no + " 集";
                Chapter c = new Chapter(no, title, "lr" + albumId + "-" + no);
                c.dur = num(o, "length");
                chapters.add(c);
            }
            if (chapters.isEmpty()) throw new IOException("专辑目录暂时拿不到，请稍后再试");

            // Server values replace the book's fields only when they are non-empty.
            base.title = first(clean(str(data, "albumTitle")), base.title);
            base.narrator = first(clean(str(data, "announcer")), base.narrator);
            base.author = first(clean(str(data, "author")), base.author);
            base.cover = first(str(data, "cover"), base.cover);
            base.desc = first(clean(str(data, "desc")), base.desc);
            int total = num(data, "trackTotalCount");
            apply(base, chapters, total > 0 ? total : chapters.size());
            // base.episodes has just been set by apply, so the cached total is trackTotalCount or,
            // when that is missing, the chapter count.
            putAlbum(albumId, chapters, base.episodes);
            return base;
        });
    }

    public static void resolve(String rid, KuwoClient.Cb<KuwoClient.Stream> cb) {
        async(cb, () -> {
            Matcher m = RID.matcher(rid == null ? "" : rid.trim());
            if (!m.matches()) throw new IOException("该剧集缺少播放标识");
            // lr123-45 becomes 123*45 for the play query.
            String id = m.group(1) + "*" + m.group(2);
            String url = "";
            // The type=5 query is tried first, and the plain id query only when the first gives no
            // http URL.
            try { url = playUrl("?type=5&id=" + enc(id)); } catch (Exception ignored) {}
            if (!url.startsWith("http")) {
                try { url = playUrl("?id=" + enc(id)); } catch (Exception ignored) {}
            }
            // A protocol-relative URL gets https prepended.
            if (url.startsWith("//")) url = "https:" + url;
            if (!url.startsWith("http")) throw new IOException("播放失败，请稍后再试");
            KuwoClient.Stream s = new KuwoClient.Stream();
            s.url = url;
            s.quality = "标准";
            s.lyric = "";
            return s;
        });
    }

    private static String playUrl(String query) throws IOException {
        JsonObject data = dataOf(parse(get(BASE + query)));
        return data == null ? "" : str(data, "url");
    }

    /**
     * Each host gets a Referer pointing at its own book page. A non-object body or an empty list
     * moves on to the next host without recording an error.
     */
    private static MenuPage menu(String albumId, int pageNum) throws IOException {
        IOException lastErr = null;
        for (String host : MENU_HOSTS) {
            String url = host + MENU_PATH + "?bookId=" + enc(albumId)
                    + "&pageNum=" + pageNum + "&pageSize=" + MENU_PAGE_SIZE;
            try {
                String raw = get(client, url, host + "/book/" + albumId);
                JsonElement root = parse(raw);
                if (root == null || !root.isJsonObject()) continue;
                JsonObject o = root.getAsJsonObject();
                JsonArray list = array(o, "list");
                if (list == null) {
                    lastErr = new IOException("专辑目录暂时拿不到");
                    continue;
                }
                MenuPage page = new MenuPage();
                // The album's total chapter count comes from the sections field, not from the page
                // length.
                page.total = num(o, "sections");
                // Fallback numbering continues from the page offset: page 3 starts at 120, so its
                // first unnumbered entry becomes 121.
                int index = (Math.max(1, pageNum) - 1) * MENU_PAGE_SIZE;
                for (JsonElement e : list) {
                    if (!e.isJsonObject()) continue;
                    JsonObject c = e.getAsJsonObject();
                    index++;
                    int no = num(c, "section");
                    if (no <= 0) no = index;
                    String title = clean(first(str(c, "name"), str(c, "title")));
                    if (title.isEmpty()) title = "第 " + no + " 集";
                    Chapter ch = new Chapter(no, title, "lr" + albumId + "-" + no);
                    ch.dur = num(c, "length");
                    page.list.add(ch);
                }
                if (!page.list.isEmpty()) return page;
            } catch (Exception e) {
                // Non-IO exceptions are wrapped so the method only ever throws IOException.
                lastErr = e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
            }
        }
        throw lastErr != null ? lastErr : new IOException("专辑目录暂时拿不到");
    }

    /**
     * Loads at most 1200 chapters; for a total of 250, pages = (250 + 59) / 60 = 5, so pages 2 to
     * 5 are fetched on three threads.
     */
    private static void loadRest(String albumId, int total, List<Chapter> seed, Book base) {
        int cap = Math.min(total, 1200);
        // Nothing to do when the first page already covers the cap.
        if (cap <= seed.size()) return;
        BG.execute(() -> {
            int pages = (cap + MENU_PAGE_SIZE - 1) / MENU_PAGE_SIZE;
            ExecutorService pool = Executors.newFixedThreadPool(3);
            List<Future<MenuPage>> futures = new ArrayList<>();
            for (int p = 2; p <= pages; p++) {
                final int pn = p;
                futures.add(pool.submit(() -> menu(albumId, pn)));
            }
            List<Chapter> all = new ArrayList<>(seed);
            // A failed page leaves the list incomplete: it is shown, but neither it nor the first
            // page stays cached, so the next open asks again.
            boolean whole = true;
            for (Future<MenuPage> f : futures) {
                // Waits on each page without a timeout, bounded only by the client's own timeouts.
                try { all.addAll(f.get().list); } catch (Exception ignored) { whole = false; }
            }
            pool.shutdownNow();
            Map<Integer, Chapter> uniq = new HashMap<>();
            // Removes duplicates by chapter number; a later page overwrites an earlier chapter
            // with the same number.
            for (Chapter c : all) uniq.put(c.no, c);
            List<Chapter> merged = new ArrayList<>(uniq.values());
            merged.sort((left, right) -> Integer.compare(left.no, right.no));
            // The book and cache are updated only when the merge added chapters beyond the first
            // page.
            if (merged.size() > seed.size()) {
                apply(base, merged, total);
                if (whole) putAlbum(albumId, merged, total);
            }
            if (!whole) ALBUM_AT.remove(albumId);
        });
    }

    /**
     * Copies the list so the book does not share it with the caller; a non-positive total falls
     * back to the chapter count.
     */
    private static void apply(Book base, List<Chapter> chapters, int total) {
        base.chapters = new ArrayList<>(chapters);
        base.episodes = total > 0 ? total : chapters.size();
        base.tracksLoaded = true;
        base.tracksAt = System.currentTimeMillis();
        if (TextUtils.isEmpty(base.genre)) base.genre = "有声书";
        if (Library.get() != null) Library.get().remember(base);
    }

    /**
     * Returns a fresh copy so callers never change the cached chapters.
     */
    private static List<Chapter> cachedAlbum(String albumId) {
        Long at = ALBUM_AT.get(albumId);
        if (at == null || System.currentTimeMillis() - at > ALBUM_TTL) return null;
        List<Chapter> cached = ALBUM_CACHE.get(albumId);
        return cached == null ? null : copyChapters(cached);
    }

    private static void putAlbum(String albumId, List<Chapter> list, int total) {
        ALBUM_CACHE.put(albumId, copyChapters(list));
        ALBUM_TOTAL.put(albumId, total);
        ALBUM_AT.put(albumId, System.currentTimeMillis());
    }

    /**
     * Copies only no, title, rid, dur and pay into new Chapter objects.
     */
    private static List<Chapter> copyChapters(List<Chapter> src) {
        List<Chapter> out = new ArrayList<>(src.size());
        for (Chapter c : src) {
            Chapter n = new Chapter(c.no, c.title, c.rid);
            n.dur = c.dur;
            n.pay = c.pay;
            out.add(n);
        }
        return out;
    }

    /**
     * The callback always runs on the main thread and gets exactly one of fail or ok. An exception
     * without a message becomes a default network message, and a task that returns null reports
     * ok(null).
     */
    private static <T> void async(KuwoClient.Cb<T> cb, Callable<T> task) {
        IO.execute(() -> {
            T out = null;
            String err = null;
            try {
                out = task.call();
            } catch (Exception e) {
                err = e.getMessage() == null ? "网络不太顺畅，请稍后再试" : e.getMessage();
            }
            // Effectively final copies so the posted lambda can capture them.
            T value = out;
            String message = err;
            MAIN.post(() -> {
                if (message != null) cb.fail(message);
                else cb.ok(value);
            });
        });
    }

    private static String get(String url) throws IOException {
        return get(client, url, null);
    }

    /**
     * A non-2xx status or a missing body throws an IOException that carries the status code;
     * Referer is sent only when one is given.
     */
    private static String get(OkHttpClient http, String url, String referer) throws IOException {
        Request.Builder builder = new Request.Builder().url(url)
                .header("User-Agent", UA)
                .header("Accept", "application/json,text/plain,*/*");
        if (!TextUtils.isEmpty(referer)) builder.header("Referer", referer);
        Request req = builder.build();
        try (Response res = http.newCall(req).execute()) {
            ResponseBody body = res.body();
            if (!res.isSuccessful() || body == null) {
                throw new IOException("接口返回 " + res.code());
            }
            byte[] bytes = body.bytes();
            String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            // Fall back to GBK when the body isn't valid UTF-8
            if (text.indexOf(0xFFFD) >= 0) {
                try { text = new String(bytes, java.nio.charset.Charset.forName("GBK")); } catch (Exception ignored) {}
            }
            return text;
        }
    }

    /**
     * Lenient parsing accepts loosely formed JSON; empty input or a parse error gives null instead
     * of throwing.
     */
    private static JsonElement parse(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            JsonReader reader = new JsonReader(new StringReader(raw));
            reader.setLenient(true);
            return JsonParser.parseReader(reader);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {"data":{...}} yields the inner object, {"data":[...]} yields an object wrapping the array
     * under list, and any other object is returned whole, so callers can always look for list.
     */
    private static JsonObject dataOf(JsonElement root) throws IOException {
        if (root == null || !root.isJsonObject()) throw new IOException("服务暂时不可用");
        JsonObject obj = root.getAsJsonObject();
        JsonElement data = obj.get("data");
        if (data != null && data.isJsonObject()) return data.getAsJsonObject();
        if (data != null && data.isJsonArray()) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("list", data);
            return wrapper;
        }
        return obj;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /**
     * Missing, null, object and array values all read as "", and strings are trimmed.
     */
    private static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return "";
        try { return e.getAsString().trim(); } catch (Exception ex) { return ""; }
    }

    /**
     * Tries getAsInt first, then parses the text as a double and truncates it, so "12.7" gives 12;
     * anything unreadable gives 0.
     */
    private static int num(JsonObject o, String key) {
        if (o == null) return 0;
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try { return e.getAsInt(); } catch (Exception ignored) {}
        try { return (int) Double.parseDouble(e.getAsString()); } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Treats null and empty as missing and never returns null.
     */
    private static String first(String preferred, String fallback) {
        return preferred != null && !preferred.isEmpty() ? preferred : (fallback == null ? "" : fallback);
    }

    /**
     * Shortens large counts: 123456 becomes 12.3万 and 250000000 becomes 2.5亿. Text that will not
     * parse is returned unchanged.
     */
    private static String plays(String raw) {
        if (raw == null || raw.isEmpty()) return "0";
        try {
            long n = (long) Double.parseDouble(raw);
            if (n >= 100000000L) return String.format(java.util.Locale.CHINA, "%.1f亿", n / 100000000.0);
            if (n >= 10000L) return String.format(java.util.Locale.CHINA, "%.1f万", n / 10000.0);
            return String.valueOf(n);
        } catch (Exception e) {
            return raw;
        }
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Removes byte-order marks and HTML tags, and turns &nbsp; into spaces.
        return value.replace("\ufeff", "").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
    }

    private static String enc(String value) {
        // Falls back to the raw value if encoding throws.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
    }

    /**
     * One page of the chapter menu: total is the album-wide count the server reports, and list
     * holds only this page's chapters.
     */
    private static final class MenuPage {
        int total;
        final List<Chapter> list = new ArrayList<>();
    }
}
