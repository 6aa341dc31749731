/*
 * Binds the item_shelf layout to typed references for six children under a LinearLayout root,
 * including a ProgressBar alongside text and image views. Inflation goes through bind, which
 * resolves each id in a fixed order and throws on the first one missing. Otherwise bind passes
 * every view to the private constructor, so no public field is ever null.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;

public final class ItemShelfBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView pct;

  @NonNull
  public final ImageView play;

  /**
   * bind's generic lookup is assigned to a ProgressBar, so an id in the layout that points at a
   * different widget type would fail with ClassCastException inside bind.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView title;

  private ItemShelfBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView cover,
      @NonNull TextView meta, @NonNull TextView pct, @NonNull ImageView play,
      @NonNull ProgressBar progress, @NonNull TextView title) {
    this.rootView = rootView;
    this.cover = cover;
    this.meta = meta;
    this.pct = pct;
    this.play = play;
    this.progress = progress;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so inflate hands back the item root for bind; the parent
    // only supplies layout parameters.
    View root = inflater.inflate(R.layout.item_shelf, parent, false);
    // If true, the root is added to parent here, which must therefore be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShelfBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so the error path knows which view was absent, for
    // example R.id.pct when cover and meta were found first.
    missingId: {
      id = R.id.cover;
      ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.pct;
      TextView pct = ViewBindings.findChildViewById(rootView, id);
      if (pct == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemShelfBinding((LinearLayout) rootView, cover, meta, pct, play, progress, title);
    }
    // Converts that id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
