/*
 * Binds the item_album layout, whose root is a MaterialCardView containing an ImageView and an
 * AppCompatTextView. bind takes the card straight from the root and looks up image_view and
 * textView beneath it. It returns a binding or throws a NullPointerException that names the first
 * missing id.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalroria.sample_app.R;

/**
 * rootView and cardView hold the same object, since bind passes the root for both.
 */
public final class ItemAlbumBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final AppCompatTextView textView;

  private ItemAlbumBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView cardView,
      @NonNull ImageView imageView, @NonNull AppCompatTextView textView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.imageView = imageView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below so bind always gets the card itself; a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The card is the root itself, so it is cast rather than looked up; a root that is not a
      // MaterialCardView throws a ClassCastException here, before any id is checked.
      MaterialCardView cardView = (MaterialCardView) rootView;

      // If both image_view and textView are missing, image_view is reported because it is checked
      // first.
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textView;
      AppCompatTextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ItemAlbumBinding((MaterialCardView) rootView, cardView, imageView, textView);
    }
    // Only image_view or textView can reach here, as the card needs no lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
