/*
 * Binds the item_chapter layout, whose root is a LinearLayout, to typed references for its four
 * required children. inflate creates the views from that layout and calls bind. bind resolves each
 * id beneath the root and throws, naming the first one absent. The private constructor is reached
 * only when all four were found.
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

import com.selvovel.app.R;

public final class ItemChapterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView dl;

  @NonNull
  public final TextView dur;

  @NonNull
  public final TextView no;

  @NonNull
  public final TextView title;

  /**
   * Private so instances come only from bind, which has already checked every argument against
   * null.
   */
  private ItemChapterBinding(@NonNull LinearLayout rootView, @NonNull ImageView dl,
      @NonNull TextView dur, @NonNull TextView no, @NonNull TextView title) {
    this.rootView = rootView;
    this.dl = dl;
    this.dur = dur;
    this.no = no;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps the return value the chapter row itself; a non-null parent still supplies
    // its layout parameters.
    View root = inflater.inflate(R.layout.item_chapter, parent, false);
    // Requires a non-null parent when true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChapterBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break reports, for example, R.id.no when dl and dur
    // exist but no does not.
    missingId: {
      id = R.id.dl;
      ImageView dl = ViewBindings.findChildViewById(rootView, id);
      if (dl == null) {
        break missingId;
      }

      id = R.id.dur;
      TextView dur = ViewBindings.findChildViewById(rootView, id);
      if (dur == null) {
        break missingId;
      }

      id = R.id.no;
      TextView no = ViewBindings.findChildViewById(rootView, id);
      if (no == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemChapterBinding((LinearLayout) rootView, dl, dur, no, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
