/*
 * Gives the player screen typed access to its views. inflate turns R.layout.activity_player into a
 * view tree and hands it to bind. bind resolves twenty-one child ids into public final fields and
 * takes the top-level FrameLayout as the root. Because both inflate overloads end in bind, the
 * same checks run whether the tree was built here or by other code. Fields are set once in the
 * private constructor and hold references only. A layout missing any expected id makes bind throw
 * instead of returning a partly filled binding.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

/**
 * The constructor is private, so instances come only from bind, after every lookup has succeeded;
 * every field is therefore non-null.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Top of the view tree, returned by getRoot; it is the same object as the public field root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView bannerCard;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final FrameLayout bannerMediaContainer;

  @NonNull
  public final TextView bannerSubtitleText;

  @NonNull
  public final TextView bannerTitleText;

  @NonNull
  public final PlayerView bannerVideoView;

  @NonNull
  public final View bottomInfoBackground;

  @NonNull
  public final TextView clockText;

  @NonNull
  public final ImageView fullscreenInsertImage;

  @NonNull
  public final ImageView overlayLogo;

  @NonNull
  public final ImageView playbackHintIcon;

  @NonNull
  public final PlayerView playerView;

  /**
   * Holds the same FrameLayout as rootView; bind fills it by casting the root, not by an id
   * lookup.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final FrameLayout tickerBar;

  @NonNull
  public final TextView tickerText;

  @NonNull
  public final CardView weatherCard;

  @NonNull
  public final TextView weatherCityText;

  @NonNull
  public final TextView weatherDescText;

  @NonNull
  public final TextView weatherTempText;

  @NonNull
  public final TextView weatherUpdatedText;

  @NonNull
  public final TextView weatherWindText;

  /**
   * Stores the views in argument order, and rootView and root receive the same object. Many
   * parameters share a type, so a swapped pair in the call from bind would compile and wire the
   * wrong view; the argument order there must follow this signature.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull CardView bannerCard,
      @NonNull ImageView bannerImage, @NonNull FrameLayout bannerMediaContainer,
      @NonNull TextView bannerSubtitleText, @NonNull TextView bannerTitleText,
      @NonNull PlayerView bannerVideoView, @NonNull View bottomInfoBackground,
      @NonNull TextView clockText, @NonNull ImageView fullscreenInsertImage,
      @NonNull ImageView overlayLogo, @NonNull ImageView playbackHintIcon,
      @NonNull PlayerView playerView, @NonNull FrameLayout root, @NonNull TextView statusText,
      @NonNull FrameLayout tickerBar, @NonNull TextView tickerText, @NonNull CardView weatherCard,
      @NonNull TextView weatherCityText, @NonNull TextView weatherDescText,
      @NonNull TextView weatherTempText, @NonNull TextView weatherUpdatedText,
      @NonNull TextView weatherWindText) {
    this.rootView = rootView;
    this.bannerCard = bannerCard;
    this.bannerImage = bannerImage;
    this.bannerMediaContainer = bannerMediaContainer;
    this.bannerSubtitleText = bannerSubtitleText;
    this.bannerTitleText = bannerTitleText;
    this.bannerVideoView = bannerVideoView;
    this.bottomInfoBackground = bottomInfoBackground;
    this.clockText = clockText;
    this.fullscreenInsertImage = fullscreenInsertImage;
    this.overlayLogo = overlayLogo;
    this.playbackHintIcon = playbackHintIcon;
    this.playerView = playerView;
    this.root = root;
    this.statusText = statusText;
    this.tickerBar = tickerBar;
    this.tickerText = tickerText;
    this.weatherCard = weatherCard;
    this.weatherCityText = weatherCityText;
    this.weatherDescText = weatherDescText;
    this.weatherTempText = weatherTempText;
    this.weatherUpdatedText = weatherUpdatedText;
    this.weatherWindText = weatherWindText;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers get the concrete root without a
   * cast, for example to pass to setContentView.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is then called on it
   * directly.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params suited to parent without
    // attaching the view. Attaching is done separately by addView, so bind always receives the
    // layout's own root rather than parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a FrameLayout holding every expected id, including a tree
   * that was not inflated through this class.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block is left either by the return with a full binding or by a break. Code after
    // the block runs only on a break, and id then holds the lookup that failed. Lookups run in a
    // fixed order, so with both clockText and weatherWindText absent, only clockText is reported.
    missingId: {
      id = R.id.bannerCard;
      // findChildViewById searches the views under rootView. The view's type is fixed by the
      // assignment, so an id placed on a view of another type fails here with ClassCastException
      // rather than yielding null.
      CardView bannerCard = ViewBindings.findChildViewById(rootView, id);
      if (bannerCard == null) {
        break missingId;
      }

      id = R.id.bannerImage;
      ImageView bannerImage = ViewBindings.findChildViewById(rootView, id);
      if (bannerImage == null) {
        break missingId;
      }

      id = R.id.bannerMediaContainer;
      FrameLayout bannerMediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerMediaContainer == null) {
        break missingId;
      }

      id = R.id.bannerSubtitleText;
      TextView bannerSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (bannerSubtitleText == null) {
        break missingId;
      }

      id = R.id.bannerTitleText;
      TextView bannerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (bannerTitleText == null) {
        break missingId;
      }

      id = R.id.bannerVideoView;
      PlayerView bannerVideoView = ViewBindings.findChildViewById(rootView, id);
      if (bannerVideoView == null) {
        break missingId;
      }

      id = R.id.bottomInfoBackground;
      View bottomInfoBackground = ViewBindings.findChildViewById(rootView, id);
      if (bottomInfoBackground == null) {
        break missingId;
      }

      id = R.id.clockText;
      TextView clockText = ViewBindings.findChildViewById(rootView, id);
      if (clockText == null) {
        break missingId;
      }

      id = R.id.fullscreenInsertImage;
      ImageView fullscreenInsertImage = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenInsertImage == null) {
        break missingId;
      }

      id = R.id.overlayLogo;
      ImageView overlayLogo = ViewBindings.findChildViewById(rootView, id);
      if (overlayLogo == null) {
        break missingId;
      }

      id = R.id.playbackHintIcon;
      ImageView playbackHintIcon = ViewBindings.findChildViewById(rootView, id);
      if (playbackHintIcon == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // root comes from a cast, not a lookup. A root that is not a FrameLayout throws
      // ClassCastException here, but only after the twelve lookups above have passed; a view
      // missing earlier still reports its id.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tickerBar;
      FrameLayout tickerBar = ViewBindings.findChildViewById(rootView, id);
      if (tickerBar == null) {
        break missingId;
      }

      id = R.id.tickerText;
      TextView tickerText = ViewBindings.findChildViewById(rootView, id);
      if (tickerText == null) {
        break missingId;
      }

      id = R.id.weatherCard;
      CardView weatherCard = ViewBindings.findChildViewById(rootView, id);
      if (weatherCard == null) {
        break missingId;
      }

      id = R.id.weatherCityText;
      TextView weatherCityText = ViewBindings.findChildViewById(rootView, id);
      if (weatherCityText == null) {
        break missingId;
      }

      id = R.id.weatherDescText;
      TextView weatherDescText = ViewBindings.findChildViewById(rootView, id);
      if (weatherDescText == null) {
        break missingId;
      }

      id = R.id.weatherTempText;
      TextView weatherTempText = ViewBindings.findChildViewById(rootView, id);
      if (weatherTempText == null) {
        break missingId;
      }

      id = R.id.weatherUpdatedText;
      TextView weatherUpdatedText = ViewBindings.findChildViewById(rootView, id);
      if (weatherUpdatedText == null) {
        break missingId;
      }

      id = R.id.weatherWindText;
      TextView weatherWindText = ViewBindings.findChildViewById(rootView, id);
      if (weatherWindText == null) {
        break missingId;
      }

      // This cast repeats the one made for root, so the binding's rootView and root end up as the
      // same object.
      return new ActivityPlayerBinding((FrameLayout) rootView, bannerCard, bannerImage,
          bannerMediaContainer, bannerSubtitleText, bannerTitleText, bannerVideoView,
          bottomInfoBackground, clockText, fullscreenInsertImage, overlayLogo, playbackHintIcon,
          playerView, root, statusText, tickerBar, tickerText, weatherCard, weatherCityText,
          weatherDescText, weatherTempText, weatherUpdatedText, weatherWindText);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view as the layout does; this runs only after a failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a layout mismatch fail when bind is called, not later as a null field
    // access somewhere else.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
