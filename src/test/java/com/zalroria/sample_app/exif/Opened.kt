/*
 * Extension helpers the EXIF tests share for reaching views and buttons of the main screen and its
 * dialogs, and for reading a tag straight from a file.
 */
package com.zalroria.sample_app.exif

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.ui.MainActivity
import java.io.File

/** A person's steps shared by the tests here: reach a dialog's views and buttons. */
internal object Opened {
    /**
     * The non-null assertion makes a missing id fail the test at this call.
     */
    fun <T : View> AlertDialog.view(id: Int): T = findViewById<T>(id)!!

    fun AlertDialog.text(id: Int) = view<TextView>(id).text.toString()

    /** Taps the view id (of the screen or of a dialog) and returns the dialog it opens. */
    fun MainActivity.open(id: Int): AlertDialog {
        findViewById<View>(id).performClick()
        return Host.dialog()
    }

    fun AlertDialog.open(id: Int): AlertDialog {
        view<View>(id).performClick()
        return Host.dialog()
    }

    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // The always-true wait runs after the click, so work the button starts is handled before
        // the caller checks results.
        Host.waitFor { true }
    }

    /**
     * Reads the file fresh from disk each time; returns null when the tag is absent.
     */
    fun tag(file: File, tag: String): String? = ExifInterface(file.path).getAttribute(tag)
}
