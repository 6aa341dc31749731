/*
 * Shows a bottom mini player for the current book of PlayerManager and folds it into a separate
 * floating button after six seconds without interaction. PlayerManager listener callbacks and
 * attachment both run render, which fills in the cover, title, chapter, play icon and progress,
 * and hides everything when there is no book with chapters. A main-thread handler owns the single
 * pending collapse. collapse and expand swap visibility between the card and the button, and each
 * reports the change through the optional state callback.
 */
package com.selvovel.app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Chapter;
import com.selvovel.app.databinding.LayoutMiniPlayerBinding;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.ui.PlayerActivity;
import com.selvovel.app.util.Img;

public class MiniPlayerView extends FrameLayout {
    private final LayoutMiniPlayerBinding b;
    private final GestureDetector gestures;

    private boolean collapsed;

    /**
     * Kept in a field so the same instance given to addListener on attach can be given to
     * removeListener on detach.
     */
    private final PlayerManager.Listener listener = this::render;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable collapseTask = this::collapse;
    /**
     * True while a collapse is posted; render checks it so that repeated player updates do not
     * keep pushing the six second deadline back.
     */
    private boolean collapseScheduled;

    public MiniPlayerView(Context context) { this(context, null); }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        b = LayoutMiniPlayerBinding.inflate(LayoutInflater.from(context), this, true);

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The starting event can be null, and in that case the fling is ignored because
                // there is nothing to measure from.
                if (e1 == null) return false;
                float dy = e1.getY() - e2.getY();
                // dy is positive for an upward swipe. With density 2, dp(28) is 56 px, so rising
                // 60 px at 300 px/s opens the player, while a shorter or slower drag does not.
                if (dy > dp(28) && Math.abs(vy) > 220) {
                    openPlayer();
                    return true;
                }
                return false;
            }
        });

        b.miniCard.setOnClickListener(v -> openPlayer());
        b.miniPlay.setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.toggle();
            // Tapping play counts as interaction and gives the card another full six seconds
            // before it collapses.
            restartTimer();
        });

        // Starts hidden; render shows it once a book with chapters exists.
        setVisibility(GONE);
    }

    /**
     * Takes a view expected to contain miniFabCover and miniFabPlay. Tapping it expands the card
     * and a long press opens the full player. Passing null clears the button, so collapse and
     * expand then affect only the card.
     */
    public void attachFab(View view) {
        fab = view;
        if (fab == null) return;
        fabCover = view.findViewById(R.id.miniFabCover);
        fabPlay = view.findViewById(R.id.miniFabPlay);
        view.setOnClickListener(v -> expand());
        view.setOnLongClickListener(v -> { openPlayer(); return true; });
    }

    private View fab;
    private ImageView fabCover, fabPlay;
    private Runnable onStateChanged;
    public void setOnCollapsedChanged(Runnable r) { onStateChanged = r; }
    public boolean isCollapsed() { return collapsed; }

    /** 当前迷你条占用的像素高度（收起时为 74dp，隐藏时为 0）。 */
    public int occupiedHeight() {
        // Collapsed is checked before visibility because collapse ends with this view GONE, which
        // would otherwise report 0.
        if (collapsed) return (int) dp(74);
        if (getVisibility() != VISIBLE) return 0;
        // Before the first layout getHeight is 0, so 74dp acts as the floor.
        return Math.max(getHeight(), (int) dp(74));
    }

    private void restartTimer() {
        // Removing first keeps at most one collapse pending.
        handler.removeCallbacks(collapseTask);
        if (collapsed) return;
        collapseScheduled = true;
        handler.postDelayed(collapseTask, 6000);
    }

    private void collapse() {
        collapseScheduled = false;
        if (collapsed || getVisibility() != VISIBLE) return;
        collapsed = true;
        b.miniCard.animate().alpha(0f).scaleY(0.86f).setDuration(180)
                .withEndAction(() -> {
                    // expand may run during the 180 ms fade; this check stops the finished fade
                    // from hiding the card that expand just brought back.
                    if (!collapsed) return;
                    b.miniCard.setVisibility(GONE);
                    setVisibility(GONE);
                }).start();
        if (fab != null) {
            fab.setVisibility(VISIBLE);
            fab.setAlpha(0f);
            fab.setScaleX(0.6f); fab.setScaleY(0.6f);
            fab.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .setDuration(260).start();
        }
        notifyState();
    }

    private void notifyState() {
        if (onStateChanged != null) onStateChanged.run();
    }

    private void expand() {
        collapsed = false;
        handler.removeCallbacks(collapseTask);
        if (fab != null) {
            fab.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(120)
                    .withEndAction(() -> fab.setVisibility(GONE)).start();
        }
        setVisibility(VISIBLE);
        b.miniCard.setVisibility(VISIBLE);
        // Starting from transparent and slightly squashed lets the card grow back in from roughly
        // the shape the collapse left it.
        b.miniCard.setAlpha(0f);
        b.miniCard.setScaleY(0.9f);
        b.miniCard.animate().alpha(1f).scaleY(1f).setDuration(180).start();
        restartTimer();
        notifyState();
    }

    private void openPlayer() {
        getContext().startActivity(new Intent(getContext(), PlayerActivity.class));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the children do, so an upward fling is caught even
        // when it starts on the clickable card. Its result is ignored, so normal dispatch still
        // happens.
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.addListener(listener);
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the pending collapse keeps it from running after the view has left the
        // window.
        handler.removeCallbacks(collapseTask);
        collapseScheduled = false;
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.removeListener(listener);
        super.onDetachedFromWindow();
    }

    private void render() {
        PlayerManager pm = PlayerManager.get();
        Book book = pm == null ? null : pm.book();
        // Without a book that has chapters, everything resets to the expanded defaults, so the
        // next book appears as a full card rather than as the button.
        if (book == null || book.chapters == null || book.chapters.isEmpty()) {
            setVisibility(GONE);
            handler.removeCallbacks(collapseTask);
            collapseScheduled = false;
            collapsed = false;
            if (fab != null) fab.setVisibility(GONE);
            b.miniCard.setVisibility(VISIBLE);
            b.miniCard.setAlpha(1f);
            b.miniCard.setScaleY(1f);
            b.miniWave.setPlaying(false);
            notifyState();
            return;
        }

        if (!collapsed) setVisibility(VISIBLE);
        // The timer only starts when none is pending, because render runs on every player update.
        if (!collapsed && !collapseScheduled) restartTimer();

        b.miniWave.setPlaying(pm.isPlaying());
        boolean playing = pm.isPlaying();

        Img.load(b.miniCover, book.cover);
        if (fabCover != null) Img.load(fabCover, book.cover);

        b.miniTitle.setText(book.shortTitle());

        Chapter c = pm.chapter();
        // Shows the chapter number counted from one, so index 0 is labelled 1, followed by the
        // chapter title.
        b.miniChapter.setText(c == null ? "" :
                "第 " + (pm.index() + 1) + " 集 · " + c.title);

        b.miniPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        if (fabPlay != null) fabPlay.setImageResource(playing
                ? R.drawable.ic_pause : R.drawable.ic_play);

        long dur = pm.duration();
        long pos = pm.position();
        // Progress is in thousandths: pos 30000 of dur 120000 gives 250. A zero or unknown
        // duration shows 0 and avoids dividing by zero.
        b.miniProgress.setProgress(dur <= 0 ? 0 : (int) (pos * 1000 / dur));
    }

    private float dp(float v) {
        return getResources().getDisplayMetrics().density * v;
    }
}
