/*
 * Gives typed access to the eight Buttons in the diag_tools layout, held under a LinearLayout
 * root. inflate, with or without a parent, inflates the layout and forwards the root to bind. bind
 * looks up each button by ID and returns a binding holding all eight, or throws a
 * NullPointerException naming the first one it could not find.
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

import com.zalroria.sample_app.R;

public final class DiagToolsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Like the other seven buttons, it is set once by the constructor and, being final, never
     * reassigned.
     */
    @NonNull
    public final Button buttonDescClock;

    @NonNull
    public final Button buttonDescEdit;

    @NonNull
    public final Button buttonExportAll;

    @NonNull
    public final Button buttonFilename;

    @NonNull
    public final Button buttonFocalTools;

    @NonNull
    public final Button buttonIsoEdit;

    @NonNull
    public final Button buttonMake;

    @NonNull
    public final Button buttonModel;

    /**
     * Only bind calls this, so every argument has been null-checked before it is stored.
     */
    private DiagToolsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonDescClock,
            @NonNull Button buttonDescEdit, @NonNull Button buttonExportAll,
            @NonNull Button buttonFilename, @NonNull Button buttonFocalTools,
            @NonNull Button buttonIsoEdit, @NonNull Button buttonMake, @NonNull Button buttonModel) {
        this.rootView = rootView;
        this.buttonDescClock = buttonDescClock;
        this.buttonDescEdit = buttonDescEdit;
        this.buttonExportAll = buttonExportAll;
        this.buttonFilename = buttonFilename;
        this.buttonFocalTools = buttonFocalTools;
        this.buttonIsoEdit = buttonIsoEdit;
        this.buttonMake = buttonMake;
        this.buttonModel = buttonModel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DiagToolsBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false): a detached root with no layout params from
        // a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DiagToolsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used here only for layout params, and attachment happens in the explicit
        // addView, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.diag_tools, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DiagToolsBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order below, button_desc_clock first and button_model last; each sets
        // id beforehand, so a break leaves id pointing at the first button that is absent.
        missingId: {
            id = R.id.button_desc_clock;
            Button buttonDescClock = ViewBindings.findChildViewById(rootView, id);
            if (buttonDescClock == null) {
                break missingId;
            }

            id = R.id.button_desc_edit;
            Button buttonDescEdit = ViewBindings.findChildViewById(rootView, id);
            if (buttonDescEdit == null) {
                break missingId;
            }

            id = R.id.button_export_all;
            Button buttonExportAll = ViewBindings.findChildViewById(rootView, id);
            if (buttonExportAll == null) {
                break missingId;
            }

            id = R.id.button_filename;
            Button buttonFilename = ViewBindings.findChildViewById(rootView, id);
            if (buttonFilename == null) {
                break missingId;
            }

            id = R.id.button_focal_tools;
            Button buttonFocalTools = ViewBindings.findChildViewById(rootView, id);
            if (buttonFocalTools == null) {
                break missingId;
            }

            id = R.id.button_iso_edit;
            Button buttonIsoEdit = ViewBindings.findChildViewById(rootView, id);
            if (buttonIsoEdit == null) {
                break missingId;
            }

            id = R.id.button_make;
            Button buttonMake = ViewBindings.findChildViewById(rootView, id);
            if (buttonMake == null) {
                break missingId;
            }

            id = R.id.button_model;
            Button buttonModel = ViewBindings.findChildViewById(rootView, id);
            if (buttonModel == null) {
                break missingId;
            }

            // Every button was found; the constructor receives them in the same order as the
            // fields are declared.
            return new DiagToolsBinding((LinearLayout) rootView, buttonDescClock, buttonDescEdit,
                    buttonExportAll, buttonFilename, buttonFocalTools, buttonIsoEdit, buttonMake,
                    buttonModel);
        }
        // getResourceName turns the numeric id into its name, so if button_make were missing, the
        // message would end with the resource name for R.id.button_make rather than a bare
        // integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
