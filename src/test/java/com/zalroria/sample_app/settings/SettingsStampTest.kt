package com.zalroria.sample_app.settings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.fragment.SettingFragment
import com.zalroria.sample_app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The settings that shape the stamp, seen in the stamp main redraws when it comes back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsStampTest {
    @get:Rule
    val appState = AppStateRule()

    @Test
    fun eachStampSettingIsKeptAndRedrawsTheStamp() {
        val main = Robolectric.buildActivity(MainActivity::class.java, sharedPhoto()).setup().get()
        var stamp = awaitStamp(main, null)
        // In this order each change alters what the earlier ones left on the stamp.
        val changes = listOf<Pair<String, SettingFragment.() -> Unit>>(
            "short specs" to { click(R.string.conf_show_short_specs) },
            "specs" to { click(R.string.conf_show_specs) },
            "full time" to { click(R.string.conf_show_full_time) },
            "date" to { click(R.string.conf_show_date) },
            "make" to { click(R.string.conf_show_make) },
            "make note" to { click(R.string.conf_show_make_note) },
            "custom text" to {
                type(R.string.conf_show_text_mark, "Hello")
                assertEquals("Hello", pref<Preference>(R.string.conf_show_text_mark).summary)
                click(R.string.conf_show_custom)
            },
            "text opacity" to { pref<SeekBarPreference>(R.string.conf_text_alpha).value = 90 },
            "background" to { choose(R.string.conf_background_color, 1) },
        )
        for ((name, change) in changes) {
            inSettings(main, change)
            val next = awaitStamp(main, stamp)
            assertFalse("$name left the stamp as it was", next.sameAs(stamp))
            stamp = next
        }
        // Every font offered draws (the app ships no font file, so only the default is there).
        var fonts = emptyArray<CharSequence>()
        inSettings(main) { fonts = pref<ListPreference>(R.string.conf_font_name).entryValues }
        assertTrue("default" in fonts.map { it.toString() })
        fonts.indices.forEach { i ->
            inSettings(main) { choose(R.string.conf_font_name, i) }
            stamp = awaitStamp(main, stamp)
        }
        // A new main screen reads back what the settings kept.
        val kept = stampState()
        appState.after()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(kept, stampState())
    }

    private fun stampState() = listOf(
        App.showDate, App.showFullDate, App.showMake, App.showMakeNote, App.showCustom,
        App.showSpecs, App.customText, App.backgroundColor
    )

    /** A photo shared to the app (the SEND launch), with the EXIF every stamp part reads. */
    private fun sharedPhoto(): Intent {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.BLUE)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME, "2020:05:01 10:20:30")
            setAttribute(ExifInterface.TAG_MAKE, "Canon")
            setAttribute(ExifInterface.TAG_MODEL, "EOS R5")
            setAttribute(ExifInterface.TAG_MAKER_NOTE, "NOTE")
            setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, "50")
            setAttribute(ExifInterface.TAG_F_NUMBER, "2.8")
            setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004")
            setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "100")
            saveAttributes()
        }
        return Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
    }

    /** The next stamped preview main shows after previous. */
    private fun awaitStamp(main: MainActivity, previous: Bitmap?): Bitmap {
        val preview = main.findViewById<ImageView>(R.id.preview_image_view)
        fun shown() = (preview.drawable as? BitmapDrawable)?.bitmap
        Host.waitFor { shown() != null && shown() !== previous }
        return shown()!!
    }
}
