/*
 * Gives typed access to the eight radio buttons of the diag_save_options layout, whose root is a
 * LinearLayout. Both inflate methods inflate the layout and then hand the root to bind, which
 * callers may also use directly on a view they already have. bind looks up each button by resource
 * ID in a fixed order. It constructs the binding only if all eight are found, and otherwise throws
 * a NullPointerException naming the first missing ID.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.sample_app.R;

public final class DiagSaveOptionsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Public view fields are final and set only by the private constructor, which bind reaches
     * only after every lookup has returned non-null.
     */
    @NonNull
    public final RadioButton radioIgFeed;

    @NonNull
    public final RadioButton radioInfo;

    @NonNull
    public final RadioButton radioInfoFeed;

    @NonNull
    public final RadioButton radioInfoWhite;

    @NonNull
    public final RadioButton radioNoInfo;

    @NonNull
    public final RadioButton radioNoInfoWhite;

    @NonNull
    public final RadioButton radioOriginal;

    @NonNull
    public final RadioButton radioSave32;

    private DiagSaveOptionsBinding(@NonNull LinearLayout rootView, @NonNull RadioButton radioIgFeed,
            @NonNull RadioButton radioInfo, @NonNull RadioButton radioInfoFeed,
            @NonNull RadioButton radioInfoWhite, @NonNull RadioButton radioNoInfo,
            @NonNull RadioButton radioNoInfoWhite, @NonNull RadioButton radioOriginal,
            @NonNull RadioButton radioSave32) {
        this.rootView = rootView;
        this.radioIgFeed = radioIgFeed;
        this.radioInfo = radioInfo;
        this.radioInfoFeed = radioInfoFeed;
        this.radioInfoWhite = radioInfoWhite;
        this.radioNoInfo = radioNoInfo;
        this.radioNoInfoWhite = radioNoInfoWhite;
        this.radioOriginal = radioOriginal;
        this.radioSave32 = radioSave32;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DiagSaveOptionsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root receives no container layout params and is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DiagSaveOptionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here: a non-null parent only lets the inflater build matching
        // layout params, and the addView below does the attaching, which needs parent to be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.diag_save_options, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DiagSaveOptionsBinding bind(@NonNull View rootView) {
        int id;
        // Each step writes id before its lookup, so a break out of this block leaves id holding
        // the ID that was not found and skips the remaining lookups.
        missingId: {
            id = R.id.radio_ig_feed;
            RadioButton radioIgFeed = ViewBindings.findChildViewById(rootView, id);
            if (radioIgFeed == null) {
                break missingId;
            }

            id = R.id.radio_info;
            RadioButton radioInfo = ViewBindings.findChildViewById(rootView, id);
            if (radioInfo == null) {
                break missingId;
            }

            id = R.id.radio_info_feed;
            RadioButton radioInfoFeed = ViewBindings.findChildViewById(rootView, id);
            if (radioInfoFeed == null) {
                break missingId;
            }

            id = R.id.radio_info_white;
            RadioButton radioInfoWhite = ViewBindings.findChildViewById(rootView, id);
            if (radioInfoWhite == null) {
                break missingId;
            }

            id = R.id.radio_no_info;
            RadioButton radioNoInfo = ViewBindings.findChildViewById(rootView, id);
            if (radioNoInfo == null) {
                break missingId;
            }

            id = R.id.radio_no_info_white;
            RadioButton radioNoInfoWhite = ViewBindings.findChildViewById(rootView, id);
            if (radioNoInfoWhite == null) {
                break missingId;
            }

            id = R.id.radio_original;
            RadioButton radioOriginal = ViewBindings.findChildViewById(rootView, id);
            if (radioOriginal == null) {
                break missingId;
            }

            id = R.id.radio_save3_2;
            RadioButton radioSave32 = ViewBindings.findChildViewById(rootView, id);
            if (radioSave32 == null) {
                break missingId;
            }

            // The cast needs rootView to be a LinearLayout and is reached only after all eight
            // lookups succeed.
            return new DiagSaveOptionsBinding((LinearLayout) rootView, radioIgFeed, radioInfo,
                    radioInfoFeed, radioInfoWhite, radioNoInfo, radioNoInfoWhite, radioOriginal,
                    radioSave32);
        }
        // For example, if radio_info is absent, id is still R.id.radio_info and the message ends
        // with that ID's full resource name, in package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
