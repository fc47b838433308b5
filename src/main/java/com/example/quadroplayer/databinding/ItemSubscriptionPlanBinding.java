/*
 * Binds the item_subscription_plan layout, a FrameLayout card with text views for action, badge,
 * description, prices and title plus glow, tint and focus-stroke views, to typed fields. Either
 * inflate overload creates the root and passes it to bind. bind checks nine children in a set
 * order and throws with the resource name of the first it cannot find, so a returned binding has
 * every reference filled. planCardRoot is the root FrameLayout itself, taken by cast.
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

public final class ItemSubscriptionPlanBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView planAction;

    @NonNull
    public final View planAmbientGlow;

    @NonNull
    public final TextView planBadge;

    /**
     * Alias of rootView rather than a separate child view.
     */
    @NonNull
    public final FrameLayout planCardRoot;

    @NonNull
    public final TextView planDescription;

    @NonNull
    public final View planFocusStroke;

    @NonNull
    public final TextView planPrice;

    @NonNull
    public final TextView planSubPrice;

    @NonNull
    public final View planTint;

    @NonNull
    public final TextView planTitle;

    private ItemSubscriptionPlanBinding(@NonNull FrameLayout rootView, @NonNull TextView planAction,
                                        @NonNull View planAmbientGlow, @NonNull TextView planBadge,
                                        @NonNull FrameLayout planCardRoot, @NonNull TextView planDescription,
                                        @NonNull View planFocusStroke, @NonNull TextView planPrice,
                                        @NonNull TextView planSubPrice, @NonNull View planTint,
                                        @NonNull TextView planTitle) {
        this.rootView = rootView;
        this.planAction = planAction;
        this.planAmbientGlow = planAmbientGlow;
        this.planBadge = planBadge;
        this.planCardRoot = planCardRoot;
        this.planDescription = planDescription;
        this.planFocusStroke = planFocusStroke;
        this.planPrice = planPrice;
        this.planSubPrice = planSubPrice;
        this.planTint = planTint;
        this.planTitle = planTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSubscriptionPlanBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach; the root carries no container layout params until
        // the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSubscriptionPlanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Handing over the parent lets the inflater pick matching layout params, while false keeps
        // the root unattached until the check below.
        View root = inflater.inflate(R.layout.item_subscription_plan, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSubscriptionPlanBinding bind(@NonNull View rootView) {
        int id;
        // id holds the ID of the current lookup, so breaking out of this block leaves the failing
        // ID for the error below; with planTint missing, the seven lookups before it pass and the
        // message names planTint.
        missingId: {
            id = R.id.planAction;
            TextView planAction = ViewBindings.findChildViewById(rootView, id);
            if (planAction == null) {
                break missingId;
            }

            id = R.id.planAmbientGlow;
            // Glow, tint and stroke are looked up as plain View, so any view class with these IDs
            // is accepted.
            View planAmbientGlow = ViewBindings.findChildViewById(rootView, id);
            if (planAmbientGlow == null) {
                break missingId;
            }

            id = R.id.planBadge;
            TextView planBadge = ViewBindings.findChildViewById(rootView, id);
            if (planBadge == null) {
                break missingId;
            }

            // Taken from the root by cast because the child search does not include the root; a
            // non-FrameLayout root throws ClassCastException.
            FrameLayout planCardRoot = (FrameLayout) rootView;

            id = R.id.planDescription;
            TextView planDescription = ViewBindings.findChildViewById(rootView, id);
            if (planDescription == null) {
                break missingId;
            }

            id = R.id.planFocusStroke;
            View planFocusStroke = ViewBindings.findChildViewById(rootView, id);
            if (planFocusStroke == null) {
                break missingId;
            }

            id = R.id.planPrice;
            TextView planPrice = ViewBindings.findChildViewById(rootView, id);
            if (planPrice == null) {
                break missingId;
            }

            id = R.id.planSubPrice;
            TextView planSubPrice = ViewBindings.findChildViewById(rootView, id);
            if (planSubPrice == null) {
                break missingId;
            }

            id = R.id.planTint;
            View planTint = ViewBindings.findChildViewById(rootView, id);
            if (planTint == null) {
                break missingId;
            }

            id = R.id.planTitle;
            TextView planTitle = ViewBindings.findChildViewById(rootView, id);
            if (planTitle == null) {
                break missingId;
            }

            return new ItemSubscriptionPlanBinding((FrameLayout) rootView, planAction, planAmbientGlow,
                    planBadge, planCardRoot, planDescription, planFocusStroke, planPrice, planSubPrice,
                    planTint, planTitle);
        }
        // Resolves the integer ID to its resource name so the message says which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
