/*
 * Gives typed access to the activity_main layout: a FrameLayout root and eighteen views beneath
 * it, four of them of classes from com.selvovel.app.view. The inflate overloads build the tree and
 * pass it to bind, which finds every id in a fixed order and fails with a NullPointerException
 * naming the first view it cannot find. All references are final and set once in the private
 * constructor, so one instance always describes one inflated tree.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.selvovel.app.R;
import com.selvovel.app.view.DockNavView;
import com.selvovel.app.view.MiniPlayerView;
import com.selvovel.app.view.PetView;
import com.selvovel.app.view.StarFieldView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The tree's top view as received by bind, already cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actChat;

  @NonNull
  public final TextView actContinue;

  @NonNull
  public final TextView actFav;

  @NonNull
  public final TextView actNext;

  /**
   * Declared as plain View, so any view class with this id is accepted.
   */
  @NonNull
  public final View bgGlowA;

  @NonNull
  public final View bgGlowB;

  @NonNull
  public final FrameLayout miniFab;

  @NonNull
  public final ShapeableImageView miniFabCover;

  @NonNull
  public final ImageView miniFabIcon;

  @NonNull
  public final ImageView miniFabPlay;

  @NonNull
  public final MiniPlayerView miniPlayer;

  @NonNull
  public final DockNavView navDock;

  @NonNull
  public final PetView pet;

  @NonNull
  public final LinearLayout petActions;

  @NonNull
  public final TextView petBubble;

  @NonNull
  public final FrameLayout screenHost;

  @NonNull
  public final StarFieldView starField;

  @NonNull
  public final FrameLayout tabBar;

  /**
   * Only bind calls this; every argument has passed a null check there, so the fields need none.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView actChat,
      @NonNull TextView actContinue, @NonNull TextView actFav, @NonNull TextView actNext,
      @NonNull View bgGlowA, @NonNull View bgGlowB, @NonNull FrameLayout miniFab,
      @NonNull ShapeableImageView miniFabCover, @NonNull ImageView miniFabIcon,
      @NonNull ImageView miniFabPlay, @NonNull MiniPlayerView miniPlayer,
      @NonNull DockNavView navDock, @NonNull PetView pet, @NonNull LinearLayout petActions,
      @NonNull TextView petBubble, @NonNull FrameLayout screenHost,
      @NonNull StarFieldView starField, @NonNull FrameLayout tabBar) {
    this.rootView = rootView;
    this.actChat = actChat;
    this.actContinue = actContinue;
    this.actFav = actFav;
    this.actNext = actNext;
    this.bgGlowA = bgGlowA;
    this.bgGlowB = bgGlowB;
    this.miniFab = miniFab;
    this.miniFabCover = miniFabCover;
    this.miniFabIcon = miniFabIcon;
    this.miniFabPlay = miniFabPlay;
    this.miniPlayer = miniPlayer;
    this.navDock = navDock;
    this.pet = pet;
    this.petActions = petActions;
    this.petBubble = petBubble;
    this.screenHost = screenHost;
    this.starField = starField;
    this.tabBar = tabBar;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to FrameLayout for callers of this class.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps only its own layout attributes and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards means the inflater returns the inflated
    // FrameLayout, not parent, which bind needs as its root; with attachToParent true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in declaration order; if actChat and tabBar are both missing, only actChat is
      // reported since the block exits on the first null.
      id = R.id.actChat;
      TextView actChat = ViewBindings.findChildViewById(rootView, id);
      if (actChat == null) {
        break missingId;
      }

      id = R.id.actContinue;
      TextView actContinue = ViewBindings.findChildViewById(rootView, id);
      if (actContinue == null) {
        break missingId;
      }

      id = R.id.actFav;
      TextView actFav = ViewBindings.findChildViewById(rootView, id);
      if (actFav == null) {
        break missingId;
      }

      id = R.id.actNext;
      TextView actNext = ViewBindings.findChildViewById(rootView, id);
      if (actNext == null) {
        break missingId;
      }

      id = R.id.bgGlowA;
      // With View as the target type the assignment cannot fail on class; only a missing id breaks
      // out.
      View bgGlowA = ViewBindings.findChildViewById(rootView, id);
      if (bgGlowA == null) {
        break missingId;
      }

      id = R.id.bgGlowB;
      View bgGlowB = ViewBindings.findChildViewById(rootView, id);
      if (bgGlowB == null) {
        break missingId;
      }

      id = R.id.miniFab;
      FrameLayout miniFab = ViewBindings.findChildViewById(rootView, id);
      if (miniFab == null) {
        break missingId;
      }

      id = R.id.miniFabCover;
      ShapeableImageView miniFabCover = ViewBindings.findChildViewById(rootView, id);
      if (miniFabCover == null) {
        break missingId;
      }

      id = R.id.miniFabIcon;
      ImageView miniFabIcon = ViewBindings.findChildViewById(rootView, id);
      if (miniFabIcon == null) {
        break missingId;
      }

      id = R.id.miniFabPlay;
      ImageView miniFabPlay = ViewBindings.findChildViewById(rootView, id);
      if (miniFabPlay == null) {
        break missingId;
      }

      id = R.id.miniPlayer;
      // Assigning to MiniPlayerView casts the result, so a view with this id of another class
      // throws ClassCastException rather than reaching the missing-view path.
      MiniPlayerView miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.navDock;
      DockNavView navDock = ViewBindings.findChildViewById(rootView, id);
      if (navDock == null) {
        break missingId;
      }

      id = R.id.pet;
      PetView pet = ViewBindings.findChildViewById(rootView, id);
      if (pet == null) {
        break missingId;
      }

      id = R.id.petActions;
      LinearLayout petActions = ViewBindings.findChildViewById(rootView, id);
      if (petActions == null) {
        break missingId;
      }

      id = R.id.petBubble;
      TextView petBubble = ViewBindings.findChildViewById(rootView, id);
      if (petBubble == null) {
        break missingId;
      }

      id = R.id.screenHost;
      FrameLayout screenHost = ViewBindings.findChildViewById(rootView, id);
      if (screenHost == null) {
        break missingId;
      }

      id = R.id.starField;
      StarFieldView starField = ViewBindings.findChildViewById(rootView, id);
      if (starField == null) {
        break missingId;
      }

      id = R.id.tabBar;
      // Last lookup; reaching the constructor below requires all eighteen to have been found.
      FrameLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      // rootView is cast, not checked, so a non-FrameLayout root throws ClassCastException even
      // when every child was found.
      return new ActivityMainBinding((FrameLayout) rootView, actChat, actContinue, actFav, actNext,
          bgGlowA, bgGlowB, miniFab, miniFabCover, miniFabIcon, miniFabPlay, miniPlayer, navDock,
          pet, petActions, petBubble, screenHost, starField, tabBar);
    }
    // Resolves the numeric id of the failed lookup to its resource name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a null result, so bind never returns without a complete binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
