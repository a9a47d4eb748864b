/*
 * Tests the album screens: GalleryActivity lists the albums under a granted tree, ListViewActivity
 * lists an album's photos, and the chosen photo comes back to MainActivity. Photos are built with
 * Host.jpeg under DCIM/Camera, the tree is granted with Host.grant, and the helpers step through
 * the started activities, the rows, the toolbar menu and each row's context menu. Sorting, tag
 * filtering, the remembered album, sharing, deleting, editing tags, splitting and moving are each
 * checked through what the rows, dialogs and files show. Gallery state is reset before and after
 * each test.
 */
package com.zalroria.sample_app.gallery

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.GalleryActivity
import com.zalroria.sample_app.ui.ListViewActivity
import com.zalroria.sample_app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp") // tall enough to lay out every row
class AlbumListTest {
    /**
     * Empty values are dropped, so a photo built with "" for date or description has no such tag.
     */
    private fun dated(name: String, date: String, desc: String = "") = Host.jpeg(
        "DCIM/Camera/$name",
        tags = mapOf(ExifInterface.TAG_DATETIME to date, ExifInterface.TAG_IMAGE_DESCRIPTION to desc).filterValues { it != "" })

    private val camera get() = File(Host.root, "DCIM/Camera")

    private fun toolbar(list: ListViewActivity) = list.findViewById<MaterialToolbar>(R.id.toolbar)

    @Before
    fun setUp() {
        // Reset before Host.storage() as well as after the test, so each test starts with no
        // remembered gallery state.
        resetGalleryState()
        Host.storage()
    }

    @After
    fun tearDown() = resetGalleryState()

    @Test
    fun albumListsPhotosNewestFirstAndOpensTheTappedOneOnTheMainScreen() {
        // The 2021 photo has tags, and the 2023 photo has none.
        dated("a.jpg", "2021:05:01 10:00:00", "sun;sea;")
        dated("b.jpg", "2023:01:01 09:00:00")
        Host.grant(File(Host.root, "DCIM"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_gallery).performClick()
        val gallery = startedFrom<GalleryActivity>(main)
        rows(gallery, 1)[0].performClick()
        val list = startedFrom<ListViewActivity>(gallery)

        assertEquals("Camera", toolbar(list).title)
        val photos = rows(list, 2)
        // The newer 2023 photo comes first with no tags; the older one shows its entries separated
        // by spaces.
        assertEquals(listOf("", "sun sea "), photos.map { it.text(R.id.textView2) })
        photos[1].performClick()
        returnResult(list, gallery)
        returnResult(gallery, main)
        val preview = main.findViewById<ImageView>(R.id.preview_image_view)
        // The preview loads after the results are passed back, so the test waits for a drawable
        // before reading the tags.
        Host.waitFor { preview.drawable != null }
        assertEquals("sun sea ", main.findViewById<TextView>(R.id.image_tags).text.toString())
    }

    @Test
    fun photosSortNewestFirstByExifDateAndUndatedLast() {
        dated("a.jpg", "2021:05:01 10:00:00", "a")
        dated("b.jpg", "", "b")
        dated("c.jpg", "2023:01:01 09:00:00", "c")
        dated("d.jpg", "2023:01:01 21:00:00", "d")
        WatchedStorage.register()
        val list = openAlbum(Host.grant(File(Host.root, "DCIM")), "DCIM/Camera")
        // Order by date and time, newest first: the two 2023 photos by hour, then 2021, then the
        // photo with no date last.
        assertEquals(listOf("d", "c", "a", "b"), rows(list, 4).map { it.text(R.id.textView2) })
        // Each photo read for its EXIF is closed again (the thumbnails' reads close when done).
        Host.waitFor { WatchedStorage.opened.none { it.fileDescriptor.valid() } }
    }

    @Test
    fun tagsMenuFiltersByATagOrUntaggedAndClearShowsAll() {
        // Tags come from each ";"-separated entry: a has sun and sea, b sea, c none, d sun and
        // sky.
        dated("a.jpg", "", "sun;sea;")
        dated("b.jpg", "", "sea;")
        dated("c.jpg", "", "")
        // The entry after "sun;" begins with a space, yet it still filters as "sky", while the row
        // shows the raw text.
        dated("d.jpg", "", "sun; sky")
        WatchedStorage.register()
        val list = openAlbum(Host.grant(File(Host.root, "DCIM")), "DCIM/Camera")
        rows(list, 4)
        fun chips(): List<Chip> {
            toolbar(list).menu.performIdentifierAction(R.id.action_tags, 0)
            return Host.dialog().findViewById<ChipGroup>(R.id.chipGroup)!!.children.map { it as Chip }.toList()
        }
        fun pick(tag: String, count: Int) = chips().first { it.text == tag }.performClick().let { rows(list, count) }
        // "Untags" leads the chips, then each tag in the order it is first met across the photos.
        assertEquals(listOf("Untags", "sun", "sea", "sky"), chips().map { it.text.toString() })
        // While the reload reads the photos, the list keeps the rows it shows.
        WatchedStorage.hold("openFile") { chips().first { it.text == "sea" }.performClick() }
        // While file reads are held, the adapter still holds the four rows shown before the
        // filter.
        assertEquals(4, list.albumAdaptor.itemCount)
        WatchedStorage.release()
        assertEquals(listOf("sun sea ", "sea "), rows(list, 2).map { it.text(R.id.textView2) })
        assertEquals(listOf(""), pick("Untags", 1).map { it.text(R.id.textView2) })
        // Filtering by "sky" finds only d, whose row shows the untouched "sun  sky".
        assertEquals(listOf("sun  sky"), pick("sky", 1).map { it.text(R.id.textView2) })
        chips()
        // The positive button of the tags dialog clears the filter, bringing back all four rows.
        Host.press(AlertDialog.BUTTON_POSITIVE)
        rows(list, 4)
    }

    @Test
    fun galleryReopensTheRememberedAlbumUntilTheUpButtonForgetsIt() {
        Host.jpeg("DCIM/Camera/a.jpg")
        val tree = Host.grant(File(Host.root, "DCIM"))
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        rows(gallery, 1)[0].performClick()
        val list = startedFrom<ListViewActivity>(gallery)
        val reopened = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // A new gallery goes straight to the remembered album by starting ListViewActivity with
        // its URI in the "album" extra.
        val again = shadowOf(reopened).nextStartedActivityForResult.intent
        assertEquals(album(tree, "DCIM/Camera"), again.getParcelableExtra("album", Uri::class.java))

        // The toolbar's first ImageButton is taken as its up button; pressing it closes the list.
        toolbar(list).children.filterIsInstance<ImageButton>().first().performClick()
        assertTrue(list.isFinishing)
        val third = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // After the up button, a fresh gallery starts nothing.
        assertNull(shadowOf(third).nextStartedActivityForResult)
    }

    @Test
    fun longPressSharesOrDeletesThePhoto() {
        Host.jpeg("DCIM/Camera/a.jpg")
        Host.jpeg("DCIM/Camera/b.jpg")
        val tree = Host.grant(File(Host.root, "DCIM"))
        val list = openAlbum(tree, "DCIM/Camera")
        // "Open" sends a chooser wrapping ACTION_SEND whose stream is the photo's document URI
        // under the granted tree.
        contextMenu(rows(list, 2)[0], "Open")
        val chooser = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val a = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/Camera/a.jpg")
        assertEquals(a, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        contextMenu(rows(list, 2)[1], "Delete")
        Host.press(AlertDialog.BUTTON_POSITIVE)
        // Deleting the second row after confirmation leaves only a.jpg in the folder.
        assertEquals(listOf("a.jpg"), camera.list()!!.toList())
        rows(list, 1)
    }

    @Test
    fun longPressEditsTheDescriptionTags() {
        dated("a.jpg", "", "sun;")
        val list = openAlbum(Host.grant(File(Host.root, "DCIM")), "DCIM/Camera")
        contextMenu(rows(list, 1)[0], "Edit tags")
        val desc = Host.dialog().findViewById<TextInputEditText>(R.id.text_desc)!!
        assertEquals("sun;", desc.text.toString())
        // The text is written with ";"-ended entries, so the row then shows each one followed by a
        // space.
        desc.setText("sun;sea;")
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("sun;sea;", ExifInterface(File(camera, "a.jpg").path).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        assertEquals("sun sea ", rows(list, 1)[0].text(R.id.textView2))
    }

    @Test
    fun longPressSplitsThePhotoInHalvesOrCutsItsHalfCentre() {
        Host.jpeg("DCIM/Camera/a.jpg", 200, 100)
        val list = openAlbum(Host.grant(File(Host.root, "DCIM")), "DCIM/Camera")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Tools")
        fun colours(name: String): List<Int> {
            val image = BitmapFactory.decodeFile(File(saved, name).path)
            assertEquals(listOf(100, 100), listOf(image.width, image.height))
            // Each output is 100x100; x=5 and x=94 at mid height are taken as red or blue by which
            // channel is larger.
            return listOf(image.getPixel(5, 50), image.getPixel(94, 50)).map { if (Color.red(it) > Color.blue(it)) Color.RED else Color.BLUE }
        }
        contextMenu(rows(list, 1)[0], "Split half frame")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Image split" }
        // The 200-wide image splits into two 100-wide halves: the left all red, the right all
        // blue.
        assertEquals(listOf(Color.RED, Color.RED), colours("aL.jpg"))
        assertEquals(listOf(Color.BLUE, Color.BLUE), colours("aR.jpg"))
        contextMenu(rows(list, 1)[0], "Half center frame")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Half center frame exported" }
        // The centre cut spans x 50 to 149 of the source, so x=5 falls at 55 in the red half and
        // x=94 at 144 in the blue half.
        assertEquals(listOf(Color.RED, Color.BLUE), colours("aC.jpg"))
    }

    @Test
    fun moveSendsEveryListedPhotoToThePickedFolderSkippingNamesThere() {
        // The bytes of each source are kept to compare with the moved copies.
        val moved = listOf("a.jpg", "b.jpg", "c.jpg").associateWith { Host.jpeg("DCIM/Camera/$it").readBytes() }
        // A different, 10x10 file already named b.jpg in the target folder.
        val kept = Host.jpeg("DCIM/Keep/b.jpg", 10, 10).readBytes()
        val list = openAlbum(Host.grant(File(Host.root, "DCIM")), "DCIM/Camera")
        rows(list, 3)
        toolbar(list).menu.performIdentifierAction(R.id.action_move, 0)
        val picker = Host.answer(list, Intent().setData(Host.tree(File(Host.root, "DCIM/Keep"))))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // The move runs only after the confirmation's positive button.
        Host.press(AlertDialog.BUTTON_POSITIVE)
        rows(list, 1)
        // Two files move; b.jpg already exists in the target, so it stays in the album and is
        // counted apart.
        assertEquals("2 files moved! 1 exist", list.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals(listOf("b.jpg"), camera.list()!!.toList())
        val keep = File(Host.root, "DCIM/Keep")
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), keep.list()!!.sorted())
        // The existing b.jpg is not overwritten, and a moved file keeps its bytes unchanged.
        assertArrayEquals(kept, File(keep, "b.jpg").readBytes())
        assertArrayEquals(moved["a.jpg"], File(keep, "a.jpg").readBytes())
    }
}
