/*
 * Gives typed access to the views of the activity_auth layout, whose root must be a FrameLayout.
 * Callers either inflate the layout through one of the two inflate methods, both of which end in
 * bind, or pass an already inflated view to bind directly. bind looks up each required child by
 * resource id in a fixed order and stops at the first one that is absent, throwing with that id's
 * resource name. If every child is found, bind passes them all to the private constructor, which
 * stores them in final fields, and getRoot returns the bound root.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ActivityAuthBinding implements ViewBinding {
  /**
   * The root that bind received; getRoot returns it so callers can attach or display the whole
   * layout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the same FrameLayout as rootView; bind fills it by casting the root instead of searching
   * for a child.
   */
  @NonNull
  public final FrameLayout authRoot;

  @NonNull
  public final Button btnOpenManualAuth;

  @NonNull
  public final LinearLayout chooserCard;

  @NonNull
  public final LinearLayout chooserScreen;

  @NonNull
  public final LinearLayout codeCard;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final TextView deviceText;

  @NonNull
  public final LinearLayout manualEntryColumn;

  @NonNull
  public final LinearLayout manualFormScreen;

  @NonNull
  public final LinearLayout phoneCard;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final FrameLayout qrBox;

  @NonNull
  public final LinearLayout qrEntryColumn;

  @NonNull
  public final TextView qrFallbackCodeText;

  @NonNull
  public final TextView qrFallbackSiteText;

  @NonNull
  public final TextView qrFallbackTitle;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final TextView qrLoadingText;

  @NonNull
  public final TextView qrSubtitle;

  @NonNull
  public final TextView qrTitle;

  @NonNull
  public final Button sendBtn;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView stepHint;

  @NonNull
  public final TextView stepTitle;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final Button verifyBtn;

  /**
   * Private, so bind is the only way to get an instance, and bind has already checked every
   * argument against null; the fields can be read without null checks.
   */
  private ActivityAuthBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout authRoot,
      @NonNull Button btnOpenManualAuth, @NonNull LinearLayout chooserCard,
      @NonNull LinearLayout chooserScreen, @NonNull LinearLayout codeCard,
      @NonNull EditText codeInput, @NonNull TextView deviceText,
      @NonNull LinearLayout manualEntryColumn, @NonNull LinearLayout manualFormScreen,
      @NonNull LinearLayout phoneCard, @NonNull EditText phoneInput, @NonNull FrameLayout qrBox,
      @NonNull LinearLayout qrEntryColumn, @NonNull TextView qrFallbackCodeText,
      @NonNull TextView qrFallbackSiteText, @NonNull TextView qrFallbackTitle,
      @NonNull ImageView qrImage, @NonNull TextView qrLoadingText, @NonNull TextView qrSubtitle,
      @NonNull TextView qrTitle, @NonNull Button sendBtn, @NonNull TextView statusText,
      @NonNull TextView stepHint, @NonNull TextView stepTitle, @NonNull TextView subtitleText,
      @NonNull Button verifyBtn) {
    this.rootView = rootView;
    this.authRoot = authRoot;
    this.btnOpenManualAuth = btnOpenManualAuth;
    this.chooserCard = chooserCard;
    this.chooserScreen = chooserScreen;
    this.codeCard = codeCard;
    this.codeInput = codeInput;
    this.deviceText = deviceText;
    this.manualEntryColumn = manualEntryColumn;
    this.manualFormScreen = manualFormScreen;
    this.phoneCard = phoneCard;
    this.phoneInput = phoneInput;
    this.qrBox = qrBox;
    this.qrEntryColumn = qrEntryColumn;
    this.qrFallbackCodeText = qrFallbackCodeText;
    this.qrFallbackSiteText = qrFallbackSiteText;
    this.qrFallbackTitle = qrFallbackTitle;
    this.qrImage = qrImage;
    this.qrLoadingText = qrLoadingText;
    this.qrSubtitle = qrSubtitle;
    this.qrTitle = qrTitle;
    this.sendBtn = sendBtn;
    this.statusText = statusText;
    this.stepHint = stepHint;
    this.stepTitle = stepTitle;
    this.subtitleText = subtitleText;
    this.verifyBtn = verifyBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams derived from a parent and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. The parent then
    // only supplies the root's LayoutParams, and bind receives the layout root rather than the
    // parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required view from a tree that is already inflated; rootView must be a
   * FrameLayout, or the first cast throws ClassCastException before any lookup runs.
   */
  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Declared outside the block so that after a break it still holds the id of the view that was
    // not found.
    int id;
    // Labeled block: any failed lookup breaks out to the error path below and skips the
    // constructor call; a full pass returns from inside the block.
    missingId: {
      FrameLayout authRoot = (FrameLayout) rootView;

      // Lookups run in declaration order and stop at the first absent id, so if both codeInput and
      // verifyBtn were missing, only codeInput would be reported.
      id = R.id.btnOpenManualAuth;
      // findChildViewById searches rootView's descendants and returns null when no view has the
      // id. Its result type is taken from the variable, so a view of the wrong class fails with
      // ClassCastException rather than with the missing-id error.
      Button btnOpenManualAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenManualAuth == null) {
        break missingId;
      }

      id = R.id.chooserCard;
      LinearLayout chooserCard = ViewBindings.findChildViewById(rootView, id);
      if (chooserCard == null) {
        break missingId;
      }

      id = R.id.chooserScreen;
      LinearLayout chooserScreen = ViewBindings.findChildViewById(rootView, id);
      if (chooserScreen == null) {
        break missingId;
      }

      id = R.id.codeCard;
      LinearLayout codeCard = ViewBindings.findChildViewById(rootView, id);
      if (codeCard == null) {
        break missingId;
      }

      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.deviceText;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.manualEntryColumn;
      LinearLayout manualEntryColumn = ViewBindings.findChildViewById(rootView, id);
      if (manualEntryColumn == null) {
        break missingId;
      }

      id = R.id.manualFormScreen;
      LinearLayout manualFormScreen = ViewBindings.findChildViewById(rootView, id);
      if (manualFormScreen == null) {
        break missingId;
      }

      id = R.id.phoneCard;
      LinearLayout phoneCard = ViewBindings.findChildViewById(rootView, id);
      if (phoneCard == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.qrBox;
      FrameLayout qrBox = ViewBindings.findChildViewById(rootView, id);
      if (qrBox == null) {
        break missingId;
      }

      id = R.id.qrEntryColumn;
      LinearLayout qrEntryColumn = ViewBindings.findChildViewById(rootView, id);
      if (qrEntryColumn == null) {
        break missingId;
      }

      id = R.id.qrFallbackCodeText;
      TextView qrFallbackCodeText = ViewBindings.findChildViewById(rootView, id);
      if (qrFallbackCodeText == null) {
        break missingId;
      }

      id = R.id.qrFallbackSiteText;
      TextView qrFallbackSiteText = ViewBindings.findChildViewById(rootView, id);
      if (qrFallbackSiteText == null) {
        break missingId;
      }

      id = R.id.qrFallbackTitle;
      TextView qrFallbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (qrFallbackTitle == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrLoadingText;
      TextView qrLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (qrLoadingText == null) {
        break missingId;
      }

      id = R.id.qrSubtitle;
      TextView qrSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (qrSubtitle == null) {
        break missingId;
      }

      id = R.id.qrTitle;
      TextView qrTitle = ViewBindings.findChildViewById(rootView, id);
      if (qrTitle == null) {
        break missingId;
      }

      id = R.id.sendBtn;
      Button sendBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendBtn == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.stepHint;
      TextView stepHint = ViewBindings.findChildViewById(rootView, id);
      if (stepHint == null) {
        break missingId;
      }

      id = R.id.stepTitle;
      TextView stepTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepTitle == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.verifyBtn;
      Button verifyBtn = ViewBindings.findChildViewById(rootView, id);
      if (verifyBtn == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root is passed twice, once as rootView and
      // once as authRoot.
      return new ActivityAuthBinding((FrameLayout) rootView, authRoot, btnOpenManualAuth,
          chooserCard, chooserScreen, codeCard, codeInput, deviceText, manualEntryColumn,
          manualFormScreen, phoneCard, phoneInput, qrBox, qrEntryColumn, qrFallbackCodeText,
          qrFallbackSiteText, qrFallbackTitle, qrImage, qrLoadingText, qrSubtitle, qrTitle, sendBtn,
          statusText, stepHint, stepTitle, subtitleText, verifyBtn);
    }
    // id still holds the value that failed; getResourceName turns it into package:type/entry form,
    // so a missing sendBtn gives a name ending in :id/sendBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // The local String can share the label's name because labels and variables live in separate
    // namespaces; the exception reports a required view reference that would otherwise be null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
