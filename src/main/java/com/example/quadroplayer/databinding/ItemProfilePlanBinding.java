/*
 * Binds the item_profile_plan layout, a FrameLayout card with a background image, badge, texts, a
 * select Button and a focus stroke view, to typed fields. The inflate overloads produce the root
 * and pass it to bind. bind checks eight children in a fixed order and stops at the first absent
 * one by throwing with its resource name. planCardRoot is not a child but the root itself, so it
 * and getRoot return the same FrameLayout.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ItemProfilePlanBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnSelectPlan;

    @NonNull
    public final ImageView planBackground;

    @NonNull
    public final TextView planBadge;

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
    public final TextView planTitle;

    private ItemProfilePlanBinding(@NonNull FrameLayout rootView, @NonNull Button btnSelectPlan,
                                   @NonNull ImageView planBackground, @NonNull TextView planBadge,
                                   @NonNull FrameLayout planCardRoot, @NonNull TextView planDescription,
                                   @NonNull View planFocusStroke, @NonNull TextView planPrice,
                                   @NonNull TextView planSubPrice, @NonNull TextView planTitle) {
        this.rootView = rootView;
        this.btnSelectPlan = btnSelectPlan;
        this.planBackground = planBackground;
        this.planBadge = planBadge;
        this.planCardRoot = planCardRoot;
        this.planDescription = planDescription;
        this.planFocusStroke = planFocusStroke;
        this.planPrice = planPrice;
        this.planSubPrice = planSubPrice;
        this.planTitle = planTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfilePlanBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so no layout params from a container and nothing attached; the caller places
        // the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfilePlanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent is used only for layout params; attaching is done by hand below.
        View root = inflater.inflate(R.layout.item_profile_plan, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException here, after
            // inflation.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfilePlanBinding bind(@NonNull View rootView) {
        int id;
        // Before every lookup, id takes the ID being searched, so a break leaves it at the failing
        // view; e.g. with planPrice absent, btnSelectPlan through planFocusStroke pass and the
        // message names planPrice.
        missingId: {
            id = R.id.btnSelectPlan;
            // The generic lookup infers Button from the target variable; a view of another type
            // with this ID throws ClassCastException on assignment.
            Button btnSelectPlan = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectPlan == null) {
                break missingId;
            }

            id = R.id.planBackground;
            ImageView planBackground = ViewBindings.findChildViewById(rootView, id);
            if (planBackground == null) {
                break missingId;
            }

            id = R.id.planBadge;
            TextView planBadge = ViewBindings.findChildViewById(rootView, id);
            if (planBadge == null) {
                break missingId;
            }

            // A cast, not a lookup, because findChildViewById searches only the root's
            // descendants; a non-FrameLayout root throws ClassCastException.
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

            id = R.id.planTitle;
            TextView planTitle = ViewBindings.findChildViewById(rootView, id);
            if (planTitle == null) {
                break missingId;
            }

            // Reached only after all eight lookups succeed, so every field is non-null.
            return new ItemProfilePlanBinding((FrameLayout) rootView, btnSelectPlan, planBackground,
                    planBadge, planCardRoot, planDescription, planFocusStroke, planPrice, planSubPrice,
                    planTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
