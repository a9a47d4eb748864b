/*
 * Checks MainActivity's stamp and image helpers on a fresh activity per test. Private helpers are
 * reached by reflection through call(). The checks cover stamp text, the output sizes of the
 * resize, pad, frame and split steps, file naming, rotation stepping and folder paths from tree
 * URIs. tearDown resets the App focal and save flags these tests change.
 */
package com.zalroria.sample_app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.preference.PreferenceManager
import com.zalroria.sample_app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat

/** The rules the stamp and the export frames rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StampRulesTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        App.usingCropFocal = false; App.usingOldFocal = false; App.saveOptions = 0
    }

    /**
     * Only the name and argument count are matched, so overloads with equal counts resolve to
     * whichever comes first; isAccessible lets private methods be invoked.
     */
    private fun call(name: String, vararg args: Any?): Any? = MainActivity::class.java.declaredMethods
        .first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(activity, *args)

    private fun size(name: String, w: Int, h: Int, vararg more: Any?): String {
        // A blank ARGB_8888 bitmap of w by h goes in as the first argument, followed by any extra
        // ones; only the result's size is reported.
        val out = call(name, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), *more) as Bitmap
        return "${out.width}x${out.height}"
    }

    @Test
    fun stampTextRules() {
        // A zero first argument returns the second, 4.5. Otherwise the first, 50, comes back
        // unless a focal flag is set: the crop flag gives 33, and the old-focal flag returns 4.5.
        assertEquals(4.5, activity.fixFocal(0, 4.5), 0.0)
        assertEquals(50.0, activity.fixFocal(50, 4.5), 0.0)
        App.usingCropFocal = true
        assertEquals(33.0, activity.fixFocal(50, 4.5), 0.0)
        App.usingCropFocal = false; App.usingOldFocal = true
        assertEquals(4.5, activity.fixFocal(50, 4.5), 0.0)

        // 250.7 is truncated to 250 rather than rounded, and 20000 gives an empty string.
        assertEquals("250", activity.fixSS(250.7))
        assertEquals("", activity.fixSS(20000.0))
        assertEquals("FUJIFILM", activity.fixMake("FUJI PHOTO FILM CO., LTD."))
        assertEquals("CANON", activity.fixMake("CANON"))
        assertEquals("Galaxy S23 Ultra", call("fixCameraModel", "SM-S918B"))
        assertEquals("EOS R", call("fixCameraModel", "EOS R"))
        // A rational string is divided out, 4695 / 1000 = 4.695; text without a slash gives 0.0.
        assertEquals(4.695, activity.focalCalc("4695/1000"), 1e-9)
        assertEquals(0.0, activity.focalCalc("50"), 0.0)

        // An empty aperture stays empty and 0 gives " MF". Other values get a leading space and F,
        // so they join the spec line directly.
        assertEquals("", call("getFNumber", ""))
        assertEquals(" MF", call("getFNumber", "0"))
        assertEquals(" F2.8", call("getFNumber", "2.8"))
        // The spec part reads " SS.<speed> ISO <iso>", and the SS part is dropped when speed is
        // empty. With the short-specs preference on, the whole part is empty.
        assertEquals(" SS.250 ISO 200", call("getAltSpec", "250", "200"))
        assertEquals(" ISO 200", call("getAltSpec", "", "200"))
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.conf_show_short_specs), true).commit()
        assertEquals("", call("getAltSpec", "250", "200"))

        val exif = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
        // Midnight prints the date alone with the day first; any other time adds HH:mm.
        assertEquals("03/05/2021", activity.niceDispTime(exif.parse("2021:05:03 00:00:00")!!))
        assertEquals("03/05/2021 10:15", activity.niceDispTime(exif.parse("2021:05:03 10:15:00")!!))
    }

    @Test
    fun bitmapStepSizes() {
        // The long side is capped at 2000 and the short side scaled and truncated: 3000 * 2000 /
        // 4000 = 1500, and 1000 * 2000 / 3000 = 666.67, which gives 666.
        assertEquals("2000x1500", size("downscale2M", 4000, 3000))
        assertEquals("666x2000", size("downscale2M", 1000, 3000))
        val square = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
        assertSame(square, call("downscale2M", square))
        // 1080x1350 is extended to the 9:16 portrait height, 1080 * 16 / 9 = 1920. Square and very
        // wide inputs both end at 1500x1000.
        assertEquals("1080x1920", size("convert169", 1080, 1350))
        assertEquals("1500x1000", size("convert32", 1000, 1000))
        assertEquals("1500x1000", size("convert32", 3000, 1000))
        // For 5:4 portrait, a 1200-wide image grows to 1200 * 5 / 4 = 1500 high, and a 1200-high
        // image to 1200 * 4 / 5 = 960 wide.
        assertEquals("1200x1500", size("convert54", 1200, 1000))
        assertEquals("960x1200", size("convert54", 800, 1200))
        val frame = App.frameSize
        assertEquals("${600 + 2 * frame}x${400 + 2 * frame}", size("drawBorder", 600, 400))
        assertEquals("${600 + 2 * frame}x${400 + 2 * frame}", size("drawMargin", 600, 400))
        assertEquals("1120x2000", size("drawStoryBorder", 1080, 1350, 20f))
        // An odd width of 601 splits into frames 300 px wide (601 / 2 rounded down), and the
        // height is kept.
        assertEquals("300x400", size("getSplitFrameLeft", 601, 400))
        assertEquals("300x400", size("getSplitFrameRight", 601, 400))
        assertEquals("300x400", size("getSplitFrameCenter", 601, 400))
    }

    @Test
    fun namesRotationAndFolderPaths() {
        // The text goes before the first dot, so a.b.jpg becomes aR.b.jpg, and a name with no dot
        // is unchanged.
        assertEquals("aR.b.jpg", call("addTextToName", "a.b.jpg", "R"))
        assertEquals("photo", call("addTextToName", "photo", "L"))

        val steps = (1..5).map { activity.findViewById<View>(R.id.button_refresh).performClick(); activity.currentRotation }
        assertEquals(listOf(90, 180, 270, 0, 90), steps)

        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCamera")
        // The tree's document id primary:DCIM/Camera is percent-encoded in the URI. The part after
        // primary: is the folder path, and joining it to the external storage directory gives the
        // file path.
        assertEquals("DCIM/Camera", Commons.getDirName(tree))
        assertEquals(Environment.getExternalStorageDirectory().path + "/DCIM/Camera", Commons.getStaticFilePath(tree))
    }
}
