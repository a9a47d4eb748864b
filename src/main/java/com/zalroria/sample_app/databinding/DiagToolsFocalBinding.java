/*
 * Binds the diag_tools_focal layout, whose LinearLayout root holds a SwitchMaterial, two TextViews
 * and a TextInputEditText. The inflate methods produce the root and pass it to bind, which looks
 * up the four views by ID and either returns a binding or throws an exception naming the first
 * missing one.
 */
package com.zalroria.sample_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.zalroria.sample_app.R;

public final class DiagToolsFocalBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final SwitchMaterial switchSaveDevice;

    @NonNull
    public final TextView textDeviceCameraKeywork;

    @NonNull
    public final TextView textOriginalFocal;

    @NonNull
    public final TextInputEditText textPerInch;

    private DiagToolsFocalBinding(@NonNull LinearLayout rootView,
            @NonNull SwitchMaterial switchSaveDevice, @NonNull TextView textDeviceCameraKeywork,
            @NonNull TextView textOriginalFocal, @NonNull TextInputEditText textPerInch) {
        this.rootView = rootView;
        this.switchSaveDevice = switchSaveDevice;
        this.textDeviceCameraKeywork = textDeviceCameraKeywork;
        this.textOriginalFocal = textOriginalFocal;
        this.textPerInch = textPerInch;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DiagToolsFocalBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root gets no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DiagToolsFocalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is left to the addView below, which requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.diag_tools_focal, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DiagToolsFocalBinding bind(@NonNull View rootView) {
        int id;
        // id is assigned before each lookup; on a null result, the break jumps past the return
        // with id naming that view.
        missingId: {
            id = R.id.switch_save_device;
            SwitchMaterial switchSaveDevice = ViewBindings.findChildViewById(rootView, id);
            if (switchSaveDevice == null) {
                break missingId;
            }

            id = R.id.text_device_camera_keywork;
            TextView textDeviceCameraKeywork = ViewBindings.findChildViewById(rootView, id);
            if (textDeviceCameraKeywork == null) {
                break missingId;
            }

            id = R.id.text_original_focal;
            TextView textOriginalFocal = ViewBindings.findChildViewById(rootView, id);
            if (textOriginalFocal == null) {
                break missingId;
            }

            // This is the last lookup; finding it means all four views exist and the binding can
            // be built.
            id = R.id.text_per_inch;
            TextInputEditText textPerInch = ViewBindings.findChildViewById(rootView, id);
            if (textPerInch == null) {
                break missingId;
            }

            // Casting rootView to LinearLayout assumes the layout's root type; the getRoot
            // override returns this same object.
            return new DiagToolsFocalBinding((LinearLayout) rootView, switchSaveDevice,
                    textDeviceCameraKeywork, textOriginalFocal, textPerInch);
        }
        // For example, with text_original_focal missing, the two earlier lookups succeed, the
        // third breaks, and the message names the text_original_focal resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
