/*
 * Binds the item_weather_city_option layout, a LinearLayout row with a label and a city name text,
 * to typed fields. The inflate overloads create the row and call bind. bind requires
 * weatherCityLabel and weatherCityName, in that order, and throws naming the first one that is
 * absent.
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

public final class ItemWeatherCityOptionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView weatherCityLabel;

    @NonNull
    public final TextView weatherCityName;

    private ItemWeatherCityOptionBinding(@NonNull LinearLayout rootView, @NonNull TextView weatherCityLabel,
                                         @NonNull TextView weatherCityName) {
        this.rootView = rootView;
        this.weatherCityLabel = weatherCityLabel;
        this.weatherCityName = weatherCityName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWeatherCityOptionBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent: the row is neither given container layout params nor
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWeatherCityOptionBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies only layout params here; adding to it happens below and needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_weather_city_option, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWeatherCityOptionBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out with id set to its own ID; a row lacking both texts
        // reports weatherCityLabel, the first one checked.
        missingId: {
            id = R.id.weatherCityLabel;
            TextView weatherCityLabel = ViewBindings.findChildViewById(rootView, id);
            if (weatherCityLabel == null) {
                break missingId;
            }

            id = R.id.weatherCityName;
            TextView weatherCityName = ViewBindings.findChildViewById(rootView, id);
            if (weatherCityName == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other type throws ClassCastException when the
            // binding is built.
            return new ItemWeatherCityOptionBinding((LinearLayout) rootView, weatherCityLabel, weatherCityName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
