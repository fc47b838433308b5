/*
 * Binds the exit-confirmation dialog. inflate builds R.layout.dialog_exit_confirm and passes it to
 * bind. bind resolves four TextViews under a FrameLayout root and throws, naming the id, if any is
 * missing. A returned binding therefore has all of its fields set.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class DialogExitConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnExitApp;

  @NonNull
  public final TextView btnStayInApp;

  @NonNull
  public final TextView exitSubtitle;

  @NonNull
  public final TextView exitTitle;

  /**
   * Every view parameter is a TextView, so argument order alone decides which field gets which
   * view; the call in bind must keep this order.
   */
  private DialogExitConfirmBinding(@NonNull FrameLayout rootView, @NonNull TextView btnExitApp,
      @NonNull TextView btnStayInApp, @NonNull TextView exitSubtitle,
      @NonNull TextView exitTitle) {
    this.rootView = rootView;
    this.btnExitApp = btnExitApp;
    this.btnStayInApp = btnStayInApp;
    this.exitSubtitle = exitSubtitle;
    this.exitTitle = exitTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExitConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the true branch calls addView on
   * it.
   */
  @NonNull
  public static DialogExitConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_exit_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btnExitApp, btnStayInApp, exitSubtitle and exitTitle in that order; if the last two are
   * both missing, the error names exitSubtitle.
   */
  @NonNull
  public static DialogExitConfirmBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnExitApp;
      TextView btnExitApp = ViewBindings.findChildViewById(rootView, id);
      if (btnExitApp == null) {
        break missingId;
      }

      id = R.id.btnStayInApp;
      TextView btnStayInApp = ViewBindings.findChildViewById(rootView, id);
      if (btnStayInApp == null) {
        break missingId;
      }

      id = R.id.exitSubtitle;
      TextView exitSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (exitSubtitle == null) {
        break missingId;
      }

      id = R.id.exitTitle;
      TextView exitTitle = ViewBindings.findChildViewById(rootView, id);
      if (exitTitle == null) {
        break missingId;
      }

      // Requires the layout root to be a FrameLayout; any other type throws ClassCastException
      // here.
      return new DialogExitConfirmBinding((FrameLayout) rootView, btnExitApp, btnStayInApp,
          exitSubtitle, exitTitle);
    }
    // id still holds the value set just before the failed lookup, which gives the name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
