/*
 * Tests the EXIF tools dialog for one image opened on the main screen: what it shows, and how each
 * editor writes ISO, maker note, date, 35mm focal length, make and model back to the file. The
 * tools helper opens the image and the tools dialog; each test then opens a sub-dialog, edits a
 * field, applies it with the negative button and reads the tag straight from the file. The date
 * tests find the Material date picker in the fragment manager and confirm it. The custom ISO, the
 * tag list and the default time zone are shared across tests, so tearDown restores them.
 */
package com.zalroria.sample_app.exif

import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.switchmaterial.SwitchMaterial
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** The EXIF tools of one image opened from the picker (main screen, EXIF tools button). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExifToolsTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * The EXIF values the display and edit tests start from: ISO 200, maker note "film", a date
     * with a time, a 6.81mm focal length, make and model.
     */
    private val photo = mapOf(
        ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "200", ExifInterface.TAG_MAKER_NOTE to "film",
        ExifInterface.TAG_DATETIME to "2021:05:03 12:22:10", ExifInterface.TAG_FOCAL_LENGTH to "681/100",
        ExifInterface.TAG_MAKE to "Google", ExifInterface.TAG_MODEL to "Pixel 7")

    @Before
    fun setUp() = Host.storage()

    @After
    fun tearDown() {
        App.customISO = ""
        App.listTags = LinkedHashSet()
        // Passing null restores the JVM's default zone after the date picker test has changed it.
        TimeZone.setDefault(null)
    }

    /**
     * Returns the activity too, since the date and clipboard tests need it as well as the dialog.
     */
    private fun tools(file: File): Pair<MainActivity, AlertDialog> {
        val activity = Host.opened(file)
        return activity to activity.open(R.id.button_exif_tools)
    }

    @Test
    fun toolsShowTheImagesTags() {
        val (_, tools) = tools(Host.jpeg("DCIM/a.jpg", tags = photo))
        assertEquals("ISO: 200", tools.text(R.id.button_iso_edit))
        assertEquals("Note: film", tools.text(R.id.button_desc_edit))
        // The EXIF date "2021:05:03 12:22:10" is shown day first, with hours and minutes and no
        // seconds.
        assertEquals("03/05/2021 12:22", tools.text(R.id.button_desc_clock))
        assertEquals("Pixel 7 6.81mm", tools.text(R.id.button_focal_tools))
        assertEquals("a.jpg", tools.text(R.id.button_filename))
        assertEquals("Make: Google", tools.text(R.id.button_make))
        assertEquals("Model: Pixel 7", tools.text(R.id.button_model))
        assertEquals(View.GONE, tools.view<View>(R.id.button_export_all).visibility)
        // The file name dialog shows the path of the document the image was opened from.
        assertEquals("/document/primary:DCIM/a.jpg", tools.open(R.id.button_filename).view<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun isoPresetIsWrittenAndKeptAsDefault() {
        val file = Host.jpeg("DCIM/a.jpg", tags = photo)
        val (_, tools) = tools(file)
        val iso = tools.open(R.id.button_iso_edit)
        val field = iso.view<TextInputEditText>(R.id.text_iso)
        val presets = mapOf(R.id.button_iso_25 to "25", R.id.button_iso_50 to "50", R.id.button_iso_100 to "100",
            R.id.button_iso_150 to "150", R.id.button_iso_200 to "200", R.id.button_iso_400 to "400",
            R.id.button_iso_800 to "800", R.id.button_iso_1600 to "1600", R.id.button_iso_3200 to "3200")
        // Each preset button only fills the ISO field with its number; nothing is written until
        // the dialog is applied.
        for ((id, value) in presets) {
            iso.view<View>(id).performClick()
            assertEquals(value, field.text.toString())
        }
        iso.view<View>(R.id.button_iso_800).performClick()
        // Applying after picking 800 writes the tag, relabels the tools button, and makes 800 the
        // value the ISO editor opens with next time.
        iso.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("800", tag(file, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY))
        assertEquals("ISO: 800", tools.text(R.id.button_iso_edit))
        assertEquals("800", tools.open(R.id.button_iso_edit).text(R.id.text_iso))
    }

    @Test
    fun noteTagsEditTheMakerNote() {
        // The saved note tags, read when the note editor opens.
        prefs.edit().putString("conf_tags", """["film","kodak"]""").commit()
        val file = Host.jpeg("DCIM/a.jpg", tags = photo)
        val (_, tools) = tools(file)
        val note = tools.open(R.id.button_desc_edit)
        val chips = note.view<ChipGroup>(R.id.chipGroup)
        val text = note.view<TextInputEditText>(R.id.text_note)
        assertEquals("film", text.text.toString())
        note.view<TextInputEditText>(R.id.text_tag).setText("portra")
        // The new tag "portra" is added after "film" and "kodak"; closing the chip at index 1 then
        // removes "kodak" from the chips and from the saved list.
        note.view<View>(R.id.button_add_cache_key).performClick()
        (chips.getChildAt(1) as Chip).performCloseIconClick()
        assertEquals(listOf("film", "portra"), chips.children.map { (it as Chip).text.toString() }.toList())
        assertEquals("""["film","portra"]""", prefs.getString("conf_tags", null))
        // Tapping a tag adds it to the note with a space, unlike the description, whose entries
        // end with ";".
        chips.getChildAt(1).performClick()
        assertEquals("film portra", text.text.toString())
        // Tapping a tag already in the note removes it, leaving only "portra" to be written as the
        // maker note.
        chips.getChildAt(0).performClick()
        note.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("portra", tag(file, ExifInterface.TAG_MAKER_NOTE))
    }

    private fun picker(activity: MainActivity): MaterialDatePicker<Long> {
        // The picker is added through the fragment manager after the click, so the test waits
        // until it is there before looking it up.
        Host.waitFor { activity.supportFragmentManager.fragments.any { it.tag == "" } }
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.fragments.first { it.tag == "" } as MaterialDatePicker<Long>
    }

    private fun MaterialDatePicker<Long>.confirm() {
        requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // The wait with an always-true condition comes right after the click, so the picker's
        // result is handled before the caller reads the file.
        Host.waitFor { true }
    }

    @Test
    fun datePickerWritesTheDayAtMidnight() {
        // The picker's days are UTC days: the photo's day is kept west and far east of UTC.
        for (zone in listOf("America/New_York", "Pacific/Kiritimati")) {
            // The picker's selection is midnight UTC: in New York in May that is 20:00 on the day
            // before, and local midnight of 3 May in Kiritimati is 10:00 on 2 May UTC. In both
            // zones the file must still get 3 May.
            TimeZone.setDefault(TimeZone.getTimeZone(zone))
            val file = Host.jpeg("DCIM/a.jpg", tags = photo)
            val (activity, tools) = tools(file)
            tools.view<View>(R.id.button_desc_clock).performClick()
            picker(activity).confirm()
            assertEquals("2021:05:03 00:00:00", tag(file, ExifInterface.TAG_DATETIME))
            // Once the time is midnight, the clock button shows only the day.
            assertEquals("03/05/2021", tools.text(R.id.button_desc_clock))
        }
    }

    @Test
    fun longPressZeroesTheTimeAfterConfirmation() {
        val file = Host.jpeg("DCIM/a.jpg", tags = photo)
        val (_, tools) = tools(file)
        tools.view<View>(R.id.button_desc_clock).performLongClick()
        // A long press asks first; only the positive button drops the time and keeps the date.
        Host.dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("2021:05:03 00:00:00", tag(file, ExifInterface.TAG_DATETIME))
        assertEquals("03/05/2021", tools.text(R.id.button_desc_clock))

        val undated = Host.jpeg("DCIM/b.jpg")
        val clock = tools(undated).second.view<View>(R.id.button_desc_clock)
        // On an image with no date, two confirmed long presses end with today's date at midnight.
        repeat(2) {
            clock.performLongClick()
            Host.dialog().press(DialogInterface.BUTTON_POSITIVE)
        }
        // The expected value is formatted in the default zone, the same zone the app writes in.
        assertEquals(SimpleDateFormat("yyyy:MM:dd 00:00:00").format(Date()), tag(undated, ExifInterface.TAG_DATETIME))
    }

    @Test
    fun longPressAfterPickingADateKeepsThePickedDate() {
        val file = Host.jpeg("DCIM/a.jpg")
        val (activity, tools) = tools(file)
        tools.view<View>(R.id.button_desc_clock).performClick()
        val picked = picker(activity)
        // The picked day is read from the selection in UTC before confirming, because the picker's
        // days are UTC days.
        val day = SimpleDateFormat("yyyy:MM:dd 00:00:00").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(picked.selection!!))
        picked.confirm()
        tools.view<View>(R.id.button_desc_clock).performLongClick()
        Host.dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(day, tag(file, ExifInterface.TAG_DATETIME))
    }

    @Test
    fun imageWithoutDateStartsFromTheLastDateUsed() {
        val (first, tools) = tools(Host.jpeg("DCIM/a.jpg", tags = photo))
        tools.view<View>(R.id.button_desc_clock).performClick()
        // The picker is only dismissed, yet it was opened at this photo's date, and that date
        // becomes the start for the next image without a date.
        picker(first).dismiss()
        val (second, undated) = tools(Host.jpeg("DCIM/b.jpg"))
        undated.view<View>(R.id.button_desc_clock).performClick()
        val day = SimpleDateFormat("yyyy:MM:dd").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The second picker starts at 3 May 2021, the first photo's date.
        assertEquals("2021:05:03", day.format(Date(picker(second).selection!!)))
    }

    @Test
    fun focalToolConvertsCopiesAndKeepsTheSensorValue() {
        val file = Host.jpeg("DCIM/a.jpg", tags = photo)
        val (activity, tools) = tools(file)
        val focal = tools.open(R.id.button_focal_tools)
        assertEquals("Pixel 7 6.81mm", focal.text(R.id.text_original_focal))
        focal.view<TextInputEditText>(R.id.text_per_inch).setText("1.5")
        // With 1.5 as the sensor value, the 6.81mm lens converts to 27mm.
        assertEquals("Pixel 7 6.81mm > 35mm: 27mm", focal.text(R.id.text_original_focal))
        // The camera key is the model, an underscore and the focal length.
        assertEquals("Pixel 7_6.81", focal.text(R.id.text_device_camera_keywork))
        focal.view<View>(R.id.text_device_camera_keywork).performClick()
        Host.waitFor { true }
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The copied text is the camera key, a colon and the sensor value, in the same form as a
        // saved entry.
        assertEquals("Pixel 7_6.81:1.5", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Camera key copied to your clipboard", ShadowToast.getTextOfLatestToast())
        // With the switch on, applying also saves the sensor value under the camera key in the
        // conf_saved_models_sensor JSON.
        focal.view<SwitchMaterial>(R.id.switch_save_device).isChecked = true
        focal.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("27", tag(file, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM))
        assertEquals("1.5", JSONObject(prefs.getString("conf_saved_models_sensor", "{}")!!).getString("Pixel 7_6.81"))

        // Closing and reopening the tools shows the saved value is read back for the same camera
        // key.
        tools.dismiss()
        Host.waitFor { true }
        val again = tools(file).second.open(R.id.button_focal_tools)
        assertEquals("1.5", again.text(R.id.text_per_inch))
        assertEquals("Pixel 7 6.81mm > 35mm: 27mm", again.text(R.id.text_original_focal))
    }

    @Test
    fun makeAndModelAreWritten() {
        val file = Host.jpeg("DCIM/a.jpg", tags = photo)
        val (_, tools) = tools(file)
        val make = tools.open(R.id.button_make)
        assertEquals("Google", make.text(R.id.text_make))
        make.view<TextInputEditText>(R.id.text_make).setText("Canon")
        make.press(DialogInterface.BUTTON_NEGATIVE)
        val model = tools.open(R.id.button_model)
        assertEquals("Pixel 7", model.text(R.id.text_model))
        model.view<TextInputEditText>(R.id.text_model).setText("EOS R")
        model.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Canon", tag(file, ExifInterface.TAG_MAKE))
        assertEquals("EOS R", tag(file, ExifInterface.TAG_MODEL))
        assertEquals("Make: Canon", tools.text(R.id.button_make))
        assertEquals("Model: EOS R", tools.text(R.id.button_model))
    }

    @Test
    fun failedWriteOffersToTryAgain() {
        val file = Host.jpeg("DCIM/a.jpg", tags = photo)
        val (_, tools) = tools(file)
        val make = tools.open(R.id.button_make)
        make.view<TextInputEditText>(R.id.text_make).setText("Canon")
        // Deleting the file makes the next write fail, which brings up the Retry dialog.
        file.delete()
        make.press(DialogInterface.BUTTON_NEGATIVE)
        val retry = Host.dialog()
        assertEquals("Retry", retry.view<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        // The file is recreated at the same path, so pressing Retry writes the new make.
        Host.jpeg("DCIM/a.jpg", tags = photo)
        retry.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Canon", tag(file, ExifInterface.TAG_MAKE))
    }
}
