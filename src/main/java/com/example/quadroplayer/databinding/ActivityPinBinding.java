/*
 * Binds the activity_pin layout, whose root is a LinearLayout, to fields for its error, hint and
 * title texts and its PIN input. bind looks up the three texts and the EditText by id and takes
 * the root itself as pinRoot, throwing with the resource name of the first id that is not found.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ActivityPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final EditText pinInput;

  /**
   * The same LinearLayout as rootView, obtained in bind by cast rather than by lookup.
   */
  @NonNull
  public final LinearLayout pinRoot;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind once every view has been found.
   */
  private ActivityPinBinding(@NonNull LinearLayout rootView, @NonNull TextView errorText,
      @NonNull TextView hintText, @NonNull EditText pinInput, @NonNull LinearLayout pinRoot,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.hintText = hintText;
    this.pinInput = pinInput;
    this.pinRoot = pinRoot;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that parent only supplies LayoutParams and bind receives the root, not
    // the parent; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPinBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out here to the error path below.
    missingId: {
      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.pinInput;
      EditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      // The cast sits between lookups: a missing errorText, hintText or pinInput is reported
      // before a wrong root type, while titleText is only checked after this cast succeeds.
      LinearLayout pinRoot = (LinearLayout) rootView;

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActivityPinBinding((LinearLayout) rootView, errorText, hintText, pinInput, pinRoot,
          titleText);
    }
    // id holds the failed lookup, so a missing titleText gives a resource name ending in
    // :id/titleText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
