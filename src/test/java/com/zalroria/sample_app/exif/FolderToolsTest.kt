/*
 * Tests the tools dialog opened for a whole folder chosen with the document tree picker: which
 * buttons it shows, the grant it holds while open, and the jobs it runs on every file. folderTools
 * taps the folder button, answers the picker with a tree URI under Host.root and returns the
 * dialog that follows. Writes go through an editor, then a confirmation, then a progress dialog
 * the test waits to close before reading each file. The export folder and option come from the
 * default SharedPreferences, and App's save fields are reset after each test.
 */
package com.zalroria.sample_app.exif

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.exif.Opened.open
import com.zalroria.sample_app.exif.Opened.press
import com.zalroria.sample_app.exif.Opened.tag
import com.zalroria.sample_app.exif.Opened.text
import com.zalroria.sample_app.exif.Opened.view
import com.zalroria.sample_app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The folder tools (bottom bar): the EXIF tools for every file of a folder chosen with the tree picker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FolderToolsTest {
    /**
     * A getter, so it is resolved against Host.root for the current test.
     */
    private val folder get() = File(Host.root, "DCIM/Trip")

    @Before
    fun setUp() = Host.storage()

    @After
    fun tearDown() {
        App.defaultSaveFolder = ""
        App.saveOptions = 0
    }

    private fun folderTools(): Pair<MainActivity, AlertDialog> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.button_folder_tools).performClick()
        // Host.answer returns the intent the activity asked for, so the test can check that a tree
        // picker was requested.
        val asked = Host.answer(activity, Intent().setData(Host.tree(folder)))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.action)
        return activity to Host.dialog()
    }

    @Test
    fun folderToolsShowTheFolderAndReleaseItsGrantOnClose() {
        Host.jpeg("DCIM/Trip/a.jpg")
        val (activity, tools) = folderTools()
        // A lambda, so it reads the persisted grants each time it is called rather than once.
        val granted = { activity.contentResolver.persistedUriPermissions.map { it.uri } }
        assertEquals(listOf(Host.tree(folder)), granted())
        assertEquals("Folder: DCIM/Trip", tools.text(R.id.button_filename))
        // With many files there is no single make or model to show, so the buttons offer an edit
        // instead.
        assertEquals("Edit make", tools.text(R.id.button_make))
        assertEquals("Edit model", tools.text(R.id.button_model))
        for (hidden in listOf(R.id.button_desc_edit, R.id.button_desc_clock, R.id.button_focal_tools))
            assertEquals(View.GONE, tools.view<View>(hidden).visibility)
        assertEquals(View.VISIBLE, tools.view<View>(R.id.button_export_all).visibility)
        tools.dismiss()
        // Closing the dialog releases the persisted grant on the tree, leaving the list empty.
        Host.waitFor { true }
        assertEquals(emptyList<Any>(), granted())
    }

    @Test
    fun isoMakeAndModelAreWrittenIntoEveryFile() {
        val files = listOf(Host.jpeg("DCIM/Trip/a.jpg"), Host.jpeg("DCIM/Trip/b.jpg"))
        val (_, tools) = folderTools()
        // Each bulk write goes editor, negative button to apply, confirmation, then a progress
        // dialog; the test waits for progress to close before checking every file.
        fun writeAll(button: Int, field: Int, value: String, tag: String) {
            val editor = tools.open(button)
            editor.view<TextInputEditText>(field).setText(value)
            editor.press(DialogInterface.BUTTON_NEGATIVE)
            // Host.dialog() is called after each press, so it returns the confirmation that press
            // opened.
            val confirm = Host.dialog()
            confirm.press(DialogInterface.BUTTON_POSITIVE)
            val progress = Host.dialog()
            Host.waitFor { !progress.isShowing }
            for (file in files) assertEquals(value, tag(file, tag))
        }
        writeAll(R.id.button_iso_edit, R.id.text_iso, "400", ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
        writeAll(R.id.button_make, R.id.text_make, "Canon", ExifInterface.TAG_MAKE)
        writeAll(R.id.button_model, R.id.text_model, "EOS R", ExifInterface.TAG_MODEL)
    }

    @Test
    fun exportAllWritesEveryImageAsTheOptionSays() {
        Host.jpeg("DCIM/Trip/a.jpg", 600, 400)
        Host.jpeg("DCIM/Trip/b.jpg", 300, 500)
        val out = File(Host.root, "Pictures/Out")
        // The export folder and option (1: story frame, 2000 high) as the settings keep them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("conf_default_export", Host.grant(out).path).putInt("conf_default_export_index", 1).commit()
        // Export all starts the job right away and returns its progress dialog.
        val progress = folderTools().second.open(R.id.button_export_all)
        Host.waitFor { !progress.isShowing }
        assertEquals(listOf("a.jpg", "b.jpg"), out.list()!!.sorted())
        for (name in listOf("a.jpg", "b.jpg")) {
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(File(out, name).path, size)
            assertEquals("image/jpeg", size.outMimeType)
            // Both images come out 2000 pixels high, the landscape 600x400 and the portrait
            // 300x500 alike.
            assertEquals(2000, size.outHeight)
        }
    }
}
