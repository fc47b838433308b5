/*
 * Binds the nine required child views of the view_settings_weather_card layout to final fields of
 * one object. These are a city area with its title and value, and a toggle area with its title, on
 * and off labels, track and thumb. inflate builds the layout, optionally adds it to a parent, and
 * passes the root to bind, which can also be given a root built elsewhere. bind checks the
 * children in declaration order and stops at the first absent one, so an instance exists only when
 * all nine were found.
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

public final class ViewSettingsWeatherCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settingsWeatherCityArea;

  @NonNull
  public final TextView settingsWeatherCityTitle;

  @NonNull
  public final TextView settingsWeatherCityValue;

  @NonNull
  public final LinearLayout settingsWeatherToggleArea;

  @NonNull
  public final TextView settingsWeatherToggleOffLabel;

  @NonNull
  public final TextView settingsWeatherToggleOnLabel;

  @NonNull
  public final View settingsWeatherToggleThumb;

  @NonNull
  public final TextView settingsWeatherToggleTitle;

  @NonNull
  public final FrameLayout settingsWeatherToggleTrack;

  private ViewSettingsWeatherCardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settingsWeatherCityArea, @NonNull TextView settingsWeatherCityTitle,
      @NonNull TextView settingsWeatherCityValue, @NonNull LinearLayout settingsWeatherToggleArea,
      @NonNull TextView settingsWeatherToggleOffLabel,
      @NonNull TextView settingsWeatherToggleOnLabel, @NonNull View settingsWeatherToggleThumb,
      @NonNull TextView settingsWeatherToggleTitle,
      @NonNull FrameLayout settingsWeatherToggleTrack) {
    this.rootView = rootView;
    this.settingsWeatherCityArea = settingsWeatherCityArea;
    this.settingsWeatherCityTitle = settingsWeatherCityTitle;
    this.settingsWeatherCityValue = settingsWeatherCityValue;
    this.settingsWeatherToggleArea = settingsWeatherToggleArea;
    this.settingsWeatherToggleOffLabel = settingsWeatherToggleOffLabel;
    this.settingsWeatherToggleOnLabel = settingsWeatherToggleOnLabel;
    this.settingsWeatherToggleThumb = settingsWeatherToggleThumb;
    this.settingsWeatherToggleTitle = settingsWeatherToggleTitle;
    this.settingsWeatherToggleTrack = settingsWeatherToggleTrack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSettingsWeatherCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent. The root is not attached and its layout params come from
    // inflation alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSettingsWeatherCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the method can return the layout root itself. The parent still
    // supplies layout params. When attachToParent is true the root is added by hand, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_settings_weather_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSettingsWeatherCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives a single exit for all nine failures. Each null check breaks past the
    // return to the shared throw below, while success returns from inside the block.
    missingId: {
      id = R.id.settingsWeatherCityArea;
      LinearLayout settingsWeatherCityArea = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherCityArea == null) {
        break missingId;
      }

      id = R.id.settingsWeatherCityTitle;
      TextView settingsWeatherCityTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherCityTitle == null) {
        break missingId;
      }

      id = R.id.settingsWeatherCityValue;
      TextView settingsWeatherCityValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherCityValue == null) {
        break missingId;
      }

      id = R.id.settingsWeatherToggleArea;
      LinearLayout settingsWeatherToggleArea = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherToggleArea == null) {
        break missingId;
      }

      id = R.id.settingsWeatherToggleOffLabel;
      TextView settingsWeatherToggleOffLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherToggleOffLabel == null) {
        break missingId;
      }

      id = R.id.settingsWeatherToggleOnLabel;
      TextView settingsWeatherToggleOnLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherToggleOnLabel == null) {
        break missingId;
      }

      id = R.id.settingsWeatherToggleThumb;
      View settingsWeatherToggleThumb = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherToggleThumb == null) {
        break missingId;
      }

      id = R.id.settingsWeatherToggleTitle;
      TextView settingsWeatherToggleTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherToggleTitle == null) {
        break missingId;
      }

      // Last lookup. If only the track is missing, the first eight succeed, id ends as
      // R.id.settingsWeatherToggleTrack, and that resource name appears in the exception.
      id = R.id.settingsWeatherToggleTrack;
      FrameLayout settingsWeatherToggleTrack = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherToggleTrack == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Several are TextViews, so
      // swapping two of them would still compile but would put views in the wrong fields.
      return new ViewSettingsWeatherCardBinding((LinearLayout) rootView, settingsWeatherCityArea,
          settingsWeatherCityTitle, settingsWeatherCityValue, settingsWeatherToggleArea,
          settingsWeatherToggleOffLabel, settingsWeatherToggleOnLabel, settingsWeatherToggleThumb,
          settingsWeatherToggleTitle, settingsWeatherToggleTrack);
    }
    // id still holds the id of the failed lookup, and the message carries its resource name rather
    // than the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
