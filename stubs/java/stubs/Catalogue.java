/*
 * Stand-in for the two catalogue sources the app reads (data/KuwoClient, data/LrtsClient): the
 * Kuwo hosts (wapi / tingshu / search / tsm / mobilebasedata / antiserver .kuwo.cn and the PLAY
 * resolver at http://203.0.113.10/kuwo.php), the backup source (http://www.tingshu8.top/yuan1/lr.php
 * and the chapter-menu hosts m.lrts.me / m.lanrentingshu.com), and the media they point at: cover
 * images (img1.kuwo.cn, bookpic.lrts.me) and chapter streams (stream.standin.test). Every answer is
 * computed from stubs/data/catalogue.json, read on each request: genres, home modules, rank tabs
 * (sorted by plays or score, optionally one genre), albums with their chapters (count, cycled
 * durations, optional titles and lyrics) and per album how the first source lists them ("listing":
 * policy, legacy or none), which qualities PLAY has ("q") and whether the menu hosts know an album
 * ("menu"). Search matches titles, narrators, authors and genre names; paging really pages. Covers
 * are plain PNGs in a colour taken from the album id; a stream is a short generated WAV tone whose
 * sample rate follows the requested quality.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/** 书目替身：两个书源的接口、封面与章节音频，都由 catalogue.json 算出。 */
public final class Catalogue {
    static final String PLAY_HOST = "203.0.113.10";
    static final String STREAM = "https://stream.standin.test";
    static final String KW_COVER = "img1.kuwo.cn/star/albumcover/";
    static final String LR_COVER = "https://bookpic.lrts.me/";
    static final List<String> QUALITIES = Arrays.asList("128", "320", "flac");

    private Catalogue() {}

    static void register(StandIn s) {
        s.route(Catalogue::kuwo, "wapi.kuwo.cn", "tingshu.kuwo.cn", "search.kuwo.cn", "tsm.kuwo.cn",
                "mobilebasedata.kuwo.cn", "antiserver.kuwo.cn", PLAY_HOST);
        s.route(Catalogue::lrts, "www.tingshu8.top", "m.lrts.me", "m.lanrentingshu.com");
        s.route(Catalogue::media, "img1.kuwo.cn", "bookpic.lrts.me", "stream.standin.test");
    }

    /** The data file, read on every request so a run can edit it. */
    static final class Data {
        final JSONObject root;
        final Map<String, JSONObject> kw = new LinkedHashMap<>(), lr = new LinkedHashMap<>();
        final Map<String, String> genres = new LinkedHashMap<>();

        Data() throws Exception {
            root = new JSONObject(StandIn.read(StandIn.data("catalogue.json")));
            JSONArray g = root.getJSONArray("genres");
            for (int i = 0; i < g.length(); i++) genres.put(g.getJSONObject(i).getString("id"), g.getJSONObject(i).getString("name"));
            JSONArray a = root.getJSONArray("albums");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                ("lr".equals(o.optString("src")) ? lr : kw).put(o.getString("id"), o);
            }
        }

        String genre(JSONObject a) { return genres.getOrDefault(a.optString("genre"), "有声书"); }

        /** Whether the query (lower case) names this album's title, narrator, author or genre. */
        boolean matches(JSONObject a, String q) {
            for (String f : new String[]{a.optString("title"), a.optString("artist"), a.optString("author"), genre(a)}) {
                if (!q.isEmpty() && f.toLowerCase(Locale.ROOT).contains(q)) return true;
            }
            return false;
        }

        /** Albums of one source matching q, those whose title matches first. */
        List<JSONObject> search(Map<String, JSONObject> src, String q) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject a : src.values()) if (matches(a, q)) out.add(a);
            out.sort((x, y) -> Boolean.compare(y.optString("title").toLowerCase(Locale.ROOT).contains(q),
                    x.optString("title").toLowerCase(Locale.ROOT).contains(q)));
            return out;
        }
    }

    // ===== 章节：数量、循环时长、可选标题 =====
    static int count(JSONObject a) { return a.optInt("n"); }

    static long dur(JSONObject a, int no) {
        JSONArray d = a.optJSONArray("dur");
        return d == null || d.length() == 0 ? 0 : d.optLong((no - 1) % d.length());
    }

    static String chapterTitle(JSONObject a, int no) {
        JSONArray t = a.optJSONArray("titles");
        if (t != null && no <= t.length()) return t.optString(no - 1);
        return "kw".equals(a.optString("src")) ? a.optString("title") + String.format(Locale.ROOT, " 第%03d集", no)
                : String.format(Locale.ROOT, "第%d集", no);
    }

    /** A first-source chapter id: album id followed by the chapter number in four digits. */
    static String rid(JSONObject a, int no) { return a.optString("id") + String.format(Locale.ROOT, "%04d", no); }

    /** The album and chapter number of a first-source rid, or null. */
    static Object[] chapterOf(Data d, String rid) {
        String r = rid.replaceFirst("(?i)^MUSIC_", "");
        if (!r.matches("\\d{5,}")) return null;
        JSONObject a = d.kw.get(r.substring(0, r.length() - 4));
        int no = Integer.parseInt(r.substring(r.length() - 4));
        return a == null || no < 1 || no > count(a) || "none".equals(a.optString("listing")) ? null : new Object[]{a, no};
    }

    static String lyric(JSONObject a, int no) {
        JSONArray l = a.optJSONArray("lyric");
        if (l == null) return "";
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "[ti:%s]\n[00:00.00]%s\n", a.optString("title"), chapterTitle(a, no)));
        for (int i = 0; i < l.length(); i++) sb.append(String.format(Locale.ROOT, "[00:%02d.50]%s\n", i + 1, l.optString(i)));
        return sb.toString();
    }

    static <T> List<T> page(List<T> all, int from, int size) {
        if (from >= all.size() || size <= 0) return new ArrayList<>();
        return new ArrayList<>(all.subList(Math.max(0, from), Math.min(all.size(), from + size)));
    }

    static int num(String path, String key, int def) {
        try { return Integer.parseInt(Backend.query(path, key, String.valueOf(def))); } catch (NumberFormatException e) { return def; }
    }

    // ===== 主源（酷我） =====
    public static MockResponse kuwo(RecordedRequest r, String path) throws Exception {
        Data d = new Data();
        String host = r.getHeader("Host").replaceFirst(":\\d+$", "");
        String p = path.replaceFirst("\\?.*", "");
        switch (host + p) {
            case "wapi.kuwo.cn/openapi/v1/tingshu/index/radio": return home(d, path);
            case "wapi.kuwo.cn/openapi/v1/album/bang/tagList": return StandIn.json(new JSONObject().put("code", 200)
                    .put("data", new JSONObject().put("list", d.root.getJSONArray("ranks"))));
            case "wapi.kuwo.cn/openapi/v1/album/bang/dataList": return rank(d, path);
            case "tingshu.kuwo.cn/v2/api/search/filter/classify": return classify(d, path);
            case "tingshu.kuwo.cn/v2/api/search/filter/kw/albums": return albums(d, path);
            case "mobilebasedata.kuwo.cn/basedata.s": return info(d, path);
            case "search.kuwo.cn/r.s": return "albuminfo".equals(Backend.query(path, "stype", "")) ? legacy(d, path) : search(d, path);
            case "tsm.kuwo.cn/audioApi/a.p": return policy(d, path);
            case PLAY_HOST + "/kuwo.php": return play(d, path);
            case "antiserver.kuwo.cn/anti.s": {
                Object[] c = chapterOf(d, Backend.query(path, "rid", ""));
                return new MockResponse().setHeader("Content-Type", "text/plain")
                        .setBody(c == null ? "res not found" : stream((JSONObject) c[0], (int) c[1], "128"));
            }
            default: return null;
        }
    }

    static String stream(JSONObject a, int no, String q) {
        return STREAM + "/kw/" + rid(a, no) + "-" + q + ".wav";
    }

    /** Home modules: album items in the shape of the home feed, plus the non-album links. */
    static MockResponse home(Data d, String path) throws Exception {
        int pn = Math.max(1, num(path, "pn", 1)), rn = num(path, "rn", 30);
        JSONArray modules = new JSONArray();
        JSONArray src = d.root.getJSONArray("home");
        for (int i = 0; i < src.length(); i++) {
            JSONObject m = src.getJSONObject(i);
            JSONArray items = new JSONArray();
            JSONArray links = m.optJSONArray("links");
            for (int j = 0; links != null && j < links.length(); j++) {
                items.put(new JSONObject().put("name", links.getJSONObject(j).optString("name"))
                        .put("route", new JSONObject().put("type", links.getJSONObject(j).optString("type"))));
            }
            List<String> ids = new ArrayList<>();
            JSONArray ai = m.getJSONArray("albums");
            for (int j = 0; j < ai.length(); j++) ids.add(ai.getString(j));
            for (String id : page(ids, (pn - 1) * rn, rn)) {
                JSONObject a = d.kw.get(id);
                if (a == null) continue;
                items.put(new JSONObject().put("id", Long.parseLong(id)).put("name", a.optString("title"))
                        .put("artist", a.optString("artist")).put("img", "//" + KW_COVER + "500/" + id + ".png")
                        .put("songNum", String.valueOf(count(a))).put("listencnt", a.optLong("plays"))
                        .put("desc", a.optString("desc")).put("subtitle", a.optString("sub"))
                        .put("route", new JSONObject().put("type", "album").put("params", new JSONObject().put("albumId", id))));
            }
            modules.put(new JSONObject().put("label", m.optString("label")).put("child", items));
        }
        return StandIn.json(new JSONObject().put("code", 200).put("data", new JSONObject().put("child", modules)));
    }

    /** One rank tag's list: its genre (if any), sorted by plays or score, paged from pn 0. */
    static MockResponse rank(Data d, String path) throws Exception {
        String tab = Backend.query(path, "tabId", ""), tag = Backend.query(path, "tagId", "");
        JSONObject t = null;
        JSONArray tabs = d.root.getJSONArray("ranks");
        for (int i = 0; i < tabs.length(); i++) {
            if (!tabs.getJSONObject(i).optString("id").equals(tab)) continue;
            JSONArray tags = tabs.getJSONObject(i).getJSONArray("tags");
            for (int j = 0; j < tags.length(); j++) if (tags.getJSONObject(j).optString("id").equals(tag)) t = tags.getJSONObject(j);
        }
        if (t == null) return StandIn.json(new JSONObject().put("code", 404).put("msg", "榜单不存在"));
        String genre = t.optString("genre"), sort = t.optString("sort", "plays");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : d.kw.values()) if (genre.isEmpty() || genre.equals(a.optString("genre"))) list.add(a);
        list.sort((x, y) -> Long.compare(y.optLong(sort), x.optLong(sort)));
        int pn = Math.max(0, num(path, "pn", 0)), rn = num(path, "rn", 30);
        JSONArray out = new JSONArray();
        for (JSONObject a : page(list, pn * rn, rn)) {
            out.put(new JSONObject().put("albumId", a.optString("id")).put("albumName", a.optString("title"))
                    .put("artistName", a.optString("artist")).put("coverImg", "https://" + KW_COVER + "300/" + a.optString("id") + ".png")
                    .put("songTotal", count(a)).put("playCnt", a.optLong("plays")).put("score", a.optInt("score"))
                    .put("category", d.genre(a)).put("subtitle", a.optString("sub")));
        }
        return StandIn.json(new JSONObject().put("code", 200).put("data", new JSONObject().put("list", out).put("total", list.size())));
    }

    static MockResponse classify(Data d, String path) throws Exception {
        JSONArray out = new JSONArray();
        if ("2".equals(Backend.query(path, "categoryId", ""))) {
            for (Map.Entry<String, String> g : d.genres.entrySet()) out.put(new JSONObject().put("id", g.getKey()).put("name", g.getValue()));
        }
        return StandIn.json(new JSONObject().put("code", 200).put("data", out));
    }

    /** Albums of one genre, 1-based pages. */
    static MockResponse albums(Data d, String path) throws Exception {
        String id = Backend.query(path, "classifyId", "");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : d.kw.values()) if (a.optString("genre").equals(id)) list.add(a);
        int pn = Math.max(1, num(path, "pn", 1)), rn = num(path, "rn", 30);
        JSONArray out = new JSONArray();
        for (JSONObject a : page(list, (pn - 1) * rn, rn)) {
            out.put(new JSONObject().put("albumid", a.optString("id")).put("name", a.optString("title"))
                    .put("artist", a.optString("artist")).put("pic", "300/" + a.optString("id") + ".png")
                    .put("musicnum", String.valueOf(count(a))).put("listencnt", String.valueOf(a.optLong("plays")))
                    .put("info", a.optString("desc")).put("tp_cy", d.genre(a)));
        }
        return StandIn.json(new JSONObject().put("code", 200)
                .put("data", new JSONObject().put("data", out).put("total", list.size())));
    }

    static MockResponse info(Data d, String path) throws Exception {
        JSONObject a = d.kw.get(Backend.query(path, "id", ""));
        if (a == null) return StandIn.json(new JSONObject().put("result", "fail"));
        String id = a.optString("id");
        return StandIn.json(new JSONObject().put("name", a.optString("title")).put("artist", a.optString("artist"))
                .put("pic", "http://" + KW_COVER + "300/" + id + ".png").put("big_pic", "https://" + KW_COVER + "500/" + id + ".png")
                .put("desc", a.optString("desc")).put("mcnum", count(a)).put("tp_cy", d.genre(a))
                .put("v2_category", new JSONArray().put(new JSONObject().put("name", "有声书")).put(new JSONObject().put("name", d.genre(a)))));
    }

    /** Chapter lists of the albums asked for, for those the data lists through this endpoint. */
    static MockResponse policy(Data d, String path) throws Exception {
        JSONArray albums = new JSONArray();
        for (String id : Backend.query(path, "albumids", "").split(",")) {
            JSONObject a = d.kw.get(id.trim());
            if (a == null) continue;
            JSONArray songs = new JSONArray();
            if ("policy".equals(a.optString("listing", "policy"))) {
                for (int no = 1; no <= count(a); no++) {
                    songs.put(new JSONObject().put("id", rid(a, no)).put("name", chapterTitle(a, no)).put("duration", dur(a, no)));
                }
            }
            albums.put(new JSONObject().put("albumId", id.trim()).put("songList", songs));
        }
        return StandIn.json(new JSONObject().put("code", 200).put("albums", albums));
    }

    /** The older album listing: every album except those the first source does not list at all. */
    static MockResponse legacy(Data d, String path) throws Exception {
        JSONObject a = d.kw.get(Backend.query(path, "albumid", ""));
        JSONArray list = new JSONArray();
        if (a == null) return StandIn.json(new JSONObject().put("musiclist", list));
        List<Integer> nos = new ArrayList<>();
        if (!"none".equals(a.optString("listing"))) for (int no = 1; no <= count(a); no++) nos.add(no);
        int pn = Math.max(0, num(path, "pn", 0)), rn = num(path, "rn", 100);
        for (int no : page(nos, pn * rn, rn)) {
            list.put(new JSONObject().put("MUSICRID", "MUSIC_" + rid(a, no)).put("NAME", chapterTitle(a, no))
                    .put("DURATION", String.valueOf(dur(a, no))));
        }
        return StandIn.json(new JSONObject().put("name", a.optString("title")).put("img", "http://" + KW_COVER + "300/" + a.optString("id") + ".png")
                .put("info", a.optString("desc")).put("total", String.valueOf(nos.size())).put("musiclist", list));
    }

    /** Track hits: the matching albums' chapters, taken round by round so each album shows early. */
    static MockResponse search(Data d, String path) throws Exception {
        String q = Backend.query(path, "all", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> albums = new ArrayList<>();
        for (JSONObject a : d.search(d.kw, q)) if (!"none".equals(a.optString("listing"))) albums.add(a);
        List<JSONObject> hits = new ArrayList<>();
        for (int no = 1; ; no++) {
            boolean any = false;
            for (JSONObject a : albums) {
                if (no > count(a)) continue;
                any = true;
                hits.add(new JSONObject().put("ALBUMID", a.optString("id")).put("ALBUM", a.optString("title"))
                        .put("ARTIST", a.optString("artist")).put("NAME", chapterTitle(a, no)).put("MUSICRID", "MUSIC_" + rid(a, no))
                        .put("DURATION", String.valueOf(dur(a, no))).put("web_albumpic_short", "120/" + a.optString("id") + ".png"));
            }
            if (!any) break;
        }
        int pn = Math.max(0, num(path, "pn", 0)), rn = num(path, "rn", 50);
        return StandIn.json(new JSONObject().put("TOTAL", String.valueOf(hits.size())).put("PN", String.valueOf(pn))
                .put("abslist", new JSONArray(page(hits, pn * rn, rn))));
    }

    /** The PLAY resolver: a stream of the requested quality when the album has it ("q"). */
    static MockResponse play(Data d, String path) throws Exception {
        Object[] c = chapterOf(d, Backend.query(path, "rid", ""));
        String type = Backend.query(path, "type", "");
        if (c == null) return StandIn.json(new JSONObject().put("code", 404).put("msg", "资源不存在"));
        JSONObject a = (JSONObject) c[0];
        JSONArray q = a.optJSONArray("q");
        boolean has = q == null && QUALITIES.contains(type);
        for (int i = 0; q != null && i < q.length(); i++) has |= q.optString(i).equals(type);
        if (!has) return StandIn.json(new JSONObject().put("code", 201).put("msg", "无此音质").put("add", ""));
        return StandIn.json(new JSONObject().put("code", 200).put("add", stream(a, (int) c[1], type))
                .put("type", type).put("lyric", lyric(a, (int) c[1])));
    }

    // ===== 补充源（懒人听书） =====
    static MockResponse lrts(RecordedRequest r, String path) throws Exception {
        Data d = new Data();
        String host = r.getHeader("Host").replaceFirst(":\\d+$", "");
        String p = path.replaceFirst("\\?.*", "");
        if (p.equals("/ajax/getBookMenu") && !host.equals("www.tingshu8.top")) return menu(d, path);
        if (!p.equals("/yuan1/lr.php")) return null;
        String type = Backend.query(path, "type", "");
        if (type.equals("1")) return lrSearch(d, path);
        if (!Backend.query(path, "albumId", "").isEmpty()) return lrAlbum(d, Backend.query(path, "albumId", ""));
        String id = Backend.query(path, "id", "");
        if ((type.equals("5") || type.isEmpty()) && id.matches("\\d+\\*\\d+")) {
            JSONObject a = d.lr.get(id.substring(0, id.indexOf('*')));
            int no = Integer.parseInt(id.substring(id.indexOf('*') + 1));
            if (a != null && no >= 1 && no <= count(a)) {
                return StandIn.json(new JSONObject().put("code", 200).put("data", new JSONObject()
                        .put("url", STREAM + "/lr/" + a.optString("id") + "-" + no + ".wav")));
            }
        }
        return StandIn.json(new JSONObject().put("code", 404).put("msg", "没有找到"));
    }

    static JSONObject lrBook(Data d, JSONObject a) throws Exception {
        String id = a.optString("id");
        return new JSONObject().put("albumId", id).put("title", a.optString("title")).put("author", a.optString("author"))
                .put("announcer", a.optString("artist")).put("cover", LR_COVER + id + "_180.png").put("bestCover", LR_COVER + id + ".png")
                .put("intro", a.optString("desc")).put("playCount", a.optString("plays")).put("score", a.optInt("score"))
                .put("sections", count(a));
    }

    static MockResponse lrSearch(Data d, String path) throws Exception {
        String q = Backend.query(path, "name", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> all = d.search(d.lr, q);
        int page = Math.max(1, num(path, "page", 1)), size = num(path, "pageSize", 20);
        JSONArray out = new JSONArray();
        for (JSONObject a : page(all, (page - 1) * size, size)) out.put(lrBook(d, a));
        return StandIn.json(new JSONObject().put("code", 200).put("data", new JSONObject().put("list", out).put("total", all.size())));
    }

    /** The slow whole-album listing, used when the menu hosts have nothing. */
    static MockResponse lrAlbum(Data d, String id) throws Exception {
        JSONObject a = d.lr.get(id);
        if (a == null) return StandIn.json(new JSONObject().put("code", 404).put("msg", "专辑不存在"));
        JSONArray list = new JSONArray();
        for (int no = 1; no <= count(a); no++) {
            list.put(new JSONObject().put("section", no).put("title", chapterTitle(a, no)).put("length", dur(a, no)));
        }
        return StandIn.json(new JSONObject().put("code", 200).put("data", new JSONObject().put("albumTitle", a.optString("title"))
                .put("announcer", a.optString("artist")).put("author", a.optString("author")).put("cover", LR_COVER + id + ".png")
                .put("desc", a.optString("desc")).put("trackTotalCount", count(a)).put("list", list)));
    }

    static MockResponse menu(Data d, String path) throws Exception {
        JSONObject a = d.lr.get(Backend.query(path, "bookId", ""));
        if (a == null) return StandIn.json(new JSONObject().put("status", 1).put("msg", "书籍不存在"));
        JSONArray list = new JSONArray();
        List<Integer> nos = new ArrayList<>();
        if (a.optBoolean("menu", true)) for (int no = 1; no <= count(a); no++) nos.add(no);
        int pn = Math.max(1, num(path, "pageNum", 1)), size = num(path, "pageSize", 60);
        for (int no : page(nos, (pn - 1) * size, size)) {
            list.put(new JSONObject().put("section", no).put("name", chapterTitle(a, no)).put("length", dur(a, no)));
        }
        return StandIn.json(new JSONObject().put("status", 0).put("sections", nos.size()).put("list", list));
    }

    // ===== 封面与音频 =====
    static MockResponse media(RecordedRequest r, String path) throws Exception {
        String host = r.getHeader("Host").replaceFirst(":\\d+$", "");
        String p = path.replaceFirst("\\?.*", "");
        if (!host.equals("stream.standin.test")) {
            if (!p.endsWith(".png")) return null;
            String name = p.substring(p.lastIndexOf('/') + 1).replaceFirst("(_\\d+)?\\.png$", "");
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png(name.hashCode())));
        }
        Data d = new Data();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/(kw|lr)/(\\d+)-(\\w+)\\.wav$").matcher(p);
        if (!m.matches()) return null;
        JSONObject a;
        int no;
        String q = "128";
        if (m.group(1).equals("kw")) {
            Object[] c = chapterOf(d, m.group(2));
            if (c == null || !QUALITIES.contains(m.group(3))) return null;
            a = (JSONObject) c[0];
            no = (int) c[1];
            q = m.group(3);
        } else {
            a = d.lr.get(m.group(2));
            no = m.group(3).matches("\\d+") ? Integer.parseInt(m.group(3)) : 0;
            if (a == null || no < 1 || no > count(a)) return null;
        }
        int rate = q.equals("flac") ? 16000 : q.equals("320") ? 11025 : 8000;
        // The tone lasts one to three seconds, whatever duration the listings report for the
        // chapter. A chapter listed at 1300 s therefore plays for 3 s here, and one listed at 0 s
        // plays for 1 s.
        byte[] wav = wav(rate, (int) Math.min(3, Math.max(1, dur(a, no))), 220 + (no % 12) * 40);
        return new MockResponse().setHeader("Content-Type", "audio/wav").setHeader("Accept-Ranges", "none")
                .setBody(new Buffer().write(wav));
    }

    /** A mono 16-bit PCM tone of the given seconds, fading in and out. */
    static byte[] wav(int rate, int seconds, int hz) {
        int n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            double env = Math.min(1, Math.min(i, n - i) / (rate * 0.2));
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 6000 * env));
        }
        return b.array();
    }

    /** A plain 64x64 PNG: one colour from the seed, a lighter top half. */
    static byte[] png(int seed) throws Exception {
        int w = 64, h = 64;
        int[] rgb = {60 + (seed & 0x7f), 60 + (seed >> 8 & 0x7f), 60 + (seed >> 16 & 0x7f)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            int k = y < h / 2 ? 24 : 0;
            for (int x = 0; x < w; x++) for (int v : rgb) raw.write(v + k);
        }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        z.finish();
        byte[] buf = new byte[raw.size() + 64];
        byte[] idat = Arrays.copyOf(buf, z.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
