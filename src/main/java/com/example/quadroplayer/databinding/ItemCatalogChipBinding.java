/*
 * Wraps the item_catalog_chip layout, whose root is a single TextView, so the chip text is reached
 * as chipText; bind does no child lookup because chipText and the root are the same view.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.quadroplayer.R;

public final class ItemCatalogChipBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView chipText;

    private ItemCatalogChipBinding(@NonNull TextView rootView, @NonNull TextView chipText) {
        this.rootView = rootView;
        this.chipText = chipText;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCatalogChipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCatalogChipBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only lends its layout-params type; the manual add below needs a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_catalog_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCatalogChipBinding bind(@NonNull View rootView) {
        // The cast below would let null through, so null is rejected explicitly with the message
        // "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root that is not a TextView throws ClassCastException here.
        TextView chipText = (TextView) rootView;
        return new ItemCatalogChipBinding((TextView) rootView, chipText);
    }
}
