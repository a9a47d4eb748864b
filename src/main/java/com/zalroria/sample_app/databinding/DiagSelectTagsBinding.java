/*
 * Wraps the diag_select_tags layout, whose LinearLayout root must contain a ChipGroup with the ID
 * chipGroup; the inflate methods inflate that layout and pass its root to bind, which finds the
 * chip group and builds the binding.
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

import com.google.android.material.chip.ChipGroup;
import com.zalroria.sample_app.R;

public final class DiagSelectTagsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ChipGroup chipGroup;

    private DiagSelectTagsBinding(@NonNull LinearLayout rootView, @NonNull ChipGroup chipGroup) {
        this.rootView = rootView;
        this.chipGroup = chipGroup;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DiagSelectTagsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DiagSelectTagsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so that the explicit addView decides attachment; that
        // call needs a non-null parent.
        View root = inflater.inflate(R.layout.diag_select_tags, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DiagSelectTagsBinding bind(@NonNull View rootView) {
        int id = R.id.chipGroup;
        ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
        // Only one view is required, so a single null check stands in for the labeled block; the
        // message carries the chipGroup resource name.
        if (chipGroup == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Throws ClassCastException if rootView is not a LinearLayout.
        return new DiagSelectTagsBinding((LinearLayout) rootView, chipGroup);
    }
}
