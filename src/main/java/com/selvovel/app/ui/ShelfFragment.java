/*
 * Shows one of three library lists (listening history, favorites filtered by group, or the play
 * queue), chosen by the mode and group fields that every other method reads. Tab and group taps
 * clamp and store those fields, then call style() for the chip highlights and refresh() to pull
 * the list from Library into the adapter. A left swipe on any row opens a menu to pin, remove or
 * bulk-remove, and each of these acts on the list of the current mode. In queue mode, rows can
 * also be reordered with a long-press drag that is mirrored into Library's queue. Because the
 * binding is cleared in onDestroyView, view work checks it first.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.FragmentShelfBinding;
import com.selvovel.app.ui.adapter.ShelfAdapter;

import java.util.List;

public class ShelfFragment extends Fragment implements MainActivity.Refreshable {
    private FragmentShelfBinding binding;
    private final ShelfAdapter adapter = new ShelfAdapter();
    /**
     * Group 0 means all favorites; groups 1 to 3 index GROUP_KEYS.
     */
    private int mode = 0, group = 0; // mode: 0 listening, 1 favorites, 2 queue

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        binding = FragmentShelfBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.list.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.list.setAdapter(adapter);
        adapter.setClick(new ShelfAdapter.Click() {
            @Override public void open(Book b) {
                Library.get().remember(b);
                Intent it = new Intent(getActivity(), DetailActivity.class);
                it.putExtra("bookId", b.id);
                startActivity(it);
            }

            // Resumes from the stored chapter and position, or from chapter 0 at position 0 when
            // the book has no progress.
            @Override public void play(Book b) {
                Library.Prog p = Library.get().progress(b.id);
                PlayHelper.play(requireActivity(), b, p == null ? 0 : p.ch,
                        p == null ? 0L : p.pos, true);
            }
        });
        // pickGroup ignores every mode except favorites, so a long press never clashes with the
        // queue-mode drag.
        adapter.setLongClick(this::pickGroup);
        attachGestures();
        binding.segListening.setOnClickListener(v -> setTab(0));
        binding.segFav.setOnClickListener(v -> setTab(1));
        binding.segQueue.setOnClickListener(v -> setTab(2));
        binding.grpAll.setOnClickListener(v -> setGroup(0));
        binding.grpWant.setOnClickListener(v -> setGroup(1));
        binding.grpDoing.setOnClickListener(v -> setGroup(2));
        binding.grpDone.setOnClickListener(v -> setGroup(3));
        style();
        refresh();
    }

    /**
     * Clamps the index, so setTab(5) selects the queue and setTab(-1) selects listening. The mode
     * is stored even before the view exists; onViewCreated then styles and loads with it.
     */
    public void setTab(int newMode) {
        mode = Math.max(0, Math.min(2, newMode));
        if (binding == null) return; style(); refresh();
    }

    /**
     * Clamps to 0 to 3. Unlike setTab, it has no binding check, because only chips inside the live
     * view call it.
     */
    private void setGroup(int g) { group = Math.max(0, Math.min(3, g)); style(); refresh(); }

    /**
     * Highlights the selected tab and group chips. The group row appears only in favorites mode
     * and the queue tip only in queue mode.
     */
    private void style() {
        if (binding == null) return;
        TextView[] ts = {binding.segListening, binding.segFav, binding.segQueue};
        for (int i = 0; i < ts.length; i++) {
            boolean on = i == mode;
            ts[i].setBackgroundResource(on ? R.drawable.chip_mint : R.drawable.chip);
            ts[i].setTextColor(requireContext().getColor(on ? R.color.ink : R.color.text_dim));
            ts[i].setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        binding.groupRow.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        binding.queueTip.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        TextView[] gs = {binding.grpAll, binding.grpWant, binding.grpDoing, binding.grpDone};
        for (int i = 0; i < gs.length; i++) {
            boolean on = i == group;
            gs[i].setBackgroundResource(on ? R.drawable.chip_mint : R.drawable.chip);
            gs[i].setTextColor(requireContext().getColor(on ? R.color.ink : R.color.text_dim));
            gs[i].setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * Offers the three named groups for a favorite; label i corresponds to GROUP_KEYS[i + 1].
     * Picking the second label stores "doing", refreshes the list and toasts the label.
     */
    private void pickGroup(Book b) {
        if (mode != 1) return;
        String cur = Library.get().favGroup(b.id);
        int checked = 0;
        for (int i = 0; i < GROUP_LABELS.length; i++) {
            // A book whose stored group matches none of the three keys starts with the first
            // option checked.
            if (GROUP_KEYS[i + 1].equals(cur)) checked = i;
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("《" + b.title + "》归入分组")
                .setSingleChoiceItems(GROUP_LABELS, checked, (d, which) -> {
                    Library.get().setFavGroup(b.id, GROUP_KEYS[which + 1]);
                    d.dismiss(); refresh();
                    Toast.makeText(getContext(), "已归入「" + GROUP_LABELS[which] + "」", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Reloads the current list, its count and the empty-state text for the mode. It also shows the
     * pet bubble when the listening tab is visible and the user has no books in any of the three
     * lists.
     */
    @Override public void refresh() {
        if (binding == null) return;
        Library L = Library.get();
        List<Book> list = currentList();
        adapter.submit(list);
        binding.count.setText(list.size() + " 本");
        binding.empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        if (list.isEmpty()) {
            binding.empty.setText(mode == 1 ? "这个分组还没有专辑"
                    : mode == 2 ? "待播列表是空的，去专辑页添加吧" : "还没有收听记录");
        }

        // Checks all three lists, not only the one on screen, so a user with only favorites never
        // gets the bubble.
        boolean allEmpty = L.listeningBooks().isEmpty() && L.favBooks(null).isEmpty()
                && L.queueBooks().isEmpty();
        if (mode == 0 && allEmpty && isVisible()) {
            // The flag lets the bubble appear once; it resets only when the condition stops
            // holding, for example after a tab switch or once a book is added.
            if (!emptyNotified) {
                emptyNotified = true;
                if (requireActivity() instanceof MainActivity)
                    ((MainActivity) requireActivity()).showPetBubble("还没有加入有声书哦，去发现页找找吧");
            }
        } else emptyNotified = false;
        style();
    }
    private boolean emptyNotified;

    private List<Book> currentList() {
        Library L = Library.get();
        // With group 0 it passes null, the same argument refresh uses when it checks whether any
        // favorites exist at all.
        if (mode == 1) return L.favBooks(group == 0 ? null : GROUP_KEYS[group]);
        if (mode == 2) return L.queueBooks();
        return L.listeningBooks();
    }

    private void attachGestures() {
        // getMovementFlags overrides the flags passed here: left swipe is always enabled, and
        // up/down drag only in queue mode.
        ItemTouchHelper th = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
                if (mode == 2) return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.LEFT);
                return makeMovementFlags(0, ItemTouchHelper.LEFT);
            }

            @Override public boolean isLongPressDragEnabled() { return mode == 2; }

            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                // A negative position means the holder is no longer bound to an adapter row, so
                // the move is refused.
                int from = vh.getBindingAdapterPosition(), to = target.getBindingAdapterPosition();
                if (from < 0 || to < 0) return false;
                // The adapter and Library are moved with the same indices, which stays correct
                // only because queue mode lists exactly L.queueBooks() in order.
                adapter.move(from, to);
                Library.get().moveQueue(from, to);
                return true;
            }

            @Override public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
                int pos = vh.getBindingAdapterPosition();
                Book b = adapter.bookAt(pos);
                // Rebinding the swiped row slides it back into place, so a swipe only opens the
                // menu and never removes the row by itself.
                adapter.notifyItemChanged(pos);
                if (b != null) showRowMenu(b);
            }
        });
        th.attachToRecyclerView(binding.list);
    }

    private void showRowMenu(Book b) {
        String[] opts = {"置顶", "移除", "批量管理"};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("《" + b.title + "》")
                .setItems(opts, (d, which) -> {
                    // Option 0 pins, 1 removes, and any other index opens bulk management.
                    if (which == 0) pinBook(b);
                    else if (which == 1) removeBook(b);
                    else showBatch();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Pinning is supported only in the queue and favorites; the listening tab just explains why it
     * cannot pin.
     */
    private void pinBook(Book b) {
        if (mode == 2) { Library.get().pinQueue(b.id); refresh(); Toast.makeText(getContext(), "已置顶到待播列表", Toast.LENGTH_SHORT).show(); }
        else if (mode == 1) { Library.get().pinFav(b.id); refresh(); Toast.makeText(getContext(), "已置顶收藏", Toast.LENGTH_SHORT).show(); }
        else { Toast.makeText(getContext(), "在听列表按最近收听排序，暂不支持置顶", Toast.LENGTH_SHORT).show(); }
    }

    private void removeBook(Book b) {
        removeSilently(b);
        refresh(); Toast.makeText(getContext(), "已移除", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes from the list of the current mode: toggling the queue removes the book because it
     * came from the queue list, while a favorite is toggled only after isFav confirms it, so the
     * toggle can never add one.
     */
    private void removeSilently(Book b) {
        Library L = Library.get();
        if (mode == 2) L.toggleQueue(b.id);
        else if (mode == 1) { if (L.isFav(b.id)) L.toggleFav(b.id); }
        else L.removeProgress(b.id);
    }

    /**
     * Works on a snapshot of the current list; the checked flags are written into sel by index and
     * read back when the positive button is pressed, with one refresh after all removals.
     */
    private void showBatch() {
        List<Book> list = currentList();
        if (list.isEmpty()) { Toast.makeText(getContext(), "当前列表没有可管理的专辑", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[list.size()]; boolean[] sel = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) names[i] = list.get(i).title;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("批量管理 · 共 " + list.size() + " 本")
                .setMultiChoiceItems(names, sel, (d, which, on) -> sel[which] = on)
                .setPositiveButton("移出当前列表", (d, w) -> {
                    int removed = 0;
                    // Counts only checked rows, so confirming with nothing checked removes 0 books
                    // and still refreshes.
                    for (int i = 0; i < list.size(); i++) if (sel[i]) { removeSilently(list.get(i)); removed++; }
                    refresh(); Toast.makeText(getContext(), "已移出 " + removed + " 本", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Reloading on resume picks up library changes made on other screens, such as new progress or
     * favorites.
     */
    @Override public void onResume() { super.onResume(); refresh(); }
    /**
     * Dropping the binding here is why refresh, setTab and style return early when it is null.
     */
    @Override public void onDestroyView() { super.onDestroyView(); binding = null; }

    /**
     * Index 0 is a placeholder for the all-groups chip and is never stored.
     */
    private static final String[] GROUP_KEYS = {"", "want", "doing", "done"};
    private static final String[] GROUP_LABELS = {"想听", "在听", "听完"};
}
