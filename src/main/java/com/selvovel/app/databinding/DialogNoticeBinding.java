/*
 * Binds the dialog_notice layout: a FrameLayout root holding five TextViews. Callers create it
 * through inflate or bind an existing root with bind, which checks each ID in order and throws on
 * the first missing one. The resulting fields are final and never null.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;

public final class DialogNoticeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView dEyebrow;

  @NonNull
  public final TextView dMessage;

  @NonNull
  public final TextView dNegative;

  @NonNull
  public final TextView dPositive;

  @NonNull
  public final TextView dTitle;

  /**
   * All five view arguments are TextView, so a swapped pair would still compile; the order must
   * match the call in bind.
   */
  private DialogNoticeBinding(@NonNull FrameLayout rootView, @NonNull TextView dEyebrow,
      @NonNull TextView dMessage, @NonNull TextView dNegative, @NonNull TextView dPositive,
      @NonNull TextView dTitle) {
    this.rootView = rootView;
    this.dEyebrow = dEyebrow;
    this.dMessage = dMessage;
    this.dNegative = dNegative;
    this.dPositive = dPositive;
    this.dTitle = dTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false so that attaching stays under this method's control and
    // happens only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNoticeBinding bind(@NonNull View rootView) {
    int id;
    // A null at any step breaks out here. For example, if only dPositive is missing, id equals
    // R.id.dPositive at the break, and the three earlier lookups have already succeeded.
    missingId: {
      id = R.id.dEyebrow;
      TextView dEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (dEyebrow == null) {
        break missingId;
      }

      id = R.id.dMessage;
      TextView dMessage = ViewBindings.findChildViewById(rootView, id);
      if (dMessage == null) {
        break missingId;
      }

      id = R.id.dNegative;
      TextView dNegative = ViewBindings.findChildViewById(rootView, id);
      if (dNegative == null) {
        break missingId;
      }

      id = R.id.dPositive;
      TextView dPositive = ViewBindings.findChildViewById(rootView, id);
      if (dPositive == null) {
        break missingId;
      }

      id = R.id.dTitle;
      TextView dTitle = ViewBindings.findChildViewById(rootView, id);
      if (dTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new DialogNoticeBinding((FrameLayout) rootView, dEyebrow, dMessage, dNegative,
          dPositive, dTitle);
    }
    // Converts the failing ID to its resource name so the error identifies which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
