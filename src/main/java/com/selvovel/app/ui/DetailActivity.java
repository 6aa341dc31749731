/*
 * Shows one album. The Book is looked up in Library by the bookId extra and rendered from cached
 * data at once, then BookSource.album fetches a fresh copy that replaces it and re-renders.
 * Chapters appear as inflated rows, starting with 24 and growing by 60 per tap on the more link.
 * Each row highlights the chapter PlayerManager is on, offers a per-chapter download through
 * Downloads, and starts playback when tapped. Favourite, queue and chapter state come from Library
 * and Downloads and are repainted in onResume, so changes made on other screens appear on return.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.ActivityDetailBinding;
import com.selvovel.app.databinding.ItemChapterBinding;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.util.Fmt;
import com.selvovel.app.util.Img;
import com.selvovel.app.util.Theme;

import java.util.Collections;
import java.util.List;

/** 专辑详情页：封面 / 信息 / 播放 / 章节列表。 */
public class DetailActivity extends BaseActivity {

    private ActivityDetailBinding b;
    private Book book;
    /**
     * This is how many chapter rows are inflated. It only grows and is kept when a fresh book
     * arrives.
     */
    private int shown = 24;
    private boolean expanded;
    /** Set once the album fetch has answered; until then an empty chapter list means loading. */
    private boolean fetched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        b = ActivityDetailBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());

        String bookId = getIntent().getStringExtra("bookId");
        book = Library.get().book(bookId);
        // A missing extra or an unknown id closes the screen before any listener or render needs
        // book.
        if (book == null) { finish(); return; }

        b.back.setOnClickListener(v -> finish());
        b.fav.setOnClickListener(v -> toggleFav());
        b.playBtn.setOnClickListener(v -> {
            Library.Prog pr = Library.get().progress(book.id);
            // This uses the same test as the button label in render(), so the action always
            // matches the text. It resumes when past the first chapter or when pos is above 1000.
            if (pr != null && (pr.ch > 0 || pr.pos > 1000)) PlayHelper.resume(this, book);
            else startPlay(0);
        });
        b.queueBtn.setOnClickListener(v -> toggleQueue());
        b.shareBtn.setOnClickListener(v -> share());
        b.desc.setOnClickListener(v -> toggleDesc());
        b.descMore.setOnClickListener(v -> toggleDesc());
        b.moreChapters.setOnClickListener(v -> {
            // The count is capped at the list size: with 100 chapters it goes 24, then 84, then
            // 100.
            shown = Math.min(chapters().size(), shown + 60);
            renderChapters();
        });

        // onResume, which always follows, renders the screen.
        BookSource.album(book, new KuwoClient.Cb<Book>() {
            @Override
            public void ok(Book fresh) {
                fetched = true;
                // A null result keeps the cached book on screen.
                if (fresh == null) return;
                book = fresh;
                b.loading.setVisibility(View.GONE);
                b.status.setVisibility(View.GONE);
                render();
                renderChapters();
            }

            @Override
            public void fail(String msg) {
                fetched = true;
                b.loading.setVisibility(View.GONE);
                // The error shows only when no tracks are cached, so an album that already has
                // chapters stays usable.
                if (!book.hasTracks()) { b.status.setVisibility(View.VISIBLE); b.status.setText(msg); }
            }
        });
    }

    private List<Chapter> chapters() {
        // Returns an empty list when book or its chapters are null, so callers can size and loop
        // over it without null checks.
        return book != null && book.chapters != null ? book.chapters : Collections.emptyList();
    }

    private void render() {
        if (book == null) return;
        setTitle(book.title);
        Img.load(b.cover, book.cover);
        Img.load(b.heroBg, book.cover);
        b.title.setText(book.title);
        b.meta.setText(book.displayAuthor() + (book.genre != null && !book.genre.isEmpty() ? " · " + book.genre : ""));
        b.heroTag.setText(book.genre != null && !book.genre.isEmpty() ? book.genre : "有声专辑");

        StringBuilder stat = new StringBuilder();
        // The play count is always shown, while episodes and score are added only when positive,
        // for example "1200 播放 · 45 集".
        stat.append(book.plays).append(" 播放");
        if (book.episodes > 0) stat.append(" · ").append(book.episodes).append(" 集");
        if (book.score > 0) stat.append(" · ").append(book.score).append(" 分");
        b.stats.setText(stat);

        b.desc.setText(book.desc != null && !book.desc.isEmpty() ? book.desc : "这张专辑还没有填写简介。");
        // The fallback text counts too. The link appears whenever the shown text is over 90
        // characters.
        b.descMore.setVisibility(b.desc.getText().length() > 90 ? View.VISIBLE : View.GONE);

        Library.Prog pr = Library.get().progress(book.id);
        boolean resume = pr != null && (pr.ch > 0 || pr.pos > 1000);
        // pr.ch is zero-based, so chapter index 2 is labelled as episode 3.
        b.playBtn.setText(resume ? "继续收听 · 第 " + (pr.ch + 1) + " 集" : "开始播放");

        // The row is cleared first, so re-rendering after a refresh does not duplicate tags. Null
        // and empty tags are skipped.
        b.tagRow.removeAllViews();
        if (book.tags != null) for (String t : book.tags) {
            if (t == null || t.isEmpty()) continue;
            TextView tv = new TextView(this);
            tv.setText(t);
            tv.setTextSize(10.5f);
            tv.setTextColor(getColor(R.color.text_dim));
            tv.setBackgroundResource(R.drawable.tag);
            tv.setPadding(dp(10), dp(5), dp(10), dp(5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(7));
            tv.setLayoutParams(lp);
            b.tagRow.addView(tv);
        }
        paintFav();
        paintQueue();
        renderChapters();
    }

    private void renderChapters() {
        if (b == null || book == null) return;
        List<Chapter> all = chapters();
        b.chMeta.setText(all.size() + " 集");
        // The whole list is rebuilt on each call from render, the more link and onResume, so the
        // highlight and download icons always reflect the current state.
        b.chapterList.removeAllViews();
        // An empty list shows the loading spinner instead of rows while the fetch is pending, and
        // hides the more link.
        if (all.isEmpty()) { b.loading.setVisibility(fetched ? View.GONE : View.VISIBLE); b.moreChapters.setVisibility(View.GONE); return; }
        int count = Math.min(shown, all.size());
        PlayerManager pm = PlayerManager.get();
        for (int i = 0; i < count; i++) {
            Chapter c = all.get(i);
            ItemChapterBinding row =
                    ItemChapterBinding.inflate(getLayoutInflater(), b.chapterList, false);
            row.no.setText(String.valueOf(c.no));
            row.title.setText(c.title);
            row.dur.setText(c.dur > 0 ? Fmt.time(c.dur * 1000L) : "");
            // Matching uses the row's list position against pm.index(), not the chapter number
            // c.no, and also requires the same book id.
            boolean on = pm != null && pm.book() != null && book.id.equals(pm.book().id) && pm.index() == i;
            row.title.setTextColor(on ? Theme.color(this, R.attr.sonoraAccent) : getColor(R.color.text));
            if (on) row.title.setTypeface(null, android.graphics.Typeface.BOLD);
            final int index = i;
            // The download state is captured when the row is built. Clicks use that snapshot until
            // the next render.
            boolean cached = Downloads.get() != null && Downloads.get().isDownloaded(c.rid);
            // Chapters without an rid get no download button.
            row.dl.setVisibility(c.rid == null || c.rid.isEmpty() ? View.GONE : View.VISIBLE);
            row.dl.setImageResource(cached ? R.drawable.ic_check : R.drawable.ic_download);
            row.dl.setColorFilter(cached ? Theme.color(this, R.attr.sonoraAccent) : getColor(R.color.text_faint));
            row.dl.setOnClickListener(v -> {
                if (cached) { Toast.makeText(this, "第 " + (index + 1) + " 集已缓存", Toast.LENGTH_SHORT).show(); return; }
                if (Downloads.get() == null) return;
                // The icon is dimmed while the download runs, and done() or fail() restores it.
                // Progress updates are ignored.
                row.dl.setAlpha(0.4f);
                // Downloads receives the list index, not the chapter's own number.
                Downloads.get().downloadChapter(book, index, new Downloads.Progress() {
                    @Override
                    public void progress(int pct) {}
                    @Override
                    public void done() { row.dl.setAlpha(1f); row.dl.setImageResource(R.drawable.ic_check);
                        row.dl.setColorFilter(Theme.color(DetailActivity.this, R.attr.sonoraAccent));
                        Toast.makeText(DetailActivity.this, "第 " + (index + 1) + " 集已缓存", Toast.LENGTH_SHORT).show(); }
                    @Override
                    public void fail(String m) { row.dl.setAlpha(1f); Toast.makeText(DetailActivity.this, m, Toast.LENGTH_SHORT).show(); }
                });
            });
            row.getRoot().setOnClickListener(v -> startPlay(index));
            b.chapterList.addView(row.getRoot());
        }
        boolean more = count < all.size();
        b.moreChapters.setVisibility(more ? View.VISIBLE : View.GONE);
        b.moreChapters.setText("展开全部章节（共 " + all.size() + " 集）›");
    }

    private void toggleDesc() {
        expanded = !expanded;
        // Collapsed text shows 4 lines with an end ellipsis, and expanded text has no line limit.
        b.desc.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
        b.desc.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
        b.descMore.setText(expanded ? "收起 ‹" : "展开全文 ›");
    }

    private void startPlay(int index) {
        if (book == null) return;
        // With cached tracks the index is clamped to the list, so 30 with 10 chapters becomes 9,
        // and playback starts directly before the player opens. Otherwise the spinner shows and
        // PlayHelper.play gets the unclamped index.
        if (book.hasTracks()) {
            int i = Math.max(0, Math.min(index, book.chapters.size() - 1));
            PlayerManager.get().play(book, i);
            PlayHelper.open(this);
        } else {
            b.loading.setVisibility(View.VISIBLE);
            PlayHelper.play(this, book, index, true);
        }
    }

    private void toggleFav() {
        if (book == null) return;
        // toggleFav returns the new state, which picks the toast text.
        boolean on = Library.get().toggleFav(book.id);
        paintFav();
        Toast.makeText(this, on ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
    }

    private void paintFav() {
        boolean on = book != null && Library.get().isFav(book.id);
        b.fav.setImageResource(on ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
        b.fav.setColorFilter(on ? Theme.color(this, R.attr.sonoraAccent) : 0xFFF2F5EA);
    }

    private void toggleQueue() {
        if (book == null) return;
        // toggleQueue returns the new membership, which picks the toast text.
        boolean on = Library.get().toggleQueue(book.id);
        paintQueue();
        Toast.makeText(this, on ? "已加入播放队列" : "已移出播放队列", Toast.LENGTH_SHORT).show();
    }

    private void paintQueue() {
        boolean on = book != null && Library.get().inQueue(book.id);
        b.queueBtn.setColorFilter(on ? Theme.color(this, R.attr.sonoraAccent) : getColor(R.color.text));
    }

    private void share() {
        if (book == null) return;
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, "在闪猫有声听《" + book.title + "》：" + book.displayAuthor());
        startActivity(Intent.createChooser(it, "分享专辑"));
    }

    /**
     * The density is multiplied in and rounded, so 10 at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    private int dp(float v) { return Math.round(getResources().getDisplayMetrics().density * v); }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites, the queue, the progress behind the play button, the current chapter or
        // downloads may have changed on another screen, so all are repainted on return.
        render();
    }
}
