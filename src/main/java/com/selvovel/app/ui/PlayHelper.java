/*
 * Starts playback of a Book through PlayerManager and can open PlayerActivity afterwards. resume
 * reads the saved chapter and offset from Library and delegates to play, and preview plays chapter
 * 0. play starts at once when the book has tracks; otherwise it asks BookSource.album for a
 * version with chapters and starts that in the callback.
 */
package com.selvovel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.player.PlayerManager;

/**
 * One funnel for "start playing a book". Books that already have chapters play
 * immediately; books without chapters are first resolved through BookSource.album(),
 * and a failed resolve shows a toast instead of opening an empty player.
 */
public final class PlayHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private PlayHelper() {}

    /** Continue listening: resume at the remembered chapter + offset. Toasts on failure. */
    public static void resume(Activity act, Book book) {
        if (book == null) return;
        int ch = 0;
        long pos = 0;
        // With no saved progress, playback starts at chapter 0, position 0.
        Library.Prog p = Library.get().progress(book.id);
        if (p != null) { ch = p.ch; pos = p.pos; }
        play(act, book, ch, pos, true);
    }

    /** Start a book at a chapter. Resolves catalog books when needed. */
    public static void play(Activity act, Book book, int chapter, boolean openPlayer) {
        play(act, book, chapter, 0L, openPlayer);
    }

    /** Start a book at a chapter and a position in milliseconds. */
    public static void play(Activity act, Book book, int chapter, long startMs, boolean openPlayer) {
        if (act == null || book == null) return;
        if (book.hasTracks()) {
            // Clamps the chapter into range: asking for 9 on a 5-chapter book plays index 4, and a
            // negative chapter plays 0.
            int ch = Math.max(0, Math.min(chapter, book.chapters.size() - 1));
            PlayerManager.get().play(book, ch, startMs);
            if (openPlayer) open(act);
            return;
        }
        // No chapters: resolve first; a result without chapters is dropped silently.
        BookSource.album(book, new KuwoClient.Cb<Book>() {
            @Override public void ok(Book b) {
                if (b == null || b.chapters.isEmpty()) return;
                int ch = Math.max(0, Math.min(chapter, b.chapters.size() - 1));
                PlayerManager.get().play(b, ch, startMs);
                if (openPlayer) PlayHelper.open(act);
            }

            @Override public void fail(String msg) {
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** First chapter, straight into the player. */
    public static void preview(Activity act, Book book) {
        play(act, book, 0, true);
    }

    public static void open(Activity act) {
        act.startActivity(new Intent(act, PlayerActivity.class));
        // The player opens with zoom_in while the current activity stays in place.
        act.overridePendingTransition(R.anim.zoom_in, R.anim.stay);
    }
}
