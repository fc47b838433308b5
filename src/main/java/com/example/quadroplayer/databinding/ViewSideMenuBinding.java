/*
 * Binds the side menu layout's logo, account entry, subscription status and six menu entries to
 * final fields of one object. inflate builds view_side_menu, adds it to a parent only on request,
 * and hands the root to bind. bind finds each child by id in a fixed order. It returns an object
 * only when all nine are present; otherwise it throws an exception that names the first id it did
 * not find.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ViewSideMenuBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind casts the given root to LinearLayout after all child lookups, so
   * a missing child is reported first.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountEntry;

  /**
   * The only field typed ImageView. bind assigns its lookup to an ImageView variable, so a view
   * with this id of another type fails there with ClassCastException.
   */
  @NonNull
  public final ImageView logoTitle;

  @NonNull
  public final TextView menuCatalog;

  @NonNull
  public final TextView menuFavorites;

  @NonNull
  public final TextView menuHome;

  @NonNull
  public final TextView menuProfile;

  @NonNull
  public final TextView menuSettings;

  @NonNull
  public final TextView menuSubscriptions;

  @NonNull
  public final TextView subscriptionStatus;

  private ViewSideMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView accountEntry,
      @NonNull ImageView logoTitle, @NonNull TextView menuCatalog, @NonNull TextView menuFavorites,
      @NonNull TextView menuHome, @NonNull TextView menuProfile, @NonNull TextView menuSettings,
      @NonNull TextView menuSubscriptions, @NonNull TextView subscriptionStatus) {
    this.rootView = rootView;
    this.accountEntry = accountEntry;
    this.logoTitle = logoTitle;
    this.menuCatalog = menuCatalog;
    this.menuFavorites = menuFavorites;
    this.menuHome = menuHome;
    this.menuProfile = menuProfile;
    this.menuSettings = menuSettings;
    this.menuSubscriptions = menuSubscriptions;
    this.subscriptionStatus = subscriptionStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSideMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSideMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the returned view is the menu root rather than the
    // parent. Attaching is done separately below, and requires a non-null parent.
    View root = inflater.inflate(R.layout.view_side_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSideMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed check breaks to the throw after this block. The return inside the block is
    // reached only when every lookup succeeded.
    missingId: {
      // id is set before each lookup so that, after a break, it names the view that was not found.
      id = R.id.accountEntry;
      TextView accountEntry = ViewBindings.findChildViewById(rootView, id);
      if (accountEntry == null) {
        break missingId;
      }

      id = R.id.logoTitle;
      ImageView logoTitle = ViewBindings.findChildViewById(rootView, id);
      if (logoTitle == null) {
        break missingId;
      }

      id = R.id.menuCatalog;
      TextView menuCatalog = ViewBindings.findChildViewById(rootView, id);
      if (menuCatalog == null) {
        break missingId;
      }

      id = R.id.menuFavorites;
      TextView menuFavorites = ViewBindings.findChildViewById(rootView, id);
      if (menuFavorites == null) {
        break missingId;
      }

      id = R.id.menuHome;
      TextView menuHome = ViewBindings.findChildViewById(rootView, id);
      if (menuHome == null) {
        break missingId;
      }

      id = R.id.menuProfile;
      TextView menuProfile = ViewBindings.findChildViewById(rootView, id);
      if (menuProfile == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      TextView menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.menuSubscriptions;
      TextView menuSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (menuSubscriptions == null) {
        break missingId;
      }

      // If all eight earlier lookups succeed and this one fails, id is R.id.subscriptionStatus,
      // and the exception names that entry.
      id = R.id.subscriptionStatus;
      TextView subscriptionStatus = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionStatus == null) {
        break missingId;
      }

      return new ViewSideMenuBinding((LinearLayout) rootView, accountEntry, logoTitle, menuCatalog,
          menuFavorites, menuHome, menuProfile, menuSettings, menuSubscriptions,
          subscriptionStatus);
    }
    // Converts the failed id into its package:id/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
