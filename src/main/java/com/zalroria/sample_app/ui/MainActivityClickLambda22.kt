package com.zalroria.sample_app.ui

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityClickLambda22(
    private val activity: MainActivity,
    private val s: String,
    private val d: Double,
    private val json: JSONObject,
    private val calFocal: Ref.DoubleRef,
    private val otherJson: JSONObject
) : View.OnClickListener {

    /**
     * s and d are fixed at construction. calFocal is a Ref.DoubleRef, so writes to its element
     * after construction reach onButtonAction.
     */
    override fun onClick(view: View?) {
        activity.onButtonAction(s, d, json, calFocal, otherJson, view)
    }
}
