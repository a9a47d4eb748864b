/*
 * Checks the rules behind the description-tag toggle, the focal-length sensor value and the export
 * quality cap, each driven through the real activity under Robolectric. Every test starts from
 * Host.storage(), builds JPEGs with chosen EXIF tags, walks the dialogs with the Opened helpers
 * and then reads the tags or bytes back from the files. Settings are fed in by committing to the
 * default SharedPreferences before the activity is built or opened. App holds tag lists and export
 * choices as shared state, so tearDown puts them back after each test.
 */
package com.zalroria.sample_app.exif

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.random.Random

/** The rules the tag, focal and export jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExifRulesTest {
    /**
     * A getter rather than a stored value, so each use reads the preferences of the application
     * Robolectric set up for the running test.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * A known model with a focal length of 4695/1000, which the tools show as 4.695mm; later tests
     * add to or override this map.
     */
    private val redmi = mapOf(ExifInterface.TAG_MODEL to "22101317C", ExifInterface.TAG_FOCAL_LENGTH to "4695/1000")

    @Before
    fun setUp() = Host.storage()

    @After
    fun tearDown() {
        // These App fields are assigned here and read by the screens under test, so a value left
        // by one test would carry into the next.
        App.listDescTags = LinkedHashSet()
        App.defaultSaveFolder = ""
        App.saveOptions = 0
    }

    @Test
    fun descriptionTagTogglesOnlyItsWholeEntry() {
        // The settings list holds "sea", while the photo's description holds "seaside;", which
        // contains "sea" only as part of a longer entry.
        prefs.edit().putString("conf_desc_tags", """["sea"]""").commit()
        val activity = Host.opened(Host.jpeg("DCIM/a.jpg", tags = mapOf(ExifInterface.TAG_IMAGE_DESCRIPTION to "seaside;")))
        val tags = activity.open(R.id.button_tag)
        val sea = tags.view<ViewGroup>(R.id.chipGroup).getChildAt(0)
        // Entries end with ";", so the first tap appends "sea;" because no whole entry equals
        // "sea"; the second tap removes that entry and leaves "seaside;" untouched.
        sea.performClick()
        assertEquals("seaside;sea;", tags.text(R.id.text_desc))
        sea.performClick()
        assertEquals("seaside;", tags.text(R.id.text_desc))
    }

    @Test
    fun knownCameraComesPrefilledWithItsDefaultSensorValue() {
        val activity = Host.opened(Host.jpeg("DCIM/a.jpg", tags = redmi))
        val focal = activity.open(R.id.button_exif_tools).open(R.id.button_focal_tools)
        // For a model the app knows, the sensor field starts at 2.76 and the converted line reads
        // 34mm for the 4.695mm lens.
        assertEquals("2.76", focal.text(R.id.text_per_inch))
        assertEquals("Redmi Note 12 4.695mm > 35mm: 34mm", focal.text(R.id.text_original_focal))
        // The camera key is the camera's display name, an underscore and the focal length in
        // millimetres.
        assertEquals("Redmi Note 12_4.695", focal.text(R.id.text_device_camera_keywork))
    }

    @Test
    fun savedSensorValueWinsOverTheDefault() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A value saved under a camera key is kept over the default for that key; merging into an
        // empty object fills in the default 2.76.
        val merged = activity.mergeDefaulSensors(JSONObject("""{"Redmi Note 12_4.695":"3"}"""))
        assertEquals("3", merged.getString("Redmi Note 12_4.695"))
        assertEquals("2.76", activity.mergeDefaulSensors(JSONObject()).get("Redmi Note 12_4.695"))
    }

    @Test
    fun focalWithoutSensorValueWritesNothing() {
        // Adding a pair with an existing key replaces it, so the same focal length now comes with
        // a model that has no default sensor value.
        val file = Host.jpeg("DCIM/a.jpg", tags = redmi + (ExifInterface.TAG_MODEL to "Pixel 7"))
        val focal = Host.opened(file).open(R.id.button_exif_tools).open(R.id.button_focal_tools)
        // The field ends empty after an edit, and with no sensor value the converted length is
        // shown as 0mm.
        focal.view<TextInputEditText>(R.id.text_per_inch).apply { setText("1"); setText("") }
        assertEquals("Pixel 7 4.695mm > 35mm: 0mm", focal.text(R.id.text_original_focal))
        focal.press(DialogInterface.BUTTON_NEGATIVE)
        // The negative button applies the dialog, as in the other tool tests, yet with no sensor
        // value no 35mm tag is written.
        assertNull(tag(file, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM))
    }

    /** The quality a JPEG was written at, told by its first quantization table: 100 makes it all ones. */
    private fun isQuality100(file: File): Boolean {
        val bytes = file.readBytes()
        // 0xFF 0xDB is the JPEG quantization-table marker; adding 5 skips the two marker bytes,
        // the two length bytes and the precision and table-id byte, landing on the 64 table
        // values. If no marker is found, first throws.
        val table = (0 until bytes.size - 1).first { bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xDB.toByte() } + 5
        return (table until table + 64).all { bytes[it] == 1.toByte() }
    }

    @Test
    fun exportOverAMillionBytesAtQuality100IsWrittenAt90() {
        // Built by hand rather than with Host.jpeg, so the file holds random noise saved at
        // quality 100.
        val noisy = File(Host.root, "DCIM/Trip/noisy.jpg").apply { parentFile!!.mkdirs() }
        val random = Random(1)
        // A fixed seed keeps the noise the same on every run; OR-ing in the top byte makes every
        // pixel fully opaque. A million random pixels barely compress, so the file passes a
        // million bytes.
        val pixels = IntArray(1000 * 1000) { random.nextInt() or 0xFF000000.toInt() }
        noisy.outputStream().use { Bitmap.createBitmap(pixels, 1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        Host.jpeg("DCIM/Trip/plain.jpg")
        val out = File(Host.root, "Pictures/Out")
        // Export index 2 is chosen in the settings, with the output folder granted through
        // Host.grant.
        prefs.edit().putString("conf_default_export", Host.grant(out).path).putInt("conf_default_export_index", 2).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.button_folder_tools).performClick()
        Host.answer(activity, Intent().setData(Host.tree(File(Host.root, "DCIM/Trip"))))
        val progress = Host.dialog().open(R.id.button_export_all)
        Host.waitFor { !progress.isShowing }
        // Only the large noisy file loses quality 100 on export; the small plain file keeps it.
        assertEquals(false, isQuality100(File(out, "noisy.jpg")))
        assertEquals(true, isQuality100(File(out, "plain.jpg")))
    }
}
