/*
 * Lists chapters as numbered rows with a title and a duration, and highlights the row at the index
 * passed to submit. A tap passes the row's position and chapter to the optional Click listener.
 * Moving the highlight needs another submit with the new index.
 */
package com.selvovel.app.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.R;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.databinding.ItemChapterBinding;
import com.selvovel.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

/** Chapter rows; the current chapter is highlighted. */
public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.H> {

    public interface Click { void pick(int i, Chapter ch); }

    private final List<Chapter> data = new ArrayList<>();
    private Click click;
    /**
     * Index of the highlighted row. The default of -1 matches no position, so nothing is lit.
     */
    private int current = -1;

    public void setClick(Click c) { this.click = c; }

    public void submit(List<Chapter> items, int current) {
        data.clear();
        if (items != null) data.addAll(items);
        this.current = current;
        notifyDataSetChanged();
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(ItemChapterBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        Chapter c = data.get(position);
        h.binding.no.setText(String.valueOf(c.no));
        h.binding.title.setText(c.title);
        // The duration is taken as seconds and scaled to milliseconds for Fmt.time, so 95 becomes
        // 95000. Zero or less leaves the field blank.
        h.binding.dur.setText(c.dur > 0L ? Fmt.time(c.dur * 1000L) : "");
        // The download marker is hidden on every bind, whatever the chapter.
        h.binding.dl.setVisibility(View.GONE);

        boolean on = position == current;
        // Title colour and badge are both set in each branch, so a recycled row loses the
        // highlight when it is no longer current.
        h.binding.title.setTextColor(Color.parseColor(on ? "#D8FF4F" : "#F1F5E9"));
        h.binding.no.setBackgroundResource(on ? R.drawable.badge_mint_soft : R.drawable.circle_glass);

        h.binding.getRoot().setOnClickListener(v -> { if (click != null) click.pick(position, c); });
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class H extends RecyclerView.ViewHolder {
        final ItemChapterBinding binding;

        H(ItemChapterBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
