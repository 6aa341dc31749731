/*
 * Binds books into grid cards, either replacing every row with submit or adding a page at the end
 * with append, and reports taps through an optional Click listener. Each bind fills the cover,
 * title, an episode count or author line, a description with markup removed and a play count, and
 * hides the text views that come out empty. A tap on the card or the cover opens the book, and a
 * long press on the cover gives haptic feedback and asks to play it.
 */
package com.selvovel.app.ui.adapter;

import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.data.Book;
import com.selvovel.app.databinding.ItemBookGridBinding;
import com.selvovel.app.util.Img;

import java.util.ArrayList;
import java.util.List;

/** Grid of book cards: cover on top, text lines below. */
public class BookGridAdapter extends RecyclerView.Adapter<BookGridAdapter.H> {

    public interface Click {
        void open(Book book);

        void play(Book book);
    }

    private final List<Book> data = new ArrayList<>();
    private Click click;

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
     * Only the new range is notified, starting at the old size, so existing cards are not rebound.
     * With 20 rows and 10 new ones, positions 20 to 29 are inserted. Null or empty input returns
     * without any notification.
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
                ItemBookGridBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Book b = data.get(position);
        Img.load(h.binding.cover, b.cover);
        h.binding.title.setText(b.shortTitle());
        h.binding.meta.setText(
                b.episodes > 0 ? "共 " + b.episodes + " 集" : b.displayAuthor());

        String desc = clean(b.desc);
        // Visibility is set on every bind because holders are recycled, so a card that showed a
        // description hides it again for a book without one.
        h.binding.desc.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        h.binding.desc.setText(desc);

        String plays = cleanPlays(b.plays);
        h.binding.plays.setVisibility(plays.isEmpty() ? View.GONE : View.VISIBLE);
        h.binding.plays.setText(plays.isEmpty() ? "" : plays + " 播放");

        h.binding.getRoot()
                .setOnClickListener(
                        v -> {
                            if (click != null) {
                                click.open(b);
                            }
                        });
        h.binding.cover.setOnClickListener(
                v -> {
                    if (click != null) {
                        click.open(b);
                    }
                });
        h.binding.cover.setOnLongClickListener(
                v -> {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (click != null) {
                        click.play(b);
                    }
                    return true;
                });
    }

    /**
     * Each tag becomes a space, non-breaking-space entities become spaces, runs of whitespace
     * collapse to one and the ends are trimmed, so "<p>Hi&nbsp;&nbsp;there</p>" gives "Hi there".
     * Null gives an empty string, which hides the description.
     */
    private String clean(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * A null, blank or "0" count becomes empty so the plays line is hidden. Any other text is kept
     * after trimming, so " 350 " shows as "350".
     */
    private String cleanPlays(String plays) {
        if (plays == null) {
            return "";
        }
        String p = plays.trim();
        if (p.isEmpty() || "0".equals(p)) {
            return "";
        }
        return p;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class H extends RecyclerView.ViewHolder {
        final ItemBookGridBinding binding;

        H(ItemBookGridBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
