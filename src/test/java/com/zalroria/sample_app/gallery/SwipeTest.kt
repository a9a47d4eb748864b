/*
 * Robolectric test of swiping on the main screen's preview. After a JPEG is picked through the add
 * button, horizontal swipes step to the neighbouring JPEGs of the album stored in preferences.
 * Each image carries an EXIF description, so the tags text shows which one is displayed.
 */
package com.zalroria.sample_app.gallery

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SwipeTest {
    @Before
    fun setUp() {
        resetGalleryState()
        Host.storage()
    }

    @After
    fun tearDown() = resetGalleryState()

    /** A finger drawn dx across the middle of view within 50 ms. */
    private fun swipe(view: View, dx: Float) {
        // All events share t as their down time, and each later event comes 10 ms after the one
        // before.
        val t = SystemClock.uptimeMillis()
        // Starts at the centre and moves in five equal steps; for dx = -200 each step moves x by
        // -40.
        val x = view.width / 2f
        val y = view.height / 2f
        val events = listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)) +
            (1..5).map { MotionEvent.obtain(t, t + it * 10L, MotionEvent.ACTION_MOVE, x + dx * it / 5, y, 0) } +
            MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0)
        // The events are dispatched synchronously, and no looper idling happens between them.
        events.forEach { view.dispatchTouchEvent(it) }
    }

    @Test
    fun swipesOnThePreviewOpenTheNextAndThePreviousJpegOfTheRememberedAlbum() {
        // Each image is 60×40 with description "name;", and the test expects the tags text to be
        // the name followed by a space.
        for (name in listOf("a", "b", "d")) Host.jpeg("DCIM/Camera/$name.jpg", 60, 40, mapOf(ExifInterface.TAG_IMAGE_DESCRIPTION to "$name;"))
        File(Host.root, "DCIM/Camera/c").mkdir() // a folder between b and d, which is no JPEG
        val tree = Host.grant(File(Host.root, "DCIM"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The album the gallery remembers when its card is tapped.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString(main.getString(R.string.conf_cache_select), album(tree, "DCIM/Camera").toString()).commit()
        main.findViewById<View>(R.id.button_add).performClick()
        // b.jpg is picked, so it has a JPEG on each side.
        Host.answer(main, Intent().setData(Host.document(File(Host.root, "DCIM/Camera/b.jpg"))))
        val preview = main.findViewById<ImageView>(R.id.preview_image_view)
        // Waits until the preview has a drawable, meaning the picked image has loaded.
        Host.waitFor { preview.drawable != null }
        val shown = { main.findViewById<TextView>(R.id.image_tags).text.toString() }
        // A leftward swipe (negative dx) goes to the next JPEG, d, and passes over the folder c.
        swipe(preview, -200f)
        assertEquals("d ", shown())
        swipe(preview, 200f)
        assertEquals("b ", shown())
        swipe(preview, 200f)
        assertEquals("a ", shown())
        swipe(preview, 200f) // the first stays
        assertEquals("a ", shown())
    }
}
