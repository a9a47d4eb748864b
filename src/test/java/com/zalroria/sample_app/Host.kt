/*
 * Helper shared by the Robolectric tests. It registers ExternalStorageProvider under its
 * authority, writes JPEGs under the external storage root, turns files into document and tree
 * URIs, takes persistable grants, answers activities started for a result and pumps the main
 * looper until a condition holds. storage() must run before any URI it serves is opened, so tests
 * call it first. Every helper that waits goes through waitFor and its 30 second limit.
 */
package com.zalroria.sample_app

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.android.externalstorage.ExternalStorageProvider
import com.zalroria.sample_app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The host's part in tests: the storage stand-in, images made on it, the grants and answers a
 * person gives through Android's pickers, and waiting for the app's background work.
 */
object Host {
    /**
     * A getter, so each access reads the directory of the test now running rather than one fixed
     * when the object was created.
     */
    val root: File get() = Environment.getExternalStorageDirectory()

    fun storage(provider: Class<out ExternalStorageProvider> = ExternalStorageProvider::class.java) {
        // FileProvider keeps its roots per authority for the life of the class; each test has its
        // own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Robolectric.buildContentProvider(provider).create(ProviderInfo().apply {
            authority = ExternalStorageProvider.AUTHORITY; exported = true; grantUriPermissions = true
        })
    }

    /** A JPEG of w x h, left half red and right half blue, with the given EXIF tags. */
    fun jpeg(path: String, w: Int = 600, h: Int = 400, tags: Map<String, String> = emptyMap()): File {
        val file = File(root, path)
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Both fills cover the canvas until clipRect limits the second one to x from w / 2. For w
        // = 600, columns 0-299 are red and 300-599 blue; for an odd width such as 601, blue gets
        // the extra column.
        Canvas(bitmap).apply { drawColor(Color.RED); clipRect(w / 2, 0, w, h); drawColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Tags are added after the JPEG exists because saveAttributes rewrites that file. With an
        // empty map this is skipped and the file has no EXIF, which the undated-photo checks rely
        // on.
        if (tags.isNotEmpty()) ExifInterface(file.path).apply { tags.forEach { (k, v) -> setAttribute(k, v) } }.saveAttributes()
        return file
    }

    fun document(file: File): Uri = ExternalStorageProvider.documentUri(file)

    /** The tree picker's answer for folder, with the grant the app then takes. */
    fun tree(folder: File): Uri {
        folder.mkdirs()
        return ExternalStorageProvider.treeUri(folder)
    }

    fun grant(folder: File): Uri = tree(folder).also {
        // Takes the read grant the app would take after the tree picker, so the app finds the
        // folder already granted.
        RuntimeEnvironment.getApplication().contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Answers the last activity the app started for a result, as Android would. */
    fun answer(activity: Activity, data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        // Consumes the latest pending start-for-result, so each call answers a different request.
        // Passing null data with RESULT_CANCELED mimics backing out of the picker.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    /** MainActivity with file opened through the add button, as the picker hands it back. */
    fun opened(file: File): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.button_add).performClick()
        assertEquals(Intent.ACTION_PICK, answer(activity, Intent().setData(document(file))).action)
        // Decoding finishes off the main thread, so this polls until the preview holds a bitmap.
        waitFor { (activity.findViewById<ImageView>(R.id.preview_image_view).drawable as BitmapDrawable?)?.bitmap != null }
        return activity
    }

    /** The dialog shown last, once the main looper has shown one. */
    fun dialog(): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Presses a button of the latest dialog; its handler runs from the main looper, as on a device. */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until done() holds, while background threads finish their part. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        var held = false
        while (!held && System.currentTimeMillis() < end) {
            // Each round first delivers main-looper messages, such as results posted by background
            // threads, then checks done(). It sleeps 20 ms only while done() is still false.
            shadowOf(Looper.getMainLooper()).idle()
            held = done()
            if (!held) Thread.sleep(20)
        }
        assertTrue("timed out", held)
    }
}
