/*
 * Binds the chapters sheet layout, exposing its search field, sort and batch labels, meta text and
 * chapter list as typed fields. Both inflate overloads create the tree and pass its root to bind,
 * which looks up the five required children in order. Only if all are found does it call the
 * private constructor; otherwise it throws, naming the first missing ID.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;

public final class SheetChaptersBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root to LinearLayout, so a layout with another root type
   * fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView batch;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView meta;

  @NonNull
  public final EditText search;

  @NonNull
  public final TextView sort;

  /**
   * Called only from bind after every lookup succeeded, so each final field is set once and is
   * never null.
   */
  private SheetChaptersBinding(@NonNull LinearLayout rootView, @NonNull TextView batch,
      @NonNull RecyclerView list, @NonNull TextView meta, @NonNull EditText search,
      @NonNull TextView sort) {
    this.rootView = rootView;
    this.batch = batch;
    this.list = list;
    this.meta = meta;
    this.search = search;
    this.sort = sort;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetChaptersBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout attributes are ignored by the inflater, since there are
    // no layout params to build from them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetChaptersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the returned view is this layout's root, not the parent;
    // attachment, when wanted, happens just below.
    View root = inflater.inflate(R.layout.sheet_chapters, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetChaptersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup leaves this block with id still set to the ID just searched, which the code
    // after the block reports.
    missingId: {
      id = R.id.batch;
      TextView batch = ViewBindings.findChildViewById(rootView, id);
      if (batch == null) {
        break missingId;
      }

      id = R.id.list;
      // The result is cast to RecyclerView on assignment, so a view with this ID but another class
      // raises a ClassCastException.
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.sort;
      TextView sort = ViewBindings.findChildViewById(rootView, id);
      if (sort == null) {
        break missingId;
      }

      return new SheetChaptersBinding((LinearLayout) rootView, batch, list, meta, search, sort);
    }
    // getResourceName returns a full name such as com.selvovel.app:id/list, identifying the missing
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
