/*
 * Binds the diag_tags layout: two Buttons, a ChipGroup, two TextInputEditText fields and a
 * TextInputLayout under a LinearLayout root. Callers inflate it through one of the inflate
 * methods, which delegate to bind, or call bind on a view they already hold. bind requires all six
 * views and reports the first absent one by resource name.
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

public final class DiagTagsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonAddCacheKey;

    @NonNull
    public final Button buttonClear;

    @NonNull
    public final ChipGroup chipGroup;

    /**
     * textDesc and textTag share the TextInputEditText type, so each is tied to its own view only
     * by the ID used in bind; exchanging the two IDs there would still compile.
     */
    @NonNull
    public final TextInputEditText textDesc;

    @NonNull
    public final TextInputLayout textField;

    @NonNull
    public final TextInputEditText textTag;

    private DiagTagsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonAddCacheKey,
            @NonNull Button buttonClear, @NonNull ChipGroup chipGroup,
            @NonNull TextInputEditText textDesc, @NonNull TextInputLayout textField,
            @NonNull TextInputEditText textTag) {
        this.rootView = rootView;
        this.buttonAddCacheKey = buttonAddCacheKey;
        this.buttonClear = buttonClear;
        this.chipGroup = chipGroup;
        this.textDesc = textDesc;
        this.textField = textField;
        this.textTag = textTag;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DiagTagsBinding inflate(@NonNull LayoutInflater inflater) {
        // Returns a detached binding: there is no parent for layout params and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DiagTagsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches during inflation; when attachToParent is true, parent must be non-null
        // for the addView that follows.
        View root = inflater.inflate(R.layout.diag_tags, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DiagTagsBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup so that after a break it names the one that failed,
        // which the code after the block turns into a message.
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

            // The ChipGroup and TextInputLayout lookups use the IDs chipGroup and textField,
            // unlike the snake_case IDs of the other views here.
            id = R.id.chipGroup;
            ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
            if (chipGroup == null) {
                break missingId;
            }

            id = R.id.text_desc;
            TextInputEditText textDesc = ViewBindings.findChildViewById(rootView, id);
            if (textDesc == null) {
                break missingId;
            }

            id = R.id.textField;
            TextInputLayout textField = ViewBindings.findChildViewById(rootView, id);
            if (textField == null) {
                break missingId;
            }

            id = R.id.text_tag;
            TextInputEditText textTag = ViewBindings.findChildViewById(rootView, id);
            if (textTag == null) {
                break missingId;
            }

            // All six lookups succeeded; the root is cast to LinearLayout, which fails with
            // ClassCastException for any other view type.
            return new DiagTagsBinding((LinearLayout) rootView, buttonAddCacheKey, buttonClear,
                    chipGroup, textDesc, textField, textTag);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
