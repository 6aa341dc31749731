/*
 * Binds the player widget layout, giving typed access to its title and chapter text, its play and
 * next buttons, and its root. Both inflate overloads create the tree and pass the root to bind.
 * bind looks up each required child in a fixed order and builds a binding only when all are found.
 * The root element is both returned by getRoot and held in the public widgetRoot field.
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

public final class WidgetPlayerBinding implements ViewBinding {
  /**
   * Same object as widgetRoot; bind casts it to LinearLayout, so a different root type fails with
   * a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetChapter;

  @NonNull
  public final ImageView widgetNext;

  @NonNull
  public final ImageView widgetPlay;

  /**
   * Points to the same LinearLayout as rootView, because the layout's root element carries this ID
   * and is bound by casting instead of lookup.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetTitle;

  /**
   * Reached only from bind once every lookup has returned non-null, so no final field is ever
   * null.
   */
  private WidgetPlayerBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetChapter,
      @NonNull ImageView widgetNext, @NonNull ImageView widgetPlay,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetChapter = widgetChapter;
    this.widgetNext = widgetNext;
    this.widgetPlay = widgetPlay;
    this.widgetRoot = widgetRoot;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root element's layout attributes are not turned into layout params until
    // the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it returns this layout's root rather than the
    // parent, and bind receives the right view.
    View root = inflater.inflate(R.layout.widget_player, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws a NullPointerException here, so a parent
      // is required when attaching.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block on a failed lookup keeps id at the ID just searched, so the
    // message after the block names it.
    missingId: {
      id = R.id.widgetChapter;
      // findChildViewById searches only below rootView and the result is cast to TextView, so a
      // view of another class with this ID fails with a ClassCastException.
      TextView widgetChapter = ViewBindings.findChildViewById(rootView, id);
      if (widgetChapter == null) {
        break missingId;
      }

      id = R.id.widgetNext;
      ImageView widgetNext = ViewBindings.findChildViewById(rootView, id);
      if (widgetNext == null) {
        break missingId;
      }

      id = R.id.widgetPlay;
      ImageView widgetPlay = ViewBindings.findChildViewById(rootView, id);
      if (widgetPlay == null) {
        break missingId;
      }

      // findChildViewById never matches rootView itself, so the root's own ID is satisfied by this
      // direct cast.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetPlayerBinding((LinearLayout) rootView, widgetChapter, widgetNext, widgetPlay,
          widgetRoot, widgetTitle);
    }
    // getResourceName gives a full name such as com.selvovel.app:id/widgetPlay for the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
