/*
 * The full player screen for PlayerManager's current book. render() repaints everything from the
 * player, Library and Downloads: titles, disc / pulse / wave, seek bar and times, status, lyric,
 * the mode / speed / quality / sleep chips, favourite, download label and the up-next card. It
 * runs on every PlayerManager change while the screen is shown (the listener is added in onResume
 * and removed in onPause), and the player's 500 ms ticker keeps it moving while audio plays. Each
 * control calls the existing member it names: toggle / prev / next / seekBy / seekTo, Library's
 * play mode, setSpeedForBook, setQuality, setPauseAtChapterEnd, NoisePlayer, Library favourites
 * and marks, Downloads. Choices open Material dialogs as the other screens do, the chapter list
 * is a bottom sheet (sheet_chapters + ChapterAdapter). The minute sleep timer lives in static
 * fields on the main looper, so it keeps counting after the screen closes and pauses the player
 * when it runs out.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.ActivityPlayerBinding;
import com.selvovel.app.databinding.SheetChaptersBinding;
import com.selvovel.app.player.NoisePlayer;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.ui.adapter.ChapterAdapter;
import com.selvovel.app.util.Fmt;
import com.selvovel.app.util.Img;
import com.selvovel.app.util.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

/** 播放页：唱片舞台、进度与控制、模式 / 倍速 / 音质 / 定时 / 白噪音、收藏、书签、歌词、章节、下载、分享。 */
public class PlayerActivity extends BaseActivity {

    /** Indexed by Library.playMode; PlayerManager treats any other value like 0. */
    private static final String[] MODES = {"顺序播放", "单集循环", "列表循环"};
    private static final float[] SPEEDS = ProfileFragment.SPEEDS;
    /** The profile's quality codes, with the chip's short labels below. */
    private static final String[] QUALITIES = ProfileFragment.QUALITIES;
    private static final String[] QUALITY_NAMES = {"标准", "高品", "无损"};
    private static final int[] SLEEP_MIN = {15, 30, 60};

    // 定时关闭：到点暂停；界面关掉后照样计时
    private static final Handler SLEEP = new Handler(Looper.getMainLooper());
    /** Uptime at which the minute timer runs out; 0 when none is set. */
    private static long sleepAt;
    /**
     * Pauses, then clears the (already off) chapter-end flag only for its notification, so a shown
     * chip resets even when the audio was paused already.
     */
    private static final Runnable SLEEP_END = () -> {
        sleepAt = 0;
        PlayerManager pm = PlayerManager.get();
        if (pm != null) { pm.pause(); pm.setPauseAtChapterEnd(false); }
    };

    private ActivityPlayerBinding b;
    /** The palette's accent; a palette change recreates the screen. */
    private int accent;
    private final PlayerManager.Listener listener = this::render;
    /** True while the user drags the seek bar, so the ticker does not pull the thumb back. */
    private boolean seeking;
    /** The lyric list last handed to lyricsView; a new list from the player replaces it. */
    private List<PlayerManager.LyricLine> shownLyric;
    private String shownCover;
    /** Chapter being downloaded through btnDownload, and its last percentage. */
    private String dlRid = "";
    private int dlPct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        b = ActivityPlayerBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        // The screen shows the player's book; with none loaded there is nothing to control.
        if (PlayerManager.get().book() == null) { finish(); return; }

        accent = Theme.color(this, R.attr.sonoraAccent);
        b.disc.setAccent(accent);
        b.pulse.setAccent(accent);
        b.disc.setOnClickListener(v -> b.disc.kick());

        // 播放控制
        b.close.setOnClickListener(v -> finish());
        b.playBig.setOnClickListener(v -> PlayerManager.get().toggle());
        b.prev.setOnClickListener(v -> PlayerManager.get().prev());
        b.next.setOnClickListener(v -> PlayerManager.get().next());
        b.upnext.setOnClickListener(v -> PlayerManager.get().next());
        b.back15.setOnClickListener(v -> PlayerManager.get().seekBy(-15_000));
        b.fwd15.setOnClickListener(v -> PlayerManager.get().seekBy(15_000));
        b.seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The bar runs 0..1000 over the chapter; dragging previews the time, releasing seeks.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) b.tCur.setText(Fmt.time(PlayerManager.get().duration() * p / 1000));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                seeking = false;
                PlayerManager.get().seekTo(PlayerManager.get().duration() * s.getProgress() / 1000);
            }
        });

        // 模式 / 倍速 / 音质 / 定时 / 白噪音
        b.chipMode.setOnClickListener(v -> cycleMode());
        b.btnSpeed.setOnClickListener(v -> pickSpeed());
        b.chipSpeed.setOnClickListener(v -> pickSpeed());
        b.btnQuality.setOnClickListener(v -> pickQuality());
        b.chipQuality.setOnClickListener(v -> pickQuality());
        b.btnSleep.setOnClickListener(v -> pickSleep());
        b.chipSleep.setOnClickListener(v -> pickSleep());
        b.btnNoise.setOnClickListener(v -> {
            NoisePlayer.get().toggle();
            Toast.makeText(this, NoisePlayer.get().isOn() ? "白噪音已开启" : "白噪音已关闭", Toast.LENGTH_SHORT).show();
            render();
        });

        // 收藏 / 书签 / 歌词 / 章节 / 下载 / 分享
        b.fav.setOnClickListener(v -> toggleFav());
        b.btnFav.setOnClickListener(v -> toggleFav());
        b.btnMarks.setOnClickListener(v -> showMarks());
        b.btnLyric.setOnClickListener(v -> b.lyricPanel.setVisibility(View.VISIBLE));
        b.lyricClose.setOnClickListener(v -> b.lyricPanel.setVisibility(View.GONE));
        b.btnChapters.setOnClickListener(v -> showChapters());
        b.btnDownload.setOnClickListener(v -> downloadCurrent());
        b.btnPoster.setOnClickListener(v -> share());
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerManager.get().addListener(listener);
        render();
    }

    @Override
    protected void onPause() {
        PlayerManager.get().removeListener(listener);
        super.onPause();
    }

    private void render() {
        PlayerManager pm = PlayerManager.get();
        Book book = pm.book();
        if (book == null) return;
        Chapter c = pm.chapter();
        boolean playing = pm.isPlaying();
        // Covers load when the cover changes, not on every tick.
        if (!book.cover.equals(shownCover)) { shownCover = book.cover; Img.load(b.bg, book.cover); b.disc.setCover(book.cover); }
        b.disc.setPlaying(playing);
        b.pulse.setPlaying(playing);
        b.wave.setPlaying(playing);
        b.playBig.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);

        b.pGenre.setText(book.genre);
        b.pTitle.setText(c == null ? book.title : c.title);
        b.pBook.setText(book.title);
        b.pChapter.setText("第 " + (pm.index() + 1) + " 集 / 共 " + pm.chapters().size() + " 集");
        String status = !pm.error().isEmpty() ? pm.error() : pm.isResolving() ? "正在获取音源…" : "";
        b.pStatus.setText(status);
        b.pStatus.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);

        long pos = pm.position(), dur = pm.duration();
        b.disc.setProgress(dur <= 0 ? 0f : pos / (float) dur);
        if (!seeking) {
            b.seek.setProgress(dur <= 0 ? 0 : (int) (pos * 1000 / dur));
            b.tCur.setText(Fmt.time(pos));
        }
        b.tDur.setText(Fmt.time(dur));

        // 歌词：整屏面板与单行预览都跟随 lyricIndex
        List<PlayerManager.LyricLine> lyric = pm.lyric();
        if (lyric != shownLyric) { shownLyric = lyric; b.lyricsView.setLines(lyric); }
        int li = pm.lyricIndex();
        b.lyricsView.setIndex(li);
        b.pLyric.setText(li >= 0 ? lyric.get(li).text : "");

        Library lib = Library.get();
        b.chipMode.setText(MODES[mode(lib.playMode)]);
        b.chipSpeed.setText(lib.speedForBook(book.id) + "x");
        // The quality actually served, or the preferred one before anything has started.
        b.chipQuality.setText(qualityName(pm.actualQuality().isEmpty() ? lib.quality : pm.actualQuality()));
        b.chipSleep.setText(pm.pauseAtChapterEnd() ? "本集结束"
                : sleepAt > 0 ? Fmt.time(sleepAt - SystemClock.uptimeMillis()) : "定时关闭");
        b.btnNoise.setTextColor(NoisePlayer.get().isOn() ? accent : getColor(R.color.text_dim));

        boolean fav = lib.isFav(book.id);
        b.fav.setImageResource(fav ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
        b.fav.setColorFilter(fav ? accent : getColor(R.color.text));
        b.btnFav.setText(fav ? "已收藏" : "收藏");

        b.btnDownload.setText(c != null && Downloads.get().isDownloaded(c.rid) ? "已下载"
                : c != null && c.rid.equals(dlRid) ? "下载中 " + dlPct + "%" : "下载");

        b.upnext.setVisibility(pm.hasNext() ? View.VISIBLE : View.GONE);
        if (pm.hasNext()) {
            b.upnextTitle.setText("第 " + (pm.index() + 2) + " 集 · " + pm.chapters().get(pm.index() + 1).title);
        }
    }

    // ===== 模式 / 倍速 / 音质 / 定时 =====
    private static int mode(int playMode) { return playMode == 1 || playMode == 2 ? playMode : 0; }

    /** 顺序播放 -> 单集循环 -> 列表循环 -> 顺序播放. */
    private void cycleMode() {
        Library lib = Library.get();
        lib.playMode = (mode(lib.playMode) + 1) % MODES.length;
        lib.flush();
        Toast.makeText(this, MODES[lib.playMode], Toast.LENGTH_SHORT).show();
        render();
    }

    private void pickSpeed() {
        Book book = PlayerManager.get().book();
        float cur = Library.get().speedForBook(book.id);
        String[] names = new String[SPEEDS.length];
        int checked = -1;
        for (int i = 0; i < SPEEDS.length; i++) { names[i] = SPEEDS[i] + "x"; if (SPEEDS[i] == cur) checked = i; }
        choose("本书倍速", names, checked, i -> {
            PlayerManager.get().setSpeedForBook(SPEEDS[i]);
            Toast.makeText(this, "本书倍速 " + names[i], Toast.LENGTH_SHORT).show();
        });
    }

    private void pickQuality() {
        int checked = -1;
        for (int i = 0; i < QUALITIES.length; i++) if (QUALITIES[i].equals(Library.get().quality)) checked = i;
        choose("音质", QUALITY_NAMES, checked, i -> {
            // setQuality stores the choice and resolves the chapter again from the current position.
            PlayerManager.get().setQuality(QUALITIES[i]);
            Toast.makeText(this, "已切换为" + QUALITY_NAMES[i] + "音质", Toast.LENGTH_SHORT).show();
        });
    }

    private static String qualityName(String q) {
        for (int i = 0; i < QUALITIES.length; i++) if (QUALITIES[i].equals(q)) return QUALITY_NAMES[i];
        return q;   // 本地 / a source's own label / other bitrates as served
    }

    private void pickSleep() {
        String[] names = new String[SLEEP_MIN.length + 2];
        for (int i = 0; i < SLEEP_MIN.length; i++) names[i] = SLEEP_MIN[i] + " 分钟";
        names[SLEEP_MIN.length] = "播完本集";
        names[SLEEP_MIN.length + 1] = "关闭定时";
        choose("定时关闭", names, PlayerManager.get().pauseAtChapterEnd() ? SLEEP_MIN.length : -1, i -> {
            setSleep(i);
            Toast.makeText(this, i == names.length - 1 ? "已关闭定时" : "将在" + names[i] + "后暂停", Toast.LENGTH_SHORT).show();
        });
    }

    /** One choice replaces any other: a minute count, the end of this chapter, or off. */
    private static void setSleep(int which) {
        SLEEP.removeCallbacks(SLEEP_END);
        sleepAt = 0;
        if (which < SLEEP_MIN.length) {
            sleepAt = SystemClock.uptimeMillis() + SLEEP_MIN[which] * 60_000L;
            SLEEP.postAtTime(SLEEP_END, sleepAt);
        }
        // Its notification also repaints the chip for a minute choice.
        PlayerManager.get().setPauseAtChapterEnd(which == SLEEP_MIN.length);
    }

    private void choose(String title, String[] names, int checked, IntConsumer pick) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setSingleChoiceItems(names, checked, (d, which) -> { d.dismiss(); pick.accept(which); })
                .setNegativeButton("取消", null).show();
    }

    // ===== 收藏 / 书签 =====
    private void toggleFav() {
        boolean on = Library.get().toggleFav(PlayerManager.get().book().id);
        Toast.makeText(this, on ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
        render();
    }

    /** Tap a mark to jump to it, long-press to delete it; the button adds one here. */
    private void showMarks() {
        Book book = PlayerManager.get().book();
        List<Library.Mark> marks = Library.get().marks(book.id);
        String[] rows = new String[marks.size()];
        for (int i = 0; i < rows.length; i++) {
            Library.Mark m = marks.get(i);
            rows[i] = "第 " + (m.ch + 1) + " 集 · " + Fmt.time(m.pos) + (m.note.isEmpty() ? "" : "  " + m.note);
        }
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this)
                .setTitle(rows.length == 0 ? "书签" : "书签 · 长按删除")
                .setPositiveButton("添加书签", (d, w) -> addMark())
                .setNegativeButton("关闭", null);
        if (rows.length == 0) dlg.setMessage("还没有书签");
        else dlg.setItems(rows, (d, which) -> jumpTo(book, marks.get(which)));
        AlertDialog shown = dlg.show();
        if (shown.getListView() != null) shown.getListView().setOnItemLongClickListener((p, v, which, id) -> {
            Library.get().removeMark(book.id, marks.get(which).at);
            shown.dismiss();
            Toast.makeText(this, "已删除书签", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    private void addMark() {
        PlayerManager pm = PlayerManager.get();
        // The place is taken when the button is tapped, not when the note is saved.
        Book book = pm.book();
        int ch = pm.index();
        long pos = pm.position();
        EditText note = new EditText(this);
        note.setHint("一句备注（可不填）");
        note.setSingleLine(true);
        new MaterialAlertDialogBuilder(this)
                .setTitle("书签 · 第 " + (ch + 1) + " 集 " + Fmt.time(pos))
                .setView(note)
                .setPositiveButton("保存", (d, w) -> {
                    Library.get().addMark(book.id, ch, pos, note.getText().toString());
                    Toast.makeText(this, "已添加书签", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /** PlayerManager.play seeks within the loaded chapter, or starts the mark's chapter at its place. */
    private void jumpTo(Book book, Library.Mark m) {
        PlayerManager.get().play(book, m.ch, m.pos);
        Toast.makeText(this, "已跳到第 " + (m.ch + 1) + " 集 " + Fmt.time(m.pos), Toast.LENGTH_SHORT).show();
    }

    // ===== 章节面板 =====
    private void showChapters() {
        Book book = PlayerManager.get().book();
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        SheetChaptersBinding s = SheetChaptersBinding.inflate(getLayoutInflater());
        sheet.setContentView(s.getRoot());
        ChapterAdapter adapter = new ChapterAdapter();
        s.list.setAdapter(adapter);
        boolean[] reversed = {false};
        // Filters by title or chapter number, orders, and lights the playing chapter in the result.
        Runnable fill = () -> {
            String q = s.search.getText().toString().trim();
            List<Chapter> rows = new ArrayList<>();
            for (Chapter c : book.chapters) if (q.isEmpty() || c.title.contains(q) || String.valueOf(c.no).equals(q)) rows.add(c);
            if (reversed[0]) Collections.reverse(rows);
            adapter.submit(rows, rows.indexOf(PlayerManager.get().chapter()));
            s.meta.setText((q.isEmpty() ? "共 " : "找到 ") + rows.size() + " 集 · 已缓存 "
                    + Downloads.get().countForBook(book.id));
            s.sort.setText(reversed[0] ? "正序" : "倒序");
        };
        adapter.setClick((i, c) -> { sheet.dismiss(); PlayerManager.get().play(book, book.chapters.indexOf(c)); });
        s.sort.setOnClickListener(v -> { reversed[0] = !reversed[0]; fill.run(); });
        s.search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int a, int n, int c) {}
            @Override public void onTextChanged(CharSequence t, int a, int n, int c) {}
            @Override public void afterTextChanged(Editable e) { fill.run(); }
        });
        s.batch.setOnClickListener(v -> Downloads.get().downloadAll(book, new Downloads.AllProgress() {
            @Override public void progress(int done, int total, int chPct) { s.batch.setText("下载中 " + done + "/" + total); }
            @Override public void done(int ok) {
                s.batch.setText("批量下载");
                fill.run();
                Toast.makeText(PlayerActivity.this, "已缓存 " + ok + " 集", Toast.LENGTH_SHORT).show();
                render();
            }
            @Override public void fail(String msg) { Toast.makeText(PlayerActivity.this, msg, Toast.LENGTH_SHORT).show(); }
        }));
        fill.run();
        sheet.show();
    }

    // ===== 下载 / 分享 =====
    private void downloadCurrent() {
        PlayerManager pm = PlayerManager.get();
        Chapter c = pm.chapter();
        if (c == null) return;
        int index = pm.index();
        if (Downloads.get().isDownloaded(c.rid)) {
            Toast.makeText(this, "第 " + (index + 1) + " 集已缓存", Toast.LENGTH_SHORT).show();
            return;
        }
        dlRid = c.rid;
        dlPct = 0;
        render();
        Downloads.get().downloadChapter(pm.book(), index, new Downloads.Progress() {
            @Override public void progress(int pct) { dlPct = pct; render(); }
            @Override public void done() {
                dlRid = "";
                render();
                Toast.makeText(PlayerActivity.this, "第 " + (index + 1) + " 集已缓存", Toast.LENGTH_SHORT).show();
            }
            @Override public void fail(String m) {
                dlRid = "";
                render();
                Toast.makeText(PlayerActivity.this, m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void share() {
        PlayerManager pm = PlayerManager.get();
        Book book = pm.book();
        Chapter c = pm.chapter();
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, "我正在闪猫有声听《" + book.title + "》"
                + (c == null ? "" : "第 " + (pm.index() + 1) + " 集「" + c.title + "」") + "：" + book.displayAuthor());
        startActivity(Intent.createChooser(it, "分享海报"));
    }
}
