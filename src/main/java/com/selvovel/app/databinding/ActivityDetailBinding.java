/*
 * Gives typed access to the twenty views of the activity_detail layout plus its FrameLayout root,
 * as public final fields set once in a private constructor. Callers either inflate the layout,
 * which then calls bind, or call bind on an already inflated tree. bind walks the ids in a fixed
 * order, stops at the first one that cannot be found and throws, so every field of a returned
 * instance refers to a view from the same tree.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;

public final class ActivityDetailBinding implements ViewBinding {
  /**
   * The same view object passed to bind, narrowed to FrameLayout; getRoot hands it back unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView chMeta;

  @NonNull
  public final LinearLayout chapterList;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView descMore;

  @NonNull
  public final ImageView fav;

  @NonNull
  public final ImageView heroBg;

  @NonNull
  public final TextView heroTag;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView moreChapters;

  @NonNull
  public final TextView playBtn;

  @NonNull
  public final ImageView queueBtn;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final ImageView shareBtn;

  @NonNull
  public final TextView stats;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout tagRow;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only way to create an instance; it stores each argument without checks
   * because bind has already rejected nulls.
   */
  private ActivityDetailBinding(@NonNull FrameLayout rootView, @NonNull ImageView back,
      @NonNull TextView chMeta, @NonNull LinearLayout chapterList,
      @NonNull ShapeableImageView cover, @NonNull TextView desc, @NonNull TextView descMore,
      @NonNull ImageView fav, @NonNull ImageView heroBg, @NonNull TextView heroTag,
      @NonNull ProgressBar loading, @NonNull TextView meta, @NonNull TextView moreChapters,
      @NonNull TextView playBtn, @NonNull ImageView queueBtn, @NonNull NestedScrollView scroll,
      @NonNull ImageView shareBtn, @NonNull TextView stats, @NonNull TextView status,
      @NonNull LinearLayout tagRow, @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.chMeta = chMeta;
    this.chapterList = chapterList;
    this.cover = cover;
    this.desc = desc;
    this.descMore = descMore;
    this.fav = fav;
    this.heroBg = heroBg;
    this.heroTag = heroTag;
    this.loading = loading;
    this.meta = meta;
    this.moreChapters = moreChapters;
    this.playBtn = playBtn;
    this.queueBtn = queueBtn;
    this.scroll = scroll;
    this.shareBtn = shareBtn;
    this.stats = stats;
    this.status = status;
    this.tagRow = tagRow;
    this.title = title;
  }

  /**
   * Returns the root typed as FrameLayout, narrowing the View return type of the ViewBinding
   * interface.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent: no parent layout params are applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded; the inflater always gets false and the view is added below,
    // which keeps the bound root equal to the inflated view rather than the parent the inflater
    // would return when attaching. A true flag with a null parent fails in addView.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Order matters only for the error: when both back and title are absent, the exception names
      // back because the block is left at the first failed lookup.
      id = R.id.back;
      // The result is cast to the variable's type on assignment, so a view with this id but a
      // different class throws ClassCastException instead of returning null.
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.chMeta;
      TextView chMeta = ViewBindings.findChildViewById(rootView, id);
      if (chMeta == null) {
        break missingId;
      }

      id = R.id.chapterList;
      LinearLayout chapterList = ViewBindings.findChildViewById(rootView, id);
      if (chapterList == null) {
        break missingId;
      }

      id = R.id.cover;
      // The lookup also succeeds for any subclass of ShapeableImageView carrying this id.
      ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.descMore;
      TextView descMore = ViewBindings.findChildViewById(rootView, id);
      if (descMore == null) {
        break missingId;
      }

      id = R.id.fav;
      ImageView fav = ViewBindings.findChildViewById(rootView, id);
      if (fav == null) {
        break missingId;
      }

      id = R.id.heroBg;
      ImageView heroBg = ViewBindings.findChildViewById(rootView, id);
      if (heroBg == null) {
        break missingId;
      }

      id = R.id.heroTag;
      TextView heroTag = ViewBindings.findChildViewById(rootView, id);
      if (heroTag == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.moreChapters;
      TextView moreChapters = ViewBindings.findChildViewById(rootView, id);
      if (moreChapters == null) {
        break missingId;
      }

      id = R.id.playBtn;
      TextView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.queueBtn;
      ImageView queueBtn = ViewBindings.findChildViewById(rootView, id);
      if (queueBtn == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.shareBtn;
      ImageView shareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.stats;
      TextView stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tagRow;
      LinearLayout tagRow = ViewBindings.findChildViewById(rootView, id);
      if (tagRow == null) {
        break missingId;
      }

      // The last check; if only title is missing, every earlier lookup has already run before the
      // exception is thrown.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeed; the cast throws ClassCastException if the
      // root passed to bind is not a FrameLayout.
      return new ActivityDetailBinding((FrameLayout) rootView, back, chMeta, chapterList, cover,
          desc, descMore, fav, heroBg, heroTag, loading, meta, moreChapters, playBtn, queueBtn,
          scroll, shareBtn, stats, status, tagRow, title);
    }
    // getResourceName turns the numeric id of the first missing view into a readable name in
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, never returning null, keeps the @NonNull contract of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
