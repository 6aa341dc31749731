/*
 * Holds direct references to the views of the activity_player layout so callers can reach them
 * without repeated lookups. Callers obtain an instance through inflate, which builds the layout
 * and then hands the root to bind, or by calling bind on a root that already exists. bind looks up
 * every required child ID in a fixed order, stops at the first one that is missing and throws, and
 * otherwise passes all found views to the private constructor. The resulting object is a read-only
 * set of references: every field is final and set exactly once, and getRoot returns the
 * FrameLayout the layout was inflated into.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;
import com.selvovel.app.view.DiscView;
import com.selvovel.app.view.LyricsView;
import com.selvovel.app.view.PulseFieldView;
import com.selvovel.app.view.WaveView;

/**
 * Each public field matches one ID in the layout and has the view type declared here; if the
 * layout puts a different view type at that ID, the assignment in bind fails with
 * ClassCastException rather than failing later where the field is used.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so the root cannot be replaced; its type must
   * match the layout's top-level element because bind casts to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every field below is non-null after construction, because bind throws before calling the
   * constructor if any lookup returned null.
   */
  @NonNull
  public final FrameLayout back15;

  @NonNull
  public final ImageView bg;

  @NonNull
  public final TextView btnChapters;

  @NonNull
  public final TextView btnDownload;

  @NonNull
  public final TextView btnFav;

  @NonNull
  public final TextView btnLyric;

  @NonNull
  public final TextView btnMarks;

  @NonNull
  public final TextView btnNoise;

  @NonNull
  public final TextView btnPoster;

  @NonNull
  public final TextView btnQuality;

  @NonNull
  public final TextView btnSleep;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final TextView chipMode;

  @NonNull
  public final TextView chipQuality;

  @NonNull
  public final TextView chipSleep;

  @NonNull
  public final TextView chipSpeed;

  @NonNull
  public final ImageView close;

  /**
   * Declared as plain View, so any view type at this ID satisfies the binding, and callers get
   * only View methods unless they cast.
   */
  @NonNull
  public final View coverGlow;

  @NonNull
  public final DiscView disc;

  @NonNull
  public final ImageView fav;

  @NonNull
  public final FrameLayout fwd15;

  @NonNull
  public final View glowTop;

  @NonNull
  public final ImageView lyricClose;

  @NonNull
  public final FrameLayout lyricPanel;

  @NonNull
  public final LyricsView lyricsView;

  @NonNull
  public final ImageView next;

  @NonNull
  public final TextView pBook;

  @NonNull
  public final TextView pChapter;

  @NonNull
  public final TextView pGenre;

  @NonNull
  public final TextView pLyric;

  @NonNull
  public final TextView pStatus;

  @NonNull
  public final TextView pTitle;

  @NonNull
  public final ImageView playBig;

  @NonNull
  public final ImageView prev;

  @NonNull
  public final PulseFieldView pulse;

  @NonNull
  public final View ringInner;

  @NonNull
  public final View ringOuter;

  @NonNull
  public final SeekBar seek;

  @NonNull
  public final FrameLayout stage;

  @NonNull
  public final TextView tCur;

  @NonNull
  public final TextView tDur;

  @NonNull
  public final LinearLayout upnext;

  @NonNull
  public final TextView upnextTitle;

  @NonNull
  public final WaveView wave;

  /**
   * Private so the only way in is bind, which has already checked every argument. The arguments
   * are positional and must stay in the same order as the call in bind; many share the type
   * TextView, so swapping two of them would still compile and silently bind the wrong views.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout back15,
      @NonNull ImageView bg, @NonNull TextView btnChapters, @NonNull TextView btnDownload,
      @NonNull TextView btnFav, @NonNull TextView btnLyric, @NonNull TextView btnMarks,
      @NonNull TextView btnNoise, @NonNull TextView btnPoster, @NonNull TextView btnQuality,
      @NonNull TextView btnSleep, @NonNull TextView btnSpeed, @NonNull TextView chipMode,
      @NonNull TextView chipQuality, @NonNull TextView chipSleep, @NonNull TextView chipSpeed,
      @NonNull ImageView close, @NonNull View coverGlow, @NonNull DiscView disc,
      @NonNull ImageView fav, @NonNull FrameLayout fwd15, @NonNull View glowTop,
      @NonNull ImageView lyricClose, @NonNull FrameLayout lyricPanel, @NonNull LyricsView lyricsView,
      @NonNull ImageView next, @NonNull TextView pBook, @NonNull TextView pChapter,
      @NonNull TextView pGenre, @NonNull TextView pLyric, @NonNull TextView pStatus,
      @NonNull TextView pTitle, @NonNull ImageView playBig, @NonNull ImageView prev,
      @NonNull PulseFieldView pulse, @NonNull View ringInner, @NonNull View ringOuter,
      @NonNull SeekBar seek, @NonNull FrameLayout stage, @NonNull TextView tCur,
      @NonNull TextView tDur, @NonNull LinearLayout upnext, @NonNull TextView upnextTitle,
      @NonNull WaveView wave) {
    // Plain assignments with no checks; the non-null guarantee comes entirely from bind.
    this.rootView = rootView;
    this.back15 = back15;
    this.bg = bg;
    this.btnChapters = btnChapters;
    this.btnDownload = btnDownload;
    this.btnFav = btnFav;
    this.btnLyric = btnLyric;
    this.btnMarks = btnMarks;
    this.btnNoise = btnNoise;
    this.btnPoster = btnPoster;
    this.btnQuality = btnQuality;
    this.btnSleep = btnSleep;
    this.btnSpeed = btnSpeed;
    this.chipMode = chipMode;
    this.chipQuality = chipQuality;
    this.chipSleep = chipSleep;
    this.chipSpeed = chipSpeed;
    this.close = close;
    this.coverGlow = coverGlow;
    this.disc = disc;
    this.fav = fav;
    this.fwd15 = fwd15;
    this.glowTop = glowTop;
    this.lyricClose = lyricClose;
    this.lyricPanel = lyricPanel;
    this.lyricsView = lyricsView;
    this.next = next;
    this.pBook = pBook;
    this.pChapter = pChapter;
    this.pGenre = pGenre;
    this.pLyric = pLyric;
    this.pStatus = pStatus;
    this.pTitle = pTitle;
    this.playBig = playBig;
    this.prev = prev;
    this.pulse = pulse;
    this.ringInner = ringInner;
    this.ringOuter = ringOuter;
    this.seek = seek;
    this.stage = stage;
    this.tCur = tCur;
    this.tDur = tDur;
    this.upnext = upnext;
    this.upnextTitle = upnextTitle;
    this.wave = wave;
  }

  /**
   * Returns the top-level view, which is the one to hand to setContentView or add to a hierarchy;
   * it is the same object bind received, narrowed to FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the layout parameters on the root element of
   * the XML are not applied; the caller decides where the root goes.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used during inflation only to build layout parameters for the root. The inflater
   * never attaches the view itself, because the third argument is always false.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Attaching happens here, after inflation; if attachToParent is true, parent must be non-null
    // or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a view is missing the exception comes after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Works on any root, including one inflated elsewhere or already attached; the root must be a
   * FrameLayout and must contain every ID below, or this method throws.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Holds the ID currently being checked, so that after an early break the error path knows
    // which one was missing.
    int id;
    // The labelled block is the single exit for failures: each null check breaks out of it,
    // skipping the return, and control falls through to the throw below.
    missingId: {
      id = R.id.back15;
      // Looks for the ID among the views beneath rootView. The first miss ends the search, so
      // later IDs are never checked and only one missing ID is reported per failure.
      FrameLayout back15 = ViewBindings.findChildViewById(rootView, id);
      if (back15 == null) {
        break missingId;
      }

      id = R.id.bg;
      ImageView bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.btnChapters;
      TextView btnChapters = ViewBindings.findChildViewById(rootView, id);
      if (btnChapters == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      TextView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnFav;
      TextView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnLyric;
      TextView btnLyric = ViewBindings.findChildViewById(rootView, id);
      if (btnLyric == null) {
        break missingId;
      }

      id = R.id.btnMarks;
      TextView btnMarks = ViewBindings.findChildViewById(rootView, id);
      if (btnMarks == null) {
        break missingId;
      }

      id = R.id.btnNoise;
      TextView btnNoise = ViewBindings.findChildViewById(rootView, id);
      if (btnNoise == null) {
        break missingId;
      }

      id = R.id.btnPoster;
      TextView btnPoster = ViewBindings.findChildViewById(rootView, id);
      if (btnPoster == null) {
        break missingId;
      }

      id = R.id.btnQuality;
      TextView btnQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btnSleep;
      TextView btnSleep = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.chipMode;
      TextView chipMode = ViewBindings.findChildViewById(rootView, id);
      if (chipMode == null) {
        break missingId;
      }

      id = R.id.chipQuality;
      TextView chipQuality = ViewBindings.findChildViewById(rootView, id);
      if (chipQuality == null) {
        break missingId;
      }

      id = R.id.chipSleep;
      TextView chipSleep = ViewBindings.findChildViewById(rootView, id);
      if (chipSleep == null) {
        break missingId;
      }

      id = R.id.chipSpeed;
      TextView chipSpeed = ViewBindings.findChildViewById(rootView, id);
      if (chipSpeed == null) {
        break missingId;
      }

      // Example: a layout that has every view up to chipSpeed but lacks close leaves id equal to
      // R.id.close when the break fires, so the message names close and not any later missing
      // view.
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.coverGlow;
      View coverGlow = ViewBindings.findChildViewById(rootView, id);
      if (coverGlow == null) {
        break missingId;
      }

      id = R.id.disc;
      DiscView disc = ViewBindings.findChildViewById(rootView, id);
      if (disc == null) {
        break missingId;
      }

      id = R.id.fav;
      ImageView fav = ViewBindings.findChildViewById(rootView, id);
      if (fav == null) {
        break missingId;
      }

      id = R.id.fwd15;
      FrameLayout fwd15 = ViewBindings.findChildViewById(rootView, id);
      if (fwd15 == null) {
        break missingId;
      }

      id = R.id.glowTop;
      View glowTop = ViewBindings.findChildViewById(rootView, id);
      if (glowTop == null) {
        break missingId;
      }

      id = R.id.lyricClose;
      ImageView lyricClose = ViewBindings.findChildViewById(rootView, id);
      if (lyricClose == null) {
        break missingId;
      }

      id = R.id.lyricPanel;
      FrameLayout lyricPanel = ViewBindings.findChildViewById(rootView, id);
      if (lyricPanel == null) {
        break missingId;
      }

      id = R.id.lyricsView;
      LyricsView lyricsView = ViewBindings.findChildViewById(rootView, id);
      if (lyricsView == null) {
        break missingId;
      }

      id = R.id.next;
      ImageView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.pBook;
      TextView pBook = ViewBindings.findChildViewById(rootView, id);
      if (pBook == null) {
        break missingId;
      }

      id = R.id.pChapter;
      TextView pChapter = ViewBindings.findChildViewById(rootView, id);
      if (pChapter == null) {
        break missingId;
      }

      id = R.id.pGenre;
      TextView pGenre = ViewBindings.findChildViewById(rootView, id);
      if (pGenre == null) {
        break missingId;
      }

      id = R.id.pLyric;
      TextView pLyric = ViewBindings.findChildViewById(rootView, id);
      if (pLyric == null) {
        break missingId;
      }

      id = R.id.pStatus;
      TextView pStatus = ViewBindings.findChildViewById(rootView, id);
      if (pStatus == null) {
        break missingId;
      }

      id = R.id.pTitle;
      TextView pTitle = ViewBindings.findChildViewById(rootView, id);
      if (pTitle == null) {
        break missingId;
      }

      id = R.id.playBig;
      ImageView playBig = ViewBindings.findChildViewById(rootView, id);
      if (playBig == null) {
        break missingId;
      }

      id = R.id.prev;
      ImageView prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.pulse;
      PulseFieldView pulse = ViewBindings.findChildViewById(rootView, id);
      if (pulse == null) {
        break missingId;
      }

      id = R.id.ringInner;
      View ringInner = ViewBindings.findChildViewById(rootView, id);
      if (ringInner == null) {
        break missingId;
      }

      id = R.id.ringOuter;
      View ringOuter = ViewBindings.findChildViewById(rootView, id);
      if (ringOuter == null) {
        break missingId;
      }

      id = R.id.seek;
      SeekBar seek = ViewBindings.findChildViewById(rootView, id);
      if (seek == null) {
        break missingId;
      }

      id = R.id.stage;
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.tCur;
      TextView tCur = ViewBindings.findChildViewById(rootView, id);
      if (tCur == null) {
        break missingId;
      }

      id = R.id.tDur;
      TextView tDur = ViewBindings.findChildViewById(rootView, id);
      if (tDur == null) {
        break missingId;
      }

      id = R.id.upnext;
      LinearLayout upnext = ViewBindings.findChildViewById(rootView, id);
      if (upnext == null) {
        break missingId;
      }

      id = R.id.upnextTitle;
      TextView upnextTitle = ViewBindings.findChildViewById(rootView, id);
      if (upnextTitle == null) {
        break missingId;
      }

      id = R.id.wave;
      WaveView wave = ViewBindings.findChildViewById(rootView, id);
      if (wave == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast assumes the top-level element of the
      // layout is a FrameLayout and throws ClassCastException otherwise.
      return new ActivityPlayerBinding((FrameLayout) rootView, back15, bg, btnChapters, btnDownload,
          btnFav, btnLyric, btnMarks, btnNoise, btnPoster, btnQuality, btnSleep, btnSpeed, chipMode,
          chipQuality, chipSleep, chipSpeed, close, coverGlow, disc, fav, fwd15, glowTop, lyricClose,
          lyricPanel, lyricsView, next, pBook, pChapter, pGenre, pLyric, pStatus, pTitle, playBig,
          prev, pulse, ringInner, ringOuter, seek, stage, tCur, tDur, upnext, upnextTitle, wave);
    }
    // getResourceName turns the numeric ID into its full name in package:type/entry form, so the
    // message shows the ID's name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException signals a layout that lacks a required view, so callers see the problem
    // at binding time instead of as a later null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
