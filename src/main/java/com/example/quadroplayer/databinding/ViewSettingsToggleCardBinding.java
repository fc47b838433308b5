/*
 * Binds the child views of the view_settings_toggle_card layout to typed final fields, so callers
 * can use them without repeated lookups. inflate builds the layout, attaches it to a parent when
 * asked, and hands the root to bind. bind can also be called on a root that already exists. bind
 * searches for each required child in a fixed order and either returns a fully filled object or
 * throws, naming the first id it could not find.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ViewSettingsToggleCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView settingsToggleOffLabel;

  @NonNull
  public final TextView settingsToggleOnLabel;

  @NonNull
  public final View settingsToggleThumb;

  @NonNull
  public final TextView settingsToggleTitle;

  @NonNull
  public final FrameLayout settingsToggleTrack;

  private ViewSettingsToggleCardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView settingsToggleOffLabel, @NonNull TextView settingsToggleOnLabel,
      @NonNull View settingsToggleThumb, @NonNull TextView settingsToggleTitle,
      @NonNull FrameLayout settingsToggleTrack) {
    this.rootView = rootView;
    this.settingsToggleOffLabel = settingsToggleOffLabel;
    this.settingsToggleOnLabel = settingsToggleOnLabel;
    this.settingsToggleThumb = settingsToggleThumb;
    this.settingsToggleTitle = settingsToggleTitle;
    this.settingsToggleTrack = settingsToggleTrack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSettingsToggleCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so nothing is attached and the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSettingsToggleCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout's own root rather than the
    // parent. The parent is still passed so that layout params can be created from it. Attaching
    // is then done by hand, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_settings_toggle_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSettingsToggleCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is assigned before each lookup, so after a break it holds the id that failed. For
      // example, if both labels are found but the thumb is absent, id ends as
      // R.id.settingsToggleThumb.
      id = R.id.settingsToggleOffLabel;
      TextView settingsToggleOffLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsToggleOffLabel == null) {
        break missingId;
      }

      id = R.id.settingsToggleOnLabel;
      TextView settingsToggleOnLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsToggleOnLabel == null) {
        break missingId;
      }

      id = R.id.settingsToggleThumb;
      View settingsToggleThumb = ViewBindings.findChildViewById(rootView, id);
      if (settingsToggleThumb == null) {
        break missingId;
      }

      id = R.id.settingsToggleTitle;
      TextView settingsToggleTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsToggleTitle == null) {
        break missingId;
      }

      id = R.id.settingsToggleTrack;
      FrameLayout settingsToggleTrack = ViewBindings.findChildViewById(rootView, id);
      if (settingsToggleTrack == null) {
        break missingId;
      }

      return new ViewSettingsToggleCardBinding((LinearLayout) rootView, settingsToggleOffLabel,
          settingsToggleOnLabel, settingsToggleThumb, settingsToggleTitle, settingsToggleTrack);
    }
    // Reached only through a break. getResourceName turns the failed id into a name of the form
    // package:id/entry for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
