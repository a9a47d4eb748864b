/*
 * Recomputes a converted focal length each time the per-inch field changes, stores it in the
 * shared calFocal holder and shows it on the label.
 */
package com.zalroria.sample_app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.text.DecimalFormat
import kotlin.jvm.internal.Ref

class MainActivityEXIFTextWatcher(
    private val textPerInch: TextInputEditText,
    private val focalAlt: Double,
    private val calFocal: Ref.DoubleRef,
    private val textOriginalFocal: TextView,
    private val model: String
) : TextWatcher {

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // Blank or whitespace-only input is skipped, so calFocal and the label keep their last
        // values.
        if (textPerInch.text != null && textPerInch.text.toString().trim() != "") {
            var conversionFactor = 0.0
            try {
                val text = textPerInch.text ?: "0"
                // If the text does not parse as a number, the exception is only printed and
                // conversionFactor stays 0.0, so the result and the label show 0.
                val perInch = text.toString().toDouble()
                conversionFactor = perInch * 2.65
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Example: per-inch 10 gives a factor of 26.5, and with focalAlt 4.0 the result is
            // 106.0, which DecimalFormat "#.#" shows as "106".
            val calFoc = conversionFactor * focalAlt

            calFocal.element = calFoc
            textOriginalFocal.text = """$model ${focalAlt}mm > 35mm: ${
                DecimalFormat("#.#").format(calFoc)
            }mm"""
        }
    }
}
