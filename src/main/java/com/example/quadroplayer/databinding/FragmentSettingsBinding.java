/*
 * Binds the settings screen: below a FrameLayout root, bind finds a title text, a sync status
 * text, a LinearLayout grid and five included cards, four sharing a toggle-card binding type and
 * one using a weather-card binding type. For each card it finds the card's top view by id, hands
 * it to that card's own binding class, and stores the nested binding rather than the raw view.
 * Both inflate methods load the layout and then call bind. Every lookup must succeed before the
 * private constructor runs, or bind throws naming the missing id.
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

/**
 * Callers reach a card's inner views through the nested binding fields, such as settings4kCard,
 * rather than through this class.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Four fields share ViewSettingsToggleCardBinding, so they expose the same set of fields and
   * differ only in which included view each was bound to.
   */
  @NonNull
  public final ViewSettingsToggleCardBinding settings4kCard;

  @NonNull
  public final ViewSettingsToggleCardBinding settingsClockCard;

  @NonNull
  public final LinearLayout settingsGrid;

  @NonNull
  public final ViewSettingsToggleCardBinding settingsLogoCard;

  @NonNull
  public final TextView settingsSyncStatus;

  @NonNull
  public final ViewSettingsToggleCardBinding settingsTickerCard;

  @NonNull
  public final TextView settingsTitle;

  /**
   * The only card bound with the weather-card binding, so its fields differ from those of the four
   * toggle cards.
   */
  @NonNull
  public final ViewSettingsWeatherCardBinding settingsWeatherCard;

  private FragmentSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull ViewSettingsToggleCardBinding settings4kCard,
      @NonNull ViewSettingsToggleCardBinding settingsClockCard,
      @NonNull LinearLayout settingsGrid, @NonNull ViewSettingsToggleCardBinding settingsLogoCard,
      @NonNull TextView settingsSyncStatus,
      @NonNull ViewSettingsToggleCardBinding settingsTickerCard,
      @NonNull TextView settingsTitle, @NonNull ViewSettingsWeatherCardBinding settingsWeatherCard) {
    this.rootView = rootView;
    this.settings4kCard = settings4kCard;
    this.settingsClockCard = settingsClockCard;
    this.settingsGrid = settingsGrid;
    this.settingsLogoCard = settingsLogoCard;
    this.settingsSyncStatus = settingsSyncStatus;
    this.settingsTickerCard = settingsTickerCard;
    this.settingsTitle = settingsTitle;
    this.settingsWeatherCard = settingsWeatherCard;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attachment happens below, and with
    // attachToParent true a null parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.settings4kCard;
      // The included card is fetched as a plain View because only its presence is checked here;
      // the nested bind call below works on whatever it contains.
      View settings4kCard = ViewBindings.findChildViewById(rootView, id);
      if (settings4kCard == null) {
        break missingId;
      }
      // Each card is bound right after it is found and before the next id is checked, so its own
      // lookups run in the middle of this sequence; any exception from the nested bind passes
      // straight out instead of reaching the id-based error below.
      ViewSettingsToggleCardBinding binding_settings4kCard = ViewSettingsToggleCardBinding.bind(settings4kCard);

      id = R.id.settingsClockCard;
      View settingsClockCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsClockCard == null) {
        break missingId;
      }
      ViewSettingsToggleCardBinding binding_settingsClockCard = ViewSettingsToggleCardBinding.bind(settingsClockCard);

      id = R.id.settingsGrid;
      LinearLayout settingsGrid = ViewBindings.findChildViewById(rootView, id);
      if (settingsGrid == null) {
        break missingId;
      }

      id = R.id.settingsLogoCard;
      View settingsLogoCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogoCard == null) {
        break missingId;
      }
      ViewSettingsToggleCardBinding binding_settingsLogoCard = ViewSettingsToggleCardBinding.bind(settingsLogoCard);

      id = R.id.settingsSyncStatus;
      TextView settingsSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (settingsSyncStatus == null) {
        break missingId;
      }

      id = R.id.settingsTickerCard;
      View settingsTickerCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsTickerCard == null) {
        break missingId;
      }
      ViewSettingsToggleCardBinding binding_settingsTickerCard = ViewSettingsToggleCardBinding.bind(settingsTickerCard);

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.settingsWeatherCard;
      View settingsWeatherCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsWeatherCard == null) {
        break missingId;
      }
      ViewSettingsWeatherCardBinding binding_settingsWeatherCard = ViewSettingsWeatherCardBinding.bind(settingsWeatherCard);

      // The root must be a FrameLayout for this cast to succeed; the nested bindings are passed in
      // place of the raw card views.
      return new FragmentSettingsBinding((FrameLayout) rootView, binding_settings4kCard,
          binding_settingsClockCard, settingsGrid, binding_settingsLogoCard, settingsSyncStatus,
          binding_settingsTickerCard, settingsTitle, binding_settingsWeatherCard);
    }
    // id still holds the last value assigned, so, for example, a missing settingsLogoCard reports
    // that id by name, and the grid and cards found before it are dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
