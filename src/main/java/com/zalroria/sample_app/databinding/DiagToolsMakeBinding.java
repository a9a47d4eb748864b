/*
 * Binds the diag_tools_make layout, a LinearLayout root with a TextInputLayout and a
 * TextInputEditText, to typed fields. Both inflate overloads go through bind, which checks
 * textField and then text_make. It either returns a binding or throws a NullPointerException
 * carrying the resource name of the first missing id.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalroria.sample_app.R;

public final class DiagToolsMakeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout textField;

  @NonNull
  public final TextInputEditText textMake;

  private DiagToolsMakeBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout textField, @NonNull TextInputEditText textMake) {
    this.rootView = rootView;
    this.textField = textField;
    this.textMake = textMake;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagToolsMakeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagToolsMakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left false here and done below, so the view passed to bind is always the
    // inflated root and not the parent.
    View root = inflater.inflate(R.layout.diag_tools_make, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagToolsMakeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // If textField is missing, the message names it even when text_make is missing too, because
    // the lookups stop at the first failure.
    missingId: {
      id = R.id.textField;
      TextInputLayout textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.text_make;
      TextInputEditText textMake = ViewBindings.findChildViewById(rootView, id);
      if (textMake == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; another root type throws a ClassCastException
      // instead of the missing-view error.
      return new DiagToolsMakeBinding((LinearLayout) rootView, textField, textMake);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
