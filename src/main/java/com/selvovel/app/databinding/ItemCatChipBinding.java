/*
 * Wraps the item_cat_chip layout; there are no child views to resolve, so bind only checks the
 * view and wraps it.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvovel.app.R;

/**
 * 布局是根元素 TextView,所以 binding 的 root 也直接就是该 TextView。
 */
public final class ItemCatChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemCatChipBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the chip itself, not the parent, is passed to bind.
    View root = inflater.inflate(R.layout.item_cat_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatChipBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so null is rejected explicitly with a
    // NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A view that is not a TextView makes this cast throw ClassCastException.
    return new ItemCatChipBinding((TextView) rootView);
  }
}
