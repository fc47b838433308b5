/*
 * Gives typed access to 26 named views of the profile layout: 7 LinearLayouts, 14 TextViews, 2
 * Buttons, 2 plain Views and a ScrollView, all found below a FrameLayout root. Both inflate
 * methods load the layout and then defer to bind, which looks up every view by id in a fixed order
 * and calls the private constructor only when all of them are present. The references are final
 * and all come from one view tree, whose root getRoot returns.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

/**
 * An instance never changes after construction, so inflating the layout again requires a new
 * binding; the old one keeps pointing at the old views.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Holds the top element cast to FrameLayout in bind; getRoot returns this same instance, which
   * is the view a caller places on screen.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout accountCard;

  @NonNull
  public final TextView accountCardLabel;

  @NonNull
  public final TextView accountEmailLine;

  @NonNull
  public final TextView accountNameLine;

  @NonNull
  public final TextView accountPhoneLine;

  /**
   * Typed as Button, so if the view under this id is some other widget, bind fails with a
   * ClassCastException rather than the missing-id error.
   */
  @NonNull
  public final Button btnInlineLogout;

  @NonNull
  public final Button btnManageSubscription;

  @NonNull
  public final LinearLayout currentDeviceItem;

  @NonNull
  public final TextView currentDeviceSubtitle;

  @NonNull
  public final TextView currentDeviceTitle;

  @NonNull
  public final TextView currentPlanExpires;

  @NonNull
  public final TextView currentPlanTitle;

  @NonNull
  public final LinearLayout currentStatusCard;

  @NonNull
  public final TextView currentStatusLabel;

  @NonNull
  public final LinearLayout devicePlaceholderItem;

  @NonNull
  public final TextView devicePlaceholderSubtitle;

  @NonNull
  public final TextView devicePlaceholderTitle;

  /**
   * As a LinearLayout this is a ViewGroup, so child views can be added to it after binding; bind
   * itself only checks that it exists.
   */
  @NonNull
  public final LinearLayout devicesListContainer;

  /**
   * Declared as a plain View, so any widget type under this id is accepted; bind only checks that
   * it is present.
   */
  @NonNull
  public final View logoutFocusBorder;

  @NonNull
  public final View manageSubFocusBorder;

  @NonNull
  public final LinearLayout myDevicesCard;

  @NonNull
  public final TextView myDevicesDescription;

  @NonNull
  public final TextView myDevicesTitle;

  @NonNull
  public final LinearLayout otherDevicesContainer;

  /**
   * Found among the root's descendants like every other field here, so this scroll view sits below
   * the FrameLayout root rather than being the root itself.
   */
  @NonNull
  public final ScrollView profileScroll;

  @NonNull
  public final TextView profileTitle;

  /**
   * Private, so instances come only from bind, which passes no null argument. Many parameters
   * share the type TextView, so swapping two in the call at the end of bind would still compile;
   * the order there must match this list.
   */
  private FragmentProfileBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout accountCard, @NonNull TextView accountCardLabel,
      @NonNull TextView accountEmailLine, @NonNull TextView accountNameLine,
      @NonNull TextView accountPhoneLine, @NonNull Button btnInlineLogout,
      @NonNull Button btnManageSubscription, @NonNull LinearLayout currentDeviceItem,
      @NonNull TextView currentDeviceSubtitle, @NonNull TextView currentDeviceTitle,
      @NonNull TextView currentPlanExpires, @NonNull TextView currentPlanTitle,
      @NonNull LinearLayout currentStatusCard, @NonNull TextView currentStatusLabel,
      @NonNull LinearLayout devicePlaceholderItem, @NonNull TextView devicePlaceholderSubtitle,
      @NonNull TextView devicePlaceholderTitle, @NonNull LinearLayout devicesListContainer,
      @NonNull View logoutFocusBorder, @NonNull View manageSubFocusBorder,
      @NonNull LinearLayout myDevicesCard, @NonNull TextView myDevicesDescription,
      @NonNull TextView myDevicesTitle, @NonNull LinearLayout otherDevicesContainer,
      @NonNull ScrollView profileScroll, @NonNull TextView profileTitle) {
    this.rootView = rootView;
    this.accountCard = accountCard;
    this.accountCardLabel = accountCardLabel;
    this.accountEmailLine = accountEmailLine;
    this.accountNameLine = accountNameLine;
    this.accountPhoneLine = accountPhoneLine;
    this.btnInlineLogout = btnInlineLogout;
    this.btnManageSubscription = btnManageSubscription;
    this.currentDeviceItem = currentDeviceItem;
    this.currentDeviceSubtitle = currentDeviceSubtitle;
    this.currentDeviceTitle = currentDeviceTitle;
    this.currentPlanExpires = currentPlanExpires;
    this.currentPlanTitle = currentPlanTitle;
    this.currentStatusCard = currentStatusCard;
    this.currentStatusLabel = currentStatusLabel;
    this.devicePlaceholderItem = devicePlaceholderItem;
    this.devicePlaceholderSubtitle = devicePlaceholderSubtitle;
    this.devicePlaceholderTitle = devicePlaceholderTitle;
    this.devicesListContainer = devicesListContainer;
    this.logoutFocusBorder = logoutFocusBorder;
    this.manageSubFocusBorder = manageSubFocusBorder;
    this.myDevicesCard = myDevicesCard;
    this.myDevicesDescription = myDevicesDescription;
    this.myDevicesTitle = myDevicesTitle;
    this.otherDevicesContainer = otherDevicesContainer;
    this.profileScroll = profileScroll;
    this.profileTitle = profileTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached nowhere;
    // the caller adds getRoot() to its own hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the root's layout parameters be resolved against it while attachment
    // is left to the next step; with attachToParent true the parent must not be null or addView
    // throws.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree inflated from this layout. Lookups run in a fixed order, and the first
   * one that returns null stops the search, so only one missing view is reported per failure even
   * if several are absent.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labelled block skips the constructor call and lands on the error path
    // with id still holding the value set just before the failed lookup; for example, if
    // accountEmailLine is absent, id is R.id.accountEmailLine and none of the checks after it run.
    missingId: {
      id = R.id.accountCard;
      // findChildViewById returns whatever type the assignment expects, so a view of the wrong
      // class under this id surfaces here as a ClassCastException rather than as null.
      LinearLayout accountCard = ViewBindings.findChildViewById(rootView, id);
      if (accountCard == null) {
        break missingId;
      }

      id = R.id.accountCardLabel;
      TextView accountCardLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountCardLabel == null) {
        break missingId;
      }

      id = R.id.accountEmailLine;
      TextView accountEmailLine = ViewBindings.findChildViewById(rootView, id);
      if (accountEmailLine == null) {
        break missingId;
      }

      id = R.id.accountNameLine;
      TextView accountNameLine = ViewBindings.findChildViewById(rootView, id);
      if (accountNameLine == null) {
        break missingId;
      }

      id = R.id.accountPhoneLine;
      TextView accountPhoneLine = ViewBindings.findChildViewById(rootView, id);
      if (accountPhoneLine == null) {
        break missingId;
      }

      id = R.id.btnInlineLogout;
      Button btnInlineLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnInlineLogout == null) {
        break missingId;
      }

      id = R.id.btnManageSubscription;
      Button btnManageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (btnManageSubscription == null) {
        break missingId;
      }

      id = R.id.currentDeviceItem;
      LinearLayout currentDeviceItem = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceItem == null) {
        break missingId;
      }

      id = R.id.currentDeviceSubtitle;
      TextView currentDeviceSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceSubtitle == null) {
        break missingId;
      }

      id = R.id.currentDeviceTitle;
      TextView currentDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceTitle == null) {
        break missingId;
      }

      id = R.id.currentPlanExpires;
      TextView currentPlanExpires = ViewBindings.findChildViewById(rootView, id);
      if (currentPlanExpires == null) {
        break missingId;
      }

      id = R.id.currentPlanTitle;
      TextView currentPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentPlanTitle == null) {
        break missingId;
      }

      id = R.id.currentStatusCard;
      LinearLayout currentStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (currentStatusCard == null) {
        break missingId;
      }

      id = R.id.currentStatusLabel;
      TextView currentStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (currentStatusLabel == null) {
        break missingId;
      }

      id = R.id.devicePlaceholderItem;
      LinearLayout devicePlaceholderItem = ViewBindings.findChildViewById(rootView, id);
      if (devicePlaceholderItem == null) {
        break missingId;
      }

      id = R.id.devicePlaceholderSubtitle;
      TextView devicePlaceholderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (devicePlaceholderSubtitle == null) {
        break missingId;
      }

      id = R.id.devicePlaceholderTitle;
      TextView devicePlaceholderTitle = ViewBindings.findChildViewById(rootView, id);
      if (devicePlaceholderTitle == null) {
        break missingId;
      }

      id = R.id.devicesListContainer;
      LinearLayout devicesListContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesListContainer == null) {
        break missingId;
      }

      id = R.id.logoutFocusBorder;
      View logoutFocusBorder = ViewBindings.findChildViewById(rootView, id);
      if (logoutFocusBorder == null) {
        break missingId;
      }

      id = R.id.manageSubFocusBorder;
      View manageSubFocusBorder = ViewBindings.findChildViewById(rootView, id);
      if (manageSubFocusBorder == null) {
        break missingId;
      }

      id = R.id.myDevicesCard;
      LinearLayout myDevicesCard = ViewBindings.findChildViewById(rootView, id);
      if (myDevicesCard == null) {
        break missingId;
      }

      id = R.id.myDevicesDescription;
      TextView myDevicesDescription = ViewBindings.findChildViewById(rootView, id);
      if (myDevicesDescription == null) {
        break missingId;
      }

      id = R.id.myDevicesTitle;
      TextView myDevicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (myDevicesTitle == null) {
        break missingId;
      }

      id = R.id.otherDevicesContainer;
      LinearLayout otherDevicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (otherDevicesContainer == null) {
        break missingId;
      }

      id = R.id.profileScroll;
      ScrollView profileScroll = ViewBindings.findChildViewById(rootView, id);
      if (profileScroll == null) {
        break missingId;
      }

      id = R.id.profileTitle;
      TextView profileTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileTitle == null) {
        break missingId;
      }

      // Reached only when all 26 lookups succeeded; the cast requires the layout's top element to
      // be a FrameLayout, otherwise this throws ClassCastException.
      return new FragmentProfileBinding((FrameLayout) rootView, accountCard, accountCardLabel,
          accountEmailLine, accountNameLine, accountPhoneLine, btnInlineLogout,
          btnManageSubscription, currentDeviceItem, currentDeviceSubtitle, currentDeviceTitle,
          currentPlanExpires, currentPlanTitle, currentStatusCard, currentStatusLabel,
          devicePlaceholderItem, devicePlaceholderSubtitle, devicePlaceholderTitle,
          devicesListContainer, logoutFocusBorder, manageSubFocusBorder, myDevicesCard,
          myDevicesDescription, myDevicesTitle, otherDevicesContainer, profileScroll, profileTitle);
    }
    // getResourceName turns the numeric id into its package:id/entry name, so the message shows a
    // readable name such as one ending in id/accountEmailLine instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as a NullPointerException, so a caller must catch that type to handle
    // it; no partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
