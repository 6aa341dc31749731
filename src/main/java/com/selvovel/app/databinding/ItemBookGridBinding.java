/*
 * Binds the item_book_grid layout to typed references for its seven required child views. inflate
 * creates the tree and defers to bind. bind resolves each id under the root, stops at the first
 * one missing and throws with that id's resource name. Otherwise it passes every view to the
 * private constructor, so all public fields are non-null.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;

public final class ItemBookGridBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root to it; a layout whose root is another
   * view type would fail with ClassCastException after all child lookups had passed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageView play;

  @NonNull
  public final TextView plays;

  @NonNull
  public final TextView title;

  private ItemBookGridBinding(@NonNull ConstraintLayout rootView, @NonNull TextView badge,
      @NonNull ShapeableImageView cover, @NonNull TextView desc, @NonNull TextView meta,
      @NonNull ImageView play, @NonNull TextView plays, @NonNull TextView title) {
    this.rootView = rootView;
    this.badge = badge;
    this.cover = cover;
    this.desc = desc;
    this.meta = meta;
    this.play = play;
    this.plays = plays;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only lends its layout parameters here; attachToRoot stays false so
    // inflate returns the item root that bind expects.
    View root = inflater.inflate(R.layout.item_book_grid, parent, false);
    // A true flag needs a non-null parent, as addView is then called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookGridBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break means a lookup returned null; id then names the failed view, for
    // instance R.id.desc if badge and cover were found but desc was not.
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.cover;
      ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.plays;
      TextView plays = ViewBindings.findChildViewById(rootView, id);
      if (plays == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemBookGridBinding((ConstraintLayout) rootView, badge, cover, desc, meta, play,
          plays, title);
    }
    // Reports the failure as a NullPointerException carrying the full resource name rather than
    // the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
