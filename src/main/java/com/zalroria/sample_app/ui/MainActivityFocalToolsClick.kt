package com.zalroria.sample_app.ui

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityFocalToolsClick(
    private val activity: MainActivity,
    private val model: String,
    private val focalLength: Double,
    private val modelsConf: JSONObject,
    private val calFocal: Ref.DoubleRef,
    private val devicesModels: JSONObject
) : View.OnClickListener {

    /**
     * model and focalLength are fixed at construction. calFocal is a Ref.DoubleRef, so writes to
     * its element after construction reach onButtonAction.
     */
    override fun onClick(view: View?) {
        activity.onButtonAction(model, focalLength, modelsConf, calFocal, devicesModels, view)
    }
}
