/*
 * Binds the splash layout. inflate builds R.layout.activity_splash and passes it to bind. bind
 * looks up a PlayerView and a TextView under the FrameLayout root and throws if either is absent,
 * so a returned binding never holds null fields.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PlayerView splashPlayerView;

  @NonNull
  public final TextView splashVersionLabel;

  private ActivitySplashBinding(@NonNull FrameLayout rootView,
      @NonNull PlayerView splashPlayerView, @NonNull TextView splashVersionLabel) {
    this.rootView = rootView;
    this.splashPlayerView = splashPlayerView;
    this.splashVersionLabel = splashVersionLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null. Inflating with false and then calling
   * addView keeps the returned root the layout's own view, not parent.
   */
  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up splashPlayerView first, so if both ids are missing, only splashPlayerView is named in
   * the error.
   */
  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.splashPlayerView;
      PlayerView splashPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (splashPlayerView == null) {
        break missingId;
      }

      id = R.id.splashVersionLabel;
      TextView splashVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (splashVersionLabel == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException after both lookups pass.
      return new ActivitySplashBinding((FrameLayout) rootView, splashPlayerView, splashVersionLabel);
    }
    // Reached only through a break, when id holds the first id that had no matching view;
    // getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
