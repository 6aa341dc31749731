/*
 * Lists books in rank order, numbering each row from its position and lighting the first three
 * numbers in a highlight colour. Each row shows the cover, the title, the author with an optional
 * episode count, and a play-count line. A tap opens the book through the optional Click listener.
 */
package com.selvovel.app.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.data.Book;
import com.selvovel.app.databinding.ItemRankBinding;
import com.selvovel.app.util.Img;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Ranked book list. */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.H> {

    public interface Click { void open(Book book); }

    private final List<Book> data = new ArrayList<>();
    private Click click;

    public void setClick(Click c) { this.click = c; }

    public void submit(List<Book> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(ItemRankBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Book b = data.get(position);
        // top three are lit mint, the rest quiet
        h.binding.index.setText(String.format(Locale.US, "%02d", position + 1));
        // The colour is set in both branches, so recycled rows moving past the top three lose the
        // highlight.
        h.binding.index.setTextColor(Color.parseColor(position < 3 ? "#D8FF4F" : "#66707F"));

        Img.load(h.binding.cover, b.cover);
        h.binding.title.setText(b.shortTitle());
        String meta = b.displayAuthor();
        // The episode count is appended only when it is positive.
        if (b.episodes > 0) meta += " · " + b.episodes + " 集";
        h.binding.meta.setText(meta);
        h.binding.plays.setText(b.plays + " 播放");
        h.binding.getRoot().setOnClickListener(v -> { if (click != null) click.open(b); });
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class H extends RecyclerView.ViewHolder {
        final ItemRankBinding binding;

        H(ItemRankBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
