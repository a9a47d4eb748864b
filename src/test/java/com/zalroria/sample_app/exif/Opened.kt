package com.zalroria.sample_app.exif

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A person's steps shared by the tests here: open an image from the picker, find dialogs. */
internal object Opened {
    fun image(file: File): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.button_add).performClick()
        Host.answer(activity, Intent().setData(Host.document(file)))
        Host.waitFor { activity.findViewById<ImageView>(R.id.preview_image_view).drawable != null }
        return activity
    }

    /** The dialog shown last, after the main looper ran. */
    fun dialog(): AlertDialog {
        Host.waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun <T : View> AlertDialog.view(id: Int): T = findViewById<T>(id)!!

    fun AlertDialog.text(id: Int) = view<TextView>(id).text.toString()

    /** Taps the view id (of the screen or of a dialog) and returns the dialog it opens. */
    fun MainActivity.open(id: Int): AlertDialog {
        findViewById<View>(id).performClick()
        return dialog()
    }

    fun AlertDialog.open(id: Int): AlertDialog {
        view<View>(id).performClick()
        return dialog()
    }

    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        Host.waitFor { true }
    }

    fun tag(file: File, tag: String): String? = ExifInterface(file.path).getAttribute(tag)
}
