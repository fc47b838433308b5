/*
 * Binds the item_profile_device_detach layout, a LinearLayout holding a device title and a detach
 * control, to typed fields. The inflate overloads inflate the layout and hand the root to bind.
 * bind looks up btnDetachDevice, then deviceTitle, and either returns a binding with both set or
 * throws naming the first one that is absent.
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

public final class ItemProfileDeviceDetachBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnDetachDevice;

    @NonNull
    public final TextView deviceTitle;

    private ItemProfileDeviceDetachBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDetachDevice,
                                           @NonNull TextView deviceTitle) {
        this.rootView = rootView;
        this.btnDetachDevice = btnDetachDevice;
        this.deviceTitle = deviceTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileDeviceDetachBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileDeviceDetachBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates against the parent only to get matching layout params; the manual add below
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_profile_device_detach, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileDeviceDetachBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so that after a break it names the view that failed; e.g.
        // if only deviceTitle is absent, btnDetachDevice passes and the error names deviceTitle.
        missingId: {
            id = R.id.btnDetachDevice;
            TextView btnDetachDevice = ViewBindings.findChildViewById(rootView, id);
            if (btnDetachDevice == null) {
                break missingId;
            }

            id = R.id.deviceTitle;
            TextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
            if (deviceTitle == null) {
                break missingId;
            }

            // The root is cast to LinearLayout; any other root type throws ClassCastException
            // here.
            return new ItemProfileDeviceDetachBinding((LinearLayout) rootView, btnDetachDevice, deviceTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
