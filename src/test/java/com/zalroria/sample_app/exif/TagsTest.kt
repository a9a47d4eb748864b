/*
 * Tests the description tag dialog: the chips come from the saved tag list, and tapping them adds
 * or removes ";"-ended entries in the description. setUp saves "sun" and "sea" as the tag list
 * before each test, and tearDown clears App's copy so it does not carry into the next test. The
 * positive button writes the description and updates the tag line on the main screen; the negative
 * button clears it.
 */
package com.zalroria.sample_app.exif

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.exif.Opened.open
import com.zalroria.sample_app.exif.Opened.press
import com.zalroria.sample_app.exif.Opened.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TagsTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Host.storage()
        // Committed before the image is opened, so the dialog builds its chips from these two tags
        // in this order.
        prefs.edit().putString("conf_desc_tags", """["sun","sea"]""").commit()
    }

    @After
    fun tearDown() {
        App.listDescTags = LinkedHashSet()
    }

    /**
     * Chip labels in their on-screen order.
     */
    private fun ChipGroup.chips() = children.map { (it as Chip).text.toString() }.toList()

    @Test
    fun tagDialogKeepsTagsAndSavesDescription() {
        val file = Host.jpeg("DCIM/a.jpg", tags = mapOf(ExifInterface.TAG_IMAGE_DESCRIPTION to "sun;"))
        val activity = Host.opened(file)
        val dialog = activity.open(R.id.button_tag)
        val chips = dialog.view<ChipGroup>(R.id.chipGroup)
        val desc = dialog.view<TextInputEditText>(R.id.text_desc)
        assertEquals(listOf("sun", "sea"), chips.chips())
        assertEquals("sun;", desc.text.toString())

        val newTag = dialog.view<TextInputEditText>(R.id.text_tag)
        // A repeat of "sky" and an empty entry are both ignored, so only one chip is added.
        for (typed in listOf("sky", "sky", "")) {
            newTag.setText(typed)
            dialog.view<View>(R.id.button_add_cache_key).performClick()
        }
        assertEquals(listOf("sun", "sea", "sky"), chips.chips())
        assertEquals("""["sun","sea","sky"]""", prefs.getString("conf_desc_tags", null))

        val sea = chips.getChildAt(1) as Chip
        // Both chips checked here, "sea" and "sky", show a close icon.
        assertTrue(sea.isCloseIconVisible && (chips.getChildAt(2) as Chip).isCloseIconVisible)
        sea.performCloseIconClick()
        assertEquals(listOf("sun", "sky"), chips.chips())
        assertEquals("""["sun","sky"]""", prefs.getString("conf_desc_tags", null))

        // Tapping "sky" appends "sky;" to the description.
        chips.getChildAt(1).performClick()
        assertEquals("sun;sky;", desc.text.toString())
        chips.getChildAt(0).performClick()
        // Tapping "sun", already present, removes its "sun;" entry and leaves the rest.
        assertEquals("sky;", desc.text.toString())

        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("sky;", Opened.tag(file, ExifInterface.TAG_IMAGE_DESCRIPTION))
        // The main screen's tag line shows each entry followed by a space instead of ";".
        assertEquals("sky ", activity.findViewById<TextView>(R.id.image_tags).text.toString())
    }

    @Test
    fun clearTagsEmptiesDescription() {
        val file = Host.jpeg("DCIM/a.jpg", tags = mapOf(ExifInterface.TAG_IMAGE_DESCRIPTION to "sun;sea;"))
        val activity = Host.opened(file)
        activity.open(R.id.button_tag).press(DialogInterface.BUTTON_NEGATIVE)
        // Clearing may leave the tag absent, so null is treated as the empty description.
        assertEquals("", Opened.tag(file, ExifInterface.TAG_IMAGE_DESCRIPTION) ?: "")
        assertEquals("", activity.findViewById<TextView>(R.id.image_tags).text.toString())
    }
}
