package com.zalroria.sample_app.ui

import android.view.View
import com.google.android.material.textfield.TextInputEditText

/**
 * Forwards a click to MainActivity.onTextAction. The arguments are fixed when the listener is
 * built.
 */
class MainActivityClickLambda123(
    private val activity: MainActivity,
    private val s: String,
    private val d: Double,
    private val text: TextInputEditText
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.onTextAction(s, d, text, view)
    }
}
