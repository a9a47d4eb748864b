/*
 * Binds the main menu layout, whose root is a MaterialToolbar, to typed fields for its six buttons
 * and the toolbar. The inflate methods inflate the layout and pass its root to bind, which looks
 * up each button by ID in a fixed order and builds the binding only when all six are found. Code
 * that already has the inflated view can call bind directly.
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

public final class LayoutMainMenuBinding implements ViewBinding {
  @NonNull
  private final MaterialToolbar rootView;

  @NonNull
  public final Button buttonAdd;

  @NonNull
  public final Button buttonCropTools;

  @NonNull
  public final Button buttonExifTools;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final Button buttonStyle;

  @NonNull
  public final Button buttonTag;

  @NonNull
  public final MaterialToolbar toolbar;

  private LayoutMainMenuBinding(@NonNull MaterialToolbar rootView, @NonNull Button buttonAdd,
      @NonNull Button buttonCropTools, @NonNull Button buttonExifTools, @NonNull Button buttonSave,
      @NonNull Button buttonStyle, @NonNull Button buttonTag, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonAdd = buttonAdd;
    this.buttonCropTools = buttonCropTools;
    this.buttonExifTools = buttonExifTools;
    this.buttonSave = buttonSave;
    this.buttonStyle = buttonStyle;
    this.buttonTag = buttonTag;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public MaterialToolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards, so bind gets the layout root rather
    // than the parent; a parent is needed whenever attachToParent is true.
    View root = inflater.inflate(R.layout.layout_main_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainMenuBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last ID looked up, and any missing button breaks out of this block. If
    // button_add is found but button_crop_tools is not, the exception below names
    // button_crop_tools.
    missingId: {
      id = R.id.button_add;
      Button buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
        break missingId;
      }

      id = R.id.button_crop_tools;
      Button buttonCropTools = ViewBindings.findChildViewById(rootView, id);
      if (buttonCropTools == null) {
        break missingId;
      }

      id = R.id.button_exif_tools;
      Button buttonExifTools = ViewBindings.findChildViewById(rootView, id);
      if (buttonExifTools == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.button_style;
      Button buttonStyle = ViewBindings.findChildViewById(rootView, id);
      if (buttonStyle == null) {
        break missingId;
      }

      id = R.id.button_tag;
      Button buttonTag = ViewBindings.findChildViewById(rootView, id);
      if (buttonTag == null) {
        break missingId;
      }

      // The toolbar is not looked up because the root view is itself the toolbar, so getRoot() and
      // toolbar return the same object.
      MaterialToolbar toolbar = (MaterialToolbar) rootView;

      return new LayoutMainMenuBinding((MaterialToolbar) rootView, buttonAdd, buttonCropTools,
          buttonExifTools, buttonSave, buttonStyle, buttonTag, toolbar);
    }
    // Reached only through a break; turns the numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
