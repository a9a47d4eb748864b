/*
 * Binds the dialog_folder_manage layout to typed fields: a LinearLayout root holding two
 * MaterialButtons and a RecyclerView. The inflate overloads build the view tree and pass its root
 * to bind. bind resolves the add button, the clear button and recycler_view in that order. It
 * returns a binding when all three exist and otherwise throws a NullPointerException naming the
 * first one missing.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalroria.sample_app.R;

/**
 * Unlike DialogCleanFolderManageBinding this also requires button_clear_access_folder, so a tree
 * lacking it fails in bind rather than yielding a binding.
 */
public final class DialogFolderManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonAddAccessFolder;

  @NonNull
  public final MaterialButton buttonClearAccessFolder;

  @NonNull
  public final RecyclerView recyclerView;

  private DialogFolderManageBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonAddAccessFolder,
      @NonNull MaterialButton buttonClearAccessFolder, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.buttonAddAccessFolder = buttonAddAccessFolder;
    this.buttonClearAccessFolder = buttonClearAccessFolder;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFolderManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFolderManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept off here and done below, so bind always receives the inflated root;
    // attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_folder_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFolderManageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Checks run add, clear, then recycler_view; with both the clear button and the list missing,
    // the error names button_clear_access_folder.
    missingId: {
      id = R.id.button_add_access_folder;
      MaterialButton buttonAddAccessFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddAccessFolder == null) {
        break missingId;
      }

      id = R.id.button_clear_access_folder;
      MaterialButton buttonClearAccessFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearAccessFolder == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root and runs only after all three views are found.
      return new DialogFolderManageBinding((LinearLayout) rootView, buttonAddAccessFolder,
          buttonClearAccessFolder, recyclerView);
    }
    // getResourceName turns the int id left by the failed lookup into a readable resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
