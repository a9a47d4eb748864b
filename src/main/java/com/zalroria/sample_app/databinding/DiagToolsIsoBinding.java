/*
 * Binds the diag_tools_iso layout to typed fields so callers can use its views without their own
 * lookups. The layout is a LinearLayout root holding nine buttons, a TextInputLayout and a
 * TextInputEditText. Either inflate overload builds the view tree and hands its root to bind. bind
 * looks up each child by id in a fixed order and either builds the binding or throws, naming the
 * first id it could not find. bind can also be called directly on a tree that is already inflated.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalroria.sample_app.R;

/**
 * One instance holds references into one inflated tree; every field is set once in the constructor
 * and never reassigned.
 */
public final class DiagToolsIsoBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and reached only through getRoot; typed as LinearLayout
   * because bind casts the root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonIso100;

  @NonNull
  public final Button buttonIso150;

  @NonNull
  public final Button buttonIso1600;

  @NonNull
  public final Button buttonIso200;

  @NonNull
  public final Button buttonIso25;

  @NonNull
  public final Button buttonIso3200;

  @NonNull
  public final Button buttonIso400;

  @NonNull
  public final Button buttonIso50;

  @NonNull
  public final Button buttonIso800;

  @NonNull
  public final TextInputLayout textField;

  @NonNull
  public final TextInputEditText textIso;

  /**
   * Private, so instances come only from bind, which calls this only after each of the eleven
   * lookups has returned a non-null view.
   */
  private DiagToolsIsoBinding(@NonNull LinearLayout rootView, @NonNull Button buttonIso100,
      @NonNull Button buttonIso150, @NonNull Button buttonIso1600, @NonNull Button buttonIso200,
      @NonNull Button buttonIso25, @NonNull Button buttonIso3200, @NonNull Button buttonIso400,
      @NonNull Button buttonIso50, @NonNull Button buttonIso800, @NonNull TextInputLayout textField,
      @NonNull TextInputEditText textIso) {
    this.rootView = rootView;
    this.buttonIso100 = buttonIso100;
    this.buttonIso150 = buttonIso150;
    this.buttonIso1600 = buttonIso1600;
    this.buttonIso200 = buttonIso200;
    this.buttonIso25 = buttonIso25;
    this.buttonIso3200 = buttonIso3200;
    this.buttonIso400 = buttonIso400;
    this.buttonIso50 = buttonIso50;
    this.buttonIso800 = buttonIso800;
    this.textField = textField;
    this.textIso = textIso;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagToolsIsoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagToolsIsoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout parameters can be built for it. Attachment is
    // always false here and done separately below, so bind gets the inflated root itself rather
    // than the parent that inflate returns when it attaches.
    View root = inflater.inflate(R.layout.diag_tools_iso, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagToolsIsoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Labeled block: each failed lookup breaks out to the throw below with id still holding the id
    // that was not found, while a full pass returns from inside the block.
    missingId: {
      // Lookups run in this order, so when several views are missing only the first is reported;
      // if both button_iso_25 and text_iso are absent, the button_iso_25 check fails first and its
      // name goes into the message.
      id = R.id.button_iso_100;
      Button buttonIso100 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso100 == null) {
        break missingId;
      }

      id = R.id.button_iso_150;
      Button buttonIso150 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso150 == null) {
        break missingId;
      }

      id = R.id.button_iso_1600;
      Button buttonIso1600 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso1600 == null) {
        break missingId;
      }

      id = R.id.button_iso_200;
      Button buttonIso200 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso200 == null) {
        break missingId;
      }

      id = R.id.button_iso_25;
      Button buttonIso25 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso25 == null) {
        break missingId;
      }

      id = R.id.button_iso_3200;
      Button buttonIso3200 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso3200 == null) {
        break missingId;
      }

      id = R.id.button_iso_400;
      Button buttonIso400 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso400 == null) {
        break missingId;
      }

      id = R.id.button_iso_50;
      Button buttonIso50 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso50 == null) {
        break missingId;
      }

      id = R.id.button_iso_800;
      Button buttonIso800 = ViewBindings.findChildViewById(rootView, id);
      if (buttonIso800 == null) {
        break missingId;
      }

      id = R.id.textField;
      TextInputLayout textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.text_iso;
      TextInputEditText textIso = ViewBindings.findChildViewById(rootView, id);
      if (textIso == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // a ClassCastException, and only after all eleven lookups have succeeded.
      return new DiagToolsIsoBinding((LinearLayout) rootView, buttonIso100, buttonIso150,
          buttonIso1600, buttonIso200, buttonIso25, buttonIso3200, buttonIso400, buttonIso50,
          buttonIso800, textField, textIso);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name so the message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
