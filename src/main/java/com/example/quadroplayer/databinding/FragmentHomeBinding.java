/*
 * Binds the home fragment layout, rooted in a FrameLayout, to typed fields. These include a media3
 * PlayerView, a ScrollView and a LinearLayout under separate ids, a progress bar and several text
 * views. inflate builds the tree from R.layout.fragment_home and passes it to bind. bind resolves
 * each child by id in alphabetical order and calls the private constructor only when all are
 * present. No nested bindings are involved, so this class's own bind reports every missing view.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnLiveStream;

  @NonNull
  public final TextView currentTitle;

  @NonNull
  public final LinearLayout epgContainer;

  @NonNull
  public final ScrollView epgScroll;

  /**
   * Held as androidx.media3.ui.PlayerView, so bind needs that library's class at runtime, and the
   * view under this id must be that type or a subclass.
   */
  @NonNull
  public final PlayerView livePreview;

  @NonNull
  public final ProgressBar liveProgress;

  @NonNull
  public final TextView paywallAction;

  /**
   * A FrameLayout distinct from the root. The lookup searches below rootView, so it cannot return
   * the root even though the types match.
   */
  @NonNull
  public final FrameLayout paywallContainer;

  @NonNull
  public final TextView paywallSubscribeAction;

  @NonNull
  public final TextView paywallSubtitle;

  @NonNull
  public final TextView paywallTitle;

  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull TextView btnLiveStream,
      @NonNull TextView currentTitle, @NonNull LinearLayout epgContainer,
      @NonNull ScrollView epgScroll, @NonNull PlayerView livePreview,
      @NonNull ProgressBar liveProgress, @NonNull TextView paywallAction,
      @NonNull FrameLayout paywallContainer, @NonNull TextView paywallSubscribeAction,
      @NonNull TextView paywallSubtitle, @NonNull TextView paywallTitle) {
    this.rootView = rootView;
    this.btnLiveStream = btnLiveStream;
    this.currentTitle = currentTitle;
    this.epgContainer = epgContainer;
    this.epgScroll = epgScroll;
    this.livePreview = livePreview;
    this.liveProgress = liveProgress;
    this.paywallAction = paywallAction;
    this.paywallContainer = paywallContainer;
    this.paywallSubscribeAction = paywallSubscribeAction;
    this.paywallSubtitle = paywallSubtitle;
    this.paywallTitle = paywallTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root has no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only informs layout params. Attaching is done by addView afterwards, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each search so that a break leaves it on the first missing view. For
    // example, with epgScroll absent the block exits at that step, and livePreview and the later
    // ids are not searched.
    missingId: {
      id = R.id.btnLiveStream;
      TextView btnLiveStream = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveStream == null) {
        break missingId;
      }

      id = R.id.currentTitle;
      TextView currentTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentTitle == null) {
        break missingId;
      }

      id = R.id.epgContainer;
      LinearLayout epgContainer = ViewBindings.findChildViewById(rootView, id);
      if (epgContainer == null) {
        break missingId;
      }

      id = R.id.epgScroll;
      // The generic lookup casts to the declared type at assignment. A view with this id of a
      // different class throws ClassCastException instead of breaking to the missing-id path.
      ScrollView epgScroll = ViewBindings.findChildViewById(rootView, id);
      if (epgScroll == null) {
        break missingId;
      }

      id = R.id.livePreview;
      PlayerView livePreview = ViewBindings.findChildViewById(rootView, id);
      if (livePreview == null) {
        break missingId;
      }

      id = R.id.liveProgress;
      ProgressBar liveProgress = ViewBindings.findChildViewById(rootView, id);
      if (liveProgress == null) {
        break missingId;
      }

      id = R.id.paywallAction;
      TextView paywallAction = ViewBindings.findChildViewById(rootView, id);
      if (paywallAction == null) {
        break missingId;
      }

      id = R.id.paywallContainer;
      FrameLayout paywallContainer = ViewBindings.findChildViewById(rootView, id);
      if (paywallContainer == null) {
        break missingId;
      }

      id = R.id.paywallSubscribeAction;
      TextView paywallSubscribeAction = ViewBindings.findChildViewById(rootView, id);
      if (paywallSubscribeAction == null) {
        break missingId;
      }

      id = R.id.paywallSubtitle;
      TextView paywallSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallSubtitle == null) {
        break missingId;
      }

      id = R.id.paywallTitle;
      TextView paywallTitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallTitle == null) {
        break missingId;
      }

      // The cast of the root to FrameLayout runs after all lookups, so a wrong root type surfaces
      // here as ClassCastException.
      return new FragmentHomeBinding((FrameLayout) rootView, btnLiveStream, currentTitle,
          epgContainer, epgScroll, livePreview, liveProgress, paywallAction, paywallContainer,
          paywallSubscribeAction, paywallSubtitle, paywallTitle);
    }
    // Resolves the leftover id to a package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
