/*
 * Shows genres as chips and highlights the chip whose id equals the current id passed to submit. A
 * tap hands the genre to the optional Click listener. The adapter never moves the highlight
 * itself, so the caller must submit again with the new id.
 */
package com.selvovel.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvovel.app.R;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.databinding.ItemCatChipBinding;

import java.util.ArrayList;
import java.util.List;

/** Category chips; the current one is highlighted. */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.H> {

    public interface Click { void pick(KuwoClient.Genre genre); }

    private final List<KuwoClient.Genre> data = new ArrayList<>();
    private Click click;
    private String currentId = "";

    public void setClick(Click c) { this.click = c; }

    public void submit(List<KuwoClient.Genre> items, String current) {
        data.clear();
        if (items != null) data.addAll(items);
        // A null current id is stored as empty, so the equals call in bind always gets a non-null
        // argument.
        this.currentId = current == null ? "" : current;
        notifyDataSetChanged();
    }

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        return new H(ItemCatChipBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(H h, int position) {
        KuwoClient.Genre g = data.get(position);
        TextView chip = h.binding.getRoot();
        chip.setText(g.name);
        boolean on = g.id.equals(currentId);
        // Both the background and the text colour are set on every bind, so a recycled chip that
        // was highlighted goes back to the plain look.
        chip.setBackgroundResource(on ? R.drawable.chip_mint : R.drawable.chip);
        chip.setTextColor(ContextCompat.getColor(
                chip.getContext(), on ? R.color.ink : R.color.text_dim));
        chip.setOnClickListener(v -> { if (click != null) click.pick(g); });
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class H extends RecyclerView.ViewHolder {
        final ItemCatChipBinding binding;

        H(ItemCatChipBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
