/*
 * Binds the views of the item_catalog_card layout to typed fields, so callers reach each badge,
 * text, overlay and the progress bar without repeated lookups. Either inflate overload produces
 * the root and hands it to bind, or callers pass an already inflated root to bind directly. bind
 * resolves every required child once, in a fixed order, and throws on the first one it cannot
 * find, so a returned instance holds every reference. The root is a FrameLayout that doubles as
 * cardRoot.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ItemCatalogCardBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView badgeLock;

    @NonNull
    public final TextView badgeSoon;

    @NonNull
    public final FrameLayout cardRoot;

    @NonNull
    public final ImageView favoriteBadge;

    @NonNull
    public final View focusBorder;

    @NonNull
    public final TextView playlistExcludedBadge;

    @NonNull
    public final View playlistExcludedScrim;

    @NonNull
    public final ImageView posterView;

    @NonNull
    public final TextView subtitleView;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final ProgressBar watchProgressBar;

    private ItemCatalogCardBinding(@NonNull FrameLayout rootView, @NonNull ImageView badgeLock,
                                   @NonNull TextView badgeSoon, @NonNull FrameLayout cardRoot,
                                   @NonNull ImageView favoriteBadge, @NonNull View focusBorder,
                                   @NonNull TextView playlistExcludedBadge,
                                   @NonNull View playlistExcludedScrim, @NonNull ImageView posterView,
                                   @NonNull TextView subtitleView, @NonNull TextView titleView,
                                   @NonNull ProgressBar watchProgressBar) {
        this.rootView = rootView;
        this.badgeLock = badgeLock;
        this.badgeSoon = badgeSoon;
        this.cardRoot = cardRoot;
        this.favoriteBadge = favoriteBadge;
        this.focusBorder = focusBorder;
        this.playlistExcludedBadge = playlistExcludedBadge;
        this.playlistExcludedScrim = playlistExcludedScrim;
        this.posterView = posterView;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
        this.watchProgressBar = watchProgressBar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCatalogCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent and no attach, so the root gets no layout params from a
        // container and the caller must add it somewhere itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCatalogCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params that suit its type;
        // passing false here defers attaching to the step below.
        View root = inflater.inflate(R.layout.item_catalog_card, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true; a null parent throws
            // NullPointerException here, after inflation has already happened.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCatalogCardBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id before searching, so a break out of this labeled block
        // leaves id naming the first view not found; e.g. a missing favoriteBadge stops the checks
        // after badgeLock and badgeSoon pass and reports favoriteBadge.
        missingId: {
            id = R.id.badgeLock;
            // The generic lookup infers ImageView from the target variable; a view of another type
            // with this ID throws ClassCastException on assignment.
            ImageView badgeLock = ViewBindings.findChildViewById(rootView, id);
            if (badgeLock == null) {
                break missingId;
            }

            id = R.id.badgeSoon;
            TextView badgeSoon = ViewBindings.findChildViewById(rootView, id);
            if (badgeSoon == null) {
                break missingId;
            }

            // Taken by cast instead of a lookup because findChildViewById searches only below the
            // root, not the root itself; a root that is not a FrameLayout throws
            // ClassCastException here.
            FrameLayout cardRoot = (FrameLayout) rootView;

            id = R.id.favoriteBadge;
            ImageView favoriteBadge = ViewBindings.findChildViewById(rootView, id);
            if (favoriteBadge == null) {
                break missingId;
            }

            id = R.id.focusBorder;
            View focusBorder = ViewBindings.findChildViewById(rootView, id);
            if (focusBorder == null) {
                break missingId;
            }

            id = R.id.playlistExcludedBadge;
            TextView playlistExcludedBadge = ViewBindings.findChildViewById(rootView, id);
            if (playlistExcludedBadge == null) {
                break missingId;
            }

            id = R.id.playlistExcludedScrim;
            View playlistExcludedScrim = ViewBindings.findChildViewById(rootView, id);
            if (playlistExcludedScrim == null) {
                break missingId;
            }

            id = R.id.posterView;
            ImageView posterView = ViewBindings.findChildViewById(rootView, id);
            if (posterView == null) {
                break missingId;
            }

            id = R.id.subtitleView;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.titleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.watchProgressBar;
            ProgressBar watchProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (watchProgressBar == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded, so no field of the new binding is null.
            return new ItemCatalogCardBinding((FrameLayout) rootView, badgeLock, badgeSoon, cardRoot,
                    favoriteBadge, focusBorder, playlistExcludedBadge, playlistExcludedScrim,
                    posterView, subtitleView, titleView, watchProgressBar);
        }
        // Turns the numeric ID into its resource name so the exception message says which view is
        // absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
