/*
 * Binds the update-progress dialog. inflate builds R.layout.dialog_app_update_progress and passes
 * it to bind. bind resolves a ProgressBar, a Button and a TextView under a LinearLayout root. Any
 * missing id makes bind throw, so the fields of a returned binding are never null.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class DialogAppUpdateProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar updateProgressBar;

  @NonNull
  public final Button updateProgressOkButton;

  @NonNull
  public final TextView updateProgressStatus;

  /**
   * Called only from bind, after all three lookups have succeeded.
   */
  private DialogAppUpdateProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar updateProgressBar, @NonNull Button updateProgressOkButton,
      @NonNull TextView updateProgressStatus) {
    this.rootView = rootView;
    this.updateProgressBar = updateProgressBar;
    this.updateProgressOkButton = updateProgressOkButton;
    this.updateProgressStatus = updateProgressStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null. The inflater still receives parent so that
   * the root's layout params match that container.
   */
  @NonNull
  public static DialogAppUpdateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_app_update_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order is bar, then button, then status, so a layout lacking both the button and the status
   * reports updateProgressOkButton.
   */
  @NonNull
  public static DialogAppUpdateProgressBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.updateProgressBar;
      ProgressBar updateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressBar == null) {
        break missingId;
      }

      id = R.id.updateProgressOkButton;
      Button updateProgressOkButton = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressOkButton == null) {
        break missingId;
      }

      id = R.id.updateProgressStatus;
      TextView updateProgressStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressStatus == null) {
        break missingId;
      }

      // Casting rootView requires a LinearLayout root; a different root type throws
      // ClassCastException after the lookups pass.
      return new DialogAppUpdateProgressBinding((LinearLayout) rootView, updateProgressBar,
          updateProgressOkButton, updateProgressStatus);
    }
    // Converts the failed numeric id into its resource name so the exception message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
