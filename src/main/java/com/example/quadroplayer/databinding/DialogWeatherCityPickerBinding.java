/*
 * Binds the city-picker dialog layout to typed fields. inflate builds the view tree from
 * R.layout.dialog_weather_city_picker and hands it to bind, which looks up each required child by
 * id and only then calls the private constructor. Because the constructor is reachable only
 * through bind, every instance holds non-null references to all four child views and to the
 * LinearLayout root. Use bind alone for a view that was inflated elsewhere.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class DialogWeatherCityPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView weatherCityEmptyText;

  @NonNull
  public final ListView weatherCityList;

  @NonNull
  public final ProgressBar weatherCityProgress;

  @NonNull
  public final EditText weatherCitySearchInput;

  private DialogWeatherCityPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView weatherCityEmptyText, @NonNull ListView weatherCityList,
      @NonNull ProgressBar weatherCityProgress, @NonNull EditText weatherCitySearchInput) {
    this.rootView = rootView;
    this.weatherCityEmptyText = weatherCityEmptyText;
    this.weatherCityList = weatherCityList;
    this.weatherCityProgress = weatherCityProgress;
    this.weatherCitySearchInput = weatherCitySearchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWeatherCityPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWeatherCityPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attaching is
    // left to the next step. When attachToParent is true, parent must be non-null or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_weather_city_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWeatherCityPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores id before searching, so a break leaves id naming the first missing view.
    // For example, a missing list stops the block at R.id.weatherCityList, and the later lookups
    // never run.
    missingId: {
      id = R.id.weatherCityEmptyText;
      TextView weatherCityEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (weatherCityEmptyText == null) {
        break missingId;
      }

      id = R.id.weatherCityList;
      ListView weatherCityList = ViewBindings.findChildViewById(rootView, id);
      if (weatherCityList == null) {
        break missingId;
      }

      id = R.id.weatherCityProgress;
      ProgressBar weatherCityProgress = ViewBindings.findChildViewById(rootView, id);
      if (weatherCityProgress == null) {
        break missingId;
      }

      id = R.id.weatherCitySearchInput;
      EditText weatherCitySearchInput = ViewBindings.findChildViewById(rootView, id);
      if (weatherCitySearchInput == null) {
        break missingId;
      }

      // The root cast runs only after every child is found, so a root that is not a LinearLayout
      // fails here with ClassCastException.
      return new DialogWeatherCityPickerBinding((LinearLayout) rootView, weatherCityEmptyText,
          weatherCityList, weatherCityProgress, weatherCitySearchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
