/*
 * Binds the pet chat dialog layout, giving typed access to its scrim, panel, scrolling chat list,
 * text input, action buttons, quick row, now-playing strip and state label. The inflate overloads
 * create the tree and hand its root to bind. bind looks up every required child in a fixed order
 * and, only when all are present, passes them to the private constructor. If any is missing it
 * throws instead of returning a partial binding. The root view is exposed twice: through getRoot
 * and through the public root field.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;

public final class PetChatDialogBinding implements ViewBinding {
  /**
   * Same object as the public root field; bind casts it to FrameLayout, so a layout with another
   * root type fails with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final ImageView btnVoice;

  @NonNull
  public final LinearLayout chatList;

  @NonNull
  public final NestedScrollView chatScroll;

  @NonNull
  public final EditText input;

  @NonNull
  public final LinearLayout nowPlaying;

  @NonNull
  public final ImageView npCover;

  @NonNull
  public final TextView npMeta;

  @NonNull
  public final TextView npTitle;

  @NonNull
  public final LinearLayout panel;

  @NonNull
  public final LinearLayout quickRow;

  /**
   * Refers to the same FrameLayout as rootView, because the dialog's root element carries its own
   * ID and is bound by casting rather than by lookup.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final View scrim;

  @NonNull
  public final TextView tvState;

  /**
   * Reached only from bind once all sixteen child lookups have succeeded, so none of these final
   * fields is ever null.
   */
  private PetChatDialogBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnClear,
      @NonNull ImageView btnClose, @NonNull TextView btnSend, @NonNull ImageView btnVoice,
      @NonNull LinearLayout chatList, @NonNull NestedScrollView chatScroll, @NonNull EditText input,
      @NonNull LinearLayout nowPlaying, @NonNull ImageView npCover, @NonNull TextView npMeta,
      @NonNull TextView npTitle, @NonNull LinearLayout panel, @NonNull LinearLayout quickRow,
      @NonNull FrameLayout root, @NonNull View scrim, @NonNull TextView tvState) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnClose = btnClose;
    this.btnSend = btnSend;
    this.btnVoice = btnVoice;
    this.chatList = chatList;
    this.chatScroll = chatScroll;
    this.input = input;
    this.nowPlaying = nowPlaying;
    this.npCover = npCover;
    this.npMeta = npMeta;
    this.npTitle = npTitle;
    this.panel = panel;
    this.quickRow = quickRow;
    this.root = root;
    this.scrim = scrim;
    this.tvState = tvState;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PetChatDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the inflater cannot build layout params for the root, so the root element's
    // layout attributes have no effect until the view is placed in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PetChatDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; with true it would return the parent instead of this
    // layout's root, which bind needs.
    View root = inflater.inflate(R.layout.pet_chat_dialog, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException when attachToParent is true and parent is null, so callers
      // must supply a parent whenever they ask for attachment.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PetChatDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this block with id left at the ID just searched; the code
    // after the block turns that ID into the error message.
    missingId: {
      id = R.id.btnClear;
      // findChildViewById looks among descendants of rootView only, and its result is cast to
      // ImageView here, so an ID on a view of another class raises a ClassCastException.
      ImageView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      ImageView btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      // Lookups follow alphabetical order of the IDs, so when several views are missing the first
      // one alphabetically is reported, for example btnVoice before tvState.
      id = R.id.chatList;
      LinearLayout chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chatScroll;
      NestedScrollView chatScroll = ViewBindings.findChildViewById(rootView, id);
      if (chatScroll == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.nowPlaying;
      LinearLayout nowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (nowPlaying == null) {
        break missingId;
      }

      id = R.id.npCover;
      ImageView npCover = ViewBindings.findChildViewById(rootView, id);
      if (npCover == null) {
        break missingId;
      }

      id = R.id.npMeta;
      TextView npMeta = ViewBindings.findChildViewById(rootView, id);
      if (npMeta == null) {
        break missingId;
      }

      id = R.id.npTitle;
      TextView npTitle = ViewBindings.findChildViewById(rootView, id);
      if (npTitle == null) {
        break missingId;
      }

      id = R.id.panel;
      LinearLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.quickRow;
      LinearLayout quickRow = ViewBindings.findChildViewById(rootView, id);
      if (quickRow == null) {
        break missingId;
      }

      // The root cannot be found by findChildViewById, which skips rootView itself, so its own ID
      // is satisfied by casting rootView directly; the cast fails if the root is not a
      // FrameLayout.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.scrim;
      // Declared as a plain View, so any view class carrying this ID is accepted.
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.tvState;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // The same rootView reference is passed twice, once as the private root returned by getRoot
      // and once as the public root field.
      return new PetChatDialogBinding((FrameLayout) rootView, btnClear, btnClose, btnSend, btnVoice,
          chatList, chatScroll, input, nowPlaying, npCover, npMeta, npTitle, panel, quickRow, root,
          scrim, tvState);
    }
    // getResourceName gives a full name such as com.selvovel.app:id/tvState, naming the missing
    // entry in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps bind's @NonNull result: it either returns a complete binding or fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
