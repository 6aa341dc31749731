/*
 * Binds the item_love_book layout to typed references for its three children under a LinearLayout
 * root. Callers either inflate, which creates the tree and passes its root on, or call bind
 * directly on an existing view. bind resolves the children in order and fails on the first absent
 * id.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;

public final class ItemLoveBookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView title;

  private ItemLoveBookBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView cover,
      @NonNull TextView meta, @NonNull TextView title) {
    this.rootView = rootView;
    this.cover = cover;
    this.meta = meta;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLoveBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLoveBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so inflate returns the item root; the optional parent only supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.item_love_book, parent, false);
    // Attaching requires a parent: with true, addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLoveBookBinding bind(@NonNull View rootView) {
    int id;
    // Checks run cover, meta, then title; if both meta and title were absent, only meta would
    // appear in the exception.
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemLoveBookBinding((LinearLayout) rootView, cover, meta, title);
    }
    // Turns the numeric id left by the failed lookup into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
