/*
 * The discover tab: a row of genre chips from KuwoClient.channels over a two-column grid of the
 * selected genre's albums from BookSource.category, paged by the grid's own scroll listener. The
 * selected genre id lives in a field, so showGenre can set it before the view exists; the channels
 * reply then loads it (or the first genre when none was chosen). "全部分类" opens a sheet of every
 * genre (dialog_categories + CategoryAdapter); "换一批" shuffles the loaded books; pull to refresh
 * reloads the first page. Each first-page load bumps a sequence number, so a reply for a genre
 * that is no longer selected is dropped; every callback checks the binding first, because it can
 * arrive after the view is gone.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.DialogCategoriesBinding;
import com.selvovel.app.databinding.FragmentDiscoverBinding;
import com.selvovel.app.ui.adapter.BookGridAdapter;
import com.selvovel.app.ui.adapter.CategoryAdapter;
import com.selvovel.app.util.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** 发现页：分类标签 + 分页书格。 */
public class DiscoverFragment extends Fragment implements MainActivity.Refreshable {
    /** KuwoClient.category asks for 30 albums a page; a shorter page is the last one. */
    private static final int PAGE_SIZE = 30;

    private FragmentDiscoverBinding b;
    private final BookGridAdapter adapter = new BookGridAdapter();
    private final List<KuwoClient.Genre> genres = new ArrayList<>();
    /** Selected genre id; null until showGenre or the first channels reply picks one. */
    private String genre;
    /** Last page shown in the grid. */
    private int page;
    /** Set while channels or a page is in flight, so the scroll listener asks for one page at a time. */
    private boolean busy;
    /** Set once a page came back short or failed; pull to refresh clears it. */
    private boolean end;
    /** Generation of the current first-page load; replies of an older one are dropped. */
    private int seq;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        b = FragmentDiscoverBinding.inflate(inflater, container, false);
        return b.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);
        // The grid's GridLayoutManager (2 columns) comes from the layout.
        b.grid.setAdapter(adapter);
        b.grid.setItemAnimator(null);
        b.grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can reach the end; the next page is asked for once one of
                // the last four cards shows.
                if (dy <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) loadMore();
            }
        });
        adapter.setClick(new BookGridAdapter.Click() {
            @Override public void open(Book book) { openDetail(book); }
            @Override public void play(Book book) { PlayHelper.play(requireActivity(), book, 0, true); }
        });

        b.refresh.setColorSchemeColors(Theme.color(requireContext(), R.attr.sonoraAccent));
        b.refresh.setOnRefreshListener(this::reload);
        b.shuffle.setOnClickListener(vv -> shuffle());
        b.moreCats.setOnClickListener(vv -> showCategories());

        loadGenres();
    }

    /**
     * Selects a genre by id, from home's genre chips. Before the view or the genre list exists it
     * is only stored, and the channels reply loads it; null (home's "see all" links) keeps the
     * current genre.
     */
    public void showGenre(String id) {
        if (id == null || id.equals(genre)) return;
        genre = id;
        if (b == null || genres.isEmpty()) return;
        renderChips();
        load();
    }

    /**
     * Called by MainActivity when the tab shows or is tapped again. Loaded books are kept while
     * switching tabs; only an empty grid (a failed or empty load) is loaded again.
     */
    @Override public void refresh() {
        if (b == null || busy || adapter.getItemCount() > 0) return;
        reload();
    }

    private void reload() {
        if (genres.isEmpty()) loadGenres();
        else load();
    }

    /* ===== 分类 ===== */

    private void loadGenres() {
        busy = true;
        b.status.setVisibility(View.GONE);
        if (!b.refresh.isRefreshing()) b.loading.setVisibility(View.VISIBLE);
        b.tip.setText("正在加载分类…");
        KuwoClient.channels(new KuwoClient.Cb<List<KuwoClient.Genre>>() {
            @Override public void ok(List<KuwoClient.Genre> data) {
                if (b == null || getContext() == null) return;
                genres.clear();
                genres.addAll(data);
                // A genre chosen before the list came keeps its place; otherwise the first one.
                if (genre == null) genre = data.get(0).id;
                renderChips();
                load();
            }
            @Override public void fail(String msg) {
                busy = false;
                if (b == null) return;
                b.refresh.setRefreshing(false);
                b.loading.setVisibility(View.GONE);
                b.status.setText(msg + "\n下拉刷新重试");
                b.status.setVisibility(View.VISIBLE);
                b.tip.setText("分类加载失败");
            }
        });
    }

    /** One chip per genre; the selected one is highlighted and scrolled into view. */
    private void renderChips() {
        b.chipRow.removeAllViews();
        View selected = null;
        for (KuwoClient.Genre g : genres) {
            boolean on = g.id.equals(genre);
            TextView chip = new TextView(requireContext());
            chip.setText(g.name);
            chip.setTextSize(12);
            chip.setTextColor(requireContext().getColor(on ? R.color.ink : R.color.text_dim));
            chip.setBackgroundResource(on ? R.drawable.chip_mint : R.drawable.chip);
            int px = dp(15), py = dp(8);
            chip.setPadding(px, py, px, py);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            chip.setOnClickListener(vv -> pick(g));
            b.chipRow.addView(chip);
            if (on) selected = chip;
        }
        View target = selected;
        // The chip's position is known only after layout, hence the post.
        if (target != null) b.chipScroll.post(() -> {
            if (b != null) b.chipScroll.smoothScrollTo(Math.max(0, target.getLeft() - dp(16)), 0);
        });
    }

    private void pick(KuwoClient.Genre g) {
        genre = g.id;
        renderChips();
        load();
    }

    /** The "全部分类" sheet: every genre in a grid, the current one highlighted; a pick loads it. */
    private void showCategories() {
        if (genres.isEmpty()) {
            Toast.makeText(getContext(), "分类还没加载好，下拉刷新试试", Toast.LENGTH_SHORT).show();
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        DialogCategoriesBinding d = DialogCategoriesBinding.inflate(getLayoutInflater());
        CategoryAdapter cats = new CategoryAdapter();
        cats.submit(genres, genre);
        cats.setClick(g -> {
            dialog.dismiss();
            pick(g);
        });
        d.catList.setAdapter(cats);
        dialog.setContentView(d.getRoot());
        // The sheet's own background would hide the layout's rounded top corners.
        ((View) d.getRoot().getParent()).setBackgroundColor(Color.TRANSPARENT);
        dialog.show();
    }

    /* ===== 书格 ===== */

    /** Loads the first page of the selected genre into an emptied grid. */
    private void load() {
        if (b == null || genre == null) return;
        int my = ++seq;
        String name = genreName();
        page = 1;
        end = false;
        busy = true;
        adapter.submit(null);
        b.status.setVisibility(View.GONE);
        if (!b.refresh.isRefreshing()) b.loading.setVisibility(View.VISIBLE);
        b.tip.setText("正在加载「" + name + "」…");
        // The genre's name is the keyword BookSource mixes into the first page.
        BookSource.category(name, genre, 1, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (b == null || my != seq) return;
                busy = false;
                b.refresh.setRefreshing(false);
                b.loading.setVisibility(View.GONE);
                if (data == null || data.isEmpty()) {
                    empty(name, "这个分类暂时没有专辑");
                    return;
                }
                adapter.submit(data);
                b.grid.scrollToPosition(0);
                end = data.size() < PAGE_SIZE;
                tip();
            }
            @Override public void fail(String msg) {
                if (b == null || my != seq) return;
                busy = false;
                b.refresh.setRefreshing(false);
                b.loading.setVisibility(View.GONE);
                empty(name, msg + "\n下拉刷新重试");
            }
        });
    }

    private void empty(String name, String status) {
        b.status.setText(status);
        b.status.setVisibility(View.VISIBLE);
        b.tip.setText("「" + name + "」· 没有加载到专辑");
    }

    /** Appends the next page; a short page or a failure ends paging until the next load. */
    private void loadMore() {
        if (b == null || busy || end || adapter.getItemCount() == 0) return;
        int my = seq;
        int next = page + 1;
        String name = genreName();
        busy = true;
        b.tip.setText("「" + name + "」· 正在加载第 " + next + " 页…");
        BookSource.category(name, genre, next, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (b == null || my != seq) return;
                busy = false;
                page = next;
                adapter.append(data);
                end = data == null || data.size() < PAGE_SIZE;
                tip();
            }
            @Override public void fail(String msg) {
                if (b == null || my != seq) return;
                busy = false;
                end = true;
                b.tip.setText("「" + name + "」· 已加载 " + adapter.getItemCount() + " 本 · " + msg);
            }
        });
    }

    private void tip() {
        int n = adapter.getItemCount();
        b.tip.setText("「" + genreName() + "」· " + (end
                ? "共 " + n + " 本，已经到底了"
                : "已加载 " + n + " 本，上滑加载更多"));
    }

    /** "换一批": the loaded books in a new random order, from the top. */
    private void shuffle() {
        List<Book> list = adapter.items();
        if (list.isEmpty()) return;
        Collections.shuffle(list, new Random(System.nanoTime()));
        adapter.submit(list);
        b.grid.scrollToPosition(0);
    }

    /** The selected genre's name, or "" when the id is not in the list. */
    private String genreName() {
        for (KuwoClient.Genre g : genres) if (g.id.equals(genre)) return g.name;
        return "";
    }

    private void openDetail(Book book) {
        // DetailActivity only gets the id, so the book is remembered first.
        Library.get().remember(book);
        Intent i = new Intent(getActivity(), DetailActivity.class);
        i.putExtra("bookId", book.id);
        startActivity(i);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        b = null;
    }
}
