/*
 * Keeps audio chapters available offline: it resolves a chapter to a stream URL, downloads it on a
 * background pool into app storage, and records each finished file as an Item keyed by rid. The
 * index lives in the map `items`, persisted as JSON in shared preferences and pruned on load of
 * entries whose file is gone. Callers must run init once before get returns anything but null.
 * Results reach callers through Progress or AllProgress, always posted to the main thread except
 * for immediate rejections. `busy` and `batchBusy` stop the same chapter or a second batch from
 * starting twice.
 */
package com.selvovel.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 章节级离线下载：把音频流缓存到本地，记录索引持久化。
 */
public final class Downloads {

    private static Downloads instance;

    public static synchronized void init(Context ctx) {
        if (instance == null) instance = new Downloads(ctx.getApplicationContext());
    }

    /**
     * Returns null until init has run.
     */
    public static Downloads get() { return instance; }

    /** 下载记录。老数据反序列化时缺省字段也安全。 */
    public static class Item {
        /**
         * Gson builds Item through its no-arg constructor, so fields absent from older stored JSON
         * keep these empty-string defaults.
         */
        public String rid = "", bookId = "", bookTitle = "", cover = "";
        public String title = "", path = "", lyric = "";
        public int ch;
        public long size;
    }

    private final Context ctx;
    private final SharedPreferences sp;
    private final Gson gson = new Gson();
    /**
     * Keyed by rid; insertion order is kept, so list() returns chapters in the order they finished
     * downloading. io threads add to it while the UI reads and deletes, so every access holds this
     * map's lock (iterations too).
     */
    private final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Rids whose download is in flight; an entry is added before resolving and removed on every
     * success or failure path. Concurrent, as the batch worker, the UI and io threads all use it.
     */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two workers run both single-chapter fetches and the batch loop, which blocks one worker
     * while its current chapter downloads on the other.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    private Downloads(Context ctx) {
        this.ctx = ctx;
        this.sp = ctx.getSharedPreferences("sonora_downloads", Context.MODE_PRIVATE);
        Map<String, Item> map = null;
        try {
            // Malformed or unreadable JSON leaves map null, so startup begins with an empty index
            // instead of failing.
            map = gson.fromJson(sp.getString("items", "{}"),
                    new TypeToken<LinkedHashMap<String, Item>>() {}.getType());
        } catch (Exception ignored) {}
        if (map != null) items.putAll(map);
        // 清掉磁盘文件已不存在的记录
        List<String> dead = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing during iteration would
        // throw ConcurrentModificationException. The pruned index is written back only at the next
        // save().
        for (Map.Entry<String, Item> e : items.entrySet())
            if (e.getValue().path == null || !new File(e.getValue().path).exists()) dead.add(e.getKey());
        for (String k : dead) items.remove(k);
    }

    public interface Progress {
        void progress(int pct);
        void done();
        default void fail(String msg) {}
    }

    public boolean isDownloaded(String rid) {
        Item it = items.get(rid);
        return it != null && it.path != null && new File(it.path).exists();
    }

    /** 有效且文件存在的本地路径，不可用返回 null */
    public String path(String rid) {
        if (!isDownloaded(rid)) return null;
        return items.get(rid).path;
    }

    public Item item(String rid) { return items.get(rid); }

    public int countForBook(String bookId) {
        int n = 0;
        // A null bookId matches nothing and yields 0.
        synchronized (items) { for (Item it : items.values()) if (bookId != null && bookId.equals(it.bookId)) n++; }
        return n;
    }

    /** 已下载文件总字节数 */
    public long totalBytes() {
        long n = 0;
        // Sums the size recorded at download time; files are not re-measured.
        synchronized (items) { for (Item it : items.values()) n += it.size; }
        return n;
    }

    public void downloadChapter(Book book, int index, Progress cb) {
        if (book == null || book.chapters == null || index < 0 || index >= book.chapters.size()) return;
        Chapter ch = book.chapters.get(index);
        // An already cached chapter still gets done(), posted to the main thread.
        if (isDownloaded(ch.rid)) { if (cb != null) main.post(cb::done); return; }
        // This rejection calls fail directly on the caller's thread, not through the main handler.
        // Checking and marking in one step keeps two callers from both starting the chapter.
        if (!busy.add(ch.rid)) { if (cb != null) cb.fail("这一集正在下载"); return; }
        // Quality falls back to "320" when Library has not been set up.
        BookSource.resolve(ch.rid, Library.get() == null ? "320" : Library.get().quality,
                new KuwoClient.Cb<KuwoClient.Stream>() {
            @Override public void ok(KuwoClient.Stream st) {
                // The download runs on the io pool, so the resolver's callback thread does no file
                // or network work.
                io.execute(() -> fetch(book, ch, index, st, cb));
            }
            @Override public void fail(String msg) {
                busy.remove(ch.rid);
                if (cb != null) main.post(() -> cb.fail(msg));
            }
        });
    }

    private void fetch(Book book, Chapter ch, int index, KuwoClient.Stream st, Progress cb) {
        File dir = ctx.getExternalFilesDir("audio");
        if (dir == null) dir = new File(ctx.getFilesDir(), "audio");
        if (!dir.exists() && !dir.mkdirs()) {
            // Needed here because this return happens before the try whose finally clears busy.
            busy.remove(ch.rid);
            if (cb != null) main.post(() -> cb.fail("无法创建缓存目录"));
            return;
        }
        // The extension comes from the URL text: a URL containing ".flac" gives .flac, else ".m4a"
        // gives .m4a, otherwise .mp3.
        String ext = st.url.contains(".flac") ? ".flac" : (st.url.contains(".m4a") ? ".m4a" : ".mp3");
        File out = new File(dir, ch.rid + ext);
        // Bytes land in a .part file and are renamed only when complete, so a partial download
        // never sits under the final name.
        File tmp = new File(dir, ch.rid + ".part");
        try {
            Request req = new Request.Builder().url(st.url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131 Safari/537.36")
                    .header("Referer", "https://www.kuwo.cn/").build();
            try (Response res = client.newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) throw new Exception("下载失败 " + res.code());
                long total = res.body().contentLength();
                try (InputStream in = res.body().byteStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    long got = 0; int n, last = 0;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        got += n;
                        // With a known length, 300,000 of 1,000,000 bytes gives 30. With an
                        // unknown length, each 200,000 bytes counts as one point, so 2,000,000
                        // bytes gives 10, capped at 99 until done.
                        int pct = total > 0 ? (int) (got * 100 / total) : Math.min(99, (int) (got / 200000));
                        // Callbacks fire only on steps of at least 3 points, which keeps
                        // main-thread posts to roughly 33 per file.
                        if (pct - last >= 3) {
                            last = pct;
                            if (cb != null) main.post(() -> cb.progress(pct));
                        }
                    }
                }
            }
            // An older file with the same name is removed first, so the rename targets a free
            // name.
            if (out.exists() && !out.delete()) throw new Exception("无法覆盖旧缓存");
            if (!tmp.renameTo(out)) throw new Exception("无法保存缓存文件");

            Item it = new Item();
            it.rid = ch.rid; it.bookId = book.id;
            it.bookTitle = book.title == null ? "" : book.title;
            it.cover = book.cover == null ? "" : book.cover;
            it.title = ch.title; it.ch = index;
            it.path = out.getAbsolutePath(); it.size = out.length();
            it.lyric = st.lyric != null ? st.lyric : "";
            items.put(ch.rid, it);
            save();
            if (cb != null) main.post(cb::done);
        } catch (Exception e) {
            // Drops the partial .part file so it is not left behind.
            if (tmp.exists()) tmp.delete();
            String msg = e.getMessage() == null ? "下载失败" : e.getMessage();
            if (cb != null) main.post(() -> cb.fail(msg));
        } finally {
            // Clears the rid on success and failure alike, so the chapter can be retried.
            busy.remove(ch.rid);
        }
    }

    // ===== 整专批量下载 =====
    private volatile boolean batchBusy = false;

    public interface AllProgress {
        void progress(int done, int total, int chPct);   // 已完成集数 / 总集数 / 当前集下载百分比
        void done(int ok);                               // 已下载成功的集数（含此前已下载的）
        default void fail(String msg) {}
    }

    public boolean isBatchBusy() { return batchBusy; }

    /** 专辑全部下载：顺序下载每集，已下过的跳过 */
    public void downloadAll(Book book, AllProgress cb) {
        if (book == null || book.chapters == null || book.chapters.isEmpty()) {
            if (cb != null) main.post(() -> cb.fail("这张专辑还没有章节"));
            return;
        }
        // This rejection, like the one for busy chapters, is reported synchronously.
        if (batchBusy) { if (cb != null) cb.fail("已有批量下载任务在进行"); return; }
        batchBusy = true;
        io.execute(() -> {
            // total includes chapters with no rid; those are skipped without any progress
            // callback.
            int total = book.chapters.size(), ok = 0;
            for (int i = 0; i < total; i++) {
                Chapter ch = book.chapters.get(i);
                if (ch.rid == null || ch.rid.isEmpty()) continue;
                // Already cached chapters count toward ok and report as finished at position i+1.
                if (isDownloaded(ch.rid)) { ok++; final int d = i + 1; if (cb != null) main.post(() -> cb.progress(d, total, 100)); continue; }
                final int idx = i;
                CountDownLatch latch = new CountDownLatch(1);
                // A one-element array lets the anonymous callback record success, since captured
                // locals must be effectively final.
                final boolean[] good = {false};
                downloadChapter(book, i, new Progress() {
                    // During a download, done is reported as idx, the number of chapters before
                    // this one.
                    @Override public void progress(int pct) { if (cb != null) main.post(() -> cb.progress(idx, total, pct)); }
                    @Override public void done() { good[0] = true; latch.countDown(); }
                    @Override public void fail(String msg) { latch.countDown(); }
                });
                // Waits at most six minutes per chapter; on timeout or interrupt good stays false,
                // the chapter is not counted, and the loop moves on.
                try { latch.await(6, TimeUnit.MINUTES); } catch (InterruptedException ignored) {}
                if (good[0]) ok++;
                final int d = i + 1;
                if (cb != null) main.post(() -> cb.progress(d, total, 100));
            }
            // Cleared before done() is posted, so a new batch may start from inside that callback.
            batchBusy = false;
            int fin = ok;
            if (cb != null) main.post(() -> cb.done(fin));
        });
    }

    private void save() {
        // apply() writes asynchronously and does not report errors.
        synchronized (items) { sp.edit().putString("items", gson.toJson(items)).apply(); }
    }

    /** 清空全部离线文件 */
    public void clearAll() {
        synchronized (items) {
            for (Item it : items.values()) {
                // Exceptions are swallowed so one bad entry does not stop the rest from being
                // cleared.
                try { new File(it.path).delete(); } catch (Exception ignored) {}
            }
            items.clear();
        }
        save();
    }

    /**
     * Returns a copy, so callers can iterate while the index changes.
     */
    public List<Item> list() { return new ArrayList<>(items.values()); }
    public int count() { return items.size(); }

    public void delete(Item it) {
        if (it == null) return;
        // The record is removed even if deleting the file fails.
        try { if (it.path != null) new File(it.path).delete(); } catch (Exception ignored) {}
        items.remove(it.rid);
        save();
    }

    /** 删除某张专辑的全部离线缓存 */
    public void deleteBook(String bookId) {
        if (bookId == null) return;
        List<String> kill = new ArrayList<>();
        // Matching keys are gathered first so removal does not disturb the iteration.
        synchronized (items) {
            for (Map.Entry<String, Item> e : items.entrySet())
                if (bookId.equals(e.getValue().bookId)) kill.add(e.getKey());
        }
        for (String k : kill) {
            Item it = items.get(k);
            try { if (it != null && it.path != null) new File(it.path).delete(); } catch (Exception ignored) {}
            items.remove(k);
        }
        save();
    }
}
