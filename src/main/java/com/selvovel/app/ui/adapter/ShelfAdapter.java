/*
 * Binds shelf books into cards that show listening progress from Library, the number of cached
 * episodes from Downloads, and a play button. Rows can be reordered in place with move, and bookAt
 * gives the book at a position. Taps open the book, the play button plays it, and a long press
 * goes to a separate LongClick listener.
 */
package com.selvovel.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.data.Book;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.ItemShelfBinding;
import com.selvovel.app.util.Img;

import java.util.ArrayList;
import java.util.List;

/**
 * Shelf card with listening progress, cached episode count and a play control.
 */
public class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.H> {

    public interface Click {
        void open(Book book);

        void play(Book book);
    }

    public interface LongClick {
        void onLong(Book book);
    }

    private final List<Book> data = new ArrayList<>();
    private Click click;
    private LongClick longClick;

    public void setClick(Click c) {
        this.click = c;
    }

    public void setLongClick(LongClick l) {
        this.longClick = l;
    }

    public void submit(List<Book> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Any out-of-range position, including -1, gives null instead of throwing.
     */
    public Book bookAt(int position) {
        return (position < 0 || position >= data.size()) ? null : data.get(position);
    }

    /**
     * Any out-of-range index makes this a no-op. The item is removed and then reinserted at the
     * target, so moving 0 to 2 in [A,B,C] gives [B,C,A], and a single move is notified instead of
     * a full refresh.
     */
    public void move(int from, int to) {
        if (from < 0 || to < 0 || from >= data.size() || to >= data.size()) {
            return;
        }
        data.add(to, data.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(
                ItemShelfBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Book b = data.get(position);
        Img.load(h.binding.cover, b.cover);
        h.binding.title.setText(b.shortTitle());

        Library.Prog p = Library.get().progress(b.id);
        String meta;
        String pctText = "";
        int progress = 0;
        if (p != null) {
            // The chapter list size is preferred. Otherwise the episode count is used, raised to
            // at least 1, so a book with neither shows a total of 1.
            int total =
                    b.chapters != null && !b.chapters.isEmpty() ? b.chapters.size() : Math.max(1, b.episodes);
            long dur = 0;
            // A duration is found only when the saved chapter index falls inside the chapter list.
            // Otherwise dur stays 0 and the percentage is 0.
            if (b.chapters != null && p.ch < b.chapters.size()) {
                dur = b.chapters.get(p.ch).dur * 1000L;
            }
            // The saved position is divided by the duration and capped at 100, in the same
            // millisecond units. For example, 90000 into a 600-second chapter gives
            // 90000*100/600000 = 15.
            int pct = dur > 0 ? (int) Math.min(100L, p.pos * 100L / dur) : 0;
            // The saved chapter index is zero-based and is shown one-based.
            meta = "第 " + (p.ch + 1) + " 集 / 共 " + total + " 集";
            pctText = "已听 " + pct + "%";
            progress = pct * 10; // progressBar is 0–1000
        } else {
            meta = b.displayAuthor() + (b.episodes > 0 ? " · 共 " + b.episodes + " 集" : "");
        }
        // A null Downloads instance counts as no cached episodes.
        int cached = Downloads.get() == null ? 0
                : Downloads.get().countForBook(b.id);
        if (cached > 0) {
            meta += " · 已缓存 " + cached + " 集";
        }
        h.binding.meta.setText(meta);
        // The percentage is hidden for books with no progress. The bar falls back to 0, so
        // recycled cards lose the previous book's fill.
        h.binding.pct.setVisibility(p != null ? View.VISIBLE : View.GONE);
        h.binding.pct.setText(pctText);
        h.binding.progress.setProgress(Math.max(0, Math.min(1000, progress)));

        h.binding
                .getRoot()
                .setOnClickListener(
                        v -> {
                            if (click != null) {
                                click.open(b);
                            }
                        });
        h.binding
                .getRoot()
                .setOnLongClickListener(
                        v -> {
                            if (longClick != null) {
                                longClick.onLong(b);
                                return true;
                            }
                            // Returning false when no long-press listener is set leaves the long
                            // press unhandled.
                            return false;
                        });
        h.binding.play.setOnClickListener(v -> {
            if (click != null) {
                click.play(b);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class H extends RecyclerView.ViewHolder {
        final ItemShelfBinding binding;

        H(ItemShelfBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
