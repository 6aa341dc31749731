/*
 * Binds books into cover cards with a title and a line showing the episode count, or the author
 * when the count is not positive. A tap on the card opens the book through the optional Click
 * listener. A long press on the cover gives haptic feedback and asks to play it. submit always
 * replaces the whole list with a full refresh.
 */
package com.selvovel.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.data.Book;
import com.selvovel.app.databinding.ItemLoveBookBinding;
import com.selvovel.app.util.Img;

import java.util.ArrayList;
import java.util.List;

/** Cover cards; a long press on the cover plays the book. */
public class LoveBookAdapter extends RecyclerView.Adapter<LoveBookAdapter.H> {

    public interface Click { void open(Book book); void play(Book book); }

    private final List<Book> data = new ArrayList<>();
    private Click click;

    public void setClick(Click c) { this.click = c; }

    public void submit(List<Book> items) {
        data.clear();
        // A null list empties the cards, and the adapter keeps its own copy of the rows.
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(ItemLoveBookBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Book b = data.get(position);
        Img.load(h.binding.cover, b.cover);
        h.binding.title.setText(b.shortTitle());
        h.binding.meta.setText(
                b.episodes > 0 ? b.episodes + " 集" : b.displayAuthor());
        // Listeners are replaced on every bind, so a recycled card always acts on its current
        // book.
        h.binding.getRoot().setOnClickListener(v -> { if (click != null) click.open(b); });
        h.binding.cover.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (click != null) click.play(b);
            // Returning true marks the long press as handled even when no listener is set.
            return true;
        });
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class H extends RecyclerView.ViewHolder {
        final ItemLoveBookBinding binding;

        H(ItemLoveBookBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
