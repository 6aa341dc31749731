/*
 * Gives typed, non-null access to the views of the fragment_shelf layout, so callers reach them
 * without repeated lookups. Both inflate overloads build the view tree from that layout and pass
 * its root to bind. bind looks up every required child by id and either builds the binding or
 * throws, naming the first id it could not find. Because the constructor is private, an instance
 * exists only after all twelve lookups have succeeded.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;

public final class FragmentShelfBinding implements ViewBinding {
  /**
   * bind casts the inflated root to LinearLayout, so the layout's root element must be one;
   * getRoot returns it with that type so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout groupRow;

  @NonNull
  public final TextView grpAll;

  @NonNull
  public final TextView grpDoing;

  @NonNull
  public final TextView grpDone;

  @NonNull
  public final TextView grpWant;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView queueTip;

  @NonNull
  public final TextView segFav;

  @NonNull
  public final TextView segListening;

  @NonNull
  public final TextView segQueue;

  private FragmentShelfBinding(@NonNull LinearLayout rootView, @NonNull TextView count,
      @NonNull TextView empty, @NonNull LinearLayout groupRow, @NonNull TextView grpAll,
      @NonNull TextView grpDoing, @NonNull TextView grpDone, @NonNull TextView grpWant,
      @NonNull RecyclerView list, @NonNull TextView queueTip, @NonNull TextView segFav,
      @NonNull TextView segListening, @NonNull TextView segQueue) {
    this.rootView = rootView;
    this.count = count;
    this.empty = empty;
    this.groupRow = groupRow;
    this.grpAll = grpAll;
    this.grpDoing = grpDoing;
    this.grpDone = grpDone;
    this.grpWant = grpWant;
    this.list = list;
    this.queueTip = queueTip;
    this.segFav = segFav;
    this.segListening = segListening;
    this.segQueue = segQueue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShelfBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build the root's layout parameters from,
    // so the root element's layout_ attributes go unused until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: a given parent still supplies the root's layout
    // parameters, and inflate then returns the new root itself, which is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_shelf, parent, false);
    // Attachment is done by hand instead, so passing true requires a non-null parent, since
    // addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShelfBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the id whose lookup failed.
    int id;
    // Any break skips the return and lands on the error path; checks run in the listed order, so
    // if count and empty were both absent only count would be reported.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.groupRow;
      LinearLayout groupRow = ViewBindings.findChildViewById(rootView, id);
      if (groupRow == null) {
        break missingId;
      }

      id = R.id.grpAll;
      TextView grpAll = ViewBindings.findChildViewById(rootView, id);
      if (grpAll == null) {
        break missingId;
      }

      id = R.id.grpDoing;
      TextView grpDoing = ViewBindings.findChildViewById(rootView, id);
      if (grpDoing == null) {
        break missingId;
      }

      id = R.id.grpDone;
      TextView grpDone = ViewBindings.findChildViewById(rootView, id);
      if (grpDone == null) {
        break missingId;
      }

      id = R.id.grpWant;
      TextView grpWant = ViewBindings.findChildViewById(rootView, id);
      if (grpWant == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.queueTip;
      TextView queueTip = ViewBindings.findChildViewById(rootView, id);
      if (queueTip == null) {
        break missingId;
      }

      id = R.id.segFav;
      TextView segFav = ViewBindings.findChildViewById(rootView, id);
      if (segFav == null) {
        break missingId;
      }

      id = R.id.segListening;
      TextView segListening = ViewBindings.findChildViewById(rootView, id);
      if (segListening == null) {
        break missingId;
      }

      id = R.id.segQueue;
      TextView segQueue = ViewBindings.findChildViewById(rootView, id);
      if (segQueue == null) {
        break missingId;
      }

      return new FragmentShelfBinding((LinearLayout) rootView, count, empty, groupRow, grpAll,
          grpDoing, grpDone, grpWant, list, queueTip, segFav, segListening, segQueue);
    }
    // getResourceName gives the package:type/entry form, for example com.selvovel.app:id/list when
    // the list view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
