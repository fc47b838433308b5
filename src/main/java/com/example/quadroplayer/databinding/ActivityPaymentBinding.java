/*
 * Binds the views of the activity_payment layout, a FrameLayout root whose descendants include a
 * ScrollView, a WebView, a ProgressBar and a QR ImageView, to typed final fields. inflate creates
 * the layout and hands it to bind. bind finds each of the twenty required children by id in a
 * fixed order and either builds the binding or throws, naming the first absent id. The root is not
 * stored under any field other than rootView, and it is cast to FrameLayout only when the
 * constructor is called.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ActivityPaymentBinding implements ViewBinding {
  /**
   * The root bind received, returned by getRoot; no child field refers to it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The back, card and device-count controls are typed as TextView, not Button, so code reading
   * these fields gets only TextView methods and bind's lookups expect that class.
   */
  @NonNull
  public final TextView btnBackPayment;

  @NonNull
  public final TextView btnCardPayment;

  @NonNull
  public final TextView btnDeviceMinus;

  @NonNull
  public final TextView btnDevicePlus;

  @NonNull
  public final ScrollView contentView;

  @NonNull
  public final LinearLayout deviceCountRow;

  @NonNull
  public final TextView deviceCountText;

  @NonNull
  public final LinearLayout loadingView;

  @NonNull
  public final TextView paymentPlanDesc;

  @NonNull
  public final TextView paymentPlanPrice;

  @NonNull
  public final TextView paymentPlanTitle;

  @NonNull
  public final ProgressBar paymentProgress;

  @NonNull
  public final TextView paymentScenarioMessage;

  @NonNull
  public final TextView paymentScreenTitle;

  @NonNull
  public final FrameLayout paymentWebContainer;

  /**
   * Looked up like any other child; this binding only holds the reference and sets nothing on it.
   */
  @NonNull
  public final WebView paymentWebView;

  @NonNull
  public final LinearLayout qrContainer;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final TextView qrSubtitle;

  @NonNull
  public final TextView qrTitle;

  /**
   * Private, so instances come only from bind, after every argument has been checked against null.
   */
  private ActivityPaymentBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBackPayment,
      @NonNull TextView btnCardPayment, @NonNull TextView btnDeviceMinus,
      @NonNull TextView btnDevicePlus, @NonNull ScrollView contentView,
      @NonNull LinearLayout deviceCountRow, @NonNull TextView deviceCountText,
      @NonNull LinearLayout loadingView, @NonNull TextView paymentPlanDesc,
      @NonNull TextView paymentPlanPrice, @NonNull TextView paymentPlanTitle,
      @NonNull ProgressBar paymentProgress, @NonNull TextView paymentScenarioMessage,
      @NonNull TextView paymentScreenTitle, @NonNull FrameLayout paymentWebContainer,
      @NonNull WebView paymentWebView, @NonNull LinearLayout qrContainer, @NonNull ImageView qrImage,
      @NonNull TextView qrSubtitle, @NonNull TextView qrTitle) {
    this.rootView = rootView;
    this.btnBackPayment = btnBackPayment;
    this.btnCardPayment = btnCardPayment;
    this.btnDeviceMinus = btnDeviceMinus;
    this.btnDevicePlus = btnDevicePlus;
    this.contentView = contentView;
    this.deviceCountRow = deviceCountRow;
    this.deviceCountText = deviceCountText;
    this.loadingView = loadingView;
    this.paymentPlanDesc = paymentPlanDesc;
    this.paymentPlanPrice = paymentPlanPrice;
    this.paymentPlanTitle = paymentPlanTitle;
    this.paymentProgress = paymentProgress;
    this.paymentScenarioMessage = paymentScenarioMessage;
    this.paymentScreenTitle = paymentScreenTitle;
    this.paymentWebContainer = paymentWebContainer;
    this.paymentWebView = paymentWebView;
    this.qrContainer = qrContainer;
    this.qrImage = qrImage;
    this.qrSubtitle = qrSubtitle;
    this.qrTitle = qrTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root keeps no LayoutParams derived from one and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that parent only shapes the root's LayoutParams and bind gets the
    // layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // Kept outside the block so the failure path knows which lookup broke out.
    int id;
    // Any null lookup breaks here to the error path; only a full pass reaches the return inside.
    missingId: {
      id = R.id.btnBackPayment;
      // findChildViewById searches rootView's descendants and returns null if the id is absent. A
      // view of a different class fails with ClassCastException on assignment instead.
      TextView btnBackPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnBackPayment == null) {
        break missingId;
      }

      id = R.id.btnCardPayment;
      TextView btnCardPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnCardPayment == null) {
        break missingId;
      }

      id = R.id.btnDeviceMinus;
      TextView btnDeviceMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceMinus == null) {
        break missingId;
      }

      id = R.id.btnDevicePlus;
      TextView btnDevicePlus = ViewBindings.findChildViewById(rootView, id);
      if (btnDevicePlus == null) {
        break missingId;
      }

      id = R.id.contentView;
      ScrollView contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.deviceCountRow;
      LinearLayout deviceCountRow = ViewBindings.findChildViewById(rootView, id);
      if (deviceCountRow == null) {
        break missingId;
      }

      id = R.id.deviceCountText;
      TextView deviceCountText = ViewBindings.findChildViewById(rootView, id);
      if (deviceCountText == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.paymentPlanDesc;
      TextView paymentPlanDesc = ViewBindings.findChildViewById(rootView, id);
      if (paymentPlanDesc == null) {
        break missingId;
      }

      id = R.id.paymentPlanPrice;
      TextView paymentPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (paymentPlanPrice == null) {
        break missingId;
      }

      id = R.id.paymentPlanTitle;
      TextView paymentPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentPlanTitle == null) {
        break missingId;
      }

      id = R.id.paymentProgress;
      ProgressBar paymentProgress = ViewBindings.findChildViewById(rootView, id);
      if (paymentProgress == null) {
        break missingId;
      }

      id = R.id.paymentScenarioMessage;
      TextView paymentScenarioMessage = ViewBindings.findChildViewById(rootView, id);
      if (paymentScenarioMessage == null) {
        break missingId;
      }

      id = R.id.paymentScreenTitle;
      TextView paymentScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentScreenTitle == null) {
        break missingId;
      }

      id = R.id.paymentWebContainer;
      FrameLayout paymentWebContainer = ViewBindings.findChildViewById(rootView, id);
      if (paymentWebContainer == null) {
        break missingId;
      }

      id = R.id.paymentWebView;
      WebView paymentWebView = ViewBindings.findChildViewById(rootView, id);
      if (paymentWebView == null) {
        break missingId;
      }

      id = R.id.qrContainer;
      LinearLayout qrContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrContainer == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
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

      // Because the cast sits only here, a non-FrameLayout root with a missing child reports the
      // missing id first, while one with every child present fails here with ClassCastException.
      return new ActivityPaymentBinding((FrameLayout) rootView, btnBackPayment, btnCardPayment,
          btnDeviceMinus, btnDevicePlus, contentView, deviceCountRow, deviceCountText, loadingView,
          paymentPlanDesc, paymentPlanPrice, paymentPlanTitle, paymentProgress,
          paymentScenarioMessage, paymentScreenTitle, paymentWebContainer, paymentWebView,
          qrContainer, qrImage, qrSubtitle, qrTitle);
    }
    // If paymentWebView were absent, the break leaves id at R.id.paymentWebView, and the message
    // carries that id's full resource name, ending in :id/paymentWebView.
    String missingId = rootView.getResources().getResourceName(id);
    // The local String and the block label share a name without clashing, since Java keeps labels
    // and variables apart.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
