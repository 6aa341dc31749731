/*
 * Binds the mini player layout so callers reach its card, cover, title, chapter text, play button,
 * progress bar and waveform through typed fields instead of repeated lookups. Both inflate
 * overloads build the view tree and pass its root to bind. bind finds each required child once,
 * stops at the first absent one, and only after all are found calls the private constructor, so a
 * binding never exists with a missing view. bind can also be called on its own for a tree that was
 * inflated elsewhere.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;
import com.selvovel.app.view.WaveformView;

public final class LayoutMiniPlayerBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot; bind casts it to FrameLayout, so a tree whose
   * root is another type fails with a ClassCastException before any binding is built.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout miniCard;

  @NonNull
  public final TextView miniChapter;

  @NonNull
  public final ShapeableImageView miniCover;

  @NonNull
  public final ImageView miniPlay;

  @NonNull
  public final ProgressBar miniProgress;

  @NonNull
  public final TextView miniTitle;

  @NonNull
  public final WaveformView miniWave;

  /**
   * Called only from bind, after every lookup has returned non-null, so each final field is set
   * once and is never null.
   */
  private LayoutMiniPlayerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout miniCard,
      @NonNull TextView miniChapter, @NonNull ShapeableImageView miniCover,
      @NonNull ImageView miniPlay, @NonNull ProgressBar miniProgress, @NonNull TextView miniTitle,
      @NonNull WaveformView miniWave) {
    this.rootView = rootView;
    this.miniCard = miniCard;
    this.miniChapter = miniChapter;
    this.miniCover = miniCover;
    this.miniPlay = miniPlay;
    this.miniProgress = miniProgress;
    this.miniTitle = miniTitle;
    this.miniWave = miniWave;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMiniPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no layout params to apply, so the layout attributes on the
    // root element are dropped until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMiniPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so inflate returns the layout's own root rather than the parent; the
    // parent only supplies layout params, and attaching is done in the next step.
    View root = inflater.inflate(R.layout.layout_mini_player, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true with a null parent fails here with a NullPointerException,
      // so a parent is required whenever attaching.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMiniPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the ID just
    // searched, so the code after the block can name exactly which view was absent.
    missingId: {
      id = R.id.miniCard;
      // findChildViewById searches the root's descendants but not the root itself, and the result
      // is cast to the declared type, so a view with this ID but another class fails with a
      // ClassCastException.
      FrameLayout miniCard = ViewBindings.findChildViewById(rootView, id);
      if (miniCard == null) {
        break missingId;
      }

      id = R.id.miniChapter;
      TextView miniChapter = ViewBindings.findChildViewById(rootView, id);
      if (miniChapter == null) {
        break missingId;
      }

      id = R.id.miniCover;
      ShapeableImageView miniCover = ViewBindings.findChildViewById(rootView, id);
      if (miniCover == null) {
        break missingId;
      }

      id = R.id.miniPlay;
      ImageView miniPlay = ViewBindings.findChildViewById(rootView, id);
      if (miniPlay == null) {
        break missingId;
      }

      id = R.id.miniProgress;
      ProgressBar miniProgress = ViewBindings.findChildViewById(rootView, id);
      if (miniProgress == null) {
        break missingId;
      }

      id = R.id.miniTitle;
      TextView miniTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniTitle == null) {
        break missingId;
      }

      id = R.id.miniWave;
      WaveformView miniWave = ViewBindings.findChildViewById(rootView, id);
      // Checks run in a fixed order and the first absent view ends the scan: if both miniPlay and
      // miniWave are missing, only miniPlay is reported.
      if (miniWave == null) {
        break missingId;
      }

      return new LayoutMiniPlayerBinding((FrameLayout) rootView, miniCard, miniChapter, miniCover,
          miniPlay, miniProgress, miniTitle, miniWave);
    }
    // getResourceName yields the full resource name, for example com.selvovel.app:id/miniWave, so
    // the message points straight at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
