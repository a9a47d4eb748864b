package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.sample_app.R;

/**
 * Binding for R.layout.activity_main, whose root is a CoordinatorLayout. main and rootView are the
 * same object; mainMenu and bottomBar are the bindings of the two included toolbars.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LayoutBottomBarBinding bottomBar;

  @NonNull
  public final TextView imageTags;

  @NonNull
  public final CoordinatorLayout main;

  @NonNull
  public final LayoutMainMenuBinding mainMenu;

  @NonNull
  public final ImageView previewImageView;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LayoutBottomBarBinding bottomBar, @NonNull TextView imageTags,
      @NonNull CoordinatorLayout main, @NonNull LayoutMainMenuBinding mainMenu,
      @NonNull ImageView previewImageView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.imageTags = imageTags;
    this.main = main;
    this.mainMenu = mainMenu;
    this.previewImageView = previewImageView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the layout's own root. Passing true
    // with a null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // An include is found by the id given on the include tag, which replaces the id of the
      // included toolbar; its own binding then checks the buttons inside it.
      id = R.id.bottom_bar;
      View bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }
      LayoutBottomBarBinding binding_bottomBar = LayoutBottomBarBinding.bind(bottomBar);

      id = R.id.image_tags;
      TextView imageTags = ViewBindings.findChildViewById(rootView, id);
      if (imageTags == null) {
        break missingId;
      }

      // The root is taken by cast because findChildViewById searches only below rootView.
      CoordinatorLayout main = (CoordinatorLayout) rootView;

      id = R.id.main_menu;
      View mainMenu = ViewBindings.findChildViewById(rootView, id);
      if (mainMenu == null) {
        break missingId;
      }
      LayoutMainMenuBinding binding_mainMenu = LayoutMainMenuBinding.bind(mainMenu);

      id = R.id.preview_image_view;
      ImageView previewImageView = ViewBindings.findChildViewById(rootView, id);
      if (previewImageView == null) {
        break missingId;
      }

      return new ActivityMainBinding((CoordinatorLayout) rootView, binding_bottomBar, imageTags,
          main, binding_mainMenu, previewImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
