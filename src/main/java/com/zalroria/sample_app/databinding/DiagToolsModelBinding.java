/*
 * Binds the diag_tools_model layout, a LinearLayout root with a TextInputLayout and a
 * TextInputEditText, to typed fields. The inflate overloads build the tree and pass its root to
 * bind. bind resolves textField and then text_model, and returns a binding only when both exist.
 * Otherwise it throws a NullPointerException that names the missing id.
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

public final class DiagToolsModelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout textField;

  @NonNull
  public final TextInputEditText textModel;

  private DiagToolsModelBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout textField, @NonNull TextInputEditText textModel) {
    this.rootView = rootView;
    this.textField = textField;
    this.textModel = textModel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagToolsModelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagToolsModelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachment off keeps the returned view as this layout's root; attaching is
    // then done by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.diag_tools_model, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagToolsModelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The two lookups run in order, so when both ids are absent the error names textField, the
    // first one checked.
    missingId: {
      // R.id.textField is the same id constant used by other bindings, but the lookup only
      // searches under this rootView.
      id = R.id.textField;
      TextInputLayout textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.text_model;
      TextInputEditText textModel = ViewBindings.findChildViewById(rootView, id);
      if (textModel == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to pass; otherwise a ClassCastException is
      // thrown after both lookups succeed.
      return new DiagToolsModelBinding((LinearLayout) rootView, textField, textModel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
