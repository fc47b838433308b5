/*
 * Binds the favorites fragment layout, rooted in a FrameLayout, to typed fields for the favorites
 * and playlist views and a nested status card binding. inflate creates the tree from
 * R.layout.fragment_favorites and passes it to bind. bind resolves twenty child views and the
 * status card in id-name order before calling the private constructor. A view missing from the
 * layout makes bind throw, so a constructed binding has every field set from a successful lookup.
 * The status card view is wrapped through ViewStatusCardBinding.bind instead of being stored as a
 * bare View.
 */
package com.example.quadroplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.quadroplayer.R;

public final class FragmentFavoritesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout favoritesContentContainer;

  @NonNull
  public final RecyclerView favoritesRecycler;

  @NonNull
  public final TextView favoritesSectionTitle;

  @NonNull
  public final TextView favoritesTitle;

  @NonNull
  public final LinearLayout playlistControlCard;

  @NonNull
  public final ImageView playlistCurrentPoster;

  @NonNull
  public final TextView playlistCurrentTitle;

  /**
   * Declared only as View, so callers get just the base View API for it, and the layout element
   * under that id may be any view class.
   */
  @NonNull
  public final View playlistHintDivider;

  @NonNull
  public final TextView playlistHintText;

  @NonNull
  public final LinearLayout playlistItemMenuCard;

  /**
   * Same FrameLayout type as the root but a separate view found beneath it, since the child lookup
   * never matches rootView itself.
   */
  @NonNull
  public final FrameLayout playlistItemMenuOverlay;

  @NonNull
  public final TextView playlistMenuDeleteAction;

  @NonNull
  public final TextView playlistMenuToggleAction;

  /**
   * The generic lookup casts to this declared type at assignment. A view with this id of another
   * class therefore fails with ClassCastException during bind rather than taking the missing-id
   * path.
   */
  @NonNull
  public final AppCompatImageButton playlistNextButton;

  @NonNull
  public final AppCompatImageButton playlistPlayButton;

  @NonNull
  public final AppCompatImageButton playlistPrevButton;

  @NonNull
  public final ProgressBar playlistProgressBar;

  @NonNull
  public final AppCompatImageButton playlistRepeatButton;

  @NonNull
  public final AppCompatImageButton playlistShuffleButton;

  @NonNull
  public final TextView playlistStatsText;

  @NonNull
  public final ViewStatusCardBinding statusCard;

  /**
   * Private, so only bind can create an instance, and only after every lookup succeeds. Arguments
   * follow the same alphabetical order as the fields.
   */
  private FragmentFavoritesBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout favoritesContentContainer, @NonNull RecyclerView favoritesRecycler,
      @NonNull TextView favoritesSectionTitle, @NonNull TextView favoritesTitle,
      @NonNull LinearLayout playlistControlCard, @NonNull ImageView playlistCurrentPoster,
      @NonNull TextView playlistCurrentTitle, @NonNull View playlistHintDivider,
      @NonNull TextView playlistHintText, @NonNull LinearLayout playlistItemMenuCard,
      @NonNull FrameLayout playlistItemMenuOverlay, @NonNull TextView playlistMenuDeleteAction,
      @NonNull TextView playlistMenuToggleAction, @NonNull AppCompatImageButton playlistNextButton,
      @NonNull AppCompatImageButton playlistPlayButton, @NonNull AppCompatImageButton playlistPrevButton,
      @NonNull ProgressBar playlistProgressBar, @NonNull AppCompatImageButton playlistRepeatButton,
      @NonNull AppCompatImageButton playlistShuffleButton, @NonNull TextView playlistStatsText,
      @NonNull ViewStatusCardBinding statusCard) {
    this.rootView = rootView;
    this.favoritesContentContainer = favoritesContentContainer;
    this.favoritesRecycler = favoritesRecycler;
    this.favoritesSectionTitle = favoritesSectionTitle;
    this.favoritesTitle = favoritesTitle;
    this.playlistControlCard = playlistControlCard;
    this.playlistCurrentPoster = playlistCurrentPoster;
    this.playlistCurrentTitle = playlistCurrentTitle;
    this.playlistHintDivider = playlistHintDivider;
    this.playlistHintText = playlistHintText;
    this.playlistItemMenuCard = playlistItemMenuCard;
    this.playlistItemMenuOverlay = playlistItemMenuOverlay;
    this.playlistMenuDeleteAction = playlistMenuDeleteAction;
    this.playlistMenuToggleAction = playlistMenuToggleAction;
    this.playlistNextButton = playlistNextButton;
    this.playlistPlayButton = playlistPlayButton;
    this.playlistPrevButton = playlistPrevButton;
    this.playlistProgressBar = playlistProgressBar;
    this.playlistRepeatButton = playlistRepeatButton;
    this.playlistShuffleButton = playlistShuffleButton;
    this.playlistStatsText = playlistStatsText;
    this.statusCard = statusCard;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater apply the container's layout params
    // without adding the view. The explicit addView below does the attaching, and it throws
    // NullPointerException if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.fragment_favorites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavoritesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step writes id before searching, so when a break leaves the block, id holds the first
    // id not found. For example, if playlistHintText and statusCard were both absent, the break
    // comes at playlistHintText, the message names only that id, and statusCard is never looked
    // up.
    missingId: {
      id = R.id.favoritesContentContainer;
      LinearLayout favoritesContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (favoritesContentContainer == null) {
        break missingId;
      }

      id = R.id.favoritesRecycler;
      RecyclerView favoritesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (favoritesRecycler == null) {
        break missingId;
      }

      id = R.id.favoritesSectionTitle;
      TextView favoritesSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoritesSectionTitle == null) {
        break missingId;
      }

      id = R.id.favoritesTitle;
      TextView favoritesTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoritesTitle == null) {
        break missingId;
      }

      id = R.id.playlistControlCard;
      LinearLayout playlistControlCard = ViewBindings.findChildViewById(rootView, id);
      if (playlistControlCard == null) {
        break missingId;
      }

      id = R.id.playlistCurrentPoster;
      ImageView playlistCurrentPoster = ViewBindings.findChildViewById(rootView, id);
      if (playlistCurrentPoster == null) {
        break missingId;
      }

      id = R.id.playlistCurrentTitle;
      TextView playlistCurrentTitle = ViewBindings.findChildViewById(rootView, id);
      if (playlistCurrentTitle == null) {
        break missingId;
      }

      id = R.id.playlistHintDivider;
      // findChildViewById searches the views beneath rootView and returns null when none carries
      // the id, which is what each null check here tests.
      View playlistHintDivider = ViewBindings.findChildViewById(rootView, id);
      if (playlistHintDivider == null) {
        break missingId;
      }

      id = R.id.playlistHintText;
      TextView playlistHintText = ViewBindings.findChildViewById(rootView, id);
      if (playlistHintText == null) {
        break missingId;
      }

      id = R.id.playlistItemMenuCard;
      LinearLayout playlistItemMenuCard = ViewBindings.findChildViewById(rootView, id);
      if (playlistItemMenuCard == null) {
        break missingId;
      }

      id = R.id.playlistItemMenuOverlay;
      FrameLayout playlistItemMenuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playlistItemMenuOverlay == null) {
        break missingId;
      }

      id = R.id.playlistMenuDeleteAction;
      TextView playlistMenuDeleteAction = ViewBindings.findChildViewById(rootView, id);
      if (playlistMenuDeleteAction == null) {
        break missingId;
      }

      id = R.id.playlistMenuToggleAction;
      TextView playlistMenuToggleAction = ViewBindings.findChildViewById(rootView, id);
      if (playlistMenuToggleAction == null) {
        break missingId;
      }

      id = R.id.playlistNextButton;
      AppCompatImageButton playlistNextButton = ViewBindings.findChildViewById(rootView, id);
      if (playlistNextButton == null) {
        break missingId;
      }

      id = R.id.playlistPlayButton;
      AppCompatImageButton playlistPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (playlistPlayButton == null) {
        break missingId;
      }

      id = R.id.playlistPrevButton;
      AppCompatImageButton playlistPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (playlistPrevButton == null) {
        break missingId;
      }

      id = R.id.playlistProgressBar;
      ProgressBar playlistProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (playlistProgressBar == null) {
        break missingId;
      }

      id = R.id.playlistRepeatButton;
      AppCompatImageButton playlistRepeatButton = ViewBindings.findChildViewById(rootView, id);
      if (playlistRepeatButton == null) {
        break missingId;
      }

      id = R.id.playlistShuffleButton;
      AppCompatImageButton playlistShuffleButton = ViewBindings.findChildViewById(rootView, id);
      if (playlistShuffleButton == null) {
        break missingId;
      }

      id = R.id.playlistStatsText;
      TextView playlistStatsText = ViewBindings.findChildViewById(rootView, id);
      if (playlistStatsText == null) {
        break missingId;
      }

      id = R.id.statusCard;
      // Looked up as a plain View and then wrapped. Whatever ViewStatusCardBinding.bind does with
      // a missing inner view propagates out of this method.
      View statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }
      ViewStatusCardBinding binding_statusCard = ViewStatusCardBinding.bind(statusCard);

      // The root cast happens only here, after all lookups, so a root that is not a FrameLayout
      // passes every check and then throws ClassCastException.
      return new FragmentFavoritesBinding((FrameLayout) rootView, favoritesContentContainer,
          favoritesRecycler, favoritesSectionTitle, favoritesTitle, playlistControlCard,
          playlistCurrentPoster, playlistCurrentTitle, playlistHintDivider, playlistHintText,
          playlistItemMenuCard, playlistItemMenuOverlay, playlistMenuDeleteAction,
          playlistMenuToggleAction, playlistNextButton, playlistPlayButton, playlistPrevButton,
          playlistProgressBar, playlistRepeatButton, playlistShuffleButton, playlistStatsText,
          binding_statusCard);
    }
    // getResourceName yields package:id/entry for the id left by the failed step. A
    // NullPointerException is thrown rather than returning a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
