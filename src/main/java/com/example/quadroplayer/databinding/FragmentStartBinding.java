/*
 * Binds the start screen layout, a FrameLayout root below which bind finds a LinearLayout and four
 * TextViews: a start control and three links. Both inflate methods load the layout and then call
 * bind. bind resolves all five ids in order and builds the binding only once every view is
 * present; otherwise it throws naming the first missing id.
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

public final class FragmentStartBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  /**
   * Declared as TextView, so the view under this id may be any TextView subclass, Button included,
   * but any other widget type makes bind fail with a ClassCastException.
   */
  @NonNull
  public final TextView btnStart;

  @NonNull
  public final TextView linkAbout;

  @NonNull
  public final TextView linkAccess;

  @NonNull
  public final TextView linkPlans;

  private FragmentStartBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull TextView btnStart, @NonNull TextView linkAbout, @NonNull TextView linkAccess,
      @NonNull TextView linkPlans) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnStart = btnStart;
    this.linkAbout = linkAbout;
    this.linkAccess = linkAccess;
    this.linkPlans = linkPlans;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying the parent resolves the root's layout parameters without attaching it; attaching
    // is done just below and needs a non-null parent when requested.
    View root = inflater.inflate(R.layout.fragment_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Worked case: if linkAccess is missing, bottomNav, btnStart and linkAbout are found, id is
    // left at R.id.linkAccess, linkPlans is never looked up, and the exception below names
    // linkAccess.
    missingId: {
      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnStart;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.linkAbout;
      TextView linkAbout = ViewBindings.findChildViewById(rootView, id);
      if (linkAbout == null) {
        break missingId;
      }

      id = R.id.linkAccess;
      TextView linkAccess = ViewBindings.findChildViewById(rootView, id);
      if (linkAccess == null) {
        break missingId;
      }

      id = R.id.linkPlans;
      TextView linkPlans = ViewBindings.findChildViewById(rootView, id);
      if (linkPlans == null) {
        break missingId;
      }

      // Requires the top element to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new FragmentStartBinding((FrameLayout) rootView, bottomNav, btnStart, linkAbout,
          linkAccess, linkPlans);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
