/*
 * Binds search results into rows with a cover, a title, an author line, a preview button and a
 * favourite heart. The heart reads and flips the favourite state in the Library singleton directly
 * and then repaints itself. Open and preview go to separate optional listeners. submit replaces
 * the whole list with a full refresh.
 */
package com.selvovel.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.ItemSearchBinding;
import com.selvovel.app.util.Img;
import com.selvovel.app.util.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results: cover, title, author line, a preview button and a heart to favour it.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.H> {

    public interface Click { void open(Book book); }

    public interface Preview { void preview(Book book); }

    private final List<Book> data = new ArrayList<>();
    private Click click;
    private Preview preview;

    public void setClick(Click c) { this.click = c; }

    public void setPreview(Preview p) { this.preview = p; }

    public void submit(List<Book> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(
                ItemSearchBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Book b = data.get(position);
        Img.load(h.binding.cover, b.cover);
        h.binding.title.setText(b.shortTitle());

        String meta = b.displayAuthor();
        // The episode count is added after a middle dot only when it is positive, so 12 episodes
        // adds " · 12 集".
        if (b.episodes > 0) meta += " · " + b.episodes + " 集";
        h.binding.meta.setText(meta);

        // The heart is painted from stored state on every bind, so a recycled row never keeps the
        // previous book's heart.
        paintFav(h, Library.get().isFav(b.id));
        // The value returned by toggleFav is taken as the new state. Only this row's heart is
        // repainted, and no adapter notification is sent.
        h.binding.action.setOnClickListener(v -> {
            boolean on = Library.get().toggleFav(b.id);
            paintFav(h, on);
        });
        h.binding.preview.setOnClickListener(v -> { if (preview != null) preview.preview(b); });
        h.binding.getRoot().setOnClickListener(v -> { if (click != null) click.open(b); });
    }

    /** One heart, two looks — filled in the accent colour when favoured, dim outline when not. */
    private void paintFav(H h, boolean on) {
        h.binding.action.setImageResource(on ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
        Context ctx = h.binding.getRoot().getContext();
        // The tint is set in both branches, so a recycled holder never keeps the other state's
        // colour.
        h.binding.action.setColorFilter(
                on ? Theme.color(ctx, R.attr.sonoraAccent)
                        : ContextCompat.getColor(ctx, R.color.text_dim));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class H extends RecyclerView.ViewHolder {
        final ItemSearchBinding binding;

        H(ItemSearchBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
