/*
 * Builds the home screen: a rotating "hero" card, horizontal continue and recommendation rails, a
 * two-column feature grid, a ranking list, genre chips and a weather chip. A book list from
 * BookSource.home (or the copy cached in Library) becomes the shared feed; renderFeed slices it
 * into hero, rails and grid, and the scroll listeners top up the rail and grid from the same feed.
 * Listening progress, favourites and daily goal come from Library through refresh(). A main-thread
 * handler advances the hero every 8 seconds until onDestroyView. Every network callback checks the
 * binding first, because it can arrive after the view is gone.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.data.WeatherClient;
import com.selvovel.app.databinding.FragmentHomeBinding;
import com.selvovel.app.databinding.ItemRankBinding;
import com.selvovel.app.ui.adapter.BookGridAdapter;
import com.selvovel.app.ui.adapter.BookRailAdapter;
import com.selvovel.app.util.Fmt;
import com.selvovel.app.util.Img;
import com.selvovel.app.util.Theme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Implements MainActivity.Refreshable so the host activity can ask it to redraw the Library-backed
 * parts of the screen.
 */
public class HomeFragment extends Fragment implements MainActivity.Refreshable {

    /**
     * View binding; set in onCreateView and cleared in onDestroyView, so every callback that can
     * outlive the view checks it for null before touching views.
     */
    private FragmentHomeBinding b;
    private final BookRailAdapter continueAdapter = new BookRailAdapter();
    private final BookRailAdapter recoAdapter = new BookRailAdapter();
    private final BookGridAdapter featureAdapter = new BookGridAdapter();
    /**
     * Last book list passed to renderFeed; the hero reads from it, and both append methods draw
     * their extra items from it.
     */
    private final List<Book> feed = new ArrayList<>();

    /**
     * Index of the book shown on the hero card. Readers take it modulo feed.size() so a stale
     * value never indexes past the list.
     */
    private int heroPos;
    /**
     * Generation counter for hero transitions. stepHero captures it, and paintHero bumps it, so a
     * delayed content swap only runs when no newer step or full repaint came after it.
     */
    private int heroSeq;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle s) {
        b = FragmentHomeBinding.inflate(inf, c, false);
        return b.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);

        b.continueRail.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        b.continueRail.setAdapter(continueAdapter);
        b.continueRail.setHasFixedSize(true);
        // A cache of 8 off-screen item views and no item animator on each list; together with
        // appended batches of 8, this keeps scrolling from rebinding or animating rows.
        b.continueRail.setItemViewCacheSize(8);
        b.continueRail.setItemAnimator(null);

        b.recoRail.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        b.recoRail.setAdapter(recoAdapter);
        b.recoRail.setHasFixedSize(true);
        b.recoRail.setItemViewCacheSize(8);
        b.recoRail.setItemAnimator(null);

        b.featureGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));
        b.featureGrid.setAdapter(featureAdapter);
        // The grid sits inside the outer NestedScrollView, which does the scrolling; the
        // bottom-distance listener on that scroll view, not the grid, triggers loading more.
        b.featureGrid.setNestedScrollingEnabled(false);
        b.featureGrid.setItemViewCacheSize(8);
        b.featureGrid.setItemAnimator(null);

        b.recoRail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only forward scrolls can bring the tail into view. With 12 items, appending
                // starts once position 9 or later is the last visible one.
                if (dx <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                if (lm.findLastVisibleItemPosition() >= recoAdapter.getItemCount() - 3) {
                    appendMoreReco();
                }
            }
        });
        b.scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (sv, sx, sy, osx, osy) -> {
            View child = sv.getChildAt(0);
            if (child == null) return;
            // Pixels left below the viewport. Example: child 3000, viewport 1800 and scrollY 800
            // leave 400, which is within dp(160) = 440 at density 2.75, so the grid grows.
            int remain = child.getMeasuredHeight() - (sv.getHeight() + sy);
            if (remain <= dp(160)) {
                appendMoreFeature();
            }
        });

        b.refresh.setColorSchemeColors(Theme.color(requireContext(), R.attr.sonoraAccent));
        // Pull-to-refresh reloads local state, forces a weather fetch, then requests fresh remote
        // lists; the spinner is stopped in loadRemote's home callbacks.
        b.refresh.setOnRefreshListener(() -> {
            refresh();
            loadWeather(true);
            loadRemote();
        });

        // Rail subtitle: with saved progress it shows p.ch plus one (ch 4 gives 5); without
        // progress it falls back to the author.
        continueAdapter.setMeta(book -> {
            Library.Prog p = Library.get().progress(book.id);
            if (p == null) return book.displayAuthor();
            return "上次听到第 " + (p.ch + 1) + " 集";
        });
        continueAdapter.setClick(new BookRailAdapter.Click() {
            @Override public void open(Book book) { openDetail(book); }
            // The continue rail resumes from saved progress through PlayHelper.resume, while the
            // other rails and the grid start at 0.
            @Override public void play(Book book) { PlayHelper.resume(requireActivity(), book); }
        });
        recoAdapter.setClick(new BookRailAdapter.Click() {
            @Override public void open(Book book) { openDetail(book); }
            @Override public void play(Book book) { PlayHelper.play(requireActivity(), book, 0, true); }
        });
        featureAdapter.setClick(new BookGridAdapter.Click() {
            @Override public void open(Book book) { openDetail(book); }
            @Override public void play(Book book) { PlayHelper.play(requireActivity(), book, 0, true); }
        });

        b.heroPlay.setOnClickListener(vv -> {
            // heroPos modulo feed size guards against an index left over from a longer list.
            if (!feed.isEmpty()) PlayHelper.play(requireActivity(), feed.get(heroPos % feed.size()), 0, true);
        });
        b.heroDetail.setOnClickListener(vv -> {
            if (!feed.isEmpty()) openDetail(feed.get(heroPos % feed.size()));
        });
        bindHeroSwipe();
        // A large camera distance, scaled by screen density, flattens the perspective of the
        // sleeve's rotationY flips so the card doesn't look stretched at steep angles.
        b.heroSleeve.setCameraDistance(getResources().getDisplayMetrics().density * 9000f);
        // Adds only a press-scale animation; the touch listener returns false, so the click
        // listeners set below still fire.
        pressFeedback(b.dockContinue, b.dockGoal);

        b.btnSearch.setOnClickListener(vv -> startActivity(new Intent(getActivity(), SearchActivity.class)));
        b.sceneSleep.setOnClickListener(vv -> searchScene("助眠"));
        b.sceneCommute.setOnClickListener(vv -> searchScene("悬疑"));
        b.sceneFocus.setOnClickListener(vv -> searchScene("历史"));
        b.sceneNight.setOnClickListener(vv -> searchScene("武侠"));
        b.btnHistory.setOnClickListener(vv -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openShelfTab(0);
        });

        b.dockContinue.setOnClickListener(vv -> {
            Book book = Library.get().continueBook();
            if (book == null) {
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openShelfTab(0);
                return;
            }
            Library.Prog p = Library.get().progress(book.id);
            // Resumes at the saved p.ch and p.pos, or at 0 and 0L when the book has no progress
            // record.
            PlayHelper.play(requireActivity(), book, p != null ? p.ch : 0, p == null ? 0L : p.pos, true);
        });
        b.dockGoal.setOnClickListener(vv -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).switchTab(3);
        });
        b.dockFav.setOnClickListener(vv -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openShelfTab(1);
        });
        b.continueAll.setOnClickListener(vv -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openShelfTab(0);
        });
        b.rankAll.setOnClickListener(vv -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openDiscover(null);
        });
        b.recoAll.setOnClickListener(vv -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openDiscover(null);
        });
        b.heroWave.setPlaying(false);

        b.greet.setText(greeting());

        b.weatherChip.setOnClickListener(vv -> showWeather(true));
        b.weatherChip.setOnLongClickListener(vv -> {
            editWeatherCity();
            return true;
        });
        loadWeather(false);

        // Shows the last saved home list at once, so the screen isn't empty while loadRemote waits
        // for the network.
        List<Book> cached = Library.get().homeBooks();
        if (!cached.isEmpty()) renderFeed(cached);

        refresh();
        loadRemote();

        // The handler is a fragment field and outlives the view, so pending ticks are removed
        // before posting; otherwise a recreated view would run two 8-second loops.
        heroHandler.removeCallbacks(heroTick);
        heroHandler.postDelayed(heroTick, 8000L);
    }

    private String greeting() {
        // Picks the greeting by hour of day, with cutoffs at 5, 11, 14 and 18; for example 13:30
        // falls in the "< 14" bucket.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 5) return "深夜好";
        if (h < 11) return "早上好";
        if (h < 14) return "午安";
        if (h < 18) return "下午好";
        return "晚上好";
    }

    /**
     * Starts three independent requests: home feed, rankings and genre channels. Each result is
     * applied on its own, and any of them can arrive after onDestroyView, hence the binding
     * checks.
     */
    private void loadRemote() {
        BookSource.home(new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (b == null) return;
                b.refresh.setRefreshing(false);
                if (data == null || data.isEmpty()) return;
                // A non-empty result is saved to Library first, so the next onViewCreated can
                // render it from homeBooks() before any network reply. Empty or null data leaves
                // the current feed alone.
                Library.get().saveHome(data);
                renderFeed(data);
            }
            @Override public void fail(String msg) {
                if (b == null) return;
                b.refresh.setRefreshing(false);
                // An error is only shown when nothing is on screen; if cached books are already
                // shown, a failed refresh stays silent.
                if (feed.isEmpty()) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        BookSource.rankings(new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> data) {
                if (b == null) return;
                renderRanks(data);
            }
        });
        KuwoClient.channels(new KuwoClient.Cb<List<KuwoClient.Genre>>() {
            @Override public void ok(List<KuwoClient.Genre> data) {
                if (b == null || getContext() == null) return;
                renderGenres(data);
            }
        });
    }

    private void renderFeed(List<Book> list) {
        feed.clear();
        feed.addAll(list);
        // Resets the hero to the first book before painting; paintHero indexes feed directly
        // without a modulo, so this reset must come first.
        heroPos = 0;
        paintHero();
        // Slices the list by position: index 0 is the hero, indexes 5 to 25 feed the
        // recommendation pool, and 26 to 33 the grid. With 30 books, 21 candidates are shuffled
        // and trimmed to 12, and the grid gets 4. With 4 books, both ranges are empty.
        int from = Math.min(5, list.size());
        int to = Math.min(26, list.size());
        List<Book> picks = from < to ? new ArrayList<>(list.subList(from, to)) : new ArrayList<>();
        // Seeding Random with the hash of Fmt.dayKey(0) makes the shuffle repeat for as long as
        // that key returns the same string, so refreshes show the same order.
        Random r = new Random(Fmt.dayKey(0).hashCode());
        Collections.shuffle(picks, r);
        if (picks.size() > 12) picks = new ArrayList<>(picks.subList(0, 12));
        recoAdapter.submit(picks);
        int fFrom = Math.min(26, list.size());
        int fTo = Math.min(34, list.size());
        List<Book> feature = fFrom < fTo ? new ArrayList<>(list.subList(fFrom, fTo)) : new ArrayList<>();
        featureAdapter.submit(feature);
        // Redraws the Library-backed parts as well, since a new feed can change what continueBook
        // and the counters show.
        refresh();
    }

    private void appendMoreReco() {
        // Does nothing before the first renderFeed, and caps the rail at 40 items so endless
        // scrolling has an upper bound.
        if (feed.isEmpty() || recoAdapter.getItemCount() == 0) return;
        if (recoAdapter.getItemCount() >= 40) return;
        List<Book> pool = new ArrayList<>(feed);
        Set<String> shown = new HashSet<>();
        for (Book x : recoAdapter.items()) shown.add(x.id);
        List<Book> fresh = new ArrayList<>();
        for (Book x : pool) if (!shown.contains(x.id)) fresh.add(x);
        if (fresh.isEmpty()) fresh.addAll(pool);
        // Unlike renderFeed's day seed, this uses a time-based seed so each batch of up to 8
        // differs.
        Collections.shuffle(fresh, new Random(System.nanoTime()));
        recoAdapter.append(new ArrayList<>(fresh.subList(0, Math.min(8, fresh.size()))));
    }

    private void appendMoreFeature() {
        // Same as appendMoreReco but for the grid: no action until it has content, and a 40-item
        // cap, with batches of up to 8 unseen books.
        if (feed.isEmpty() || featureAdapter.getItemCount() == 0) return;
        if (featureAdapter.getItemCount() >= 40) return;
        List<Book> pool = new ArrayList<>(feed);
        Set<String> shown = new HashSet<>();
        for (Book x : featureAdapter.items()) shown.add(x.id);
        List<Book> fresh = new ArrayList<>();
        for (Book x : pool) if (!shown.contains(x.id)) fresh.add(x);
        if (fresh.isEmpty()) fresh.addAll(pool);
        Collections.shuffle(fresh, new Random(System.nanoTime()));
        featureAdapter.append(new ArrayList<>(fresh.subList(0, Math.min(8, fresh.size()))));
    }

    private final Handler heroHandler = new Handler(Looper.getMainLooper());
    /**
     * Auto-advance loop. It skips a step while the fragment isn't resumed, there is only one book,
     * or the hero card has scrolled out of view (scrollY past its bottom). It always reposts
     * itself, so it stops only through removeCallbacks.
     */
    private final Runnable heroTick = new Runnable() {
        @Override public void run() {
            if (b != null && isResumed() && feed.size() > 1
                    && b.scroll.getScrollY() < b.heroCard.getBottom()) {
                cycleHero();
            }
            heroHandler.postDelayed(this, 8000);
        }
    };

    private void cycleHero() { stepHero(1); }

    /**
     * A swipe steps the hero, then pushes the next auto-advance to 12 seconds so it doesn't flip
     * again just after the user moved it.
     */
    private void manualHero(int dir) {
        stepHero(dir);
        heroHandler.removeCallbacks(heroTick);
        heroHandler.postDelayed(heroTick, 12000);
    }

    /**
     * Touch handling for the hero card. A single tap advances, a double tap toggles the favourite,
     * and a horizontal drag tilts the sleeve and slides the disc. On release the drag commits to a
     * step or springs back. The float and boolean arrays hold mutable state for the lambda.
     */
    private void bindHeroSwipe() {
        final GestureDetector gestures = new GestureDetector(requireContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { cycleHero(); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { toggleHeroFav(); return true; }
        });
        final float[] down = new float[2];
        final boolean[] dragging = new boolean[1];
        b.heroCard.setClickable(true);
        b.heroCard.setOnTouchListener((v, e) -> {
            // The gesture detector gets every event first, so tap and double-tap detection work
            // even when a drag takes over.
            gestures.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = e.getX(); down[1] = e.getY(); dragging[0] = false;
                    v.animate().scaleX(0.985f).scaleY(0.985f).setDuration(110).start();
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - down[0], dy = e.getY() - down[1];
                    // A drag starts once horizontal travel passes 20dp and is more than 1.2 times
                    // the vertical travel, so mostly vertical moves still scroll the page.
                    if (!dragging[0] && Math.abs(dx) > dp(20) && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                        dragging[0] = true;
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        // Stops the parent scroll view from taking over the touch stream once a
                        // horizontal drag has begun.
                        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging[0]) {
                        // Tilt follows 0.32 degrees per pixel, clamped to ±22; a 50px drag tilts
                        // 16 degrees. The disc moves the other way at 0.34 per pixel, clamped from
                        // -14dp to 26dp around its 44dp rest offset.
                        float tilt = Math.max(-22f, Math.min(22f, dx * 0.32f));
                        b.heroSleeve.setRotationY(tilt);
                        float shift = Math.max(-dp(14), Math.min(dp(26), -dx * 0.34f));
                        b.heroDisc.setTranslationX(dp(44) + shift);
                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    if (dragging[0]) {
                        float dx = e.getX() - down[0];
                        // More than 38dp to the left goes to the next book and more than 38dp to
                        // the right to the previous one; shorter drags animate sleeve and disc
                        // back to rest.
                        if (dx < -dp(38)) manualHero(1);
                        else if (dx > dp(38)) manualHero(-1);
                        else {
                            b.heroSleeve.animate().rotationY(0f).setDuration(170).start();
                            b.heroDisc.animate().translationX(dp(44)).setDuration(210).start();
                        }
                        dragging[0] = false; return true;
                    }
                    return false;
                // A cancelled gesture never commits a step; it only restores the scale and, after
                // a drag, the rest pose.
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    if (dragging[0]) {
                        b.heroSleeve.animate().rotationY(0f).setDuration(170).start();
                        b.heroDisc.animate().translationX(dp(44)).setDuration(210).start();
                    }
                    dragging[0] = false; return false;
                default: return false;
            }
        });
    }

    private void toggleHeroFav() {
        if (b == null || feed.isEmpty()) return;
        Book h = feed.get(heroPos % feed.size());
        // Library.toggleFav returns the new state, which picks the haptic type and the message,
        // then the badge is repainted with the pop-in animation.
        boolean on = Library.get().toggleFav(h.id);
        b.heroCard.performHapticFeedback(on ? android.view.HapticFeedbackConstants.LONG_PRESS
                : android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        Toast.makeText(getContext(), on ? "已收藏《" + h.title + "》" : "已取消收藏",
                Toast.LENGTH_SHORT).show();
        paintHeroFav(true);
    }

    private void paintHeroFav(boolean animated) {
        if (b == null || feed.isEmpty()) return;
        Book h = feed.get(heroPos % feed.size());
        boolean fav = Library.get().isFav(h.id);
        // Cancels any running pop-in first, so a quick untoggle doesn't leave the badge
        // half-scaled or let a later animation end fade it back in.
        b.heroFavBadge.animate().cancel();
        if (!fav) { b.heroFavBadge.setVisibility(View.GONE); return; }
        b.heroFavBadge.setVisibility(View.VISIBLE);
        if (animated) {
            b.heroFavBadge.setAlpha(0f);
            b.heroFavBadge.setScaleX(0.2f);
            b.heroFavBadge.setScaleY(0.2f);
            b.heroFavBadge.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(1.7f)).start();
        } else {
            b.heroFavBadge.setAlpha(1f);
            b.heroFavBadge.setScaleX(1f);
            b.heroFavBadge.setScaleY(1f);
        }
    }

    /**
     * The listener returns false, so it only adds a press animation and the views' own click
     * handling stays in place.
     */
    private void pressFeedback(@NonNull View... views) {
        for (View v : views) {
            v.setOnTouchListener((vv, e) -> {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) {
                    vv.animate().scaleX(0.97f).scaleY(0.97f).setDuration(100).start();
                } else if (a == MotionEvent.ACTION_UP
                        || a == MotionEvent.ACTION_CANCEL) {
                    vv.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                }
                return false;
            });
        }
    }

    private void stepHero(int dir) {
        if (feed.size() < 2 || b == null) return;
        // Wraps in both directions by adding feed.size() before the modulo. With 5 books, heroPos
        // 0 and dir -1 gives (0 - 1 + 5) % 5 = 4.
        heroPos = (heroPos + dir + feed.size()) % feed.size();
        Book h = feed.get(heroPos);
        final float sign = dir > 0 ? 1f : -1f;

        // Phase one (190 ms): the disc slides out, text fades, and the sleeve turns 84 degrees
        // toward the step direction. The content swap is posted for the same 190 ms.
        b.heroDisc.kick();
        b.heroDisc.animate().cancel();
        b.heroDisc.animate().translationX(dp(56)).setDuration(190).start();
        b.heroTitle.animate().cancel();
        b.heroTitle.animate().alpha(0f).setDuration(90).start();
        b.heroMeta.animate().cancel();
        b.heroMeta.animate().alpha(0f).setDuration(90).start();

        // Captured generation: if another step or paintHero runs before the delay ends, heroSeq
        // moves on and this swap is skipped. Only the latest target is drawn.
        final int seq = ++heroSeq;
        b.heroSleeve.animate().cancel();
        b.heroSleeve.animate().rotationY(84f * sign)
                .translationX(dp(-34) + dp(-7) * sign)
                .setDuration(190).start();

        b.heroCard.postDelayed(() -> {
            if (b == null || seq != heroSeq) return;
            b.heroCover.animate().cancel();
            b.heroCoverNext.animate().cancel();
            Img.load(b.heroCover, h.cover);
            b.heroCover.setAlpha(1f);
            b.heroCoverNext.setAlpha(0f);
            b.heroDisc.setCover(h.cover);
            applyHeroText(h);

            Img.load(b.heroBackdrop, h.cover);
            b.heroBackdrop.animate().cancel();
            b.heroBackdrop.setAlpha(0f);
            b.heroBackdrop.animate().alpha(0.22f).setDuration(300).start();

            // Phase two starts the sleeve at the mirrored -84 degrees and turns it back to 0, so
            // the new cover appears to come from the other side. Title and meta fade in with
            // staggered delays.
            b.heroSleeve.setRotationY(-84f * sign);
            b.heroSleeve.animate().rotationY(0f).translationX(dp(-34))
                    .setDuration(280).start();

            b.heroTitle.setAlpha(0f);
            b.heroTitle.setTranslationY(dp(14));
            b.heroTitle.animate().alpha(1f).translationY(0f)
                    .setDuration(320).setStartDelay(110).start();
            b.heroMeta.setAlpha(0f);
            b.heroMeta.animate().alpha(1f).setDuration(320).setStartDelay(170).start();

            b.heroDisc.animate().translationX(dp(44)).setDuration(330).start();
        }, 190);
    }

    /**
     * Paints the hero at once, with no transition. It bumps heroSeq to void any pending stepHero
     * swap, cancels all running animations, and resets every transform to the rest pose used by
     * the swipe and step code.
     */
    private void paintHero() {
        if (b == null || feed.isEmpty()) return;
        heroSeq++;
        Book h = feed.get(heroPos);
        b.heroCover.animate().cancel();
        b.heroCoverNext.animate().cancel();
        b.heroSleeve.animate().cancel();
        b.heroDisc.animate().cancel();
        b.heroTitle.animate().cancel();
        b.heroMeta.animate().cancel();
        b.heroBackdrop.animate().cancel();
        Img.load(b.heroCover, h.cover);
        b.heroCover.setAlpha(1f);
        b.heroCoverNext.setAlpha(0f);
        b.heroDisc.setCover(h.cover);
        b.heroSleeve.setRotationY(0f);
        b.heroSleeve.setRotation(-4f);
        b.heroSleeve.setTranslationX(dp(-34));
        b.heroSleeve.setScaleX(1f);
        b.heroSleeve.setScaleY(1f);
        b.heroDisc.setTranslationX(dp(44));
        b.heroDisc.setAlpha(1f);
        Img.load(b.heroBackdrop, h.cover);
        b.heroBackdrop.setAlpha(0.22f);
        b.heroTitle.setAlpha(1f);
        b.heroTitle.setTranslationY(0f);
        b.heroMeta.setAlpha(1f);
        applyHeroText(h);
    }

    private void applyHeroText(Book h) {
        b.heroTitle.setText(h.shortTitle());
        String meta = h.displayAuthor();
        // Meta reads "genre · author · N", leaving out the genre when empty and the count when
        // episodes is 0 or less.
        if (h.genre != null && !h.genre.isEmpty()) meta = h.genre + " · " + meta;
        if (h.episodes > 0) meta += " · " + h.episodes + " 集";
        b.heroMeta.setText(meta);
        // Position label is 1-based and zero-padded; heroPos 2 in a 12-book feed shows "03 / 12".
        b.heroIndex.setText(String.format(Locale.US, "%02d / %02d", heroPos + 1, feed.size()));

        String sub = h.subtitle == null ? "" : h.subtitle.trim();
        // Trimmed subtitles longer than 16 characters are cut to 16 plus an ellipsis; a null or
        // blank subtitle falls back to the fixed sticker text.
        if (sub.length() > 16) sub = sub.substring(0, 16) + "…";
        b.heroSticker.setText(sub.isEmpty() ? "今夜 · 适合闭眼听" : sub);
        paintHeroFav(false);
    }

    private void openDetail(Book book) {
        // Passes the book to Library.remember before starting DetailActivity, which only receives
        // the id in the "bookId" extra.
        Library.get().remember(book);
        Intent i = new Intent(getActivity(), DetailActivity.class);
        i.putExtra("bookId", book.id);
        startActivity(i);
    }

    /**
     * Rebuilds up to five rows from scratch on each call; the first three indexes use the accent
     * colour, the rest the dim text colour.
     */
    private void renderRanks(List<Book> list) {
        b.rankList.removeAllViews();
        int n = Math.min(5, list.size());
        for (int i = 0; i < n; i++) {
            Book book = list.get(i);
            ItemRankBinding row = ItemRankBinding.inflate(getLayoutInflater(), b.rankList, false);
            row.index.setText(String.format(Locale.US, "%02d", i + 1));
            row.index.setTextColor(i < 3 ? Theme.color(requireContext(), R.attr.sonoraAccent)
                    : requireContext().getColor(R.color.text_dim));
            Img.load(row.cover, book.cover);
            row.title.setText(book.title);
            String meta = book.displayAuthor();
            if (book.episodes > 0) meta += " · " + book.episodes + " 集";
            row.meta.setText(meta);
            row.plays.setText(book.plays + " 播放");
            row.getRoot().setOnClickListener(vv -> openDetail(book));
            b.rankList.addView(row.getRoot());
        }
    }

    /**
     * Adds at most eight chips, each opening MainActivity's discover screen filtered by that
     * genre's id.
     */
    private void renderGenres(List<KuwoClient.Genre> genres) {
        b.genreRow.removeAllViews();
        int n = Math.min(8, genres.size());
        for (int i = 0; i < n; i++) {
            KuwoClient.Genre g = genres.get(i);
            TextView chip = new TextView(requireContext());
            chip.setText(g.name);
            chip.setTextSize(12);
            chip.setTextColor(requireContext().getColor(R.color.text));
            chip.setBackgroundResource(R.drawable.chip);
            int px = dp(15), py = dp(8);
            chip.setPadding(px, py, px, py);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            chip.setOnClickListener(vv -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openDiscover(g.id);
                }
            });
            b.genreRow.addView(chip);
        }
    }

    private AlertDialog weatherDialog;
    private LinearLayout weatherBox;
    /**
     * Set while a dialog-driven weather request is in flight, so repeated taps on Refresh don't
     * start overlapping loads.
     */
    private boolean weatherRefreshing;

    /**
     * Paints any cached weather first, then asks WeatherClient for a fresh one. If Library is null
     * it uses automatic location with empty province and city.
     */
    private void loadWeather(boolean force) {
        WeatherClient.Weather cached = WeatherClient.cached();
        if (cached != null) paintWeatherChip(cached);
        Library lib = Library.get();
        boolean auto = lib == null || lib.weatherAuto;
        String prov = lib == null ? "" : lib.weatherProvince;
        String city = lib == null ? "" : lib.weatherCity;
        WeatherClient.load(prov, city, auto, force, new WeatherClient.Cb() {
            @Override public void ok(WeatherClient.Weather w) {
                if (b == null) return;
                paintWeatherChip(w);
            }
            @Override public void fail(String msg) {
                if (b == null) return;
                // The placeholder text appears only when the chip isn't visible yet, so a failed
                // refresh never overwrites a chip that already shows data.
                if (b.weatherChip.getVisibility() != View.VISIBLE) {
                    b.weatherChip.setText("☁ 天气");
                    b.weatherChip.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void paintWeatherChip(WeatherClient.Weather w) {
        if (b == null || getContext() == null) return;
        WeatherClient.Day d = w.today();
        if (d == null) return;
        String city = w.city == null ? "" : w.city;
        // Shows "low~high" when both are present, otherwise only high.
        String temp = (!TextUtils.isEmpty(d.low)
                && !TextUtils.isEmpty(d.high))
                ? d.low + "~" + d.high : d.high;
        String text = d.icon + "  " + city + "  " + d.desc + "  " + temp;
        SpannableString ss = new SpannableString(text);

        // Span offsets follow the text layout "icon, two spaces, city, two spaces, desc, two
        // spaces, temp". With a one-character icon and a two-character city, the city is bolded
        // over characters 3 to 5. The temperature is accented from text length minus temp length
        // to the end.
        int iconEnd = d.icon.length();
        ss.setSpan(new RelativeSizeSpan(1.25f), 0, iconEnd,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int cityStart = iconEnd + 2, cityEnd = Math.min(text.length(), cityStart + city.length());
        if (cityEnd > cityStart) {
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    cityStart, cityEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int tempStart = Math.max(0, text.length() - temp.length());
        int accent = Theme.color(requireContext(), R.attr.sonoraAccent);
        ss.setSpan(new ForegroundColorSpan(accent),
                tempStart, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                tempStart, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        b.weatherChip.setText(ss);
        b.weatherChip.setVisibility(View.VISIBLE);
    }

    private void showWeather(boolean force) {
        if (getContext() == null) return;
        WeatherClient.Weather cached = WeatherClient.cached();
        weatherBox = new LinearLayout(requireContext());
        weatherBox.setOrientation(LinearLayout.VERTICAL);
        weatherBox.setPadding(dp(16), dp(2), dp(16), dp(2));
        if (cached != null) fillWeatherRows(cached);
        else fillWeatherHint("正在获取天气…");

        ScrollView sv = new ScrollView(requireContext());
        sv.addView(weatherBox);
        // Buttons get null listeners here and real ones in the show listener, because listeners
        // set on getButton replace the default dismiss-on-click. Refresh keeps the dialog open;
        // the city button dismisses it itself.
        weatherDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(cached == null ? "天气" : weatherTitle(cached))
                .setView(sv)
                .setPositiveButton("刷新", null)
                .setNeutralButton("改城市", null)
                .setNegativeButton("关闭", null)
                .create();
        weatherDialog.setOnShowListener(d -> {
            weatherDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> refreshWeather(true));
            weatherDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(v -> {
                        weatherDialog.dismiss();
                        editWeatherCity();
                    });
        });
        weatherDialog.show();
        // Shows cached rows or a loading hint at once, then starts a load; force is passed on to
        // WeatherClient.load.
        refreshWeather(force);
    }

    private void refreshWeather(boolean force) {
        if (weatherRefreshing) return;
        weatherRefreshing = true;
        Library lib = Library.get();
        boolean auto = lib == null || lib.weatherAuto;
        String prov = lib == null ? "" : lib.weatherProvince;
        String city = lib == null ? "" : lib.weatherCity;
        setRefreshBusy(true);
        WeatherClient.load(prov, city, auto, force, new WeatherClient.Cb() {
            @Override public void ok(WeatherClient.Weather w) {
                // The in-flight flag and button state are reset before the binding check, so a
                // reply that arrives after the view is gone still unlocks later refreshes.
                weatherRefreshing = false;
                setRefreshBusy(false);
                if (b == null) return;
                paintWeatherChip(w);
                if (weatherDialog != null && weatherDialog.isShowing()) {
                    fillWeatherRows(w);
                    weatherDialog.setTitle(weatherTitle(w));
                }
            }
            @Override public void fail(String msg) {
                weatherRefreshing = false;
                setRefreshBusy(false);
                if (weatherDialog != null && weatherDialog.isShowing()) {
                    fillWeatherHint(msg + "，可点「改城市」换个地区");
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setRefreshBusy(boolean busy) {
        // No-op when the dialog is closed or its button isn't created yet; while busy, Refresh is
        // disabled and its label changed.
        if (weatherDialog == null || !weatherDialog.isShowing()) return;
        Button pos = weatherDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (pos == null) return;
        pos.setEnabled(!busy);
        pos.setText(busy ? "刷新中…" : "刷新");
    }

    private String weatherTitle(@NonNull WeatherClient.Weather w) {
        return (TextUtils.isEmpty(w.city) ? "天气" : w.city)
                + " · " + w.days.size() + " 天";
    }

    /**
     * Replaces the dialog content with one row per day. The first row is labelled as today and
     * uses the accent colour; the middle column takes the spare width through weight 1.
     */
    private void fillWeatherRows(@NonNull WeatherClient.Weather w) {
        if (weatherBox == null) return;
        weatherBox.removeAllViews();
        for (int i = 0; i < w.days.size(); i++) {
            WeatherClient.Day d = w.days.get(i);
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(7), 0, dp(7));

            TextView week = new TextView(requireContext());
            week.setText(i == 0 ? "今天" : d.week);
            week.setTextSize(12);
            week.setTextColor(i == 0
                    ? Theme.color(requireContext(), R.attr.sonoraAccent)
                    : requireContext().getColor(R.color.text_dim));
            week.setWidth(dp(66));
            row.addView(week);

            TextView desc = new TextView(requireContext());
            desc.setText(d.icon + " " + d.desc);
            desc.setTextSize(12);
            desc.setTextColor(requireContext().getColor(R.color.text));
            desc.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(desc);

            TextView temp = new TextView(requireContext());
            temp.setText(d.low + " ~ " + d.high);
            temp.setTextSize(12);
            temp.setTextColor(requireContext().getColor(R.color.text_dim));
            row.addView(temp);

            weatherBox.addView(row);
        }
    }

    private void fillWeatherHint(String msg) {
        if (weatherBox == null) return;
        weatherBox.removeAllViews();
        TextView tv = new TextView(requireContext());
        tv.setText(msg);
        tv.setTextSize(12);
        tv.setTextColor(requireContext().getColor(R.color.text_dim));
        tv.setPadding(0, dp(18), 0, dp(18));
        weatherBox.addView(tv);
    }

    /**
     * Lets the user pin a province and city. Fields are pre-filled only when automatic location is
     * off.
     */
    private void editWeatherCity() {
        if (getContext() == null) return;
        Library lib = Library.get();
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(4), dp(20), 0);

        EditText etProv = new EditText(requireContext());
        etProv.setHint("省份，如 广东（留空自动定位）");
        etProv.setText(lib != null && !lib.weatherAuto ? lib.weatherProvince : "");
        etProv.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        etProv.setTextSize(12.5f);
        etProv.setSingleLine(true);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lp1.topMargin = dp(8);
        etProv.setLayoutParams(lp1);
        box.addView(etProv);

        EditText et = new EditText(requireContext());
        et.setHint("城市/地区，如 深圳（留空自动定位）");
        et.setText(lib != null && !lib.weatherAuto ? lib.weatherCity : "");
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        et.setTextSize(12.5f);
        et.setSingleLine(true);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lp2.topMargin = dp(8);
        et.setLayoutParams(lp2);
        box.addView(et);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("天气城市")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    String p = etProv.getText().toString().trim();
                    String c = et.getText().toString().trim();
                    if (lib != null) {
                        // Both fields empty switches back to automatic location. If only one is
                        // filled, the other gets the fixed default, then Library.flush persists
                        // the choice.
                        if (p.isEmpty() && c.isEmpty()) {
                            lib.weatherAuto = true;
                        } else {
                            lib.weatherAuto = false;
                            lib.weatherProvince = p.isEmpty() ? "广东" : p;
                            lib.weatherCity = c.isEmpty() ? "深圳" : c;
                        }
                        lib.flush();
                    }
                    // Invalidates WeatherClient's cache before reopening the dialog with force, so
                    // the new location is fetched instead of the old cached result.
                    WeatherClient.invalidate();
                    showWeather(true);
                    Toast.makeText(getContext(),
                            lib != null && lib.weatherAuto ? "已恢复自动定位" : "已切换天气城市",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void searchScene(String word) {
        Intent i = new Intent(getActivity(), SearchActivity.class);
        i.putExtra("query", word);
        startActivity(i);
    }

    /**
     * Converts dp to whole pixels by the display density; 160 at density 2.75 gives 440.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Redraws only the Library-backed parts: continue rail, quick-dock cards, recommendation date
     * tag, daily goal and favourite count. It is called on resume, after each renderFeed and on
     * pull-to-refresh.
     */
    @Override
    public void refresh() {
        if (b == null) return;
        Library lib = Library.get();

        List<Book> listening = lib.listeningBooks();
        continueAdapter.submit(listening);
        b.continueSection.setVisibility(listening.isEmpty() ? View.GONE : View.VISIBLE);

        Book cont = lib.continueBook();
        if (cont == null) {
            b.qdContinue.setText("继续收听");
            b.qdContinueSub.setText("还没有收听记录");
            b.qdProgress.setProgress(0);
        } else {
            b.qdContinue.setText(shorten(cont.title, 8));
            Library.Prog p = lib.progress(cont.id);
            if (p == null) {
                b.qdContinueSub.setText(cont.displayAuthor());
                b.qdProgress.setProgress(0);
            } else {
                long dur = 0;
                // p.ch is bounds-checked before indexing chapters; if it's out of range or there
                // are no chapters, dur stays 0 and both the percentage and the remaining time are
                // left out.
                if (cont.chapters != null && p.ch >= 0 && p.ch < cont.chapters.size()) {
                    dur = cont.chapters.get(p.ch).dur * 1000L;
                }
                // The chapter dur is scaled by 1000 before comparing with p.pos. With dur 600 and
                // pos 150000, pct is 25 and the bar is set to 250; Math.min caps pct at 100.
                int pct = dur > 0 ? (int) Math.min(100, p.pos * 100 / dur) : 0;
                b.qdProgress.setProgress(pct * 10);
                String remain = dur > 0 ? "剩 " + Fmt.time(Math.max(0, dur - p.pos)) + " · " : "";
                b.qdContinueSub.setText(remain + "第 " + (p.ch + 1) + " 集");
            }
        }

        b.recoTag.setText("今日 · " + Fmt.dayKey(0).substring(5));

        // The goal card shows whole minutes listened today over lib.goalMin, e.g. 1830 seconds
        // gives "30/…".
        long minutes = lib.dailySec() / 60;
        b.qdGoal.setText(minutes + "/" + lib.goalMin);
        b.qdFav.setText(String.valueOf(lib.favCount()));
    }

    private String shorten(String s, int max) {
        if (s == null) return "";
        // Cuts to max characters plus an ellipsis; "abcdefghij" with max 8 becomes "abcdefgh…".
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The disc spin and wave animation run only while resumed and are stopped in onPause.
        if (b != null) { b.heroDisc.setSpinning(true); b.heroWave.setPlaying(true); }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (b != null) { b.heroDisc.setSpinning(false); b.heroWave.setPlaying(false); }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the hero loop before clearing the binding; posted tick or step callbacks that
        // still fire find b null and return.
        heroHandler.removeCallbacks(heroTick);
        b = null;
    }
}
