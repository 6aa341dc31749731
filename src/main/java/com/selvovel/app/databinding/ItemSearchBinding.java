/*
 * Binds the item_search layout, rooted at a LinearLayout, to typed references for its five
 * required children. inflate builds the tree and calls bind. bind finds each id under the root,
 * stops at the first absent one and throws with its resource name. Otherwise it casts the root and
 * constructs the binding with all fields non-null.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;

public final class ItemSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * action and preview are both plain ImageViews; only their ids in the layout tell them apart, so
   * swapping the ids there would swap these fields silently.
   */
  @NonNull
  public final ImageView action;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final TextView title;

  private ItemSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView action,
      @NonNull ShapeableImageView cover, @NonNull TextView meta, @NonNull ImageView preview,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.action = action;
    this.cover = cover;
    this.meta = meta;
    this.preview = preview;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation keeps the item root as the return value; a given parent still supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.item_search, parent, false);
    // True requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchBinding bind(@NonNull View rootView) {
    int id;
    // The order action, cover, meta, preview, title decides which id is reported when several are
    // missing; only the first failing one is.
    missingId: {
      id = R.id.action;
      ImageView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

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

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemSearchBinding((LinearLayout) rootView, action, cover, meta, preview, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
