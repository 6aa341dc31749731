/*
 * Binds the activity_search layout, whose root is a LinearLayout, to typed fields. inflate builds
 * the layout and passes it to bind. bind fetches each required ID in turn and throws on the first
 * one that is absent, naming it; otherwise it builds the read-only binding through the private
 * constructor.
 */
package com.selvovel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.app.R;

/**
 * input is an EditText and results is a RecyclerView, so callers can use their specific methods
 * directly; field types must match the layout or bind fails at assignment.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView clearRecent;

  @NonNull
  public final TextView go;

  @NonNull
  public final TextView hint;

  @NonNull
  public final EditText input;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final LinearLayout recentRow;

  @NonNull
  public final LinearLayout recentWrap;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout suggestBox;

  /**
   * The arguments are positional and several share a type, so their order must match the call in
   * bind exactly.
   */
  private ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
      @NonNull TextView clearRecent, @NonNull TextView go, @NonNull TextView hint,
      @NonNull EditText input, @NonNull ProgressBar loading, @NonNull LinearLayout recentRow,
      @NonNull LinearLayout recentWrap, @NonNull RecyclerView results, @NonNull TextView status,
      @NonNull LinearLayout suggestBox) {
    this.rootView = rootView;
    this.back = back;
    this.clearRecent = clearRecent;
    this.go = go;
    this.hint = hint;
    this.input = input;
    this.loading = loading;
    this.recentRow = recentRow;
    this.recentWrap = recentWrap;
    this.results = results;
    this.status = status;
    this.suggestBox = suggestBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view; when attachToParent is true the root is added to parent
   * afterwards, so parent must then be non-null.
   */
  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // Tracks the current ID so the error message can name it if a lookup fails.
    int id;
    // Each null result breaks out of this block, so the code after it runs only on failure.
    // Example: with back, clearRecent and go present but hint absent, id holds R.id.hint at the
    // break.
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.clearRecent;
      TextView clearRecent = ViewBindings.findChildViewById(rootView, id);
      if (clearRecent == null) {
        break missingId;
      }

      id = R.id.go;
      TextView go = ViewBindings.findChildViewById(rootView, id);
      if (go == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.recentRow;
      LinearLayout recentRow = ViewBindings.findChildViewById(rootView, id);
      if (recentRow == null) {
        break missingId;
      }

      id = R.id.recentWrap;
      LinearLayout recentWrap = ViewBindings.findChildViewById(rootView, id);
      if (recentWrap == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.suggestBox;
      LinearLayout suggestBox = ViewBindings.findChildViewById(rootView, id);
      if (suggestBox == null) {
        break missingId;
      }

      // The cast requires the layout's top-level element to be a LinearLayout.
      return new ActivitySearchBinding((LinearLayout) rootView, back, clearRecent, go, hint, input,
          loading, recentRow, recentWrap, results, status, suggestBox);
    }
    // Resolves the failing ID to its resource name for the message; the exception stops binding,
    // so no partly filled object is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
