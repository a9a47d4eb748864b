/*
 * Binds the diag_style layout: one CheckBox and eight RadioButtons under a LinearLayout root.
 * Inflation through either inflate method ends in bind, which can also be called on an existing
 * view. bind looks up the checkbox first, then the radio buttons, and returns a binding only when
 * none is missing. Callers then read the views through the public fields and the root through
 * getRoot, which returns the same LinearLayout object for the binding's whole life.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.sample_app.R;

public final class DiagStyleBinding implements ViewBinding {
    /**
     * Kept private; getRoot is the only way out, and it overrides the ViewBinding method with the
     * narrower LinearLayout return type.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The only view here that is not a RadioButton; like the radio fields, it is non-null once the
     * constructor has run.
     */
    @NonNull
    public final CheckBox checkboxAllowMargin;

    @NonNull
    public final RadioButton radioFront;

    @NonNull
    public final RadioButton radioHideBrand;

    @NonNull
    public final RadioButton radioHideBrandBlack;

    @NonNull
    public final RadioButton radioStyle7;

    @NonNull
    public final RadioButton radioStyleCompact;

    @NonNull
    public final RadioButton radioStyleDefault;

    @NonNull
    public final RadioButton radioStyleDefaultWhite;

    @NonNull
    public final RadioButton radioStyleNone;

    /**
     * Private, so that bind, after checking each view, is the one way to build an instance.
     */
    private DiagStyleBinding(@NonNull LinearLayout rootView,
            @NonNull CheckBox checkboxAllowMargin, @NonNull RadioButton radioFront,
            @NonNull RadioButton radioHideBrand, @NonNull RadioButton radioHideBrandBlack,
            @NonNull RadioButton radioStyle7, @NonNull RadioButton radioStyleCompact,
            @NonNull RadioButton radioStyleDefault, @NonNull RadioButton radioStyleDefaultWhite,
            @NonNull RadioButton radioStyleNone) {
        this.rootView = rootView;
        this.checkboxAllowMargin = checkboxAllowMargin;
        this.radioFront = radioFront;
        this.radioHideBrand = radioHideBrand;
        this.radioHideBrandBlack = radioHideBrandBlack;
        this.radioStyle7 = radioStyle7;
        this.radioStyleCompact = radioStyleCompact;
        this.radioStyleDefault = radioStyleDefault;
        this.radioStyleDefaultWhite = radioStyleDefaultWhite;
        this.radioStyleNone = radioStyleNone;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DiagStyleBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for inflating with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DiagStyleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToParent false lets the inflater size the root for that parent
        // without adding it; addView then attaches it, so attachToParent true requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.diag_style, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DiagStyleBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup assigns id first, and a null result breaks out with id still set, so only
        // the first missing view in this order is reported.
        missingId: {
            id = R.id.checkbox_allow_margin;
            CheckBox checkboxAllowMargin = ViewBindings.findChildViewById(rootView, id);
            if (checkboxAllowMargin == null) {
                break missingId;
            }

            id = R.id.radio_front;
            RadioButton radioFront = ViewBindings.findChildViewById(rootView, id);
            if (radioFront == null) {
                break missingId;
            }

            id = R.id.radio_hide_brand;
            RadioButton radioHideBrand = ViewBindings.findChildViewById(rootView, id);
            if (radioHideBrand == null) {
                break missingId;
            }

            id = R.id.radio_hide_brand_black;
            RadioButton radioHideBrandBlack = ViewBindings.findChildViewById(rootView, id);
            if (radioHideBrandBlack == null) {
                break missingId;
            }

            id = R.id.radio_style7;
            RadioButton radioStyle7 = ViewBindings.findChildViewById(rootView, id);
            if (radioStyle7 == null) {
                break missingId;
            }

            id = R.id.radio_style_compact;
            RadioButton radioStyleCompact = ViewBindings.findChildViewById(rootView, id);
            if (radioStyleCompact == null) {
                break missingId;
            }

            id = R.id.radio_style_default;
            RadioButton radioStyleDefault = ViewBindings.findChildViewById(rootView, id);
            if (radioStyleDefault == null) {
                break missingId;
            }

            id = R.id.radio_style_default_white;
            RadioButton radioStyleDefaultWhite = ViewBindings.findChildViewById(rootView, id);
            if (radioStyleDefaultWhite == null) {
                break missingId;
            }

            id = R.id.radio_style_none;
            RadioButton radioStyleNone = ViewBindings.findChildViewById(rootView, id);
            if (radioStyleNone == null) {
                break missingId;
            }

            // Reached only when all nine lookups found their views; the cast assumes rootView is a
            // LinearLayout.
            return new DiagStyleBinding((LinearLayout) rootView, checkboxAllowMargin, radioFront,
                    radioHideBrand, radioHideBrandBlack, radioStyle7, radioStyleCompact,
                    radioStyleDefault, radioStyleDefaultWhite, radioStyleNone);
        }
        // For example, if checkbox_allow_margin and radio_front were both absent, only the
        // checkbox would be named, since its lookup runs first and breaks before radio_front is
        // tried.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
