/*
 * Binds the item_list layout, whose root is a MaterialCardView holding an ImageView and two
 * AppCompatTextViews. The inflate overloads build the tree and pass its root to bind. bind takes
 * the card from the root directly and then looks up image_view, textView1 and textView2 in that
 * order. It returns a binding only when all three are found and otherwise throws a
 * NullPointerException naming the first missing id.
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
 * Same card-rooted shape as ItemAlbumBinding plus a second text view; rootView and cardView are
 * one object.
 */
public final class ItemListBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final AppCompatTextView textView1;

  @NonNull
  public final AppCompatTextView textView2;

  private ItemListBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView cardView,
      @NonNull ImageView imageView, @NonNull AppCompatTextView textView1,
      @NonNull AppCompatTextView textView2) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.imageView = imageView;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below so bind gets the card root; a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The card comes from the root by cast, not by lookup, so a root of another type throws a
      // ClassCastException before any id is checked.
      MaterialCardView cardView = (MaterialCardView) rootView;

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // textView1 and textView2 have the same type, so their ids alone decide which field gets
      // which view; both are required.
      id = R.id.textView1;
      AppCompatTextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      AppCompatTextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new ItemListBinding((MaterialCardView) rootView, cardView, imageView, textView1,
          textView2);
    }
    // Only the three looked-up ids can be named here, since the card needs no lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
