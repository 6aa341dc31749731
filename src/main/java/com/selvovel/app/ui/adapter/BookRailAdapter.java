/*
 * Binds books into horizontal rail cards with a cover, a title and one sub-line, replacing rows
 * through submit or extending them through append. The sub-line comes from the Meta callback when
 * one is set and from defaultMeta otherwise. A tap on the card opens the book, and the separate
 * play button asks to play it, both through the optional Click listener.
 */
package com.selvovel.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.data.Book;
import com.selvovel.app.databinding.ItemBookRailBinding;
import com.selvovel.app.util.Img;

import java.util.ArrayList;
import java.util.List;

/** Horizontal rail card. */
public class BookRailAdapter extends RecyclerView.Adapter<BookRailAdapter.H> {

    public interface Click {
        void open(Book book);

        void play(Book book);
    }

    /** Optional second line; when unset, author and episode count are shown. */
    public interface Meta {
        String meta(Book b);
    }

    private final List<Book> data = new ArrayList<>();
    private Click click;
    private Meta meta;

    public void setMeta(Meta m) {
        this.meta = m;
    }

    public void setClick(Click c) {
        this.click = c;
    }

    public void submit(List<Book> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the inserted range is notified, starting at the old size. Null or empty input changes
     * nothing.
     */
    public void append(List<Book> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public List<Book> items() {
        return new ArrayList<>(data);
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(
                ItemBookRailBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Book b = data.get(position);
        Img.load(h.binding.cover, b.cover);
        h.binding.title.setText(b.shortTitle());
        // Meta is read at bind time, so setting it later only affects rows that are bound
        // afterwards.
        String sub = meta != null ? meta.meta(b) : defaultMeta(b);
        h.binding.meta.setText(sub);

        // Both listeners are replaced on every bind, so a recycled card always acts on its current
        // book. They read click when tapped, so a listener set after binding still takes effect.
        h.binding.getRoot().setOnClickListener(v -> { if (click != null) click.open(b); });
        h.binding.play.setOnClickListener(v -> { if (click != null) click.play(b); });
    }

    /**
     * The episode count is appended after a middle dot only when it is positive, so 30 episodes
     * adds " · 30 集" to the author. A zero count leaves the author alone.
     */
    private String defaultMeta(Book b) {
        String author = b.displayAuthor();
        if (b.episodes > 0) return author + " · " + b.episodes + " 集";
        return author;
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class H extends RecyclerView.ViewHolder {
        final ItemBookRailBinding binding;

        H(ItemBookRailBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
