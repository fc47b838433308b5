/*
 * Binds the main shell layout, rooted in a FrameLayout, to a FragmentContainerView and a nested
 * ViewSideMenuBinding. inflate builds the tree from R.layout.fragment_main_shell and passes it to
 * bind. bind finds both views by id and wraps the side menu view through ViewSideMenuBinding.bind
 * before calling the private constructor.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class FragmentMainShellBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView shellContentContainer;

  /**
   * Holds a sub-binding rather than the side menu's root view; ViewSideMenuBinding.bind resolves
   * its inner views.
   */
  @NonNull
  public final ViewSideMenuBinding sideMenu;

  private FragmentMainShellBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView shellContentContainer, @NonNull ViewSideMenuBinding sideMenu) {
    this.rootView = rootView;
    this.shellContentContainer = shellContentContainer;
    this.sideMenu = sideMenu;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainShellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given. Attachment is done below by addView, which
    // requires a non-null parent if attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_main_shell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainShellBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.shellContentContainer;
      FragmentContainerView shellContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (shellContentContainer == null) {
        break missingId;
      }

      id = R.id.sideMenu;
      // Fetched as a plain View because the nested bind resolves what lies inside it. A missing
      // sideMenu exits here with id still set to R.id.sideMenu.
      View sideMenu = ViewBindings.findChildViewById(rootView, id);
      if (sideMenu == null) {
        break missingId;
      }
      ViewSideMenuBinding binding_sideMenu = ViewSideMenuBinding.bind(sideMenu);

      return new FragmentMainShellBinding((FrameLayout) rootView, shellContentContainer,
          binding_sideMenu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
