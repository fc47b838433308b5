/*
 * Binds the view_player_feature_toggle_row layout, a LinearLayout row with a title, on and off
 * labels, a track FrameLayout and a thumb view, to typed fields. The inflate overloads create the
 * row and hand it to bind. bind finds the five children in a fixed order and returns a binding
 * only if every one exists; otherwise it throws with the resource name of the first missing one.
 * The binding holds references only and sets no text or state on them.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ViewPlayerFeatureToggleRowBinding implements ViewBinding {
    /**
     * Root row returned by getRoot; no public field aliases it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView playerFeatureOffLabel;

    @NonNull
    public final TextView playerFeatureOnLabel;

    @NonNull
    public final View playerFeatureThumb;

    @NonNull
    public final TextView playerFeatureTitle;

    /**
     * Typed as FrameLayout, so the view with this ID in the layout must be a FrameLayout or bind
     * fails with ClassCastException.
     */
    @NonNull
    public final FrameLayout playerFeatureTrack;

    private ViewPlayerFeatureToggleRowBinding(@NonNull LinearLayout rootView,
                                              @NonNull TextView playerFeatureOffLabel,
                                              @NonNull TextView playerFeatureOnLabel,
                                              @NonNull View playerFeatureThumb,
                                              @NonNull TextView playerFeatureTitle,
                                              @NonNull FrameLayout playerFeatureTrack) {
        this.rootView = rootView;
        this.playerFeatureOffLabel = playerFeatureOffLabel;
        this.playerFeatureOnLabel = playerFeatureOnLabel;
        this.playerFeatureThumb = playerFeatureThumb;
        this.playerFeatureTitle = playerFeatureTitle;
        this.playerFeatureTrack = playerFeatureTrack;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPlayerFeatureToggleRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the caller must add the row and supply its layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewPlayerFeatureToggleRowBinding inflate(@NonNull LayoutInflater inflater,
                                                            @Nullable ViewGroup parent,
                                                            boolean attachToParent) {
        // The parent, when given, is used only to build matching layout params; attaching is
        // deferred to the check below.
        View root = inflater.inflate(R.layout.view_player_feature_toggle_row, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewPlayerFeatureToggleRowBinding bind(@NonNull View rootView) {
        int id;
        // Setting id before each search lets a break leave the failing ID behind; e.g. if
        // playerFeatureThumb is absent, the two label lookups pass and the error names
        // playerFeatureThumb.
        missingId: {
            id = R.id.playerFeatureOffLabel;
            TextView playerFeatureOffLabel = ViewBindings.findChildViewById(rootView, id);
            if (playerFeatureOffLabel == null) {
                break missingId;
            }

            id = R.id.playerFeatureOnLabel;
            TextView playerFeatureOnLabel = ViewBindings.findChildViewById(rootView, id);
            if (playerFeatureOnLabel == null) {
                break missingId;
            }

            id = R.id.playerFeatureThumb;
            // Looked up as plain View, so the thumb may be any view class.
            View playerFeatureThumb = ViewBindings.findChildViewById(rootView, id);
            if (playerFeatureThumb == null) {
                break missingId;
            }

            id = R.id.playerFeatureTitle;
            TextView playerFeatureTitle = ViewBindings.findChildViewById(rootView, id);
            if (playerFeatureTitle == null) {
                break missingId;
            }

            id = R.id.playerFeatureTrack;
            FrameLayout playerFeatureTrack = ViewBindings.findChildViewById(rootView, id);
            if (playerFeatureTrack == null) {
                break missingId;
            }

            // Reached only after all five lookups succeed; the root must be a LinearLayout or this
            // cast throws ClassCastException.
            return new ViewPlayerFeatureToggleRowBinding((LinearLayout) rootView, playerFeatureOffLabel,
                    playerFeatureOnLabel, playerFeatureThumb, playerFeatureTitle, playerFeatureTrack);
        }
        // Converts the ID to its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
