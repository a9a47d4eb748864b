// Stands in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding), which is not
// served here. The generated bindings in com.zalroria.sample_app.databinding implement it.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of a layout's views. */
public interface ViewBinding {
    /** The layout's top view. */
    @NonNull
    View getRoot();
}
