package com.zalroria.sample_app.ui

import android.content.Context
import android.content.ContextWrapper

/**
 * The colours and logo placement of the stamp.
 */
class AppColorSetting(
    var colorIcon: Int,
    var colorText: Int,
    var colorIconBg: Int,
    var colorBorderIcon: Int,
    var imgAppIcon: Int,
    var logoSize: Int,
    var centerAt: Int,
    var logoPosFixer: Int,
) {
    /**
     * Takes colorIcon from the theme's accent colour. An activity still in its constructor has no
     * base context, and so no theme to read: the given colours stay.
     */
    fun fetchColor(context: Context) {
        if (context is ContextWrapper && context.baseContext == null) return
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        colorIcon = attrs.getColor(0, colorIcon)
        attrs.recycle()
    }
}
