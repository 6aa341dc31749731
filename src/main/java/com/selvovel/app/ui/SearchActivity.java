/*
 * Runs the search screen, where one text field feeds two paths: a delayed suggestion lookup that
 * fills a dropdown, and a full search that records the query in recent history and fills the
 * result list. Each edit goes through scheduleSuggest, which keeps at most one pending lookup on
 * the shared main-thread handler. The search button, the keyboard action, a tapped suggestion, a
 * recent-search chip and a "query" intent extra all lead to search(). Tapping a result saves the
 * book in the library and opens the detail screen by id.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.ActivitySearchBinding;
import com.selvovel.app.ui.adapter.SearchAdapter;
import com.selvovel.app.util.Theme;

import java.util.List;

public class SearchActivity extends BaseActivity {
    private ActivitySearchBinding binding;
    private final SearchAdapter adapter = new SearchAdapter();
    /**
     * Bound to the main looper, so the delayed suggestion runnable and its view updates run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last scheduled lookup so the next edit can cancel it before it fires; after it has
     * run, removing it has no effect.
     */
    private Runnable pendingSuggest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        binding = ActivitySearchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.results.setLayoutManager(new LinearLayoutManager(this));
        binding.results.setAdapter(adapter);
        // The book is passed to remember() before the detail screen opens, and only its id travels
        // in the intent under "bookId".
        adapter.setClick(book -> {
            Library.get().remember(book);
            Intent it = new Intent(this, DetailActivity.class);
            it.putExtra("bookId", book.id);
            startActivity(it);
        });
        adapter.setPreview(book -> PlayHelper.preview(this, book));

        binding.back.setOnClickListener(v -> finish());
        binding.go.setOnClickListener(v -> search());
        binding.clearRecent.setOnClickListener(v -> {
            Library.get().clearRecentSearch();
            showRecent();
        });
        // Either the IME search action or a hardware Enter key starts a search; returning true
        // marks the event handled, and any other action returns false.
        binding.input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search();
                return true;
            }
            return false;
        });
        binding.input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // A null Editable becomes an empty string, which makes scheduleSuggest hide the
                // dropdown.
                scheduleSuggest(s == null ? "" : s.toString());
            }
        });

        showRecent();
        // A non-blank preset query is trimmed, placed in the field with the cursor at its end, and
        // searched at once; a missing or blank extra leaves only the recent searches on screen.
        String preset = getIntent().getStringExtra("query");
        if (preset != null && !preset.trim().isEmpty()) {
            binding.input.setText(preset.trim());
            binding.input.setSelection(preset.trim().length());
            search();
        }
    }

    /**
     * Debounces suggestion lookups. Typing "a", "ab", "abc" within 350 ms cancels the first two
     * runnables, so only "abc" is queried. A blank or whitespace-only input cancels and hides
     * instead of querying.
     */
    private void scheduleSuggest(String raw) {
        if (pendingSuggest != null) handler.removeCallbacks(pendingSuggest);
        String query = raw == null ? "" : raw.trim();
        if (query.isEmpty()) {
            hideSuggest();
            return;
        }
        // The network lookup starts only when the runnable runs; the trimmed query is captured so
        // the reply can be matched against the field later.
        pendingSuggest = () -> KuwoClient.suggest(query, new KuwoClient.Cb<List<String>>() {
            @Override public void ok(List<String> data) {
                // A reply arriving after the activity is finishing, or after the binding is gone,
                // is dropped without touching views.
                if (isFinishing() || binding == null) return;
                // Discard stale responses: only render if the input still matches.
                if (!query.equals(binding.input.getText().toString().trim())) return;
                showSuggest(data);
            }
        });
        handler.postDelayed(pendingSuggest, 350);
    }

    /**
     * Rebuilds the dropdown from scratch on every reply; a null or empty list leaves it hidden.
     */
    private void showSuggest(List<String> data) {
        binding.suggestBox.removeAllViews();
        if (data == null || data.isEmpty()) {
            binding.suggestBox.setVisibility(View.GONE);
            return;
        }
        binding.suggestBox.setVisibility(View.VISIBLE);
        for (String s : data) {
            TextView v = new TextView(this);
            v.setText(s);
            v.setTextSize(13);
            v.setTextColor(getColor(R.color.text));
            v.setSingleLine(true);
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setPadding(dp(12), dp(10), dp(12), dp(10));
            // Choosing a suggestion copies it into the field, closes the dropdown and runs a full
            // search for that exact text.
            v.setOnClickListener(view -> {
                binding.input.setText(s);
                binding.input.setSelection(s.length());
                hideSuggest();
                search();
            });
            binding.suggestBox.addView(v);
        }
    }

    private void hideSuggest() {
        if (binding == null) return;
        // A lookup still waiting (the field was just set by a chip or suggestion) would reopen it.
        if (pendingSuggest != null) handler.removeCallbacks(pendingSuggest);
        binding.suggestBox.removeAllViews();
        binding.suggestBox.setVisibility(View.GONE);
    }

    /**
     * Lays recent searches out three chips per row: with 7 entries, i = 0, 3 and 6 start new rows,
     * giving rows of 3, 3 and 1. An empty history hides the whole section and adds nothing.
     */
    private void showRecent() {
        List<String> recent = Library.get().recentSearch();
        binding.recentRow.removeAllViews();
        binding.recentWrap.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
        if (recent.isEmpty()) return;
        LinearLayout row = null;
        for (int i = 0; i < recent.size(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = dp(8);
                row.setLayoutParams(rp);
                binding.recentRow.addView(row);
            }
            TextView chip = new TextView(this);
            chip.setText(recent.get(i));
            chip.setTextSize(12);
            chip.setTextColor(getColor(R.color.text));
            chip.setBackgroundResource(R.drawable.chip);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            chip.setSingleLine(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            chip.setOnClickListener(v -> {
                binding.input.setText(chip.getText());
                binding.input.setSelection(binding.input.getText().length());
                search();
            });
            // The row is created when i is 0, so it is always set by the time a chip is added.
            if (row != null) row.addView(chip);
        }
    }

    /**
     * An empty trimmed query only shows a toast and changes nothing else. Otherwise the keyboard
     * and dropdown close, the query is saved to recent searches before any reply, and the loading
     * state replaces the recent and hint views.
     */
    private void search() {
        String q = binding.input.getText().toString().trim();
        if (q.isEmpty()) {
            Toast.makeText(this, "输入书名或主播试试", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        hideSuggest();
        // Saved before the request runs, so searches that fail or find nothing still appear in
        // history.
        Library.get().addRecentSearch(q);
        binding.loading.setVisibility(View.VISIBLE);
        binding.status.setVisibility(View.GONE);
        binding.recentWrap.setVisibility(View.GONE);
        binding.hint.setVisibility(View.GONE);
        // On success the spinner hides and the list is replaced, with the status line shown only
        // when the reply is null or empty. On failure the adapter receives null and the status
        // line shows the failure message.
        BookSource.search(q, new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                binding.loading.setVisibility(View.GONE);
                adapter.submit(data);
                if (data == null || data.isEmpty()) {
                    binding.status.setVisibility(View.VISIBLE);
                    binding.status.setText("没有找到相关专辑");
                }
            }

            @Override public void fail(String msg) {
                binding.loading.setVisibility(View.GONE);
                adapter.submit(null);
                binding.status.setVisibility(View.VISIBLE);
                binding.status.setText(msg);
            }
        });
    }

    /**
     * Clearing focus after hiding the keyboard keeps the field from looking active once results
     * are showing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(binding.input.getWindowToken(), 0);
        binding.input.clearFocus();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(14) is 38.5 and
     * becomes 39.
     */
    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
