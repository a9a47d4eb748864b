/*
 * Binds the diag_tools_note layout to typed fields. The layout is a LinearLayout root with two
 * buttons, a ChipGroup, a TextInputLayout and two TextInputEditText fields. Both inflate overloads
 * build the view tree and pass its root to bind, which resolves six ids one after another and
 * builds the binding only when every one is found. On the first failed lookup bind throws a
 * NullPointerException naming that id, so a layout edit that drops or renames a view fails at bind
 * time.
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

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalroria.sample_app.R;

/**
 * textNote and textTag share a type, so only their ids, text_note and text_tag, decide which field
 * gets which view; swapping those ids in the layout swaps the fields with no error.
 */
public final class DiagToolsNoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAddCacheKey;

  @NonNull
  public final Button buttonClear;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final TextInputLayout textField;

  @NonNull
  public final TextInputEditText textNote;

  @NonNull
  public final TextInputEditText textTag;

  private DiagToolsNoteBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonAddCacheKey, @NonNull Button buttonClear, @NonNull ChipGroup chipGroup,
      @NonNull TextInputLayout textField, @NonNull TextInputEditText textNote,
      @NonNull TextInputEditText textTag) {
    this.rootView = rootView;
    this.buttonAddCacheKey = buttonAddCacheKey;
    this.buttonClear = buttonClear;
    this.chipGroup = chipGroup;
    this.textField = textField;
    this.textNote = textNote;
    this.textTag = textTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiagToolsNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiagToolsNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachment off so the returned view is this layout's root; a true
    // attachToParent then adds it by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.diag_tools_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiagToolsNoteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run from button_add_cache_key to text_tag; if chipGroup and text_note are both
    // missing, chipGroup is reported because it is checked earlier.
    missingId: {
      id = R.id.button_add_cache_key;
      Button buttonAddCacheKey = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddCacheKey == null) {
        break missingId;
      }

      id = R.id.button_clear;
      Button buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.textField;
      TextInputLayout textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.text_note;
      TextInputEditText textNote = ViewBindings.findChildViewById(rootView, id);
      if (textNote == null) {
        break missingId;
      }

      id = R.id.text_tag;
      TextInputEditText textTag = ViewBindings.findChildViewById(rootView, id);
      if (textTag == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and is reached only after all six views are found.
      return new DiagToolsNoteBinding((LinearLayout) rootView, buttonAddCacheKey, buttonClear,
          chipGroup, textField, textNote, textTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
