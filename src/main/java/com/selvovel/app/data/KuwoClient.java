/*
 * Fetches audiobook album lists, album details, search results and playable stream addresses from
 * several remote HTTP JSON endpoints, and turns them into Book, Chapter, Genre and Stream objects.
 * Every public call runs its work through async on a four-thread pool and posts the outcome to the
 * main thread through Cb, as ok on success or fail with the exception message. Raw text comes from
 * get and is parsed leniently by parse. Fields are read with the null-tolerant helpers obj, arr,
 * prim and num, then shaped by normalize, clean and image. Home, ranking and genre lists stay in
 * static caches for the life of the process, while album track lists are refetched once they are
 * thirty minutes old.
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
import com.selvovel.app.util.Fmt;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/* Bridges the Kuwo audiobook endpoints into Sonora's media models. */
public final class KuwoClient {

    /**
     * Sent as the User-Agent header on every request built by get.
     */
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131 Safari/537.36";

    /**
     * Sent as the Referer header on every request built by get.
     */
    private static final String REFERER = "https://www.kuwo.cn/";
    /**
     * HOME, CHANNELS, INFO, SEARCH, POLICY and LEGACY already carry a query string, so callers
     * append their parameters with "&". RANK_DATA, ALBUMS, PLAY and ANTI get theirs after "?".
     */
    private static final String HOME = "https://wapi.kuwo.cn/openapi/v1/tingshu/index/radio?pn=1&rn=30";
    private static final String RANK_TABS = "https://wapi.kuwo.cn/openapi/v1/album/bang/tagList";
    private static final String RANK_DATA = "https://wapi.kuwo.cn/openapi/v1/album/bang/dataList";
    private static final String CHANNELS = "https://tingshu.kuwo.cn/v2/api/search/filter/classify?categoryId=2";
    private static final String ALBUMS = "https://tingshu.kuwo.cn/v2/api/search/filter/kw/albums";
    private static final String INFO = "https://mobilebasedata.kuwo.cn/basedata.s?type=get_album_info";
    private static final String SEARCH = "https://search.kuwo.cn/r.s?client=kt&rformat=json&encoding=utf8&ft=music&itemset=web_2013";
    private static final String PLAY = "http://203.0.113.10/kuwo.php";
    private static final String POLICY = "https://tsm.kuwo.cn/audioApi/a.p?op=policy&uid=0";
    private static final String LEGACY = "https://search.kuwo.cn/r.s?stype=albuminfo&rformat=json&encoding=utf8";
    private static final String ANTI = "https://antiserver.kuwo.cn/anti.s";

    /**
     * Captures the digits after "bitrate$" in a stream URL; qualityOf reads it.
     */
    private static final Pattern BITRATE = Pattern.compile("bitrate\\$(\\d+)");
    private static final Pattern ESC = Pattern.compile("\\\\+u([0-9a-fA-F]{4})");
    /**
     * Matches anything between angle brackets; clean replaces each match with a space.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    /**
     * One shared client for every request: 12 seconds to connect and 15 seconds per read before
     * get fails with an IOException.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * At most four tasks from async run at once; further calls wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Cache keyed only by "home" and "rank". Entries never expire, and both callers store a list
     * only after it has proved non-empty. Concurrent, as the two loads run on different pool
     * threads.
     */
    private static final Map<String, List<Book>> memo = new ConcurrentHashMap<>();
    /**
     * Cached genre list from channels, reused for the rest of the process once a non-empty list
     * has been stored.
     */
    private static List<Genre> memoGenres;

    private KuwoClient() {
    }

    /* Results are delivered on the main thread. */
    public interface Cb<T> {
        /**
         * Called on the main thread with the task's result; for home, rankings, category and
         * search the list is never empty.
         */
        void ok(T value);

        /**
         * Called on the main thread with a non-null message. The default does nothing, so a
         * callback that doesn't override it ignores errors.
         */
        default void fail(String message) {
        }
    }

    /**
     * Serves the cached home list when there is one; otherwise fetches, caches and delivers it.
     */
    public static void home(Cb<List<Book>> cb) {
        async(cb, () -> {
            List<Book> cached = memo.get("home");
            if (cached != null && !cached.isEmpty()) {
                return cached;
            }
            List<Book> books = fetchHome();
            memo.put("home", books);
            return books;
        });
    }

    /* Collects album entries with a cover from every home module, skipping duplicates. */
    private static List<Book> fetchHome() throws IOException {
        // Collects album entries that have a usable cover from every module of the home payload,
        // skipping duplicates. A null parse result means the body was empty or was not a JSON
        // object.
        JsonObject root = parse(get(HOME));
        if (root == null) {
            throw new IOException("首页数据解析失败");
        }

        // Some payloads wrap the modules in "data" and others don't, so the root itself is
        // searched when "data" is missing.
        JsonObject data = obj(root, "data");
        if (data == null) {
            data = root;
        }
        // A missing module list becomes an empty array, so the loop is skipped and the
        // empty-result exception below is thrown instead.
        JsonArray modules = arr(data, "child");
        if (modules == null) {
            modules = new JsonArray();
        }

        List<Book> books = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Each module and each item has its own try block, so one malformed entry drops only
        // itself, not the whole page.
        for (JsonElement me : modules) {
            try {
                if (!me.isJsonObject()) {
                    continue;
                }
                JsonObject module = me.getAsJsonObject();
                JsonArray items = arr(module, "child");
                if (items == null) {
                    continue;
                }
                for (JsonElement ie : items) {
                    try {
                        if (!ie.isJsonObject()) {
                            continue;
                        }
                        JsonObject item = ie.getAsJsonObject();
                        JsonObject route = obj(item, "route");
                        if (route == null) {
                            continue;
                        }
                        String type = prim(route, "type");
                        // Only items whose route type is exactly "album" become books; other route
                        // types are skipped.
                        if (!"album".equals(type)) {
                            continue;
                        }
                        Book b = normalize(item);
                        // An empty cover means image found no usable https address. seen holds the
                        // "kw-" ids, so an album that shows up in two modules is kept only once,
                        // under the first module.
                        if (b == null || b.cover.isEmpty() || seen.contains(b.id)) {
                            continue;
                        }
                        // Sets the genre only after the duplicate check has passed, so a duplicate
                        // entry never changes the genre of the copy that was kept.
                        b.genre = cleanGenre(module, b);
                        seen.add(b.id);
                        books.add(b);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // An empty result fails the call, so the caller always gets either books or an error
        // message.
        if (books.isEmpty()) {
            throw new IOException("首页暂未返回可展示的专辑");
        }
        return books;
    }

    /**
     * Uses the module label as the genre, unless the label is empty or contains either of two
     * fixed phrases; in those cases the genre that normalize chose is kept.
     */
    private static String cleanGenre(JsonObject module, Book b) {
        String label = prim(module, "label");
        if (label.isEmpty() || label.contains("金刚区") || label.contains("热门推荐")) {
            return b.genre;
        }
        return label;
    }

    /**
     * Ranking list: reads the first tab and that tab's first tag from the tag endpoint, then
     * requests 30 albums for that pair and caches them under "rank".
     */
    public static void rankings(Cb<List<Book>> cb) {
        async(cb, () -> {
            List<Book> cached = memo.get("rank");
            if (cached != null && !cached.isEmpty()) {
                return cached;
            }

            // A failed or unparsable tab request still lets the data request go ahead, because obj
            // and arr return null for a null object and the fixed ids stay in place.
            JsonObject tabs = null;
            try { tabs = parse(get(RANK_TABS)); } catch (IOException ignored) {}
            String tabId = "13";
            String tagId = "27";
            try {
                JsonObject data = obj(tabs, "data");
                JsonArray list = arr(data, "list");
                if (list != null && list.size() > 0 && list.get(0).isJsonObject()) {
                    JsonObject tab = list.get(0).getAsJsonObject();
                    // prim returns "" for a missing id, which can overwrite a default; the checks
                    // below put the fixed ids back.
                    tabId = prim(tab, "id");
                    JsonArray tags = arr(tab, "tagList");
                    if (tags != null && tags.size() > 0 && tags.get(0).isJsonObject()) {
                        tagId = prim(tags.get(0).getAsJsonObject(), "id");
                    }
                }
            } catch (Exception ignored) {
            }
            if (tabId.isEmpty()) {
                tabId = "13";
            }
            if (tagId.isEmpty()) {
                tagId = "27";
            }

            // The ids go into the URL without encoding and come either from the server or from the
            // fixed fallbacks.
            JsonObject root = parse(get(RANK_DATA + "?tabId=" + tabId + "&tagId=" + tagId + "&pn=0&rn=30"));
            if (root == null) {
                throw new IOException("榜单数据解析失败");
            }

            JsonObject data = obj(root, "data");
            JsonArray list = arr(data, "list");
            List<Book> books = new ArrayList<>();
            if (list != null) {
                for (JsonElement e : list) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    Book b = normalize(e.getAsJsonObject());
                    if (b != null) {
                        books.add(b);
                    }
                }
            }
            if (books.isEmpty()) {
                throw new IOException("榜单暂未返回专辑");
            }
            // Cached only after the empty check has passed, so a failed ranking load is retried on
            // the next call.
            memo.put("rank", books);
            return books;
        });
    }

    /**
     * Genre list, cached in memoGenres after the first non-empty load.
     */
    public static void channels(Cb<List<Genre>> cb) {
        async(cb, () -> {
            List<Genre> list = memoGenres;
            if (list != null && !list.isEmpty()) {
                return list;
            }

            JsonObject root = parse(get(CHANNELS));
            if (root == null) {
                throw new IOException("分类数据解析失败");
            }
            JsonArray arr = null;
            // "data" may be the array itself or an object holding it under "list"; any other shape
            // leaves arr null, and the empty-result exception is thrown.
            JsonElement data = root.get("data");
            if (data != null && data.isJsonArray()) {
                arr = data.getAsJsonArray();
            }
            if (data != null && data.isJsonObject()) {
                arr = arr(data.getAsJsonObject(), "list");
            }
            List<Genre> out = new ArrayList<>();
            if (arr != null) {
                for (JsonElement e : arr) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    JsonObject o = e.getAsJsonObject();
                    String name = clean(prim(o, "name"));
                    String id = prim(o, "id");
                    // Entries without both a cleaned name and an id are dropped.
                    if (!name.isEmpty() && !id.isEmpty()) {
                        out.add(new Genre(name, id));
                    }
                }
            }
            if (out.isEmpty()) {
                throw new IOException("分类暂未返回内容");
            }
            memoGenres = out;
            return out;
        });
    }

    /**
     * Loads the first page.
     */
    public static void category(String classifyId, Cb<List<Book>> cb) {
        category(classifyId, 1, cb);
    }

    /**
     * One page of 30 albums for a genre id; results are not cached.
     */
    public static void category(String classifyId, int page, Cb<List<Book>> cb) {
        async(cb, () -> {
            // Pages start at 1, so a page of 0 or -3 is requested as page 1.
            int pn = Math.max(1, page);
            JsonObject root = parse(get(ALBUMS + "?classifyId=" + classifyId + "&pn=" + pn + "&rn=30"));
            if (root == null) {
                throw new IOException("分类专辑解析失败");
            }

            JsonElement dataEl = root.get("data");
            JsonArray arr = null;
            // The album array may sit at data.data, data.list or be data itself; the first of
            // these that is present is used.
            if (dataEl != null && dataEl.isJsonObject()) {
                JsonObject data = dataEl.getAsJsonObject();
                arr = arr(data, "data");
                if (arr == null) {
                    arr = arr(data, "list");
                }
            } else if (dataEl != null && dataEl.isJsonArray()) {
                arr = dataEl.getAsJsonArray();
            }

            List<Book> out = new ArrayList<>();
            if (arr != null) {
                for (JsonElement e : arr) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    Book b = normalize(e.getAsJsonObject());
                    if (b != null) {
                        out.add(b);
                    }
                }
            }
            if (out.isEmpty()) {
                throw new IOException("这个分类暂时没有专辑");
            }
            return out;
        });
    }

    /**
     * Fills in an album's details and chapter list by changing the given Book itself, and delivers
     * that same object.
     */
    public static void album(Book base, Cb<Book> cb) {
        async(cb, () -> {
            if (base == null) {
                throw new IOException("专辑不存在");
            }
            // A book loaded within the last 1,800,000 ms (thirty minutes) is returned unchanged,
            // with no request at all.
            if (base.hasTracks() && System.currentTimeMillis() - base.tracksAt < 30L * 60L * 1000L) {
                return base;
            }

            // Each field starts from the book's current value, so a source that fails or has
            // nothing to say leaves that value as it was.
            List<Chapter> tracks = new ArrayList<>();
            String cover = base.cover;
            String title = base.title;
            String artist = base.narrator;
            String desc = base.desc;
            int total = base.episodes;
            String genre = base.genre;

            try {
                // The first source is the policy endpoint; only the first album in its "albums"
                // array is read. Any failure here is swallowed, and the later sources decide the
                // outcome.
                JsonArray albums = arr(parse(get(POLICY + "&albumids=" + base.albumId)), "albums");
                if (albums != null && albums.size() > 0 && albums.get(0).isJsonObject()) {
                    JsonArray songs = arr(albums.get(0).getAsJsonObject(), "songList");
                    if (songs != null) {
                        // i counts only the accepted songs, so the chapter numbers run 1, 2, 3
                        // with no gaps; if entries one and three are valid, they become chapters 1
                        // and 2.
                        int i = 0;
                        for (JsonElement e : songs) {
                            if (!e.isJsonObject()) {
                                continue;
                            }
                            JsonObject s = e.getAsJsonObject();
                            String rid = prim(s, "id");
                            // The play id is read from "id", or from "rid" when "id" is missing. A
                            // "MUSIC_" prefix is removed by stripRid.
                            if (rid.isEmpty()) {
                                rid = prim(s, "rid");
                            }
                            if (rid.isEmpty()) {
                                continue;
                            }
                            Chapter c = new Chapter(i + 1, clean(prim(s, "name")), stripRid(rid));
                            // A chapter is paid only when the field is exactly the string "1"; any
                            // other value or a missing field means free.
                            c.pay = "1".equals(prim(s, "pay"));
                            long dur = num(s, "duration");
                            c.dur = dur > 0L ? dur : 0L;
                            tracks.add(c);
                            i++;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                // The album-info endpoint may nest the fields under "data" or return them at the
                // top level; both shapes are read.
                JsonObject root = parse(get(INFO + "&id=" + base.albumId));
                JsonObject info = root;
                if (root != null && root.has("data") && root.get("data").isJsonObject()) {
                    info = root.getAsJsonObject("data");
                }
                if (info != null) {
                    String v = clean(prim(info, "name"));
                    if (!v.isEmpty()) {
                        title = v;
                    }
                    v = clean(prim(info, "artist"));
                    if (!v.isEmpty()) {
                        artist = v;
                    }
                    // A big picture is preferred over the regular one; either counts only if image
                    // accepts it.
                    v = image(prim(info, "big_pic"));
                    if (v.isEmpty()) {
                        v = image(prim(info, "pic"));
                    }
                    if (!v.isEmpty()) {
                        cover = v;
                    }
                    v = clean(prim(info, "desc"));
                    if (!v.isEmpty()) {
                        desc = v;
                    }
                    // The count from this endpoint overrides the count from listing, but only when
                    // it is positive.
                    int n = (int) num(info, "mcnum");
                    if (n > 0) {
                        total = n;
                    }
                    // The category from the second element of v2_category is preferred, then
                    // tp_cy.
                    String g = nestedName(info, "v2_category");
                    if (g.isEmpty()) {
                        g = clean(prim(info, "tp_cy"));
                    }
                    if (!g.isEmpty()) {
                        genre = g;
                    }
                }
            } catch (Exception ignored) {
            }

            // The legacy listing is tried only when the policy endpoint produced no chapters; it
            // requests up to 100 entries starting at page 0.
            if (tracks.isEmpty()) {
                try {
                    JsonObject root = parse(get(LEGACY + "&albumid=" + base.albumId + "&pn=0&rn=100"));
                    if (root != null) {
                        JsonArray list = arr(root, "musiclist");
                        if (list != null) {
                            int i = 0;
                            for (JsonElement e : list) {
                                if (!e.isJsonObject()) {
                                    continue;
                                }
                                JsonObject s = e.getAsJsonObject();
                                String rid = prim(s, "MUSICRID");
                                if (rid.isEmpty()) {
                                    rid = prim(s, "rid");
                                }
                                if (rid.isEmpty()) {
                                    continue;
                                }
                                Chapter c = new Chapter(i + 1, clean(prim(s, "NAME")), stripRid(rid));
                                long dur = num(s, "DURATION");
                                c.dur = dur > 0L ? dur : 0L;
                                tracks.add(c);
                                i++;
                            }
                        }
                        String img = image(prim(root, "img"));
                        // This source ranks lowest, so its cover and description fill only empty
                        // fields and never replace values already found.
                        if (!img.isEmpty() && (cover == null || cover.isEmpty())) {
                            cover = img;
                        }
                        String info = clean(prim(root, "info"));
                        if (!info.isEmpty() && (desc == null || desc.isEmpty())) {
                            desc = info;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Without any chapters the call fails, and the earlier fields are not written back.
            if (tracks.isEmpty()) {
                throw new IOException("专辑目录暂时拿不到，请稍后再试");
            }

            // Fields are written back only at this point, so a failed load leaves the book exactly
            // as it was passed in.
            base.title = title;
            base.narrator = artist;
            base.cover = cover;
            base.desc = desc;
            // A known total wins; otherwise the number of chapters is used. For example, a total
            // of 0 with 42 chapters gives 42.
            base.episodes = total > 0 ? total : tracks.size();
            base.genre = genre;
            base.chapters = tracks;
            base.tracksLoaded = true;
            base.tracksAt = System.currentTimeMillis();
            if (base.tags == null) {
                base.tags = new ArrayList<>();
            }
            // The enriched book is passed to Library.get().remember, as normalize does for freshly
            // built books.
            Library.get().remember(base);
            return base;
        });
    }

    public static void search(String keyword, Cb<List<Book>> cb) {
        // The keyword is trimmed before the task starts, so the lambda captures a fixed,
        // effectively final value.
        String q = keyword == null ? "" : keyword.trim();
        async(cb, () -> {
            // A blank keyword gives an empty list through ok, not an error.
            if (TextUtils.isEmpty(q)) {
                return new ArrayList<>();
            }

            JsonObject root = parse(get(SEARCH + "&all=" + enc(q) + "&pn=0&rn=50"));
            if (root == null) {
                throw new IOException("搜索服务暂时不可用");
            }
            JsonArray list = arr(root, "abslist");
            // The 50 hits are grouped by album id. LinkedHashMap keeps the albums in the order of
            // their first hit; ids that are empty or "0" are ignored.
            Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
            if (list != null) {
                for (JsonElement e : list) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    JsonObject o = e.getAsJsonObject();
                    String id = prim(o, "ALBUMID");
                    if (id.isEmpty() || "0".equals(id)) {
                        continue;
                    }
                    List<JsonObject> bucket = groups.get(id);
                    if (bucket == null) {
                        bucket = new ArrayList<>();
                        groups.put(id, bucket);
                    }
                    bucket.add(o);
                }
            }

            List<Book> out = new ArrayList<>();
            for (Map.Entry<String, List<JsonObject>> entry : groups.entrySet()) {
                // Title, artist and cover come from the album's first hit.
                JsonObject first = entry.getValue().get(0);
                Book b = new Book();
                b.albumId = entry.getKey();
                b.id = "kw-" + b.albumId;
                b.title = clean(prim(first, "ALBUM"));
                if (b.title.isEmpty()) {
                    b.title = q;
                }
                b.narrator = clean(prim(first, "ARTIST"));
                b.cover = image(prim(first, "web_albumpic_short"));
                // The episode count is the number of hits for this album within these 50 results,
                // not the album's full length.
                b.episodes = entry.getValue().size();
                b.desc = "共收录 " + entry.getValue().size() + " 条音频，支持在线收听与离线缓存。";
                b.genre = "搜索结果";
                b.tags.add("搜索");
                Library.get().remember(b);
                out.add(b);
            }
            if (out.isEmpty()) {
                throw new IOException("没有找到「" + q + "」相关专辑");
            }
            // List.sort is stable: albums whose title contains the keyword move to the front, and
            // each group keeps its hit order. For the keyword ab, [xy, abc, zz] becomes [abc, xy,
            // zz].
            out.sort((a, b) -> Boolean.compare(b.title.contains(q), a.title.contains(q)));
            return out;
        });
    }

    /**
     * Up to six distinct cleaned album names from the first 10 hits. A blank keyword or an
     * unparsable body gives an empty list, while a network error reaches fail.
     */
    public static void suggest(String keyword, Cb<List<String>> cb) {
        String q = keyword == null ? "" : keyword.trim();
        async(cb, () -> {
            List<String> out = new ArrayList<>();
            if (TextUtils.isEmpty(q)) {
                return out;
            }
            JsonArray list = arr(parse(get(SEARCH + "&all=" + enc(q) + "&pn=0&rn=10")), "abslist");
            if (list == null) {
                return out;
            }
            for (JsonElement e : list) {
                if (!e.isJsonObject()) {
                    continue;
                }
                String name = clean(prim(e.getAsJsonObject(), "ALBUM"));
                if (!name.isEmpty() && !out.contains(name)) {
                    out.add(name);
                    if (out.size() >= 6) {
                        break;
                    }
                }
            }
            return out;
        });
    }

    /* Tries the requested quality first, then the higher fallbacks. */
    public static void resolve(String rid, String quality, Cb<Stream> cb) {
        // Tries the requested quality first, then higher ones. The id loses any "MUSIC_" prefix,
        // and a null or empty quality means "320".
        String id = stripRid(rid);
        String want = quality == null || quality.isEmpty() ? "320" : quality;
        async(cb, () -> {
            if (TextUtils.isEmpty(id)) {
                throw new IOException("该剧集缺少播放标识");
            }
            // Fallback order: "320" tries 320 then flac; "128" tries 128, 320, flac; any other
            // value, such as "flac", is tried alone.
            List<String> queue = new ArrayList<>();
            queue.add(want);
            if ("320".equals(want)) {
                queue.add("flac");
            }
            if ("128".equals(want)) {
                queue.add("320");
                queue.add("flac");
            }

            StringBuilder errors = new StringBuilder();
            for (String q : queue) {
                try {
                    JsonObject root = parse(get(PLAY + "?type=" + q + "&rid=" + id));
                    String add = root == null ? "" : prim(root, "add");
                    // Only a value starting with "http" counts as a stream; anything else moves on
                    // to the next quality.
                    if (add.startsWith("http")) {
                        Stream s = new Stream();
                        s.url = add;
                        s.quality = qualityOf(add, q);
                        s.lyric = prim(root, "lyric");
                        return s;
                    }
                    // Each failed quality adds its name and a short reason to the message. A
                    // missing address and a failed request give different reasons, and the whole
                    // text is put into the final exception.
                    errors.append(q).append("无音质 ");
                } catch (Exception e) {
                    errors.append(q).append("不可用 ");
                }
            }
            throw new IOException("音频解析失败：" + errors.toString().trim());
        });
    }

    /**
     * Second source: the response body itself is the URL, plain text rather than JSON, and the
     * result is always reported as 128 unless the URL says otherwise.
     */
    public static void resolveAlt(String rid, Cb<Stream> cb) {
        String id = stripRid(rid);
        async(cb, () -> {
            if (TextUtils.isEmpty(id)) {
                throw new IOException("该剧集缺少播放标识");
            }
            // The "MUSIC_" prefix is added back after stripRid removed it, so ids with or without
            // the prefix send the same request.
            String url = get(ANTI + "?type=convert_url&format=mp3&response=url&rid=MUSIC_" + id).trim();
            if (!url.startsWith("http")) {
                throw new IOException("备用音源不可用");
            }
            Stream s = new Stream();
            s.url = url;
            s.quality = qualityOf(url, "128");
            s.lyric = "";
            return s;
        });
    }

    /**
     * Reads the bitrate from the URL when it is there, otherwise returns the requested value. A
     * URL containing "bitrate$320" gives "320", "bitrate$96" gives "96", and none gives requested.
     */
    private static String qualityOf(String url, String requested) {
        Matcher m = BITRATE.matcher(url);
        if (m.find()) {
            String bit = m.group(1);
            if ("320".equals(bit)) {
                return "320";
            }
            if ("128".equals(bit)) {
                return "128";
            }
            return bit;
        }
        return requested;
    }

    /**
     * Runs the task on IO and posts exactly one outcome to the main thread. A result goes to ok;
     * an exception goes to fail with its message, or a fixed network message when it has none.
     */
    private static <T> void async(Cb<T> cb, Callable<T> task) {
        IO.execute(() -> {
            T value = null;
            String err = null;
            try {
                value = task.call();
            } catch (Exception e) {
                err = e.getMessage() == null ? "网络不太顺畅，请稍后再试" : e.getMessage();
            }
            // Copied into final locals so the posted lambda can capture them.
            final T out = value;
            final String message = err;
            MAIN.post(() -> {
                if (message != null) {
                    cb.fail(message);
                } else {
                    cb.ok(out);
                }
            });
        });
    }

    /**
     * Fetches a URL with fixed headers and returns its body as text. A non-2xx status or a missing
     * body throws an IOException carrying the status code.
     */
    private static String get(String url) throws IOException {
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .header("Referer", REFERER)
                .header("Accept", "application/json,text/plain,*/*")
                .build();
        // try-with-resources closes the response even when the status check throws.
        try (Response res = client.newCall(req).execute()) {
            ResponseBody body = res.body();
            if (!res.isSuccessful() || body == null) {
                throw new IOException("接口返回 " + res.code());
            }
            // The body is read once into bytes, so it can be decoded a second time as GBK without
            // another request.
            byte[] bytes = body.bytes();
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Replacement characters mean the body was not UTF-8; retry as GBK.
            if (text.indexOf('\uFFFD') >= 0) {
                try {
                    text = new String(bytes, Charset.forName("GBK"));
                } catch (Exception ignored) {
                }
            }
            return text;
        }
    }

    /**
     * Parses leniently and returns the top-level object. An empty input, any parse error, or a
     * non-object top level such as an array gives null; obj, arr and prim accept that null.
     */
    private static JsonObject parse(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(raw));
            reader.setLenient(true);
            JsonElement el = JsonParser.parseReader(reader);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /* Reads album fields from any of the known payload shapes. */
    static Book normalize(JsonObject raw) {
        // Builds a Book from any of the known album payload shapes, returning null when no numeric
        // album id can be found.
        if (raw == null) {
            return null;
        }

        // The id is looked up in this order: albumId, albumid, ALBUMID, route.params.albumId, then
        // id. It must be all digits, so "123" passes while "kw-123" or an empty id gives null.
        String albumId = prim(raw, "albumId");
        if (albumId.isEmpty()) {
            albumId = prim(raw, "albumid");
        }
        if (albumId.isEmpty()) {
            albumId = prim(raw, "ALBUMID");
        }
        JsonObject route = raw.has("route") && raw.get("route").isJsonObject() ? raw.getAsJsonObject("route") : null;
        if (albumId.isEmpty() && route != null && route.has("params") && route.get("params").isJsonObject()) {
            albumId = prim(route.getAsJsonObject("params"), "albumId");
        }
        if (albumId.isEmpty()) {
            albumId = prim(raw, "id");
        }
        if (!albumId.matches("\\d+")) {
            return null;
        }

        // Some payloads nest the details under "data"; otherwise the object itself serves as a
        // second lookup for the fallback keys.
        JsonObject data = raw.has("data") && raw.get("data").isJsonObject() ? raw.getAsJsonObject("data") : raw;

        Book b = new Book();
        b.albumId = albumId;
        // The same "kw-" form is used by search, so the ids from both paths match for the same
        // album.
        b.id = "kw-" + albumId;

        String title = prim(raw, "albumName");
        if (title.isEmpty()) {
            title = prim(raw, "name");
        }
        if (title.isEmpty()) {
            title = prim(data, "name");
        }
        if (title.isEmpty()) {
            title = prim(raw, "ALBUM");
        }
        b.title = clean(title);
        if (b.title.isEmpty()) {
            b.title = "未命名专辑";
        }

        String artist = prim(raw, "artistName");
        if (artist.isEmpty()) {
            artist = prim(raw, "artist");
        }
        if (artist.isEmpty()) {
            artist = prim(raw, "ARTIST");
        }
        if (artist.isEmpty()) {
            // Each field takes the first non-empty key in its list, trying the top-level keys
            // before the nested data object.
            artist = prim(data, "artist");
        }
        b.narrator = clean(artist);
        b.author = b.narrator;

        String cover = prim(raw, "coverImg");
        if (cover.isEmpty()) {
            cover = prim(raw, "pic");
        }
        if (cover.isEmpty()) {
            cover = prim(data, "pic");
        }
        if (cover.isEmpty()) {
            cover = prim(raw, "big_pic");
        }
        if (cover.isEmpty()) {
            cover = prim(raw, "imgUrl");
        }
        if (cover.isEmpty()) {
            cover = prim(raw, "img");
        }
        if (cover.isEmpty()) {
            cover = prim(raw, "web_albumpic_short");
        }
        b.cover = image(cover);

        // The episode count is the first non-zero count among the keys. num gives 0 for missing or
        // unparsable values, and the int cast truncates.
        b.episodes = (int) num(raw, "songTotal");
        if (b.episodes == 0) {
            b.episodes = (int) num(raw, "songNum");
        }
        if (b.episodes == 0) {
            b.episodes = (int) num(raw, "musicnum");
        }
        if (b.episodes == 0) {
            b.episodes = (int) num(raw, "pnum");
        }
        if (b.episodes == 0) {
            b.episodes = (int) num(raw, "mcnum");
        }
        if (b.episodes == 0) {
            b.episodes = (int) num(data, "musicnum");
        }

        long playCnt = num(raw, "playCnt");
        if (playCnt == 0L) {
            playCnt = num(raw, "listencnt");
        }
        if (playCnt == 0L) {
            playCnt = num(raw, "plays");
        }
        if (playCnt == 0L) {
            playCnt = num(data, "listencnt");
        }
        // The play count is the first non-zero count and is formatted by Fmt.plays.
        b.plays = Fmt.plays(playCnt);

        String desc = prim(raw, "desc");
        if (desc.isEmpty()) {
            desc = prim(raw, "description");
        }
        if (desc.isEmpty()) {
            desc = prim(data, "desc");
        }
        if (desc.isEmpty()) {
            desc = prim(raw, "info");
        }
        b.desc = clean(desc);

        String genre = prim(raw, "genre");
        if (genre.isEmpty()) {
            genre = prim(raw, "category");
        }
        if (genre.isEmpty()) {
            genre = prim(raw, "tp_cy");
        }
        // The genre is set only when a key was found; otherwise whatever value Book already had
        // remains.
        if (!genre.isEmpty()) {
            b.genre = clean(genre);
        }

        b.subtitle = clean(prim(raw, "subtitle"));
        b.score = (int) num(raw, "score");
        // Time of this normalization, set on every call.
        b.updatedAt = System.currentTimeMillis();
        if (b.tags == null) {
            b.tags = new ArrayList<>();
        }
        // The tags get the genre, then a fixed label, then the subtitle only while fewer than
        // three tags exist. Starting from an empty list, that gives [genre, label, subtitle].
        b.tags.add(b.genre);
        b.tags.add("热播");
        if (!b.subtitle.isEmpty() && b.tags.size() < 3) {
            b.tags.add(b.subtitle);
        }

        Library.get().remember(b);
        return b;
    }

    /**
     * Returns the cleaned name of the second element of an array field. Fewer than two elements, a
     * non-object second element, or a non-array field gives "".
     */
    private static String nestedName(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            if (e != null && e.isJsonArray()) {
                JsonArray arr = e.getAsJsonArray();
                if (arr.size() > 1 && arr.get(1).isJsonObject()) {
                    return clean(prim(arr.get(1).getAsJsonObject(), "name"));
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Null-tolerant lookup: a null object, a missing key or a value of another type gives null.
     */
    private static JsonObject obj(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Same as obj, but for arrays.
     */
    private static JsonArray arr(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /**
     * Returns the text form of a primitive, so the number 42 comes back as "42". Null, missing,
     * object and array values give "".
     */
    private static String prim(JsonObject o, String key) {
        if (o == null) {
            return "";
        }
        try {
            JsonElement e = o.get(key);
            if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
                return "";
            }
            return e.getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a primitive as a long: "12.9" gives 12, while "", "abc" or an overflowing value gives
     * 0.
     */
    private static long num(JsonObject o, String key) {
        String v = prim(o, key);
        if (v.isEmpty()) {
            return 0L;
        }
        try {
            return v.contains(".") ? (long) Double.parseDouble(v) : Long.parseLong(v);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String clean(String value) {
        if (value == null) {
            return "";
        }
        String s = value;
        s = TAG.matcher(s).replaceAll(" ");
        Matcher m = ESC.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            try {
                int code = Integer.parseInt(m.group(1), 16);
                // quoteReplacement keeps a decoded $ or backslash from being read as a group
                // reference by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) code)));
            } catch (Exception e) {
                m.appendReplacement(sb, "");
            }
        }
        m.appendTail(sb);
        // &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        s = sb.toString()
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
        return SPACES.matcher(s).replaceAll(" ").trim();
    }

    static String image(String value) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty()) {
            return "";
        }
        if (url.matches("^\\d+/.*")) {
            url = "https://img1.kuwo.cn/star/albumcover/" + url;
        }
        if (url.startsWith("//")) {
            url = "https:" + url;
        }
        if (url.startsWith("http://")) {
            url = "https://" + url.substring(7);
        }
        return url.startsWith("https://") ? url : "";
    }

    /**
     * Trims the id and removes a leading "MUSIC_" in any letter case, so "music_123" becomes
     * "123". A null id gives "".
     */
    private static String stripRid(String rid) {
        if (rid == null) {
            return "";
        }
        String s = rid.trim();
        if (s.toUpperCase().startsWith("MUSIC_")) {
            s = s.substring(6);
        }
        return s;
    }

    /**
     * URL-encodes a query value as UTF-8; if encoding throws, the raw value is used.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * A genre entry from channels. When built there, both name and id are non-empty.
     */
    public static class Genre {
        public String name;
        public String id;

        public Genre(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * A playable stream. quality is either the requested code or the bitrate digits from the URL,
     * and lyric is "" when the source gives none.
     */
    public static class Stream {
        public String url;
        public String quality;
        public String lyric;
    }
}
