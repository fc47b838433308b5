/*
 * Binds the detach-device confirmation dialog. inflate builds
 * R.layout.dialog_detach_device_confirm, and bind resolves five TextViews under a FrameLayout
 * root. Every lookup must succeed before the private constructor runs; the first absent id ends
 * bind with a NullPointerException naming it. Callers get the tree from getRoot and the views from
 * the public fields.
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

public final class DialogDetachDeviceConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as a TextView, so the layout may place this id on any TextView subclass.
   */
  @NonNull
  public final TextView btnConfirmDetach;

  @NonNull
  public final TextView btnKeepDevice;

  @NonNull
  public final TextView detachDeviceName;

  @NonNull
  public final TextView detachSubtitle;

  @NonNull
  public final TextView detachTitle;

  /**
   * All five view parameters are TextViews, so the compiler cannot catch reordered arguments in
   * bind; the call there must follow this parameter order.
   */
  private DialogDetachDeviceConfirmBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnConfirmDetach, @NonNull TextView btnKeepDevice,
      @NonNull TextView detachDeviceName, @NonNull TextView detachSubtitle,
      @NonNull TextView detachTitle) {
    this.rootView = rootView;
    this.btnConfirmDetach = btnConfirmDetach;
    this.btnKeepDevice = btnKeepDevice;
    this.detachDeviceName = detachDeviceName;
    this.detachSubtitle = detachSubtitle;
    this.detachTitle = detachTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDetachDeviceConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null. Inflating with false and then calling
   * addView keeps bind working on the layout's own root.
   */
  @NonNull
  public static DialogDetachDeviceConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_detach_device_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the ids in a fixed order, starting with btnConfirmDetach; with detachSubtitle and
   * detachTitle both missing, only detachSubtitle is reported.
   */
  @NonNull
  public static DialogDetachDeviceConfirmBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnConfirmDetach;
      TextView btnConfirmDetach = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmDetach == null) {
        break missingId;
      }

      id = R.id.btnKeepDevice;
      TextView btnKeepDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepDevice == null) {
        break missingId;
      }

      id = R.id.detachDeviceName;
      TextView detachDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (detachDeviceName == null) {
        break missingId;
      }

      id = R.id.detachSubtitle;
      TextView detachSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (detachSubtitle == null) {
        break missingId;
      }

      id = R.id.detachTitle;
      TextView detachTitle = ViewBindings.findChildViewById(rootView, id);
      if (detachTitle == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root; another root type throws ClassCastException after all
      // five lookups pass.
      return new DialogDetachDeviceConfirmBinding((FrameLayout) rootView, btnConfirmDetach,
          btnKeepDevice, detachDeviceName, detachSubtitle, detachTitle);
    }
    // Reached only through a break, so id is the first lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
