/*
 * Binds the catalog fragment layout, whose root is a ScrollView, to typed fields, including a
 * nested ViewStatusCardBinding for the status card. inflate creates the tree from
 * R.layout.fragment_catalog and passes it to bind. bind resolves the children in order and fails
 * on the first one that is absent. catalogScroll and the private root field refer to the same
 * ScrollView object.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class FragmentCatalogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RecyclerView catalogRecycler;

  @NonNull
  public final ScrollView catalogScroll;

  @NonNull
  public final TextView catalogSectionTitle;

  @NonNull
  public final RecyclerView catalogTabsRecycler;

  @NonNull
  public final TextView catalogTitle;

  /**
   * Wraps the view found under R.id.statusCard in its own binding rather than exposing a bare
   * View, so its inner views are reached through that object.
   */
  @NonNull
  public final ViewStatusCardBinding statusCard;

  private FragmentCatalogBinding(@NonNull ScrollView rootView,
      @NonNull RecyclerView catalogRecycler, @NonNull ScrollView catalogScroll,
      @NonNull TextView catalogSectionTitle, @NonNull RecyclerView catalogTabsRecycler,
      @NonNull TextView catalogTitle, @NonNull ViewStatusCardBinding statusCard) {
    this.rootView = rootView;
    this.catalogRecycler = catalogRecycler;
    this.catalogScroll = catalogScroll;
    this.catalogSectionTitle = catalogSectionTitle;
    this.catalogTabsRecycler = catalogTabsRecycler;
    this.catalogTitle = catalogTitle;
    this.statusCard = statusCard;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCatalogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.catalogRecycler;
      RecyclerView catalogRecycler = ViewBindings.findChildViewById(rootView, id);
      if (catalogRecycler == null) {
        break missingId;
      }

      // The root itself fills the catalogScroll slot, at its place among the lookups in id-name
      // order. A root of another type throws ClassCastException here, before the remaining lookups
      // run.
      ScrollView catalogScroll = (ScrollView) rootView;

      id = R.id.catalogSectionTitle;
      TextView catalogSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogSectionTitle == null) {
        break missingId;
      }

      id = R.id.catalogTabsRecycler;
      RecyclerView catalogTabsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (catalogTabsRecycler == null) {
        break missingId;
      }

      id = R.id.catalogTitle;
      TextView catalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogTitle == null) {
        break missingId;
      }

      id = R.id.statusCard;
      // Fetched as a plain View because ViewStatusCardBinding.bind, not this method, resolves the
      // views inside it. Anything that call throws propagates out of this bind.
      View statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }
      ViewStatusCardBinding binding_statusCard = ViewStatusCardBinding.bind(statusCard);

      return new FragmentCatalogBinding((ScrollView) rootView, catalogRecycler, catalogScroll,
          catalogSectionTitle, catalogTabsRecycler, catalogTitle, binding_statusCard);
    }
    // Reached only by a break. getResourceName turns the id left by the failed step into a name of
    // the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
