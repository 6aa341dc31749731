/*
 * Queries the two album clients in parallel and merges their lists, preferring KuwoClient and
 * mixing LrtsClient results in. Each request keeps its own lists and flag arrays, which the
 * callbacks fill before an emit step merges them through mix. mix drops repeats by id and by
 * normalized title plus narrator. For album details and stream resolving, one source is tried
 * first with a fallback to the other. Any error that reaches the caller goes through friendly and
 * becomes one of a few fixed messages.
 */
package com.selvovel.app.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 双源专辑聚合。
 *
 * <p>KuwoClient 是主源，LrtsClient 是补充源。两边的结果按 id 与标准化的标题+演播人去重，
 * 并交错排列成一份专辑列表。
 */
public final class BookSource {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BookSource() {}

    /**
     * Results are pushed as they arrive, so the caller may get ok once per source as the merged
     * list grows. It gets fail only when both sources have finished with nothing.
     */
    public static void search(String keyword, KuwoClient.Cb<List<Book>> cb) {
        List<Book> primary = new ArrayList<>();
        List<Book> extra = new ArrayList<>();
        boolean[] done = {false, false};
        int[] last = {-1};
        Runnable emit = () -> {
            List<Book> merged = mix(primary, extra);
            // last holds the size most recently delivered, so a second source that adds only
            // duplicates causes no second ok call.
            if (!merged.isEmpty() && merged.size() != last[0]) {
                last[0] = merged.size();
                cb.ok(merged);
            } else if (merged.isEmpty() && done[0] && done[1]) {
                cb.fail("没有找到相关专辑");
            }
        };

        KuwoClient.search(keyword, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (data != null) primary.addAll(data);
                done[0] = true;
                emit.run();
            }

            @Override public void fail(String msg) {
                done[0] = true;
                emit.run();
            }
        });

        LrtsClient.search(keyword, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (data != null) extra.addAll(data);
                done[1] = true;
                emit.run();
            }

            @Override public void fail(String msg) {
                done[1] = true;
                emit.run();
            }
        });
    }

    public static void home(KuwoClient.Cb<List<Book>> cb) {
        primaryWithDiscover(true, cb);
    }

    public static void rankings(KuwoClient.Cb<List<Book>> cb) {
        primaryWithDiscover(false, cb);
    }

    public static void category(String keyword, String id, int page, KuwoClient.Cb<List<Book>> cb) {
        // Later pages and requests without a keyword use only the primary category. Only the first
        // page with a keyword is mixed with a supplementary keyword search.
        if (page > 1 || TextUtils.isEmpty(keyword)) {
            KuwoClient.category(id, page, cb);
            return;
        }
        List<Book> primary = new ArrayList<>();
        List<Book> extra = new ArrayList<>();
        boolean[] done = {false, false};
        // sent makes emit deliver exactly once. The source that finishes first schedules emit on
        // the main looper after 5 s. The second source to finish runs it at once, and the delayed
        // run then returns early.
        boolean[] sent = {false};
        Runnable emit = () -> {
            if (sent[0]) return;
            sent[0] = true;
            List<Book> merged = mix(primary, extra);
            if (merged.isEmpty()) cb.fail("这个分类暂时没有专辑");
            else cb.ok(merged);
        };
        KuwoClient.category(id, 1, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (data != null) primary.addAll(data);
                done[0] = true;
                if (done[1]) emit.run();
                else MAIN.postDelayed(emit, 5000L);
            }

            @Override public void fail(String msg) {
                done[0] = true;
                if (done[1]) emit.run();
                else MAIN.postDelayed(emit, 5000L);
            }
        });

        LrtsClient.search(keyword, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (data != null) extra.addAll(data);
                done[1] = true;
                if (done[0]) emit.run();
                else MAIN.postDelayed(emit, 5000L);
            }

            @Override public void fail(String msg) {
                done[1] = true;
                if (done[0]) emit.run();
                else MAIN.postDelayed(emit, 5000L);
            }
        });
    }

    private static void primaryWithDiscover(boolean home, KuwoClient.Cb<List<Book>> cb) {
        List<Book> primary = new ArrayList<>();
        List<Book> extra = new ArrayList<>();
        boolean[] done = {false, false};
        boolean[] sent = {false};
        // This uses the same once-only timing as category but with a 6 s wait. A slow second
        // source therefore holds the home or rankings list back at most that long after the first
        // source answers.
        Runnable emit = () -> {
            if (sent[0]) return;
            sent[0] = true;
            List<Book> merged = mix(primary, extra);
            if (merged.isEmpty()) cb.fail("网络不太顺畅，请稍后再试");
            else cb.ok(merged);
        };

        KuwoClient.Cb<List<Book>> mainCb = new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (data != null) primary.addAll(data);
                done[0] = true;
                if (done[1]) emit.run();
                else MAIN.postDelayed(emit, 6000L);
            }

            @Override public void fail(String msg) {
                done[0] = true;
                if (done[1]) emit.run();
                else MAIN.postDelayed(emit, 6000L);
            }
        };
        if (home) KuwoClient.home(mainCb); else KuwoClient.rankings(mainCb);

        LrtsClient.discover(new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (data != null) extra.addAll(data);
                done[1] = true;
                if (done[0]) emit.run();
                else MAIN.postDelayed(emit, 6000L);
            }

            @Override public void fail(String msg) {
                done[1] = true;
                if (done[0]) emit.run();
                else MAIN.postDelayed(emit, 6000L);
            }
        });
    }

    /**
     * 专辑曲目 —— 补充源专辑直接走 LrtsClient.album；
     * 主源专辑走 KuwoClient.album，拿不到曲目时按标题到补充源查找。
     */
    public static void album(Book book, KuwoClient.Cb<Book> cb) {
        if (book == null) {
            cb.fail("专辑信息缺失");
            return;
        }
        // Albums that came from the supplementary source go straight to it; all others try the
        // primary source first.
        if (LrtsClient.isBackupBook(book)) {
            LrtsClient.album(book, relay(cb));
            return;
        }
        KuwoClient.album(book, new KuwoClient.Cb<Book>() {
            @Override
            public void ok(Book data) {
                // A primary album with no chapters counts as a miss, so the title search fallback
                // runs in that case too.
                if (data != null && data.hasTracks()) cb.ok(data);
                else byTitle(book, cb);
            }

            @Override
            public void fail(String msg) {
                byTitle(book, cb);
            }
        });
    }

    /** 曲目解析，主接口失败时用备用接口。 */
    public static void resolve(String rid, String quality, KuwoClient.Cb<KuwoClient.Stream> cb) {
        // Backup rids are resolved only by the supplementary source. Primary rids try resolve with
        // the given quality, then resolveAlt without it, and only the second failure reaches the
        // caller.
        if (LrtsClient.isBackupRid(rid)) {
            LrtsClient.resolve(rid, relay(cb));
            return;
        }
        KuwoClient.resolve(rid, quality, new KuwoClient.Cb<KuwoClient.Stream>() {
            @Override public void ok(KuwoClient.Stream data) { cb.ok(data); }

            @Override public void fail(String msg) {
                KuwoClient.resolveAlt(rid, new KuwoClient.Cb<KuwoClient.Stream>() {
                    @Override public void ok(KuwoClient.Stream data) { cb.ok(data); }

                    @Override public void fail(String msg) { cb.fail(friendly(msg)); }
                });
            }
        });
    }

    private static void byTitle(Book book, KuwoClient.Cb<Book> cb) {
        String q = book.title == null ? "" : book.title.trim();
        if (TextUtils.isEmpty(q)) {
            cb.fail("专辑目录暂时拿不到，请稍后再试");
            return;
        }
        LrtsClient.search(q, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                Book pick = best(book, data);
                if (pick == null) {
                    cb.fail("专辑目录暂时拿不到，请稍后再试");
                    return;
                }
                // The match takes the caller's album id when that id is non-empty, so the result
                // carries the original book's id.
                if (!TextUtils.isEmpty(book.id)) pick.id = book.id;
                LrtsClient.album(pick, relay(cb));
            }

            @Override public void fail(String msg) {
                cb.fail("专辑目录暂时拿不到，请稍后再试");
            }
        });
    }

    /**
     * Picks a match in three passes: equal normalized titles first, then one title containing the
     * other, and otherwise the first entry even if it is unrelated.
     */
    private static Book best(Book origin, List<Book> list) {
        if (list == null || list.isEmpty()) return null;
        String want = norm(origin.title);
        for (Book b : list) {
            if (b != null && norm(b.title).equals(want)) return b;
        }
        for (Book b : list) {
            if (b == null) continue;
            String have = norm(b.title);
            // have must be non-empty so an untitled entry does not match everything. An empty
            // want, however, is contained in any title, so the first titled entry wins.
            if (!have.isEmpty() && (have.contains(want) || want.contains(have))) return b;
        }
        return list.get(0);
    }

    /** 双源混排：每三个主源条目后插入一个补充源条目，剩余补充源条目追加在末尾 */
    private static List<Book> mix(List<Book> primary, List<Book> extra) {
        List<Book> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> titles = new HashSet<>();
        int j = 0;
        // Example: primary P1..P5 and extra E1, E2 give P1 P2 P3 E1 P4 P5 E2. The slot follows the
        // index i, so primary entries skipped as duplicates still count toward the three.
        for (int i = 0; i < primary.size(); i++) {
            addUnique(out, ids, titles, primary.get(i));
            if ((i + 1) % 3 == 0) {
                while (j < extra.size()) {
                    // Skips extra entries until one is actually added, so a duplicate does not use
                    // up the slot.
                    if (addUnique(out, ids, titles, extra.get(j++))) break;
                }
            }
        }
        while (j < extra.size()) addUnique(out, ids, titles, extra.get(j++));
        return out;
    }

    private static boolean addUnique(List<Book> out, Set<String> ids, Set<String> titles, Book b) {
        // Entries without an id are dropped. The id is recorded before the title check, so a book
        // rejected as a title duplicate still blocks later books that share its id.
        if (b == null || TextUtils.isEmpty(b.id)) return false;
        if (!ids.add(b.id)) return false;
        String key = norm(b.title) + "|" + norm(b.narrator);
        if (!titles.add(key)) return false;
        out.add(b);
        return true;
    }

    private static String norm(String value) {
        if (value == null) return "";
        // Strips whitespace, full-width spaces, colons, middle dots, dashes and vertical bars,
        // then lowercases; for example "Ab · 第一季" becomes "ab第一季".
        return value.replaceAll("[\\s　:：·・—\\-丨｜|]", "").toLowerCase();
    }

    /**
     * Wraps a callback so successes pass through unchanged and failure texts go through friendly.
     */
    private static <T> KuwoClient.Cb<T> relay(KuwoClient.Cb<T> cb) {
        return new KuwoClient.Cb<T>() {
            @Override public void ok(T data) { cb.ok(data); }

            @Override public void fail(String msg) { cb.fail(friendly(msg)); }
        };
    }

    /**
     * Maps raw error text to fixed user messages by substring, checking in this order. Null or
     * empty text and network-like texts both give the network message, and anything unmatched is
     * returned unchanged.
     */
    private static String friendly(String msg) {
        if (msg == null || msg.isEmpty()) return "网络不太顺畅，请稍后再试";
        if (msg.contains("没有找到")) return "没有找到相关专辑";
        if (msg.contains("目录")) return "专辑目录暂时拿不到，请稍后再试";
        if (msg.contains("播放") || msg.contains("音源")) return "播放失败，请稍后再试";
        if (msg.contains("接口返回") || msg.contains("Unable") || msg.contains("timeout") || msg.contains("failed")) {
            return "网络不太顺畅，请稍后再试";
        }
        return msg;
    }
}
