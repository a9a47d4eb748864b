/*
 * Forwards a click to MainActivity.onTextAction together with the model, focal length and input
 * field fixed when the listener was built.
 */
package com.zalroria.sample_app.ui

import android.view.View
import com.google.android.material.textfield.TextInputEditText

class MainActivityCameraKeyClick(
    private val activity: MainActivity,
    private val model: String,
    private val focalLength: Double,
    private val textPerInch: TextInputEditText
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.onTextAction(model, focalLength, textPerInch, view)
    }
}
