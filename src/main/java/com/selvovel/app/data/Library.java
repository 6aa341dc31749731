/*
 * Keeps the app's local library in memory and mirrors it to one private SharedPreferences file.
 * Collections are stored as Gson JSON strings and settings as typed preference values. load()
 * fills every field once when the singleton is built. Each mutator then calls touch(), which
 * restarts a 450 ms timer on the main looper, so a burst of changes ends in a single write() of
 * the whole state. flush() writes immediately, and resetAll() wipes the file before rewriting what
 * is still held in memory.
 */
package com.selvovel.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvovel.app.util.Fmt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** 本地书库：封面墙 / 收藏 / 进度 / 时长 / 设置。SharedPreferences + Gson；写入做延时合并，不卡顿。 */
public final class Library {

    /**
     * Saved position for one book: ch is the chapter index, pos the position in milliseconds
     * (never negative when set through setProgress), and at the wall-clock time of the save.
     * listeningBooks sorts on at.
     */
    public static class Prog { public int ch; public long pos; public long at; public Prog() {} public Prog(int c, long p, long a){ch=c;pos=p;at=a;} }

    // 个性书签：章节+位置+一句备注
    public static class Mark { public int ch; public long pos; public String note = ""; public long at; }

    /**
     * Name of the SharedPreferences file. Changing it starts users from an empty store, because
     * load() reads only this file.
     */
    private static final String SP = "sonora_store";
    private static Library instance;

    /**
     * Synchronized so concurrent first calls build only one instance; later calls are no-ops, so
     * the first Context wins.
     */
    public static synchronized void init(Context ctx) { if (instance == null) instance = new Library(ctx); }
    /**
     * Returns null until init() has run.
     */
    public static Library get() { return instance; }

    private final SharedPreferences sp;
    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Wrapped in a synchronized map because books is iterated under synchronized(books) in write,
     * allBooks and the list builders. Any new iteration should take the same lock.
     */
    private final Map<String, Book> books = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * A LinkedHashSet keeps insertion order with no duplicates, which is why pinFav has to rebuild
     * it to move an id to the front.
     */
    private final LinkedHashSet<String> fav = new LinkedHashSet<>();
    private final List<String> queue = new ArrayList<>();        // 待听队列：有序
    private final Map<String, Prog> progress = new LinkedHashMap<>();
    private final Map<String, List<Mark>> marks = new LinkedHashMap<>(); // 个性书签
    /**
     * Keys come from Fmt.dayKey(offset), and values are seconds listened on that day. daySec, week
     * and streak all read this map with the same key function.
     */
    private final Map<String, Long> history = new LinkedHashMap<>(); // 日期 -> 秒
    private final Map<String, Float> bookSpeeds = new LinkedHashMap<>(); // 单书速度记忆
    private final Map<String, String> favGroups = new LinkedHashMap<>(); // 收藏分组
    /**
     * Not final, because saveHome replaces the list rather than clearing it.
     */
    private List<String> homeIds = new ArrayList<>();            // 首页推荐里出过的书 id
    private final List<String> recentSearch = new ArrayList<>(); // 最近搜索（去重、最多 8 条）
    private String lastId = "";
    private long totalSec, dailySec;
    private String dailyDate = "";
    /**
     * Stays true while the constructor runs load(), so remember() and setProgress() store data
     * without scheduling a write. The constructor sets it to false afterwards.
     */
    private boolean dirty, loading = true;   // loading 期间不触发保存

    // 设置
    public boolean autoNext = true;
    /**
     * Each default here must match the default passed to the matching sp.getX call in load().
     * Otherwise a fresh install and a restart would see different values.
     */
    public int playMode = 0;
    public boolean motion = true, noisyPause = true, pet = true;
    public float speed = 1.0f;
    public int skip = 10, introSkip = 0;
    public int volumeBoost = 400;
    public String quality = "320";
    public int goalMin = 30;
    public boolean adaptive = true;
    // AI 对话（OpenAI 兼容）
    public String chatBase = "https://api.openai.com/v1";
    public String chatKey = "", chatModel = "gpt-4o-mini";
    // 天气：省市 + 自动开关 + 上次结果缓存
    public String weatherProvince = "广东", weatherCity = "深圳";
    public boolean weatherAuto = true;
    public String weatherCache = "", weatherCacheKey = "";
    public boolean chatVoice = false;
    public int chatVoiceStyle = 0;
    public final List<String[]> chatLog = new ArrayList<>();
    public boolean light = false;
    public int palette = 0;
    public int navStyle = 0;
    public int petStyle = 0;
    public int bgStyle = 0;

    /**
     * Uses the application context, so the singleton never holds on to an Activity.
     */
    private Library(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
        load();
        loading = false;
    }

    /**
     * The bulk collections are read inside one try block. If any of them throws, the collections
     * after it are skipped, but the scalar settings below still load.
     */
    private void load() {
        try {
            Map<String, Book> b = read("books", new TypeToken<LinkedHashMap<String, Book>>() {}.getType());
            if (b != null) books.putAll(b);
            Map<String, Prog> p = read("progress", new TypeToken<LinkedHashMap<String, Prog>>() {}.getType());
            if (p != null) progress.putAll(p);
            Map<String, List<Mark>> m = read("marks", new TypeToken<LinkedHashMap<String, List<Mark>>>() {}.getType());
            if (m != null) marks.putAll(m);
            Map<String, Long> h = read("history", new TypeToken<LinkedHashMap<String, Long>>() {}.getType());
            if (h != null) history.putAll(h);
            List<String> f = read("fav", new TypeToken<List<String>>() {}.getType());
            if (f != null) fav.addAll(f);
            List<String> q = read("queue", new TypeToken<List<String>>() {}.getType());
            if (q != null) queue.addAll(q);
            List<String> hm = read("home_ids", new TypeToken<List<String>>() {}.getType());
            if (hm != null) homeIds.addAll(hm);
            List<String> rs = read("recent", new TypeToken<List<String>>() {}.getType());
            if (rs != null) recentSearch.addAll(rs);
            Map<String, Float> bs = read("book_speeds", new TypeToken<LinkedHashMap<String, Float>>() {}.getType());
            if (bs != null) bookSpeeds.putAll(bs);
            Map<String, String> fg = read("fav_groups", new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            if (fg != null) favGroups.putAll(fg);
        } catch (Exception ignored) {}
        // Entries whose id starts with music_ are dropped from each id-keyed collection, and
        // lastId is reset if it points at one. They are gone from disk after the next write.
        lastId = sp.getString("last_id", "");
        // 清掉旧版遗留的 music_ 条目
        books.keySet().removeIf(k -> k != null && k.startsWith("music_"));
        progress.keySet().removeIf(k -> k != null && k.startsWith("music_"));
        fav.removeIf(k -> k != null && k.startsWith("music_"));
        queue.removeIf(k -> k != null && k.startsWith("music_"));
        homeIds.removeIf(k -> k != null && k.startsWith("music_"));
        if (lastId != null && lastId.startsWith("music_")) lastId = "";
        totalSec = sp.getLong("total_sec", 0);
        dailySec = sp.getLong("daily_sec", 0);
        dailyDate = sp.getString("daily_date", "");
        autoNext = sp.getBoolean("auto_next", true);
        playMode = sp.getInt("play_mode", 0);
        motion = sp.getBoolean("motion", true);
        noisyPause = sp.getBoolean("noisy", true);
        pet = sp.getBoolean("pet", true);
        speed = sp.getFloat("speed", 1.0f);
        skip = sp.getInt("skip", 10);
        introSkip = sp.getInt("intro_skip", 0);
        volumeBoost = sp.getInt("volume_boost", 400);
        quality = sp.getString("quality", "320");
        goalMin = sp.getInt("goal", 30);
        adaptive = sp.getBoolean("adaptive", true);
        light = sp.getBoolean("light", false);
        palette = sp.getInt("palette", 0);
        navStyle = sp.getInt("nav_style", 0);
        petStyle = sp.getInt("pet_style", 0);
        bgStyle = sp.getInt("bg_style", 0);
        chatBase = sp.getString("chat_base", "https://api.openai.com/v1");
        chatKey = sp.getString("chat_key", "");
        chatModel = sp.getString("chat_model", "gpt-4o-mini");
        weatherProvince = sp.getString("weather_province", "广东");
        weatherCity = sp.getString("weather_city", "深圳");
        weatherAuto = sp.getBoolean("weather_auto", true);
        weatherCache = sp.getString("weather_cache", "");
        weatherCacheKey = sp.getString("weather_cache_key", "");
        chatVoice = sp.getBoolean("chat_voice", false);
        chatVoiceStyle = sp.getInt("chat_voice_style", 0);
        // chat_log is read outside the try block above. read() already turns a bad or missing
        // value into null, so a failure here just leaves chatLog empty.
        List<String[]> cl = read("chat_log", new TypeToken<List<String[]>>() {}.getType());
        if (cl != null) chatLog.addAll(cl);
        // Resets the daily counter if the stored dailyDate is not today. Otherwise yesterday's
        // seconds would count toward today's goal.
        checkDay();
    }

    /**
     * Returns null for a missing key, an empty string or JSON that Gson cannot parse. Callers
     * treat null as "keep the empty default".
     */
    private <T> T read(String k, Type t) {
        String s = sp.getString(k, null);
        if (s == null || s.isEmpty()) return null;
        try { return gson.fromJson(s, t); } catch (Exception e) { return null; }
    }

    /**
     * Rewrites every key on each save instead of only the changed ones. A new field is persisted
     * only if it is added both here and in load().
     */
    private void write() {
        SharedPreferences.Editor e = sp.edit();
        // The books map is locked while Gson iterates it. Iterating a synchronized map without
        // holding its lock can throw if another thread adds a book mid-serialization.
        synchronized (books) { e.putString("books", gson.toJson(books)); }
        e.putString("progress", gson.toJson(progress));
        e.putString("marks", gson.toJson(marks));
        e.putString("history", gson.toJson(history));
        // Copied to an ArrayList so it serializes as a JSON array in set order, which load() reads
        // back as a List<String>.
        e.putString("fav", gson.toJson(new ArrayList<>(fav)));
        e.putString("queue", gson.toJson(queue));
        e.putString("home_ids", gson.toJson(homeIds));
        e.putString("recent", gson.toJson(recentSearch));
        e.putString("last_id", lastId);
        e.putLong("total_sec", totalSec);
        e.putLong("daily_sec", dailySec);
        e.putString("daily_date", dailyDate);
        e.putBoolean("auto_next", autoNext);
        e.putInt("play_mode", playMode);
        e.putBoolean("motion", motion);
        e.putBoolean("noisy", noisyPause);
        e.putBoolean("pet", pet);
        e.putFloat("speed", speed);
        e.putInt("skip", skip);
        e.putInt("intro_skip", introSkip);
        e.putInt("volume_boost", volumeBoost);
        e.putString("quality", quality);
        e.putInt("goal", goalMin);
        e.putBoolean("adaptive", adaptive);
        e.putBoolean("light", light);
        e.putInt("palette", palette);
        e.putInt("nav_style", navStyle);
        e.putInt("pet_style", petStyle);
        e.putInt("bg_style", bgStyle);
        e.putString("book_speeds", gson.toJson(bookSpeeds));
        e.putString("fav_groups", gson.toJson(favGroups));
        e.putString("chat_base", chatBase);
        e.putString("chat_key", chatKey);
        e.putString("chat_model", chatModel);
        e.putString("weather_province", weatherProvince);
        e.putString("weather_city", weatherCity);
        e.putBoolean("weather_auto", weatherAuto);
        e.putString("weather_cache", weatherCache);
        e.putString("weather_cache_key", weatherCacheKey);
        e.putBoolean("chat_voice", chatVoice);
        e.putInt("chat_voice_style", chatVoiceStyle);
        e.putString("chat_log", gson.toJson(chatLog));
        e.apply();
    }

    // ===== 写入节流：变更后 450ms 落盘 =====
    private final Runnable persist = () -> { dirty = false; write(); };
    /**
     * Removing the pending callback before reposting makes the write fire 450 ms after the last
     * change, not the first. Ten quick toggles cause one write().
     */
    private void touch() { dirty = true; main.removeCallbacks(persist); main.postDelayed(persist, 450); }
    /**
     * Cancels any pending timed write and saves now. Use it when the process may be stopped before
     * the 450 ms delay runs out.
     */
    public void flush() { main.removeCallbacks(persist); dirty = false; write(); }

    // ===== 书 / 封面墙 =====
    public void remember(Book b) {
        // Books without an id are ignored, since id is the map key and is also what fav, queue and
        // progress refer to.
        if (b == null || b.id == null || b.id.isEmpty()) return;
        books.put(b.id, b);
        if (loading) return;  // 加载期间不触发保存
        touch();
    }

    public Book book(String id) { return id == null ? null : books.get(id); }
    /**
     * Returns a snapshot, so callers can iterate it freely without holding the lock.
     */
    public List<Book> allBooks() { synchronized (books) { return new ArrayList<>(books.values()); } }

    /** 刷新首页"封面墙"清单 */
    public void saveHome(List<Book> list) {
        // Starts a new list, so the previous home ids are dropped while the books stay in the
        // books map. Duplicate ids in the input keep only their first position.
        homeIds = new ArrayList<>();
        for (Book b : list) {
            if (b == null) continue;
            remember(b);
            if (!homeIds.contains(b.id)) homeIds.add(b.id);
        }
        // home_at is written straight to preferences and is not part of write(), so resetAll's
        // clear() removes it for good.
        sp.edit().putLong("home_at", System.currentTimeMillis()).apply();
        touch();
    }
    public List<Book> homeBooks() {
        List<Book> out = new ArrayList<>();
        synchronized (books) {
            // Books with a null or empty cover are left out, so the result can be shorter than the
            // stored id list.
            for (String id : homeIds) { Book b = books.get(id); if (b != null && b.cover != null && !b.cover.isEmpty()) out.add(b); }
        }
        return out;
    }

    // ===== 收藏 =====
    public boolean isFav(String id) { return id != null && fav.contains(id); }
    public boolean toggleFav(String id) {
        if (id == null) return false;
        boolean now;
        // Set.remove returns true only if the id was present. That single call both tests
        // membership and un-favourites, returning the new state.
        if (fav.remove(id)) { now = false; } else { fav.add(id); now = true; }
        touch();
        return now;
    }
    public int favCount() { return fav.size(); }
    public List<Book> favBooks() {
        List<Book> out = new ArrayList<>();
        synchronized (books) { for (String id : fav) { Book b = books.get(id); if (b != null) out.add(b); } }
        return out;
    }

    // 收藏分组（未设置时：有进度=doing 否则 want）
    public String favGroup(String id) {
        if (id == null) return "want";
        String g = favGroups.get(id);
        // An explicit non-empty group wins. Otherwise the group is derived: a book with saved
        // progress is "doing" and one without is "want", and a progress change can move a book
        // between them.
        return g != null && !g.isEmpty() ? g : (progress.containsKey(id) ? "doing" : "want");
    }
    public void setFavGroup(String id, String group) {
        if (id == null || group == null) return;
        favGroups.put(id, group);
        touch();
    }
    public List<Book> favBooks(String group) {
        // A null or empty group means no filter, so the result is the same as favBooks().
        if (group == null || group.isEmpty()) return favBooks();
        List<Book> out = new ArrayList<>();
        synchronized (books) {
            for (String id : fav) {
                if (!group.equals(favGroup(id))) continue;
                Book b = books.get(id); if (b != null) out.add(b);
            }
        }
        return out;
    }

    // 单书速度记忆：有记忆按记忆，没有用全局
    public float speedForBook(String id) { Float s = id == null ? null : bookSpeeds.get(id); return s == null ? speed : s; }
    public void setSpeedForBook(String id, float s) { if (id == null) return; bookSpeeds.put(id, s); touch(); }

    // ===== 待听队列 =====
    public boolean inQueue(String id) { return queue.contains(id); }
    public boolean toggleQueue(String id) {
        boolean now;
        if (queue.remove(id)) { now = false; } else { queue.add(id); now = true; }
        touch();
        return now;
    }
    public List<String> queueIds() { return new ArrayList<>(queue); }
    public List<Book> queueBooks() {
        List<Book> out = new ArrayList<>();
        for (String id : queue) { Book b = books.get(id); if (b != null) out.add(b); }
        return out;
    }
    /** 把队列里第 from 项移到 to */
    public void moveQueue(int from, int to) {
        // Both indexes must already be valid. Example: queue [a,b,c] with moveQueue(0,2) removes a
        // to give [b,c], then inserts it at index 2 to give [b,c,a].
        if (from < 0 || to < 0 || from >= queue.size() || to >= queue.size()) return;
        String id = queue.remove(from);
        queue.add(to, id);
        touch();
    }
    // 置顶：队列 / 收藏（顶到最前）
    public void pinQueue(String id) { if (id == null || !queue.remove(id)) return; queue.add(0, id); touch(); }
    /**
     * A LinkedHashSet has no insert-at-front, so the id is removed and the set is rebuilt as the
     * id followed by the remaining ids in their old order.
     */
    public void pinFav(String id) {
        if (id == null || !fav.remove(id)) return;
        List<String> rest = new ArrayList<>(fav);
        fav.clear(); fav.add(id); fav.addAll(rest); touch();
    }

    // 个性书签：章节+位置+备注，最新的排最前
    public List<Mark> marks(String id) {
        List<Mark> m = marks.get(id);
        return m == null ? new ArrayList<>() : new ArrayList<>(m);
    }
    public Mark addMark(String id, int ch, long pos, String note) {
        // The note is trimmed and null becomes "". The at timestamp also serves as the mark's
        // identity in removeMark.
        Mark m = new Mark(); m.ch = ch; m.pos = pos; m.note = note == null ? "" : note.trim(); m.at = System.currentTimeMillis();
        List<Mark> list = marks.get(id);
        if (list == null) { list = new ArrayList<>(); marks.put(id, list); }
        // Inserting at index 0 keeps the newest mark first without any sorting.
        list.add(0, m); touch();
        return m;
    }
    public void removeMark(String id, long at) {
        List<Mark> list = marks.get(id);
        if (list == null) return;
        // Removes only the first mark with a matching at value.
        for (int i = 0; i < list.size(); i++) if (list.get(i).at == at) { list.remove(i); break; }
        touch();
    }

    // ===== 进度 =====
    public Prog progress(String id) { return progress.get(id); }
    public void setProgress(String id, int ch, long posMs) {
        if (id == null) return;
        // Negative positions are clamped to 0. Every save also makes this book the last one
        // played, which continueBook uses.
        progress.put(id, new Prog(ch, Math.max(0, posMs), System.currentTimeMillis()));
        lastId = id;
        if (loading) return;    // 加载期间不落盘
        touch();
    }
    public void removeProgress(String id) { progress.remove(id); touch(); }
    public String lastBookId() { return lastId; }
    public Book continueBook() {
        // The last played book is preferred. If it is unknown, the most recently updated entry
        // from listeningBooks is used, and null is returned if there is none.
        if (lastId != null && !lastId.isEmpty()) { Book b = books.get(lastId); if (b != null) return b; }
        List<Book> l = listeningBooks();
        return l.isEmpty() ? null : l.get(0);
    }
    /** 在听：有进度的书，最近听过的排最前 */
    public List<Book> listeningBooks() {
        List<Map.Entry<String, Prog>> e;
        synchronized (progress) { e = new ArrayList<>(progress.entrySet()); }
        // Sorts by at in descending order, so the latest save comes first. Progress entries whose
        // book is no longer stored are skipped in the loop below.
        e.sort((a, b) -> Long.compare(b.getValue().at, a.getValue().at));
        List<Book> out = new ArrayList<>();
        synchronized (books) {
            for (Map.Entry<String, Prog> en : e) { Book b = books.get(en.getKey()); if (b != null) out.add(b); }
        }
        return out;
    }
    public int listeningCount() { return progress.size(); }

    // ===== 时长 / 目标 =====
    public long totalSec() { return totalSec; }
    public long dailySec() { return dailySec; }
    /**
     * Goals below 5 minutes are raised to 5.
     */
    public void setGoal(int min) { goalMin = Math.max(5, min); touch(); }
    /**
     * Multiplying by 60L keeps the arithmetic in long. A 30-minute goal needs dailySec of at least
     * 1800.
     */
    public boolean dailyDone() { return dailySec >= goalMin * 60L; }

    public void addListen(long sec) {
        if (sec <= 0) return;
        // Runs before adding, so the first listen after midnight restarts dailySec from 0. history
        // stays correct either way because its key is the current day.
        checkDay();
        totalSec += sec;
        dailySec += sec;
        // With a stored value of 120 for today's key, addListen(30) stores 150.
        String k = Fmt.dayKey(0);
        Long v = history.get(k);
        history.put(k, (v == null ? 0 : v) + sec);
        touch();
    }

    public void checkDay() {
        String k = Fmt.dayKey(0);
        // Only the stored date matters, so calling this at any time is safe and does nothing
        // within the same day.
        if (!k.equals(dailyDate)) { dailyDate = k; dailySec = 0; }
    }

    /** offset: 0=今天, -1=昨天... */
    public long daySec(int offset) {
        Long v = history.get(Fmt.dayKey(offset));
        return v == null ? 0 : v;
    }

    /** 最近 7 天（旧 → 新） */
    public long[] week() {
        long[] w = new long[7];
        // Offsets run from -6 to 0, so w[0] is six days ago and w[6] is today.
        for (int i = 0; i < 7; i++) w[i] = daySec(i - 6);
        return w;
    }

    public long weekSumSec() { long s = 0; for (int i = 0; i < 7; i++) s += daySec(i - 6); return s; }

    /** 最近 7 天里听过几天（0..7） */
    public int weekActiveDays() {
        int n = 0;
        for (int i = 0; i < 7; i++) if (daySec(i - 6) > 0) n++;
        return n;
    }

    // 连续收听天数：今天还没听就从昨天算起
    public int streak() {
        // Example: today 0 s, yesterday 40 s, the day before 25 s, the day before that 0 s.
        // Counting starts at -1, counts two days and stops, giving 2.
        int n = 0, i = daySec(0) > 0 ? 0 : -1;
        while (daySec(i) > 0) { n++; i--; }
        return n;
    }

    // ===== 搜索历史 =====
    public void addRecentSearch(String q) {
        if (q == null) return;
        q = q.trim();
        if (q.isEmpty()) return;
        // Removing first keeps each query once. Searching "b" with ["a","b"] gives ["b","a"], and
        // the loop below cuts the list back to 8 entries.
        recentSearch.remove(q);       // 去重：搜过的排最前
        recentSearch.add(0, q);
        while (recentSearch.size() > 8) recentSearch.remove(recentSearch.size() - 1);
        touch();
    }
    public List<String> recentSearch() { return new ArrayList<>(recentSearch); }
    public void clearRecentSearch() { recentSearch.clear(); touch(); }

    // AI 对话：填了 Key 才可用
    public boolean chatReady() { return chatKey != null && !chatKey.trim().isEmpty(); }

    /**
     * lastId is cleared along with the progress, so continueBook returns null until new progress
     * is saved.
     */
    public void clearProgress() { progress.clear(); lastId = ""; touch(); }

    /** 重置：听书历史、时长、收藏、书籍数据与对话设置一并清空；外观与播放偏好保留 */
    public void resetAll() {
        // clear() wipes every key, including the appearance and playback settings. touch() at the
        // end writes the in-memory values back, so those settings survive while the cleared
        // collections are saved as empty.
        sp.edit().clear().apply();
        books.clear(); fav.clear(); queue.clear(); progress.clear(); marks.clear();
        history.clear(); homeIds.clear(); recentSearch.clear();
        bookSpeeds.clear(); favGroups.clear();
        lastId = ""; totalSec = 0; dailySec = 0;
        chatBase = "https://api.openai.com/v1"; chatKey = ""; chatModel = "gpt-4o-mini"; chatLog.clear();
        touch();
    }
}
