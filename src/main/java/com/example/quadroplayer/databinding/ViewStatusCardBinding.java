/*
 * Binds the view_status_card layout's accent, eyebrow, title, message and action button to final
 * fields. The card root is also exposed as a field. inflate builds the layout, optionally attaches
 * it, and hands the root to bind. bind looks up the five children in a fixed order and throws on
 * the first missing one, naming its id. statusCardRoot is not looked up: it is the root view
 * itself, so it and getRoot refer to the same LinearLayout.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ViewStatusCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusAccent;

  @NonNull
  public final TextView statusActionButton;

  /**
   * The same object as rootView and getRoot, because bind takes it from the root instead of
   * searching the children.
   */
  @NonNull
  public final LinearLayout statusCardRoot;

  @NonNull
  public final TextView statusEyebrow;

  @NonNull
  public final TextView statusMessage;

  @NonNull
  public final TextView statusTitle;

  private ViewStatusCardBinding(@NonNull LinearLayout rootView, @NonNull View statusAccent,
      @NonNull TextView statusActionButton, @NonNull LinearLayout statusCardRoot,
      @NonNull TextView statusEyebrow, @NonNull TextView statusMessage,
      @NonNull TextView statusTitle) {
    this.rootView = rootView;
    this.statusAccent = statusAccent;
    this.statusActionButton = statusActionButton;
    this.statusCardRoot = statusCardRoot;
    this.statusEyebrow = statusEyebrow;
    this.statusMessage = statusMessage;
    this.statusTitle = statusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStatusCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the card is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStatusCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the card root, not the parent, is returned. When
    // attachToParent is true, the card is added by hand and parent must be non-null.
    View root = inflater.inflate(R.layout.view_status_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStatusCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.statusAccent;
      View statusAccent = ViewBindings.findChildViewById(rootView, id);
      if (statusAccent == null) {
        break missingId;
      }

      id = R.id.statusActionButton;
      TextView statusActionButton = ViewBindings.findChildViewById(rootView, id);
      if (statusActionButton == null) {
        break missingId;
      }

      // No lookup and no null check here. id keeps R.id.statusActionButton, but a later failure
      // overwrites it with its own id before breaking.
      LinearLayout statusCardRoot = (LinearLayout) rootView;

      id = R.id.statusEyebrow;
      TextView statusEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (statusEyebrow == null) {
        break missingId;
      }

      id = R.id.statusMessage;
      TextView statusMessage = ViewBindings.findChildViewById(rootView, id);
      if (statusMessage == null) {
        break missingId;
      }

      // If only the title is missing, id ends as R.id.statusTitle, and that name is reported.
      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      return new ViewStatusCardBinding((LinearLayout) rootView, statusAccent, statusActionButton,
          statusCardRoot, statusEyebrow, statusMessage, statusTitle);
    }
    // Reached only after a break, with id holding the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
