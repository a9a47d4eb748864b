/*
 * Binds the dialog_clean_folder_manage layout, a LinearLayout root holding a MaterialButton and a
 * RecyclerView, to typed fields. The inflate overloads build the tree and call bind. bind finds
 * button_add_access_folder and then recycler_view, and throws a NullPointerException naming the
 * first id it cannot find.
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
 * bind checks only these two ids and the LinearLayout root, so any extra views in the tree are
 * ignored.
 */
public final class DialogCleanFolderManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonAddAccessFolder;

  @NonNull
  public final RecyclerView recyclerView;

  private DialogCleanFolderManageBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonAddAccessFolder, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.buttonAddAccessFolder = buttonAddAccessFolder;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCleanFolderManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCleanFolderManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is forced off here so the inflated root, not the parent, is handed to bind; a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_clean_folder_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCleanFolderManageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any missing view ends the block early with id left on that view's id; if both are missing,
    // button_add_access_folder is reported since it is checked first.
    missingId: {
      id = R.id.button_add_access_folder;
      MaterialButton buttonAddAccessFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddAccessFolder == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to pass; another root type throws a
      // ClassCastException once both lookups have succeeded.
      return new DialogCleanFolderManageBinding((LinearLayout) rootView, buttonAddAccessFolder,
          recyclerView);
    }
    // getResourceName maps the int id back to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
