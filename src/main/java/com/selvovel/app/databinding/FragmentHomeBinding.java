/*
 * Holds typed references to the views of the R.layout.fragment_home layout, so callers use fields
 * instead of id lookups. The inflate overloads build the layout and pass its root to bind. bind
 * resolves forty-two children one by one and creates the instance only once every one is present;
 * otherwise it throws with the resource name of the first id it could not find. The root
 * SwipeRefreshLayout is returned by getRoot and also stored as refresh. scroll is a separate
 * NestedScrollView that is found inside that root.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;
import com.selvovel.app.view.VinylView;
import com.selvovel.app.view.WaveView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Always the same object as refresh; it is exposed through getRoot for the ViewBinding contract.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final ImageView btnHistory;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final TextView continueAll;

  @NonNull
  public final RecyclerView continueRail;

  @NonNull
  public final LinearLayout continueSection;

  @NonNull
  public final LinearLayout dockContinue;

  @NonNull
  public final LinearLayout dockFav;

  @NonNull
  public final LinearLayout dockGoal;

  @NonNull
  public final RecyclerView featureGrid;

  @NonNull
  public final LinearLayout genreRow;

  @NonNull
  public final TextView greet;

  @NonNull
  public final FrameLayout heroArt;

  @NonNull
  public final ImageView heroBackdrop;

  @NonNull
  public final FrameLayout heroCard;

  @NonNull
  public final ShapeableImageView heroCover;

  @NonNull
  public final ShapeableImageView heroCoverNext;

  @NonNull
  public final TextView heroDetail;

  @NonNull
  public final VinylView heroDisc;

  @NonNull
  public final ImageView heroFavBadge;

  @NonNull
  public final TextView heroIndex;

  @NonNull
  public final TextView heroMeta;

  @NonNull
  public final TextView heroPlay;

  @NonNull
  public final FrameLayout heroSleeve;

  @NonNull
  public final TextView heroSticker;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final WaveView heroWave;

  @NonNull
  public final TextView qdContinue;

  @NonNull
  public final TextView qdContinueSub;

  @NonNull
  public final TextView qdFav;

  @NonNull
  public final TextView qdGoal;

  @NonNull
  public final ProgressBar qdProgress;

  @NonNull
  public final TextView rankAll;

  @NonNull
  public final LinearLayout rankList;

  @NonNull
  public final TextView recoAll;

  @NonNull
  public final RecyclerView recoRail;

  @NonNull
  public final TextView recoTag;

  /**
   * Not a child view: it holds the root, so any change to it also affects what getRoot returns.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final TextView sceneCommute;

  @NonNull
  public final TextView sceneFocus;

  @NonNull
  public final TextView sceneNight;

  @NonNull
  public final TextView sceneSleep;

  /**
   * A descendant of the root, not the root itself, so it goes through the same null-checked lookup
   * as the other children.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView weatherChip;

  /**
   * Private, so only bind can create instances, and only after all forty-two lookups have
   * succeeded.
   */
  private FragmentHomeBinding(@NonNull SwipeRefreshLayout rootView, @NonNull ImageView btnHistory,
      @NonNull ImageView btnSearch, @NonNull TextView continueAll,
      @NonNull RecyclerView continueRail, @NonNull LinearLayout continueSection,
      @NonNull LinearLayout dockContinue, @NonNull LinearLayout dockFav,
      @NonNull LinearLayout dockGoal, @NonNull RecyclerView featureGrid,
      @NonNull LinearLayout genreRow, @NonNull TextView greet, @NonNull FrameLayout heroArt,
      @NonNull ImageView heroBackdrop, @NonNull FrameLayout heroCard,
      @NonNull ShapeableImageView heroCover, @NonNull ShapeableImageView heroCoverNext,
      @NonNull TextView heroDetail, @NonNull VinylView heroDisc, @NonNull ImageView heroFavBadge,
      @NonNull TextView heroIndex, @NonNull TextView heroMeta, @NonNull TextView heroPlay,
      @NonNull FrameLayout heroSleeve, @NonNull TextView heroSticker, @NonNull TextView heroTitle,
      @NonNull WaveView heroWave, @NonNull TextView qdContinue, @NonNull TextView qdContinueSub,
      @NonNull TextView qdFav, @NonNull TextView qdGoal, @NonNull ProgressBar qdProgress,
      @NonNull TextView rankAll, @NonNull LinearLayout rankList, @NonNull TextView recoAll,
      @NonNull RecyclerView recoRail, @NonNull TextView recoTag,
      @NonNull SwipeRefreshLayout refresh, @NonNull TextView sceneCommute,
      @NonNull TextView sceneFocus, @NonNull TextView sceneNight, @NonNull TextView sceneSleep,
      @NonNull NestedScrollView scroll, @NonNull TextView weatherChip) {
    // Each argument is copied to the field of the same name. Many parameters share a type, such as
    // TextView or LinearLayout, so a swapped argument here or in the call at the end of bind would
    // still compile and would silently bind the wrong view.
    this.rootView = rootView;
    this.btnHistory = btnHistory;
    this.btnSearch = btnSearch;
    this.continueAll = continueAll;
    this.continueRail = continueRail;
    this.continueSection = continueSection;
    this.dockContinue = dockContinue;
    this.dockFav = dockFav;
    this.dockGoal = dockGoal;
    this.featureGrid = featureGrid;
    this.genreRow = genreRow;
    this.greet = greet;
    this.heroArt = heroArt;
    this.heroBackdrop = heroBackdrop;
    this.heroCard = heroCard;
    this.heroCover = heroCover;
    this.heroCoverNext = heroCoverNext;
    this.heroDetail = heroDetail;
    this.heroDisc = heroDisc;
    this.heroFavBadge = heroFavBadge;
    this.heroIndex = heroIndex;
    this.heroMeta = heroMeta;
    this.heroPlay = heroPlay;
    this.heroSleeve = heroSleeve;
    this.heroSticker = heroSticker;
    this.heroTitle = heroTitle;
    this.heroWave = heroWave;
    this.qdContinue = qdContinue;
    this.qdContinueSub = qdContinueSub;
    this.qdFav = qdFav;
    this.qdGoal = qdGoal;
    this.qdProgress = qdProgress;
    this.rankAll = rankAll;
    this.rankList = rankList;
    this.recoAll = recoAll;
    this.recoRail = recoRail;
    this.recoTag = recoTag;
    this.refresh = refresh;
    this.sceneCommute = sceneCommute;
    this.sceneFocus = sceneFocus;
    this.sceneNight = sceneNight;
    this.sceneSleep = sceneSleep;
    this.scroll = scroll;
    this.weatherChip = weatherChip;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    // Returns the SwipeRefreshLayout that was inflated or passed to bind. Callers set this as the
    // fragment's content view.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout params declared on the root element in XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the root returned is the layout's own top view and not the
    // parent. That root is what bind expects.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Attaching happens here instead of inside the inflater, so both paths hand bind the same root
    // view.
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root that was already inflated, for example one built outside these inflate methods.
   * That root must be a SwipeRefreshLayout containing every required id, or this method throws.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // A break from anywhere in this block jumps to the error path at its end, with id naming the
    // lookup that returned null. Falling through to the return inside the block means every lookup
    // succeeded.
    missingId: {
      // Lookups run in the order of the field names, so when several views are missing, only the
      // first one in this order is reported.
      id = R.id.btnHistory;
      // The lookup searches the descendants of rootView. If two views share an id, whichever the
      // tree search reaches first is bound.
      ImageView btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.continueAll;
      TextView continueAll = ViewBindings.findChildViewById(rootView, id);
      if (continueAll == null) {
        break missingId;
      }

      id = R.id.continueRail;
      RecyclerView continueRail = ViewBindings.findChildViewById(rootView, id);
      if (continueRail == null) {
        break missingId;
      }

      id = R.id.continueSection;
      LinearLayout continueSection = ViewBindings.findChildViewById(rootView, id);
      if (continueSection == null) {
        break missingId;
      }

      id = R.id.dockContinue;
      LinearLayout dockContinue = ViewBindings.findChildViewById(rootView, id);
      if (dockContinue == null) {
        break missingId;
      }

      id = R.id.dockFav;
      LinearLayout dockFav = ViewBindings.findChildViewById(rootView, id);
      if (dockFav == null) {
        break missingId;
      }

      id = R.id.dockGoal;
      LinearLayout dockGoal = ViewBindings.findChildViewById(rootView, id);
      if (dockGoal == null) {
        break missingId;
      }

      id = R.id.featureGrid;
      RecyclerView featureGrid = ViewBindings.findChildViewById(rootView, id);
      if (featureGrid == null) {
        break missingId;
      }

      id = R.id.genreRow;
      LinearLayout genreRow = ViewBindings.findChildViewById(rootView, id);
      if (genreRow == null) {
        break missingId;
      }

      id = R.id.greet;
      TextView greet = ViewBindings.findChildViewById(rootView, id);
      if (greet == null) {
        break missingId;
      }

      id = R.id.heroArt;
      FrameLayout heroArt = ViewBindings.findChildViewById(rootView, id);
      if (heroArt == null) {
        break missingId;
      }

      id = R.id.heroBackdrop;
      ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdrop == null) {
        break missingId;
      }

      id = R.id.heroCard;
      FrameLayout heroCard = ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      // The generic lookup casts to the declared type at this assignment. If the view with this id
      // is not a ShapeableImageView, a ClassCastException is thrown here rather than the
      // missing-view error.
      id = R.id.heroCover;
      ShapeableImageView heroCover = ViewBindings.findChildViewById(rootView, id);
      if (heroCover == null) {
        break missingId;
      }

      id = R.id.heroCoverNext;
      ShapeableImageView heroCoverNext = ViewBindings.findChildViewById(rootView, id);
      if (heroCoverNext == null) {
        break missingId;
      }

      id = R.id.heroDetail;
      TextView heroDetail = ViewBindings.findChildViewById(rootView, id);
      if (heroDetail == null) {
        break missingId;
      }

      id = R.id.heroDisc;
      // As with heroCover, the view with this id must be a VinylView, or the assignment throws
      // ClassCastException.
      VinylView heroDisc = ViewBindings.findChildViewById(rootView, id);
      if (heroDisc == null) {
        break missingId;
      }

      id = R.id.heroFavBadge;
      ImageView heroFavBadge = ViewBindings.findChildViewById(rootView, id);
      if (heroFavBadge == null) {
        break missingId;
      }

      id = R.id.heroIndex;
      TextView heroIndex = ViewBindings.findChildViewById(rootView, id);
      if (heroIndex == null) {
        break missingId;
      }

      id = R.id.heroMeta;
      TextView heroMeta = ViewBindings.findChildViewById(rootView, id);
      if (heroMeta == null) {
        break missingId;
      }

      id = R.id.heroPlay;
      TextView heroPlay = ViewBindings.findChildViewById(rootView, id);
      if (heroPlay == null) {
        break missingId;
      }

      id = R.id.heroSleeve;
      FrameLayout heroSleeve = ViewBindings.findChildViewById(rootView, id);
      if (heroSleeve == null) {
        break missingId;
      }

      id = R.id.heroSticker;
      TextView heroSticker = ViewBindings.findChildViewById(rootView, id);
      if (heroSticker == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      // The view with this id must be a WaveView for the cast at this assignment to succeed.
      id = R.id.heroWave;
      WaveView heroWave = ViewBindings.findChildViewById(rootView, id);
      if (heroWave == null) {
        break missingId;
      }

      id = R.id.qdContinue;
      TextView qdContinue = ViewBindings.findChildViewById(rootView, id);
      if (qdContinue == null) {
        break missingId;
      }

      id = R.id.qdContinueSub;
      TextView qdContinueSub = ViewBindings.findChildViewById(rootView, id);
      if (qdContinueSub == null) {
        break missingId;
      }

      id = R.id.qdFav;
      TextView qdFav = ViewBindings.findChildViewById(rootView, id);
      if (qdFav == null) {
        break missingId;
      }

      id = R.id.qdGoal;
      TextView qdGoal = ViewBindings.findChildViewById(rootView, id);
      if (qdGoal == null) {
        break missingId;
      }

      id = R.id.qdProgress;
      ProgressBar qdProgress = ViewBindings.findChildViewById(rootView, id);
      if (qdProgress == null) {
        break missingId;
      }

      id = R.id.rankAll;
      TextView rankAll = ViewBindings.findChildViewById(rootView, id);
      if (rankAll == null) {
        break missingId;
      }

      id = R.id.rankList;
      LinearLayout rankList = ViewBindings.findChildViewById(rootView, id);
      if (rankList == null) {
        break missingId;
      }

      id = R.id.recoAll;
      TextView recoAll = ViewBindings.findChildViewById(rootView, id);
      if (recoAll == null) {
        break missingId;
      }

      id = R.id.recoRail;
      RecyclerView recoRail = ViewBindings.findChildViewById(rootView, id);
      if (recoRail == null) {
        break missingId;
      }

      id = R.id.recoTag;
      TextView recoTag = ViewBindings.findChildViewById(rootView, id);
      if (recoTag == null) {
        break missingId;
      }

      // Taken directly from the root without a lookup, so no id is recorded for it and it can
      // never be the reported missing view. The cast fails if the root is a different type.
      SwipeRefreshLayout refresh = (SwipeRefreshLayout) rootView;

      id = R.id.sceneCommute;
      TextView sceneCommute = ViewBindings.findChildViewById(rootView, id);
      if (sceneCommute == null) {
        break missingId;
      }

      id = R.id.sceneFocus;
      TextView sceneFocus = ViewBindings.findChildViewById(rootView, id);
      if (sceneFocus == null) {
        break missingId;
      }

      id = R.id.sceneNight;
      TextView sceneNight = ViewBindings.findChildViewById(rootView, id);
      if (sceneNight == null) {
        break missingId;
      }

      id = R.id.sceneSleep;
      TextView sceneSleep = ViewBindings.findChildViewById(rootView, id);
      if (sceneSleep == null) {
        break missingId;
      }

      // Found among the children like the other views. If the root carried this id instead, the
      // search would return the root, and then the NestedScrollView cast would fail.
      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      // The final required lookup. Passing this check means all forty-two children are non-null.
      id = R.id.weatherChip;
      TextView weatherChip = ViewBindings.findChildViewById(rootView, id);
      if (weatherChip == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order exactly. rootView and refresh
      // are the same object, passed once as the root and once as a field.
      return new FragmentHomeBinding((SwipeRefreshLayout) rootView, btnHistory, btnSearch,
          continueAll, continueRail, continueSection, dockContinue, dockFav, dockGoal, featureGrid,
          genreRow, greet, heroArt, heroBackdrop, heroCard, heroCover, heroCoverNext, heroDetail,
          heroDisc, heroFavBadge, heroIndex, heroMeta, heroPlay, heroSleeve, heroSticker, heroTitle,
          heroWave, qdContinue, qdContinueSub, qdFav, qdGoal, qdProgress, rankAll, rankList,
          recoAll, recoRail, recoTag, refresh, sceneCommute, sceneFocus, sceneNight, sceneSleep,
          scroll, weatherChip);
    }
    // Turns the numeric id into a readable resource name of the form package:id/name. For example,
    // if heroWave is the first view absent, the message ends with its full name.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException whenever a required view is absent, so callers see the
    // failure at bind time rather than later, when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
