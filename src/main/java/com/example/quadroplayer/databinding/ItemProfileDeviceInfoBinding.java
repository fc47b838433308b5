/*
 * Binds the item_profile_device_info layout, a LinearLayout root with a title and a subtitle text,
 * so callers set both texts through fields. Either inflate overload produces the root and passes
 * it to bind. bind looks up deviceSubtitle first and deviceTitle second, and returns a binding
 * only when both exist.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class ItemProfileDeviceInfoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView deviceSubtitle;

    @NonNull
    public final TextView deviceTitle;

    private ItemProfileDeviceInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceSubtitle,
                                         @NonNull TextView deviceTitle) {
        this.rootView = rootView;
        this.deviceSubtitle = deviceSubtitle;
        this.deviceTitle = deviceTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach set to false lets the root take layout params suited to
        // that parent, while leaving the add to the step below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.item_profile_device_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileDeviceInfoBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this labeled block with id still holding that view's ID,
        // and the code after the block reports it; if both views are absent, only deviceSubtitle
        // is named because it is checked first.
        missingId: {
            id = R.id.deviceSubtitle;
            TextView deviceSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (deviceSubtitle == null) {
                break missingId;
            }

            id = R.id.deviceTitle;
            TextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
            if (deviceTitle == null) {
                break missingId;
            }

            return new ItemProfileDeviceInfoBinding((LinearLayout) rootView, deviceSubtitle, deviceTitle);
        }
        // getResourceName turns the integer ID into a readable name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
