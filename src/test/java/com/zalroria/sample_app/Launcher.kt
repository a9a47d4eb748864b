/*
 * Launches MainActivity with the launcher intent under native graphics and optionally opens an
 * image through the add button's picker. It then renders the whole window into a PNG.
 * Host.storage() runs before the activity is built so the picked document URI resolves.
 */
package com.zalroria.sample_app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import com.zalroria.sample_app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of the app's start: Android launches MainActivity, here Robolectric does. Run it
 * with `mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false`; it writes a PNG of
 * the screen (target/screen.png, or -Dlaunch.out) and prints its path. With -Dlaunch.image=FILE it
 * first opens that image through the add button, answering the picker from the storage stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Host.storage()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        System.getProperty("launch.image")?.let { image ->
            val picked = File(Host.root, "Pictures/" + File(image).name)
            // The copy goes under Pictures with only the file name kept, so Host.document can give
            // a URI for it; an earlier copy is overwritten.
            File(image).copyTo(picked, overwrite = true)
            activity.findViewById<View>(R.id.button_add).performClick()
            Host.answer(activity, Intent().setData(Host.document(picked)))
            Host.waitFor { activity.findViewById<ImageView>(R.id.preview_image_view).drawable != null }
        }
        val view = activity.window.decorView
        // setup() has already laid out the decor view, so its width and height give the full
        // screen size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The default path is relative to the working directory; absoluteFile makes the printed
        // path complete.
        val out = File(System.getProperty("launch.out") ?: "target/screen.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $out")
    }
}
