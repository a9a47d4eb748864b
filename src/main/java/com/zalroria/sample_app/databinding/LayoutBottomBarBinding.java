/*
 * Binds the layout_bottom_bar layout, whose root is a MaterialToolbar holding five buttons, to
 * typed fields. The inflate overloads produce the tree and pass the root to bind. bind looks up
 * each button by id and then takes the toolbar from the root itself. If a button is missing, a
 * NullPointerException names the first one not found; otherwise the binding is returned with the
 * toolbar available through both getRoot and toolbar.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.zalroria.sample_app.R;

public final class LayoutBottomBarBinding implements ViewBinding {
  @NonNull
  private final MaterialToolbar rootView;

  @NonNull
  public final Button buttonAltDesc;

  @NonNull
  public final Button buttonClean;

  @NonNull
  public final Button buttonFolderTools;

  @NonNull
  public final Button buttonGallery;

  @NonNull
  public final Button buttonRefresh;

  /**
   * Same object as rootView, exposed as a public field.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  private LayoutBottomBarBinding(@NonNull MaterialToolbar rootView,
      @NonNull Button buttonAltDesc, @NonNull Button buttonClean,
      @NonNull Button buttonFolderTools, @NonNull Button buttonGallery,
      @NonNull Button buttonRefresh, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonAltDesc = buttonAltDesc;
    this.buttonClean = buttonClean;
    this.buttonFolderTools = buttonFolderTools;
    this.buttonGallery = buttonGallery;
    this.buttonRefresh = buttonRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public MaterialToolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept off here so bind receives the toolbar root rather than the parent; a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBottomBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Order is alt_desc, clean, folder_tools, gallery, refresh; with button_clean and
      // button_refresh both missing, button_clean is reported.
      id = R.id.button_alt_desc;
      Button buttonAltDesc = ViewBindings.findChildViewById(rootView, id);
      if (buttonAltDesc == null) {
        break missingId;
      }

      id = R.id.button_clean;
      Button buttonClean = ViewBindings.findChildViewById(rootView, id);
      if (buttonClean == null) {
        break missingId;
      }

      id = R.id.button_folder_tools;
      Button buttonFolderTools = ViewBindings.findChildViewById(rootView, id);
      if (buttonFolderTools == null) {
        break missingId;
      }

      id = R.id.button_gallery;
      Button buttonGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonGallery == null) {
        break missingId;
      }

      id = R.id.button_refresh;
      Button buttonRefresh = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      // The cast comes after the lookups, so a tree with a missing button reports that id even
      // when its root is not a MaterialToolbar; only a tree with all five buttons can reach this
      // ClassCastException check.
      MaterialToolbar toolbar = (MaterialToolbar) rootView;

      return new LayoutBottomBarBinding((MaterialToolbar) rootView, buttonAltDesc, buttonClean,
          buttonFolderTools, buttonGallery, buttonRefresh, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
