/*
 * Binds the app-update dialog layout. inflate builds R.layout.dialog_app_update, which has a
 * LinearLayout root, and hands it to bind. bind resolves four TextViews and two Buttons into
 * public final fields. A missing id stops bind with an exception naming that id, so a returned
 * binding has every field set. Callers reach the tree through getRoot and the views through the
 * fields; nothing here sets text or listeners.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class DialogAppUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView updateDialogChangelog;

  @NonNull
  public final TextView updateDialogMessage;

  @NonNull
  public final TextView updateDialogTitle;

  @NonNull
  public final TextView updateDialogVersion;

  @NonNull
  public final Button updateLaterButton;

  @NonNull
  public final Button updateNowButton;

  /**
   * The four TextView parameters share a type, as do the two Buttons, so the argument order in
   * bind must match this signature. A swap of like-typed views would still compile and bind the
   * wrong view.
   */
  private DialogAppUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView updateDialogChangelog, @NonNull TextView updateDialogMessage,
      @NonNull TextView updateDialogTitle, @NonNull TextView updateDialogVersion,
      @NonNull Button updateLaterButton, @NonNull Button updateNowButton) {
    this.rootView = rootView;
    this.updateDialogChangelog = updateDialogChangelog;
    this.updateDialogMessage = updateDialogMessage;
    this.updateDialogTitle = updateDialogTitle;
    this.updateDialogVersion = updateDialogVersion;
    this.updateLaterButton = updateLaterButton;
    this.updateNowButton = updateNowButton;
  }

  /**
   * Returns the root as a LinearLayout rather than a plain View, so callers can use it without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; when it is true, addView is called on
   * parent.
   */
  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the ids in a fixed order, from updateDialogChangelog to updateNowButton. For example,
   * with the title and both buttons missing, the error names updateDialogTitle.
   */
  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.updateDialogChangelog;
      TextView updateDialogChangelog = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogChangelog == null) {
        break missingId;
      }

      id = R.id.updateDialogMessage;
      TextView updateDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogMessage == null) {
        break missingId;
      }

      id = R.id.updateDialogTitle;
      TextView updateDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogTitle == null) {
        break missingId;
      }

      id = R.id.updateDialogVersion;
      TextView updateDialogVersion = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogVersion == null) {
        break missingId;
      }

      id = R.id.updateLaterButton;
      // The Button type comes from the assignment. An id placed on a plain TextView fails here
      // with ClassCastException instead of reaching the null check.
      Button updateLaterButton = ViewBindings.findChildViewById(rootView, id);
      if (updateLaterButton == null) {
        break missingId;
      }

      id = R.id.updateNowButton;
      Button updateNowButton = ViewBindings.findChildViewById(rootView, id);
      if (updateNowButton == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException once
      // all six lookups succeed.
      return new DialogAppUpdateBinding((LinearLayout) rootView, updateDialogChangelog,
          updateDialogMessage, updateDialogTitle, updateDialogVersion, updateLaterButton,
          updateNowButton);
    }
    // Runs only after a break, with id set to the first lookup that found nothing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
