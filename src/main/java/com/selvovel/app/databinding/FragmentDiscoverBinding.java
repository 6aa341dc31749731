/*
 * Holds typed references to the views of the R.layout.fragment_discover layout, so callers read
 * fields instead of repeating id lookups. The inflate overloads build the layout and pass its root
 * to bind. bind finds each required child by id and returns a fully filled instance, or throws
 * with the name of the first view it could not find. The root is a SwipeRefreshLayout that is
 * reachable both through getRoot and through the refresh field, so both refer to the same object.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;

public final class FragmentDiscoverBinding implements ViewBinding {
  /**
   * Always the same object as refresh; it is kept private and handed out through getRoot to meet
   * the ViewBinding contract.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout chipRow;

  @NonNull
  public final HorizontalScrollView chipScroll;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView moreCats;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final TextView shuffle;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tip;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private FragmentDiscoverBinding(@NonNull SwipeRefreshLayout rootView, @NonNull LinearLayout chipRow,
      @NonNull HorizontalScrollView chipScroll, @NonNull RecyclerView grid,
      @NonNull ProgressBar loading, @NonNull TextView moreCats, @NonNull SwipeRefreshLayout refresh,
      @NonNull TextView shuffle, @NonNull TextView status, @NonNull TextView tip) {
    this.rootView = rootView;
    this.chipRow = chipRow;
    this.chipScroll = chipScroll;
    this.grid = grid;
    this.loading = loading;
    this.moreCats = moreCats;
    this.refresh = refresh;
    this.shuffle = shuffle;
    this.status = status;
    this.tip = tip;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout params declared on the root element in XML are dropped, because
    // no container exists to build them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and then attaches by hand below. When a parent is given, it only
    // supplies layout params. Either way bind receives the inflated root itself.
    View root = inflater.inflate(R.layout.fragment_discover, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoverBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that was
    // not found. Only a complete set reaches the return inside the block.
    missingId: {
      id = R.id.chipRow;
      LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
        break missingId;
      }

      id = R.id.chipScroll;
      HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.moreCats;
      TextView moreCats = ViewBindings.findChildViewById(rootView, id);
      if (moreCats == null) {
        break missingId;
      }

      // The refresh view is the root itself and is not searched among the children, so it needs no
      // null check. The cast fails with ClassCastException if the layout root is not a
      // SwipeRefreshLayout.
      SwipeRefreshLayout refresh = (SwipeRefreshLayout) rootView;

      id = R.id.shuffle;
      TextView shuffle = ViewBindings.findChildViewById(rootView, id);
      if (shuffle == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tip;
      TextView tip = ViewBindings.findChildViewById(rootView, id);
      if (tip == null) {
        break missingId;
      }

      return new FragmentDiscoverBinding((SwipeRefreshLayout) rootView, chipRow, chipScroll, grid,
          loading, moreCats, refresh, shuffle, status, tip);
    }
    // For example, if chipRow is found but chipScroll is not, id is R.id.chipScroll here, and the
    // message ends with its full resource name in the form package:id/chipScroll.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
