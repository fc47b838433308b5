/*
 * Binds the subscriptions screen, whose root is itself a ScrollView, to two title texts, a hint
 * text, a RecyclerView and an included status card wrapped in its own binding. Both inflate
 * methods load the layout and then call bind. bind finds each child by id, binds the status card
 * through its nested binding class, reuses the root for the scroll field, and only then builds the
 * object. If any lookup returns null, bind throws with the resource name of that id.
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

public final class FragmentSubscriptionsBinding implements ViewBinding {
  /**
   * Typed as ScrollView rather than FrameLayout, so getRoot returns a ScrollView and bind's casts
   * fail if the layout's top element is anything else.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView screenSubtitle;

  @NonNull
  public final TextView screenTitle;

  /**
   * Holds the status card's nested binding, not the raw included view, so its inner views are
   * reached through this field.
   */
  @NonNull
  public final ViewStatusCardBinding statusCard;

  @NonNull
  public final TextView subscriptionsHint;

  /**
   * This class only finds the list; it sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView subscriptionsRecycler;

  /**
   * Refers to the same object as rootView, so anything done through either field affects the one
   * scroll view.
   */
  @NonNull
  public final ScrollView subscriptionsScroll;

  private FragmentSubscriptionsBinding(@NonNull ScrollView rootView,
      @NonNull TextView screenSubtitle, @NonNull TextView screenTitle,
      @NonNull ViewStatusCardBinding statusCard, @NonNull TextView subscriptionsHint,
      @NonNull RecyclerView subscriptionsRecycler, @NonNull ScrollView subscriptionsScroll) {
    this.rootView = rootView;
    this.screenSubtitle = screenSubtitle;
    this.screenTitle = screenTitle;
    this.statusCard = statusCard;
    this.subscriptionsHint = subscriptionsHint;
    this.subscriptionsRecycler = subscriptionsRecycler;
    this.subscriptionsScroll = subscriptionsScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout parameters only; with attachToParent true it must not be null,
    // or addView below throws.
    View root = inflater.inflate(R.layout.fragment_subscriptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.screenSubtitle;
      TextView screenSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (screenSubtitle == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.statusCard;
      // Fetched as a plain View because the nested binding on the next line, not this lookup,
      // works on the card's contents.
      View statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }
      // The card is bound as soon as it is found, so its own lookups run before the hint and list
      // are checked, and any exception they raise leaves bind directly.
      ViewStatusCardBinding binding_statusCard = ViewStatusCardBinding.bind(statusCard);

      id = R.id.subscriptionsHint;
      TextView subscriptionsHint = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionsHint == null) {
        break missingId;
      }

      id = R.id.subscriptionsRecycler;
      RecyclerView subscriptionsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionsRecycler == null) {
        break missingId;
      }

      // The root itself is this scroll view, and findChildViewById searches only below the root,
      // so it is taken from rootView by cast instead of being looked up; it cannot be missing,
      // hence no null check.
      ScrollView subscriptionsScroll = (ScrollView) rootView;

      return new FragmentSubscriptionsBinding((ScrollView) rootView, screenSubtitle, screenTitle,
          binding_statusCard, subscriptionsHint, subscriptionsRecycler, subscriptionsScroll);
    }
    // id holds the last id assigned before the failed lookup; for example, a missing
    // subscriptionsRecycler is reported by its resource name after all earlier views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
