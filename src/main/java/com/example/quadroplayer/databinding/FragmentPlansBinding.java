/*
 * Wraps the plans screen layout, a FrameLayout root with three LinearLayout entries below it, and
 * gives typed access to those entries. A caller either inflates the layout through one of the two
 * inflate methods, which both end in bind, or calls bind on a view tree it already has. bind
 * resolves every entry by id before any object is built, so a binding either holds all three
 * references or is never created.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class FragmentPlansBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout planLite;

  @NonNull
  public final LinearLayout planPremium;

  @NonNull
  public final LinearLayout planPremiumYear;

  private FragmentPlansBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout planLite,
      @NonNull LinearLayout planPremium, @NonNull LinearLayout planPremiumYear) {
    this.rootView = rootView;
    this.planLite = planLite;
    this.planPremium = planPremium;
    this.planPremiumYear = planPremiumYear;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlansBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters are resolved against it; attaching
    // is a separate step, so when attachToParent is true the parent must not be null or addView
    // throws.
    View root = inflater.inflate(R.layout.fragment_plans, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlansBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so breaking out early leaves the id of the first missing
    // view, checked in declaration order, for the message below; for example, if planPremium is
    // absent, planPremiumYear is never searched for.
    missingId: {
      id = R.id.planLite;
      LinearLayout planLite = ViewBindings.findChildViewById(rootView, id);
      if (planLite == null) {
        break missingId;
      }

      id = R.id.planPremium;
      LinearLayout planPremium = ViewBindings.findChildViewById(rootView, id);
      if (planPremium == null) {
        break missingId;
      }

      id = R.id.planPremiumYear;
      LinearLayout planPremiumYear = ViewBindings.findChildViewById(rootView, id);
      if (planPremiumYear == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout; any other root type makes
      // this line throw ClassCastException instead of returning a binding.
      return new FragmentPlansBinding((FrameLayout) rootView, planLite, planPremium,
          planPremiumYear);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
