/*
 * End-to-end tests of the main screen under native graphics. Images are made with Host and opened
 * through the picker, a share intent or the crop tools; the tests then check the preview bitmap,
 * dialogs, exported files, the clipboard and started intents. setUp registers fresh storage, and
 * tearDown puts App's static options back so a value set in one test does not reach the next.
 * Background work is awaited by polling through Host.waitFor or redraw.
 */
package com.zalroria.sample_app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.content.pm.ProviderInfo
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import java.io.FileNotFoundException
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.MaterialToolbar
import com.zalroria.sample_app.Dialogs.FolderManage
import com.zalroria.sample_app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A documents provider that, like a media provider, lends its images for reading only. */
class ReadOnlyStorage : ExternalStorageProvider() {
    /**
     * Any mode containing w, such as "w", "rw" or "wt", is refused with the FileNotFoundException
     * openFile declares, while "r" is served normally.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        if ("w" in mode) throw FileNotFoundException(mode) else super.openFile(uri, mode)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * Chosen so each stamp field can be checked. The description's semicolons show as spaces in
     * the tag line, an exposure of 0.004 s becomes SS.250 (1 / 0.004 = 250), and 50/1 becomes
     * 50mm.
     */
    private val tags = mapOf(
        ExifInterface.TAG_IMAGE_DESCRIPTION to "sun;sea;", ExifInterface.TAG_MAKE to "Canon",
        ExifInterface.TAG_MODEL to "EOS", ExifInterface.TAG_F_NUMBER to "2.8",
        ExifInterface.TAG_EXPOSURE_TIME to "0.004", ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "200",
        ExifInterface.TAG_FOCAL_LENGTH to "50/1", ExifInterface.TAG_DATETIME to "2021:05:03 10:15:00"
    )
    /**
     * Folder under Pictures where save and the crop tools write; exports with the same name
     * replace earlier ones.
     */
    private val exported = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Tools")

    @Before
    fun setUp() = Host.storage()

    @After
    fun tearDown() {
        // Restores App's process-wide settings: no save options, style 1, no margin and no custom
        // text.
        App.saveOptions = 0; App.style = 1; App.margin = false; App.customText = ""; App.showCustom = false
    }

    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Null while the image view has no drawable; a drawable that is not a BitmapDrawable would
     * throw here.
     */
    private fun MainActivity.preview() = (findViewById<ImageView>(R.id.preview_image_view).drawable as BitmapDrawable?)?.bitmap

    /** Runs action, then waits until the preview shows a newly drawn bitmap. */
    private fun MainActivity.redraw(action: () -> Unit): Bitmap {
        val before = preview()
        action()
        // The comparison is by reference, so only a newly assigned bitmap ends the wait, even one
        // that looks the same. A cleared preview also ends it, and the !! below then fails.
        Host.waitFor { preview() !== before }
        return preview()!!
    }

    /**
     * Null when no snackbar text view is attached, which is how the granted-folder test sees that
     * no access prompt appeared.
     */
    private fun snackbar(activity: Activity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Depth-first search that checks view itself first and returns the first match in child order,
     * or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun addOpensPickedImageStampedAndOffersFolderAccess() {
        val file = Host.jpeg("DCIM/a.jpg", tags = tags)
        val activity = Host.opened(file)
        // The tag line comes from the image description, with each semicolon shown as a space.
        assertEquals("sun sea ", activity.findViewById<TextView>(R.id.image_tags).text.toString())
        // Style 1 draws the photo 100 px higher over a text strip: the frame keeps its 3:2 size.
        assertEquals(activity.preview()!!.width * 2, activity.preview()!!.height * 3)
        for (id in intArrayOf(R.id.button_save, R.id.button_tag, R.id.button_exif_tools)) assertTrue(activity.findViewById<View>(id).isEnabled)
        val menu = activity.findViewById<MaterialToolbar>(R.id.main_menu).menu
        assertTrue(menu.findItem(R.id.action_edit).isVisible && menu.findItem(R.id.action_delete).isVisible)
        // With no folder granted, the snackbar names the image's folder, and its action opens the
        // folder-access sheet.
        assertTrue(snackbar(activity)!!.contains("DCIM"))
        assertEquals(Host.document(file), activity.cacheOpen)
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The sheet arrives through a fragment transaction, so this polls until it is attached
        // under its class-name tag.
        Host.waitFor { activity.supportFragmentManager.findFragmentByTag(FolderManage::class.qualifiedName) != null }
    }

    @Test
    fun imageUnderGrantedFolderReopensThroughTheGrant() {
        val file = Host.jpeg("DCIM/Camera/a.jpg", tags = tags)
        val tree = Host.grant(File(Host.root, "DCIM"))
        val activity = Host.opened(file)
        assertNull(snackbar(activity))
        // The picked document URI is rebuilt under the granted tree with document id
        // primary:DCIM/Camera/a.jpg, so the image is reached through the persisted grant.
        assertEquals(android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/Camera/a.jpg"), activity.cacheOpen)
    }

    @Test
    fun readOnlyImageOpensWithTagsAndExifToolsOff() {
        val file = Host.jpeg("DCIM/a.jpg", tags = tags)
        // A second provider over the same storage, under its own authority, that serves read
        // access only.
        Robolectric.buildContentProvider(ReadOnlyStorage::class.java).create(ProviderInfo().apply { authority = "media.readonly" })
        val uri = DocumentsContract.buildDocumentUri("media.readonly", "primary:DCIM/a.jpg")
        val activity = start()
        activity.click(R.id.button_add)
        Host.answer(activity, Intent().setData(uri))
        Host.waitFor { activity.preview() != null }
        // With a read-only source, save stays on while the tag and EXIF tools are off.
        assertTrue(activity.findViewById<View>(R.id.button_save).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.button_tag).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.button_exif_tools).isEnabled)
    }

    @Test
    fun sharedImageIsCopiedToCacheAndOpened() {
        val file = Host.jpeg("Download/shared.jpg", tags = tags)
        val activity = start(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Host.document(file)))
        Host.waitFor { activity.preview() != null }
        // The copy keeps the shared file's name inside the cache subfolder of cacheDir and has the
        // same length as the source.
        val copy = File(activity.cacheDir, "cache/shared.jpg")
        assertEquals(file.length(), copy.length())
        assertEquals(copy, activity.cacheFile)
    }

    @Test
    fun rotateTurnsPreviewAndPinchAndDragMoveTheCrop() {
        val activity = Host.opened(Host.jpeg("DCIM/a.jpg", tags = tags))
        // Rotation turns the landscape photo by 90 degrees, so the preview comes out taller than
        // wide.
        val turned = activity.redraw { activity.click(R.id.button_refresh) }
        assertTrue(turned.width < turned.height)
        App.saveOptions = 8
        val full = activity.redraw { activity.reloadView() }
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f))
        // The second finger (pointer index 1 in the action bits) lands at x 200, so the fingers
        // start 100 px apart. The moves that follow spread them to 200, 300 and 400 px.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f))
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50f, 250f))
        val zoomed = activity.redraw {
            activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0f, 300f))
            activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -50f, 350f))
        }
        assertTrue(activity.scaleFactor > 1.5f)
        // However far the fingers spread, the crop keeps a size.
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000f, 5400f))
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), -5000f, 5400f))
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, -5000f))
        // Spreading the fingers 10 400 px apart leaves the zoom at its cap of 8.
        assertEquals(8f, activity.scaleFactor)
        // The zoom trims the photo inside the same 3:2 frame.
        assertFalse(zoomed.sameAs(full))
        // A single-finger move from y 100 to y 130 with x fixed is a vertical drag of 30, which
        // the test expects as topFactor.
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10f, y = 100f))
        activity.redraw { activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10f, y = 130f)) }
        assertTrue(activity.allowVScroll)
        assertEquals(30, activity.topFactor)
    }

    /** A finger event at y with one pointer at each x. */
    private fun touch(action: Int, vararg xs: Float, y: Float = 300f): MotionEvent {
        val now = SystemClock.uptimeMillis()
        // Pointer ids follow the index in xs, and all pointers share y. For ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP the caller puts the pointer index into the action, as with 1 shl
        // ACTION_POINTER_INDEX_SHIFT for the second finger.
        val pointers = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; this.y = y; pressure = 1f; size = 1f } }
        return MotionEvent.obtain(now, now, action, xs.size, pointers, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    @Test
    fun altDescriptionGoesIntoTheStamp() {
        // The preference is committed synchronously before the activity starts, so the activity
        // reads it from its first draw.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("conf_show_custom", true).commit()
        val activity = Host.opened(Host.jpeg("DCIM/a.jpg", tags = tags))
        val before = activity.preview()!!
        activity.click(R.id.button_alt_desc)
        val input = Host.dialog()
        // The dialog's text field has no known id, so it is found by walking the dialog's view
        // tree.
        find(input.window!!.decorView, EditText::class.java)!!.setText("beach")
        val after = activity.redraw { input.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertEquals("beach", activity.altDescription)
        assertFalse(before.sameAs(after))
    }

    @Test
    fun styleDialogSavesChoicesAndRedraws() {
        val activity = Host.opened(Host.jpeg("DCIM/a.jpg", tags = tags))
        val plain = activity.preview()!!.width
        activity.click(R.id.button_style)
        val styles = Host.dialog()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val radios = intArrayOf(R.id.radio_style_default, R.id.radio_style_default_white, R.id.radio_style_compact, R.id.radio_front,
            R.id.radio_hide_brand, R.id.radio_hide_brand_black, R.id.radio_style7, R.id.radio_style_none)
        // Iterating in reverse, the first click on radio_style_none must store 8 and the last, on
        // radio_style_default, must store 1. So each radio's stored value is its position plus
        // one.
        radios.reversed().forEachIndexed { i, id ->
            styles.findViewById<View>(id)!!.performClick()
            assertEquals(radios.size - i, prefs.getInt(activity.getString(R.string.conf_style), 0))
        }
        // The loop ended on the default style, so style 8 is chosen again before the margin is
        // switched on.
        styles.findViewById<View>(R.id.radio_style_none)!!.performClick()
        styles.findViewById<CheckBox>(R.id.checkbox_allow_margin)!!.performClick()
        assertTrue(prefs.getBoolean(activity.getString(R.string.conf_allow_margin), false))
        // Style 8 draws no text; the margin adds the frame size, 20 by default, on each side.
        val framed = activity.redraw { styles.dismiss() }
        assertEquals(plain + 2 * 20, framed.width)
    }

    @Test
    fun saveWritesTheProcessedJpegAndShareOpensTheChooser() {
        val activity = Host.opened(Host.jpeg("DCIM/a.jpg", tags = tags))
        activity.click(R.id.button_save)
        Host.dialog().findViewById<View>(R.id.radio_info_feed)!!.performClick()
        // Choosing the info-feed radio stores 5 as the default export index straight away; in this
        // dialog the negative button then starts the save.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.conf_default_export_index), 0))
        Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val saved = File(exported, "a.jpg")
        // Waiting for a decodable file, not just a non-empty one, avoids reading a half-written
        // JPEG.
        Host.waitFor { saved.length() > 0 && BitmapFactory.decodeFile(saved.path) != null }
        assertTrue(snackbar(activity)!!.endsWith("Photo Tools/a.jpg"))

        // "No info" saves the photo as it is; "No info, white border" adds the frame on each side.
        for ((radio, width) in listOf(R.id.radio_no_info to 600, R.id.radio_no_info_white to 600 + 2 * App.frameSize)) {
            activity.click(R.id.button_save)
            Host.dialog().findViewById<View>(radio)!!.performClick()
            Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            // Each export overwrites a.jpg, so the wait keys on the decoded width. That is 600 for
            // the plain export and 600 plus twice App.frameSize for the white border.
            Host.waitFor { saved.length() > 0 && BitmapFactory.decodeFile(saved.path)?.width == width }
        }

        activity.click(R.id.button_save)
        Host.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Host.waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared stream is served under the app's own authority, not the storage provider's.
        assertEquals("com.zalroria.sample_app", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        val shared = BitmapFactory.decodeFile(File(activity.cacheDir, "share/share.jpg").path)!!
        assertEquals(600 + 2 * App.frameSize, shared.width)
        // The frame is in the border colour, white by default.
        val corner = shared.getPixel(1, 1)
        // Requiring each channel above 240 rather than exactly 255 leaves room for JPEG error at
        // pixel (1, 1), inside the frame.
        assertTrue(intArrayOf(Color.red(corner), Color.green(corner), Color.blue(corner)).all { it > 240 })
    }

    @Test
    fun menuEditsCopiesDeletesAndManagesFolders() {
        val file = Host.jpeg("DCIM/a.jpg", tags = tags)
        val activity = Host.opened(file)
        val menu = activity.findViewById<MaterialToolbar>(R.id.main_menu).menu

        menu.performIdentifierAction(R.id.action_edit, 0)
        // Edit goes out as a chooser wrapping an ACTION_SEND, with the image first copied
        // byte-for-byte in length to share/edit.jpg.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(file.length(), File(activity.cacheDir, "share/edit.jpg").length())

        menu.performIdentifierAction(R.id.action_copy_tags, 0)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The copied line holds the maker in capitals, the model, a pipe, then focal 50/1 as 50mm,
        // F2.8, 0.004 s as SS.250 and ISO 200, then a pipe and the date with the day first.
        assertEquals("CANON EOS |  50mm F2.8 SS.250 ISO 200 | 03/05/2021", clip)

        menu.performIdentifierAction(R.id.action_folders, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag(FolderManage::class.qualifiedName) as FolderManage
        sheet.viewBinding.buttonAddAccessFolder.performClick()
        val tree = Host.tree(File(Host.root, "Pictures"))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // The tree picker's answer carries the read grant flag, as Android's picker returns it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals(listOf(tree), sheet.folderAdaptor.mDataset)
        sheet.viewBinding.buttonClearAccessFolder.performClick()
        assertTrue(activity.contentResolver.persistedUriPermissions.isEmpty())
        // The sheet comes back when Android recreates the screen, after a rotation for example.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A separate activity opens the sheet and is then recreated, to check that the fragment
        // manager brings the sheet back under the same tag.
        controller.get().findViewById<MaterialToolbar>(R.id.main_menu).menu.performIdentifierAction(R.id.action_folders, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag(FolderManage::class.qualifiedName) is FolderManage)

        menu.performIdentifierAction(R.id.action_delete, 0)
        // Confirming the deletion removes the file in the background, after which the preview is
        // cleared.
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { !file.exists() }
        assertNull(activity.preview())

        // A photo with no date is copied with the date left empty.
        val undated = Host.opened(Host.jpeg("DCIM/b.jpg"))
        undated.findViewById<MaterialToolbar>(R.id.main_menu).menu.performIdentifierAction(R.id.action_copy_tags, 0)
        // The clipboard is shared, so reading it through the first activity shows the undated
        // photo's copy.
        val line = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // With no tags written, every field is empty and only the separators and spaces remain.
        assertEquals("  |   ISO  | ", line)
    }

    @Test
    fun cropToolsSplitAndCutHalfCentreAndRefusePortrait() {
        val file = Host.jpeg("DCIM/a.jpg", tags = tags)
        val activity = start()
        activity.click(R.id.button_crop_tools)
        // Split asks for an image through a picker, which the next line answers with the 600x400
        // file.
        Host.dialog().findViewById<View>(R.id.button_split)!!.performClick()
        Host.answer(activity, Intent().setData(Host.document(file)))
        val left = File(exported, "aL.jpg")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.split_image_success) }
        assertEquals(300, BitmapFactory.decodeFile(left.path).width)
        // Pixel (150, 200) of the left half lies in the red half drawn by Host.jpeg; the threshold
        // of 200 allows for JPEG error.
        assertTrue(android.graphics.Color.red(BitmapFactory.decodeFile(left.path).getPixel(150, 200)) > 200)
        assertEquals("Canon", ExifInterface(File(exported, "aR.jpg").path).getAttribute(ExifInterface.TAG_MAKE))

        activity.click(R.id.button_crop_tools)
        Host.dialog().findViewById<View>(R.id.button_split_center_frame)!!.performClick()
        Host.answer(activity, Intent().setData(Host.document(file)))
        val centre = File(exported, "aC.jpg")
        Host.waitFor { centre.exists() && BitmapFactory.decodeFile(centre.path) != null }
        assertEquals(300, BitmapFactory.decodeFile(centre.path).width)
        assertEquals("200", ExifInterface(centre.path).getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY))

        val portrait = Host.jpeg("DCIM/p.jpg", 300, 500)
        activity.click(R.id.button_crop_tools)
        Host.dialog().findViewById<View>(R.id.button_split)!!.performClick()
        Host.answer(activity, Intent().setData(Host.document(portrait)))
        // A 300x500 portrait is refused with a toast, and no halves are written.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.only_support_landscape_image) }
        assertFalse(File(exported, "pL.jpg").exists())

        val added = Host.jpeg("DCIM/b.jpg")
        activity.click(R.id.button_crop_tools)
        Host.dialog().findViewById<View>(R.id.button_split)!!.performClick()
        Host.answer(activity, null, Activity.RESULT_CANCELED)
        activity.click(R.id.button_add)
        Host.answer(activity, Intent().setData(Host.document(added)))
        Host.waitFor { activity.preview() != null }
        // Only the add request's handler may act on this answer; a leftover callback from the
        // cancelled split would have produced bL.jpg.
        assertFalse(File(exported, "bL.jpg").exists())
    }
}
