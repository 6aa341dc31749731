/*
 * Plays the chapters of a Book one at a time through a single app-wide Media3 ExoPlayer. For each
 * chapter, startCurrent picks a fresh prefetched link, a downloaded file, or a link resolved
 * through BookSource or KuwoClient, then playUri loads it as the only MediaItem. Each start bumps
 * a token, so callbacks from older requests are dropped. Player listeners drive recovery: an error
 * triggers up to two delayed re-resolves from the last position, and a finished chapter goes
 * through handleTrackEnded, which a watchdog poll can also reach. While audio plays, a 500 ms
 * ticker records listening time, prefetches the next chapter near its end and saves progress to
 * Library.
 */
package com.selvovel.app.player;

import android.content.Context;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.util.Network;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 播放引擎（单例）。
 *
 * 断流自愈：播放出错时自动重新取链（必要时换音质/备用取链）并从断点续播；
 * 临近章尾提前预取下一章链接；已下载章节直接播本地文件。
 */
public final class PlayerManager {

    /**
     * time is the line's start offset in milliseconds as computed by parseLrc; text is the trimmed
     * body after the timestamp.
     */
    public static final class LyricLine { public long time; public String text = ""; }
    /**
     * Carries no data; receivers re-read the getters when it fires, and it always runs on the main
     * thread because notifyChanged posts there.
     */
    public interface Listener { void onChanged(); }

    /**
     * Set once by init; get returns null until init has run.
     */
    private static PlayerManager instance;

    /**
     * Synchronized so concurrent first calls still create one instance; later calls ignore their
     * Context.
     */
    public static synchronized void init(Context c) {
        if (instance == null) instance = new PlayerManager(c);
    }
    public static PlayerManager get() { return instance; }

    /**
     * Holds exactly one MediaItem at a time, so chapter order lives in book and index, not in the
     * player's playlist.
     */
    public final ExoPlayer player;
    public final Player sessionPlayer;   // 供 MediaSession

    private final Context ctx;
    /**
     * Runs the ticker, the watchdog, the retry delays and every listener notification.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets notifyChanged iterate while a listener adds or removes itself inside
     * onChanged.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private LoudnessEnhancer loudness;   // 响度增强
    /**
     * Remembered so refreshLoudness can rebuild the enhancer on the same session after the boost
     * setting changes.
     */
    private int lastSessionId = 0;
    private boolean advancing = false;          // “开始下一集”窗口，防重入
    private long lastEndHandledAt = 0;          // 上次处理“放完”的时刻，防 ENDED 回调与定时巡检双触发
    private final Runnable watchdog;
    /**
     * Drawn once per instance in the range 10000 to 89999; the loudness enhancer attaches to the
     * player's own session id, not this one.
     */
    public final int audioSessionId;   // 随机会话号

    private Book book;
    /**
     * Position in book.chapters, -1 before anything plays; play clamps it into range.
     */
    private int index = -1;
    /**
     * True from startCurrent until a link is obtained or resolving finally fails; play will not
     * take its fast resume path while it is set.
     */
    private boolean resolving = false;
    /**
     * Empty means no error; play and toggle check isEmpty to decide whether the chapter must be
     * reloaded.
     */
    private String error = "";
    /**
     * Quality label of the last started stream, or the local marker for files; the error handler
     * passes it to nextQualityTrial.
     */
    private String actualQuality = "";
    /**
     * Always replaced with a new list on each start, never edited in place.
     */
    private List<LyricLine> lyric = new ArrayList<>();
    private int errorRetries = 0;                  // 本曲续播自动重试次数（封顶 2）
    private String forcedQuality = null;           // 中断重试时的临时音质档，真正出声后清除(恢复首选)
    private long lastTickAt = 0;                   // 上次心跳时刻(录听歌时长用)
    private long listenMs = 0;                     // 尚未记入听歌时长的毫秒数
    /**
     * Counts ticker runs so progress is written on every eighth one.
     */
    private int tick = 0;
    // 下一章预取
    private String prefetchBookId = "", prefetchUrl = null, prefetchQuality = "", prefetchLyric = "";
    /**
     * A prefetched link is used only when this equals index, prefetchBookId equals the current
     * book id, and the link is younger than PREFETCH_TTL.
     */
    private int prefetchIndex = -1;
    /**
     * Blocks a second prefetch request while one is in flight; both callbacks clear it.
     */
    private boolean prefetching = false;
    /**
     * prefetchAt marks when the link was stored; prefetchFailAt starts a 15 second backoff after a
     * failed prefetch.
     */
    private long prefetchAt = 0, prefetchFailAt = 0;
    private static final long PREFETCH_TTL = 120_000;

    private final Runnable ticker;

    /**
     * Incremented by every startCurrent; resolve callbacks compare their captured copy and do
     * nothing once a newer start has happened.
     */
    private int token = 0;
    /**
     * useAltSource sends resolveStream to the alternate resolver; pauseAtEnd is one-shot and is
     * consumed by handleTrackEnded.
     */
    private boolean useAltSource = false, pauseAtEnd = false;

    private PlayerManager(Context c) {
        // The application context keeps the singleton from holding on to an Activity.
        ctx = c.getApplicationContext();

        // 所有网络请求统一带 Referer 请求头
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131 Safari/537.36")
                .setDefaultRequestProperties(Collections.singletonMap("Referer", "https://www.kuwo.cn/"))
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000);
        player = new ExoPlayer.Builder(ctx)
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(ctx, httpFactory)))
                .build();
        audioSessionId = new java.util.Random().nextInt(80000) + 10000; // 随机会话号
        // Passing true lets ExoPlayer manage audio focus itself, pausing or ducking when another
        // app takes focus.
        player.setAudioAttributes(
                new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
                true);
        player.setHandleAudioBecomingNoisy(false);     // 耳机拔出暂停改由下方 BroadcastReceiver 处理（受 noisyPause 设置控制）
        player.setWakeMode(C.WAKE_MODE_NETWORK);          // 在线播放：后台持 Wi-Fi + CPU 唤醒锁
        // 播放器自己那颗音轨会话号变了（重建音轨时）→ 重新挂响度增强器
        player.addListener(new Player.Listener() {
            @Override public void onAudioSessionIdChanged(int id) { applyLoudness(id); }
        });
        // The session id may still be unset at this point; applyLoudness then only records it and
        // waits for the change callback.
        applyLoudness(player.getAudioSessionId());

        // 锁屏/通知播放器镜像：把"下一集/上一集"指令交给本类处理，并始终给按钮
        sessionPlayer = new ForwardingPlayer(player) {
            // The wrapped player holds a single item, so it would not offer previous and next;
            // adding the commands keeps both media buttons live.
            @Override public Commands getAvailableCommands() {
                return super.getAvailableCommands().buildUpon()
                        .addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT,
                                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        .build();
            }
            // Every navigation override maps to book chapters through this class, not to the
            // player's one-item playlist.
            @Override public boolean hasPrevious() { return hasPrev(); }
            @Override public boolean hasNext() { return PlayerManager.this.hasNext(); }
            @Override public boolean hasPreviousMediaItem() { return hasPrev(); }
            @Override public boolean hasNextMediaItem() { return PlayerManager.this.hasNext(); }
            @Override public void seekToPrevious() { prev(); }
            @Override public void seekToNext() { PlayerManager.this.next(); }
            @Override public void seekToPreviousMediaItem() { prev(); }
            @Override public void seekToNextMediaItem() { PlayerManager.this.next(); }
        };

        // 插拔耳机：拔出（噪声）时暂停。
        try {
            ctx.registerReceiver(new android.content.BroadcastReceiver() {
                @Override public void onReceive(Context cx, android.content.Intent in) {
                    // Pauses only when Library exists, the user enabled noisyPause and audio is
                    // actually playing; a failed registration is ignored.
                    if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(in.getAction())
                            && Library.get() != null && Library.get().noisyPause && player.isPlaying()) player.pause();
                }
            }, new android.content.IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignore) {}
        // Global speed as a starting value; play and playUri later replace it with the per-book
        // speed.
        player.setPlaybackSpeed(Library.get() == null ? 1f : Library.get().speed);

        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                if (playing) {
                    // Restarting the clock here makes the first tick measure only time spent
                    // playing, not the pause before it.
                    lastTickAt = System.currentTimeMillis();
                    // 音频真正出声：视为一次成功，清零"连续中断自动重试"计数
                    errorRetries = 0;
                    forcedQuality = null;
                    useAltSource = false;
                    // Removing before posting keeps a single ticker chain, however often playback
                    // starts and stops.
                    main.removeCallbacks(ticker);
                    main.postDelayed(ticker, 500);
                } else {
                    main.removeCallbacks(ticker);
                    // Runs on every stop, including pauses, buffering stalls and errors.
                    saveProgress();
                }
                notifyChanged();
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Most branches of handleTrackEnded notify listeners themselves.
                    handleTrackEnded();
                } else {
                    notifyChanged();
                }
            }
            @Override public void onPlayerError(androidx.media3.common.PlaybackException e) {
                // 拼出错误信息（附带底层原因）
                String msg = e.getMessage() == null ? "未知错误" : e.getMessage();
                // The cause's message is appended only when the main message does not already
                // contain it.
                Throwable c = e.getCause();
                if (c != null && c.getMessage() != null && !msg.contains(c.getMessage())) msg += "（" + c.getMessage() + "）";
                // 音频输出初始化失败：改用 128
                boolean audioFail = msg.toLowerCase().contains("audiotrack")
                        || msg.toLowerCase().contains("audiosink") || msg.contains("初始化失败");

                // a) 播放中出错且重试未满 2 次 → 重新取链并从断点续播
                if (book != null && player.getPlayWhenReady() && errorRetries < 2) {
                    errorRetries++;
                    long resumeAt = Math.max(0, position());
                    resolving = true;
                    // Clearing matters after a prefetch hit, where the cached link may still
                    // belong to this very chapter and would otherwise be replayed as is.
                    clearPrefetch();                            // 作废旧预取链，重新取
                    // Example: after playing at "128" the retry asks for "320"; after "320" it
                    // asks for "128"; an audio output failure always asks for "128".
                    forcedQuality = audioFail ? "128" : nextQualityTrial(actualQuality); // 非 320 先试 320，已是 320 则降 128
                    // The first network failure keeps the normal resolver at the trial quality;
                    // the second also switches to the alternate resolver.
                    useAltSource = audioFail || errorRetries >= 2;   // 第二次重试或音频输出失败 → 改走备用取链
                    error = audioFail ? "正在适配本机音源…"
                                      : ("音源波动，正在重新获取（" + errorRetries + "/2）…");
                    notifyChanged();
                    // The delay grows with the attempt: 2200 ms on the first retry, 4400 ms on the
                    // second; the retry is skipped if the user paused or the book was cleared
                    // meanwhile.
                    main.postDelayed(() -> { if (book != null && player.getPlayWhenReady()) startCurrent(resumeAt); }, 2200L * errorRetries);
                    return;
                }

                // b) 重试用尽 → 显示错误，等待用户操作
                error = "播放中断：" + msg;
                resolving = false;
                notifyChanged();
            }
        });

        // 心跳：播放中记听歌时长、临近章尾预取、定期落盘进度
        ticker = new Runnable() {
            @Override public void run() {
                // The chain stops as soon as audio is not playing; onIsPlayingChanged restarts it.
                if (!player.isPlaying()) return;
                long now = System.currentTimeMillis();
                long dt = Math.max(0, now - lastTickAt);   // 距上次心跳的毫秒数
                lastTickAt = now;
                // The time since the last tick joins the milliseconds not yet counted; whole seconds
                // go to Library and the rest waits for the next tick.
                listenMs += dt;
                if (Library.get() != null) Library.get().addListen(listenMs / 1000);
                listenMs %= 1000;
                tick++;
                // 临近章尾时提前预取下一章链接
                long dur = duration();
                // Example: for a 1,800,000 ms chapter, prefetching begins after 1,780,000 ms;
                // repeat calls return early while a request or fresh link exists.
                if (dur > 0 && position() > dur - 20_000) prefetchNext();
                if (tick % 8 == 0) saveProgress();          // 每 ~4s 落盘一次进度
                notifyChanged();
                main.postDelayed(this, 500);
            }
        };
        // 兜底：定时巡检，已放到章尾却仍停在 READY 时补做"放完"处理
        watchdog = new Runnable() {
            // Covers a player that stalls at the end in READY and never reports ENDED; it checks
            // every 1.5 seconds and skips while advancing is set.
            @Override public void run() {
                try {
                    if (book != null && !advancing && player.getMediaItemCount() > 0
                            && player.getPlayWhenReady() && !player.isPlaying()
                            && player.getPlaybackState() == Player.STATE_READY) {
                        long dur = duration(), pos = position();
                        // Example: dur 600000 and pos 599500 reach the 599400 threshold, so the
                        // chapter counts as finished; chapters of 3 s or less are ignored.
                        if (dur > 3000 && pos >= dur - 600) { handleTrackEnded(); }
                    }
                } catch (Exception ignore) {}
                main.postDelayed(this, 1500);
            }
        };
        // The watchdog reposts itself unconditionally, so once started the poll keeps running.
        main.postDelayed(watchdog, 1500);
    }

    // ===== 监听 =====
    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    /**
     * addListener skips null and duplicates, so each listener is called once per change.
     */
    public void removeListener(Listener l) { listeners.remove(l); }
    private void notifyChanged() {
        // Posting keeps callbacks on the main thread, whatever thread changed the state; a failing
        // listener does not stop the rest; widgets refresh on every change.
        main.post(() -> { for (Listener l : listeners) { try { l.onChanged(); } catch (Exception ignore) {} } com.selvovel.app.widget.Widgets.update(ctx); });
    }

    // ===== 只读状态 =====
    public Book book() { return book; }
    public int index() { return index; }
    /**
     * Returns an empty list rather than null when there is no book or chapter list.
     */
    public List<Chapter> chapters() { return book != null && book.chapters != null ? book.chapters : Collections.emptyList(); }
    public Chapter chapter() {
        List<Chapter> chs = chapters();
        // Null when index is out of range, which startCurrent reports as a missing play id.
        return (chs.isEmpty() || index < 0 || index >= chs.size()) ? null : chs.get(index);
    }
    public boolean isPlaying() { return player.isPlaying(); }
    public boolean isResolving() { return resolving; }
    public String error() { return error; }
    public String actualQuality() { return actualQuality; }
    public long position() { long p = player.getCurrentPosition(); return p < 0 ? 0 : p; }
    /**
     * Falls back to the chapter's stored length in seconds while the player has none: a dur of
     * 1500 gives 1,500,000 ms; 0 when neither is known.
     */
    public long duration() {
        long d = player.getDuration();
        if (d != C.TIME_UNSET && d > 0) return d;
        Chapter c = chapter();
        return c != null ? c.dur * 1000L : 0;
    }
    /**
     * False with no book, because chapters() is then empty.
     */
    public boolean hasNext() { return index + 1 < chapters().size(); }
    public boolean hasPrev() { return book != null && index > 0; }
    public List<LyricLine> lyric() { return lyric; }
    /**
     * Linear scan for the last line starting at or before the position: with times 0, 5000 and
     * 9000 and position 6000 the result is 1; before the first line it is -1.
     */
    public int lyricIndex() {
        if (lyric.isEmpty()) return -1;
        long pos = position(); int idx = -1;
        for (int i = 0; i < lyric.size(); i++) { if (lyric.get(i).time <= pos) idx = i; else break; }
        return idx;
    }
    /**
     * Also cleared by play, next and prev, and after it fires once.
     */
    public void setPauseAtChapterEnd(boolean v) { pauseAtEnd = v; notifyChanged(); }
    public boolean pauseAtChapterEnd() { return pauseAtEnd; }

    // ===== LRC =====
    private static final Pattern LRC = Pattern.compile("^\\[(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\](.*)$");
    public static List<LyricLine> parseLrc(String raw) {
        List<LyricLine> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // Turns escaped two-character backslash-n sequences into real line breaks, so both forms
        // split the same way.
        String t = raw.replace("\\n", "\n");
        for (String line : t.split("\n")) {
            Matcher m = LRC.matcher(line.trim());
            // Lines without a leading numeric timestamp, such as header tags, are skipped, as are
            // timestamps with empty text.
            if (!m.find()) continue;
            String body = m.group(4).trim();
            if (body.isEmpty()) continue;
            long min = Long.parseLong(m.group(1)), sec = Long.parseLong(m.group(2));
            String frac = m.group(3); long ms = 0;
            if (frac != null) {
                // The fraction is scaled by its digit count: "5" gives 500 ms, "25" gives 250 ms,
                // "250" stays 250 ms.
                if (frac.length() == 1) ms = Long.parseLong(frac) * 100;
                else if (frac.length() == 2) ms = Long.parseLong(frac) * 10;
                else ms = Long.parseLong(frac);
            }
            // Example: "[01:02.5]" gives 60000 + 2000 + 500 = 62500 ms.
            LyricLine ly = new LyricLine(); ly.time = min * 60000 + sec * 1000 + ms; ly.text = body;
            out.add(ly);
        }
        // List.sort is stable, so lines with equal times keep their file order.
        out.sort((a, b) -> Long.compare(a.time, b.time));
        return out;
    }

    // ===== 播放控制 =====
    public void play(Book b, int idx) { play(b, idx, 0); }

    public void play(Book b, int idx, long startMs) {
        if (b == null || b.chapters == null || b.chapters.isEmpty()) { error = "这张专辑还没有可播放的章节"; notifyChanged(); return; }
        // Same book id and same chapter, so a fast resume may be possible.
        boolean same = book != null && b.id.equals(book.id) && idx == index;
        // The same book keeps its prefetched link so it can still be used for this start.
        if (book == null || !b.id.equals(book.id)) clearPrefetch();   // 换书 → 预取作废
        book = b;
        // Example: idx 12 with 10 chapters becomes 9; a negative idx becomes 0.
        index = Math.max(0, Math.min(idx, b.chapters.size() - 1));
        pauseAtEnd = false; errorRetries = 0; forcedQuality = null; useAltSource = false;   // 新会话清临时降级与备用源标记，留首选音质
        Library.get().remember(b);
        player.setPlaybackSpeed(Library.get().speedForBook(b.id));
        // Resumes in place only when the loaded chapter is healthy; it seeks only if the requested
        // start is more than 3 s from the current position, so small drift never causes a jump.
        if (same && error.isEmpty() && !resolving && player.getMediaItemCount() > 0) {
            if (startMs > 0 && Math.abs(player.getCurrentPosition() - startMs) > 3000) player.seekTo(startMs);
            player.play(); notifyChanged(); return;
        }
        startCurrent(startMs);
    }

    public void toggle() {
        if (book == null || chapters().isEmpty()) return;
        // Nothing is loaded yet, for example right after launch, so the chapter starts from the
        // beginning.
        if (player.getMediaItemCount() == 0) { startCurrent(0); return; }
        if (player.isPlaying()) { player.pause(); return; }
        // 播完后点播放：跳下一集（没有就复播本集）
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            // After the last chapter has ended, the same chapter is started again from 0.
            if (hasNext()) { index += 1; startCurrent(0); } else { startCurrent(0); }
            return;
        }
        // 错误态或空闲态：重新取链从当前进度续播；否则就地继续
        if (!error.isEmpty() || player.getPlaybackState() == Player.STATE_IDLE) { clearPrefetch(); forcedQuality = null; useAltSource = false; errorRetries = 0; startCurrent(Math.max(0,position())); }
        else player.play();
    }
    public void pause() { player.pause(); }

    public void next() {
        if (book == null) return;
        if (!hasNext()) { error = "已经是最后一集了"; notifyChanged(); return; }
        pauseAtEnd = false; errorRetries = 0; forcedQuality = null; useAltSource = false; index += 1; startCurrent(0);
    }

    public void prev() {
        if (book == null) return;
        pauseAtEnd = false; errorRetries = 0; forcedQuality = null; useAltSource = false;
        // At the first chapter the current chapter restarts without being resolved again.
        if (index <= 0) { player.seekTo(0); return; }   // 第一集就从头放
        index -= 1; startCurrent(0);
    }

    /** 章节播完：按“本集结束暂停”、播放模式与自动连播设置，决定停下、重播本集或切下一集。 */
    private void handleTrackEnded() {
        if (advancing) return;                                          // “开始下一集”窗口内跳过
        long nowMs = System.currentTimeMillis();
        // Guards against the ENDED callback and the watchdog both firing for one finish.
        if (nowMs - lastEndHandledAt < 1200) return;                    // 短时防抖：1.2 秒内重复触发只处理一次
        lastEndHandledAt = nowMs;
        if (pauseAtEnd) { pauseAtEnd = false; saveProgress(); notifyChanged(); return; }
        Library lib = Library.get();
        int mode = lib == null ? 0 : lib.playMode;
        // Mode 1 replays the chapter, mode 2 loops over the book, and any other value stops after
        // the last chapter.
        if (mode == 1) { player.seekTo(0); player.play(); notifyChanged(); return; }   // 单曲循环
        if (mode == 2) {                                                                // 列表循环
            // Example: with 10 chapters, index 9 wraps to 0.
            if (!chapters().isEmpty()) { index = (index + 1) % chapters().size(); advanceToNext(); }
            return;
        }
        // autoNext counts as on when Library is missing; at the last chapter, progress is only
        // saved.
        if ((lib == null || lib.autoNext) && index + 1 < chapters().size()) { index += 1; advanceToNext(); return; }
        saveProgress(); notifyChanged();
    }

    /** 自动推进到下一集：startCurrent 执行完之前 advancing 挡住重复的“放完”处理。 */
    private void advanceToNext() {
        // Set before posting, so the watchdog and any ENDED repeat are ignored until the posted
        // startCurrent has finished.
        advancing = true;
        main.post(() -> {
            try { startCurrent(0); }
            finally { advancing = false; }
        });
    }

    public void seekTo(long ms) { player.seekTo(Math.max(0, ms)); notifyChanged(); }
    /**
     * Example: position 5000 with delta -10000 ends at 0 through seekTo; position 55000 with
     * +15000 in a 60000 chapter stops at 60000.
     */
    public void seekBy(long deltaMs) { long t = position() + deltaMs; long dur = duration(); if (dur > 0) t = Math.min(dur, t); seekTo(t); }
    public void setSpeed(float s) { player.setPlaybackSpeed(s); if (Library.get() != null) Library.get().speed = s; notifyChanged(); }
    /**
     * Unlike setSpeed, this stores the speed only for the current book, which play and playUri
     * read back through speedForBook.
     */
    public void setSpeedForBook(float s) { player.setPlaybackSpeed(s); if (book != null && Library.get() != null) Library.get().setSpeedForBook(book.id, s); notifyChanged(); }
    /**
     * Values are clamped to the 0 to 1 range the player accepts.
     */
    public void setVolume(float v) { player.setVolume(Math.max(0f, Math.min(1f, v))); }

    /** 按设置的增益（未读到设置时默认 400）重新给自家音轨会话挂响度增强。 */
    public void refreshLoudness() { applyLoudness(lastSessionId); }
    /**
     * Releases the old enhancer first, so at most one is attached. The gain is in millibels, so
     * 400 is 4 dB. A gain of 0 or less, or an unset session, leaves none attached, and a failed
     * creation leaves loudness null.
     */
    private void applyLoudness(int sessionId) {
        lastSessionId = sessionId;
        if (loudness != null) { try { loudness.release(); } catch (Exception ignore) {} loudness = null; }
        int mb = Library.get() == null ? 400 : Library.get().volumeBoost;
        if (mb <= 0 || sessionId <= 0) return;
        try { loudness = new LoudnessEnhancer(sessionId); loudness.setTargetGain(mb); loudness.setEnabled(true); }
        catch (Throwable t) { loudness = null; }
    }
    public float volume() { return player.getVolume(); }

    public void setQuality(String quality) {
        if (Library.get() != null) Library.get().quality = quality;
        // The stored link was resolved at the old quality, so the chapter is resolved again from
        // the current position.
        clearPrefetch();                                 // 换音质 → 预取链作废
        restart(position());
    }
    public void restart(long posMs) {
        if (book == null) return;
        // A negative index becomes 0, so restart always targets a real chapter when a book is
        // loaded.
        index = (index < 0) ? 0 : index;
        startCurrent(posMs);   // 音质切换留在当前进度续播
    }

    // ===== 内部：取直链并开播 =====
    private void startCurrent(long startMs) {
        // The sources are tried in order: a fresh prefetched link, then a downloaded file, then
        // network resolving.
        Chapter c = chapter();
        if (c == null || TextUtils.isEmpty(c.rid)) { error = "该集缺少播放标识"; notifyChanged(); return; }
        // Bumping the token first makes callbacks still pending for the previous chapter do
        // nothing.
        int my = ++token; resolving = true; error = ""; notifyChanged();
        ensureService(); // 把播放服务拉起

        // 片头跳过：起播位置在前 3 秒内时生效；仅对时长未知或长于跳过量 30 秒以上的章节生效。
        long start = startMs;
        Library lib = Library.get();
        // Intro skip is in seconds. Example: introSkip 15 on a 600 s chapter starts at 15000 ms; a
        // 40 s chapter is not skipped because 40 is not above 45.
        if (start <= 3000 && lib != null && lib.introSkip > 0 && (c.dur == 0 || c.dur > lib.introSkip + 30)) {
            start = lib.introSkip * 1000L;
        }

        // 预取命中且未过期 → 直接开播，不等取链
        if (prefetchUrl != null && prefetchIndex == index && book != null && book.id.equals(prefetchBookId)
                && System.currentTimeMillis() - prefetchAt < PREFETCH_TTL) {
            // This path and the local one below run synchronously, so they need no token check.
            resolving = false; actualQuality = prefetchQuality;
            lyric = parseLrc(prefetchLyric);
            playUri(Uri.parse(prefetchUrl), c, start);
            notifyChanged();
            // Asks for chapter index + 1, now that the cached link has been used for this chapter.
            prefetchNext();                              // 续链：播放中再为下一章预取
            return;
        }

        // 本地已下载 → 直接播离线文件，不取链
        String localPath = Downloads.get() == null ? null : Downloads.get().path(c.rid);
        if (localPath != null) {
            resolving = false;
            Downloads.Item di = Downloads.get().item(c.rid);
            lyric = parseLrc(di != null ? di.lyric : "");
            actualQuality = "本地";
            playUri(Uri.fromFile(new File(localPath)), c, start);
            notifyChanged();
            prefetchNext();
            return;
        }

        resolveStream(c, start, my, false);               // 取链失败时静默重试一次，仍失败再报错
    }

    /**
     * One failure is retried silently after 1.5 s with the same token; a second failure shows the
     * resolver's message and ends resolving.
     */
    private void resolveStream(Chapter c, long start, int my, boolean retried) {
        KuwoClient.Cb<KuwoClient.Stream> cb = new KuwoClient.Cb<KuwoClient.Stream>() {
            @Override public void ok(KuwoClient.Stream s) {
                // A newer startCurrent has taken over, so this stream is discarded.
                if (my != token) return;
                resolving = false; actualQuality = s.quality;
                lyric = parseLrc(s.lyric);
                playUri(Uri.parse(s.url), c, start);
                prefetchNext();                           // 为下一章提前取链
                notifyChanged();
            }
            @Override public void fail(String msg) {
                if (my != token) return;
                // The delayed retry checks the token again, because the user may have switched
                // chapters during the wait.
                if (!retried) { main.postDelayed(() -> { if (my != token) return; resolveStream(c, start, my, true); }, 1500); return; }
                resolving = false; error = msg; notifyChanged();
            }
        };
        // The alternate resolver is used only for rids that LrtsClient does not flag as backup
        // ones; all others go to BookSource at effectiveQuality.
        if (useAltSource && !com.selvovel.app.data.LrtsClient.isBackupRid(c.rid)) KuwoClient.resolveAlt(c.rid, cb);
        else BookSource.resolve(c.rid, effectiveQuality(), cb);
    }

    private void playUri(Uri uri, Chapter c, long startMs) {
        // Titles fall back to a fixed app label and the artwork to none when there is no book or
        // cover.
        MediaMetadata md = new MediaMetadata.Builder()
                .setTitle(c.title).setAlbumTitle(book == null ? "闪猫有声" : book.title)
                .setArtist(book == null ? "闪猫有声" : book.displayAuthor())
                .setArtworkUri(book == null || book.cover.isEmpty() ? null : Uri.parse(book.cover))
                .build();
        // The media id looks like "<bookId>#3" for chapter 3, or the bare rid when there is no
        // book.
        MediaItem item = new MediaItem.Builder().setUri(uri).setMediaId(book == null ? c.rid : book.id + "#" + index).setMediaMetadata(md).build();
        boolean local = "file".equals(uri.getScheme()) || "content".equals(uri.getScheme());
        // Local files switch to the local wake mode, which does not hold the Wi-Fi lock that
        // network playback needs.
        player.setWakeMode(local ? C.WAKE_MODE_LOCAL : C.WAKE_MODE_NETWORK);
        // This replaces whatever item was loaded, starting at a position no lower than 0.
        player.setMediaItem(item, Math.max(0, startMs));
        // The speed is re-applied for each item, using an empty id when there is no book.
        player.setPlaybackSpeed(Library.get() == null ? 1f : Library.get().speedForBook(book == null ? "" : book.id));
        player.prepare();
        player.play();
    }

    private String effectiveQuality() {
        // 临时降级档优先（中断重试时设置，真正出声后清除、恢复首选）
        if (forcedQuality != null && !forcedQuality.isEmpty()) return forcedQuality;
        Library lib = Library.get();
        String q = lib == null ? "320" : lib.quality;
        // 自适应流量：开启后在非 WiFi 网络用 128 省流
        if (lib != null && lib.adaptive && !Network.isWifi(ctx)) return "128";
        return q;
    }

    /** 中断重试时的试探音质：当前不是 320 先试 320，已是 320 则降到 128。*/
    private String nextQualityTrial(String actual) {
        // Example: "128", the local marker or an empty label gives "320"; "320" gives "128".
        if (!"320".equals(actual)) return "320";
        if (!"128".equals(actual)) return "128";
        return "flac";
    }

    // ===== 下一章预取 =====
    private void clearPrefetch() {
        // prefetchFailAt is left alone, so a recent failure still delays the next prefetch.
        prefetchBookId = ""; prefetchIndex = -1; prefetchUrl = null; prefetchQuality = ""; prefetchLyric = "";
        prefetching = false; prefetchAt = 0;
    }
    private void prefetchNext() {
        if (book == null || index < 0|| prefetching) return;
        // Example: a failure at time t blocks prefetching until t + 15000 ms.
        if (System.currentTimeMillis() - prefetchFailAt < 15_000) return;   // 失败后 15 秒内不再预取
        List<Chapter> chs = chapters();
        int next = index + 1;
        if (next >= chs.size()) return;
        Chapter c = chs.get(next);
        if (TextUtils.isEmpty(c.rid)) return;
        if (prefetchUrl != null && prefetchIndex == next && book.id.equals(prefetchBookId)
                && System.currentTimeMillis() - prefetchAt < PREFETCH_TTL) return;   // 已有未过期的预取
        String local = Downloads.get() == null ? null : Downloads.get().path(c.rid);
        if (local != null) {                                          // 已下载 → 直接用本地文件
            // A downloaded next chapter is stored as a file URI string, which startCurrent later
            // parses back.
            prefetchBookId = book.id; prefetchIndex = next; prefetchUrl = Uri.fromFile(new File(local)).toString();
            prefetchQuality = "本地"; prefetchAt = System.currentTimeMillis();
            Downloads.Item di = Downloads.get().item(c.rid); prefetchLyric = di == null ? "" : di.lyric;
            return;
        }
        prefetching = true;
        // Captures the book and chapter so a late result is stored only if the user is still on
        // the same chapter of the same book.
        final String bid = book.id; final int at = index; final String rid = c.rid;
        // Prefetching always goes through BookSource at the current effective quality, never
        // through the alternate resolver.
        BookSource.resolve(rid, effectiveQuality(), new KuwoClient.Cb<KuwoClient.Stream>() {
            @Override public void ok(KuwoClient.Stream s) {
                prefetching = false;
                if (book == null || !bid.equals(book.id) || index != at) return;
                prefetchBookId = bid; prefetchIndex = next; prefetchUrl = s.url;
                prefetchQuality = s.quality; prefetchLyric = s.lyric == null ? "" : s.lyric;
                prefetchAt = System.currentTimeMillis();
            }
            // A failure only clears the flag and starts the backoff; the next tick near the
            // chapter end tries again.
            @Override public void fail(String msg) { prefetching = false; prefetchFailAt = System.currentTimeMillis(); }
        });
    }

    // ===== 进度落盘 =====
    private void saveProgress() {
        // Stores the current book, chapter index and position; nothing is saved before a chapter
        // has been chosen.
        if (book == null || index < 0 || Library.get() == null) return;
        Library.get().setProgress(book.id, index, position());
    }
    /** 立即落盘进度并刷写书架数据。 */
    public void flushProgress() { saveProgress(); if (Library.get() != null) Library.get().flush(); }

    // ===== 播放服务拉起 =====
    private void ensureService() {
        try {
            // Starts the playback service, then builds a MediaController once so the media session
            // binds to it; any exception is ignored.
            android.content.Intent svc = new android.content.Intent(ctx, PlaybackService.class);
            ctx.startService(svc);
            if (controllerFuture == null) {
                SessionToken token = new SessionToken(ctx, new android.content.ComponentName(ctx, PlaybackService.class));
                controllerFuture = new MediaController.Builder(ctx, token).buildAsync();
            }
        } catch (Exception ignore) {}
    }
    /**
     * Set on the first ensureService call and never replaced, so only one controller is built.
     */
    private ListenableFuture<MediaController> controllerFuture;
}
