/*
 * Binds the logout-confirmation dialog. inflate builds R.layout.dialog_logout_confirm and hands it
 * to bind. bind resolves four TextViews under a FrameLayout root and either returns a binding with
 * every field set or throws for the first id it cannot find.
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

public final class DialogLogoutConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnConfirmLogout;

  @NonNull
  public final TextView btnStayLoggedIn;

  @NonNull
  public final TextView logoutSubtitle;

  @NonNull
  public final TextView logoutTitle;

  /**
   * The four view parameters are all TextViews, so a reordered argument in bind would compile and
   * swap views silently.
   */
  private DialogLogoutConfirmBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnConfirmLogout, @NonNull TextView btnStayLoggedIn,
      @NonNull TextView logoutSubtitle, @NonNull TextView logoutTitle) {
    this.rootView = rootView;
    this.btnConfirmLogout = btnConfirmLogout;
    this.btnStayLoggedIn = btnStayLoggedIn;
    this.logoutSubtitle = logoutSubtitle;
    this.logoutTitle = logoutTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null. Passing parent to the inflater with false
   * supplies layout params without attaching the view twice.
   */
  @NonNull
  public static DialogLogoutConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_logout_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs the lookups from btnConfirmLogout to logoutTitle. For example, if btnStayLoggedIn and
   * logoutTitle are both absent, the error names btnStayLoggedIn.
   */
  @NonNull
  public static DialogLogoutConfirmBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnConfirmLogout;
      TextView btnConfirmLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmLogout == null) {
        break missingId;
      }

      id = R.id.btnStayLoggedIn;
      TextView btnStayLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (btnStayLoggedIn == null) {
        break missingId;
      }

      id = R.id.logoutSubtitle;
      TextView logoutSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (logoutSubtitle == null) {
        break missingId;
      }

      id = R.id.logoutTitle;
      TextView logoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (logoutTitle == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root; a root of another type throws ClassCastException
      // after the four lookups succeed.
      return new DialogLogoutConfirmBinding((FrameLayout) rootView, btnConfirmLogout,
          btnStayLoggedIn, logoutSubtitle, logoutTitle);
    }
    // Runs only after a break; getResourceName turns the failed id into a readable name for the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
