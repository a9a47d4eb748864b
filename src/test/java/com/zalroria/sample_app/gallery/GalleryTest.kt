/*
 * Robolectric tests of the gallery screen with native graphics: how it gets a folder, which albums
 * it lists from granted trees, filtering and clearing through the folders dialog, and rescanning
 * on pull-down. Each test seeds JPEGs under Host.root and grants trees. It then builds
 * GalleryActivity directly or through MainActivity, and reads the album cards with rows(), which
 * waits for the background load. A card reads "(count)name", where count is the number of images
 * directly in that folder, and folders with no direct images give no card.
 */
package com.zalroria.sample_app.gallery

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.GalleryActivity
import com.zalroria.sample_app.ui.ListViewActivity
import com.zalroria.sample_app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    /** A granted folder made the export folder, as the settings keep it (its tree's path). */
    private fun grantExport(path: String): Uri = Host.grant(File(Host.root, path)).also { App.defaultSaveFolder = it.path!! }

    private fun toolbar(gallery: GalleryActivity) = gallery.findViewById<MaterialToolbar>(R.id.toolbar)

    @Before
    fun setUp() {
        resetGalleryState()
        Host.storage()
    }

    @After
    fun tearDown() = resetGalleryState()

    @Test
    fun galleryAsksForAFolderShowsItsAlbumsAndOpensOne() {
        Host.jpeg("DCIM/Camera/a.jpg")
        Host.jpeg("DCIM/Camera/b.jpg")
        // Sketch and Deep sit two levels below DCIM, and Art and Zoo hold no images themselves.
        Host.jpeg("DCIM/Art/Sketch/c.jpg")
        Host.jpeg("DCIM/Zoo/Deep/d.jpg")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_gallery).performClick()
        val gallery = startedFrom<GalleryActivity>(main)

        // Presses the negative button of the dialog the gallery shows first; the test then expects
        // a tree picker to have been started.
        Host.press(AlertDialog.BUTTON_NEGATIVE)
        val dcim = Host.tree(File(Host.root, "DCIM"))
        val picker = Host.answer(gallery, Intent().setData(dcim))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)

        val cards = rows(gallery, 3) // breadth first: the folders below DCIM, then theirs
        assertEquals(listOf("(2)Camera", "(1)Sketch", "(1)Deep"), cards.map { it.text(R.id.textView) })
        cards[0].performClick()
        val camera = album(dcim, "DCIM/Camera")
        val prefs = PreferenceManager.getDefaultSharedPreferences(gallery)
        // Tapping a card stores the album's children URI under conf_cache_select, the same value
        // SwipeTest writes by hand.
        assertEquals(camera.toString(), prefs.getString(gallery.getString(R.string.conf_cache_select), null))
        val list = shadowOf(gallery).nextStartedActivityForResult.intent
        assertEquals(ListViewActivity::class.java.name, list.component!!.className)
        // The album list is started for a result, with the album URI in the "album" extra.
        assertEquals(camera, list.getParcelableExtra("album", Uri::class.java))
    }

    @Test
    fun everyGrantedTreeButTheExportFolderGivesAlbumsNamedAfterTheirFolder() {
        Host.jpeg("DCIM/Camera/a.jpg")
        Host.jpeg("DCIM/Camera/b.jpg")
        Host.jpeg("Pictures/2023/Trip/c.jpg")
        Host.jpeg("Export/e.jpg")
        Host.jpeg("Export/Old/f.jpg")
        val dcim = Host.grant(File(Host.root, "DCIM"))
        // Export's own images, including the subfolder Old, must produce no cards.
        grantExport("Export")
        // Pictures/2023 holds no image, so only Trip appears from this tree.
        Host.grant(File(Host.root, "Pictures"))
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(listOf("(2)Camera", "(1)Trip"), rows(gallery, 2).map { it.text(R.id.textView) })
        // A card's image is its album's first image, as a document URI under the tree it came
        // from.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(dcim, "primary:DCIM/Camera/a.jpg"), gallery.albumAdaptor.mDataset[0].image)
    }

    @Test
    fun foldersDialogFiltersByParentFolderAndClearKeepsOnlyTheExportGrant() {
        Host.jpeg("DCIM/Camera/a.jpg")
        Host.jpeg("DCIM/2023/Trip/b.jpg")
        Host.jpeg("DCIM/2023/Hike/c.jpg")
        Host.grant(File(Host.root, "DCIM"))
        val export = grantExport("Export")
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // Waits for the three unfiltered cards: Camera, Trip and Hike.
        rows(gallery, 3)
        fun chips(): List<Chip> {
            // Opens the folders dialog from the toolbar menu each time and reads the chips from
            // the latest dialog.
            toolbar(gallery).menu.performIdentifierAction(R.id.action_folders, 0)
            return Host.dialog().findViewById<ChipGroup>(R.id.chipGroup)!!.children.map { it as Chip }.toList()
        }
        // The chips are the albums' parent folders: DCIM for Camera and 2023 for Trip and Hike.
        assertEquals(listOf("DCIM", "2023"), chips().map { it.text.toString() })
        chips().first { it.text == "2023" }.performClick()
        // The filter keeps only the albums under 2023.
        assertEquals(listOf("(1)Hike", "(1)Trip"), rows(gallery, 2).map { it.text(R.id.textView) })

        // Reopens the dialog so that the positive button pressed next is the dialog's own.
        chips()
        Host.press(AlertDialog.BUTTON_POSITIVE)
        // Clearing releases every persisted grant except the export folder's.
        assertEquals(listOf(export), gallery.contentResolver.persistedUriPermissions.map { it.uri })
        // With no trees left to scan, the list becomes empty.
        rows(gallery, 0)
    }

    @Test
    fun pullingDownRescansAfterConfirmation() {
        // The watched provider lets the rescan's background query be paused.
        WatchedStorage.register()
        Host.jpeg("DCIM/Camera/a.jpg")
        Host.grant(File(Host.root, "DCIM"))
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        rows(gallery, 1)
        // Added after the first load, so it can appear only after a rescan.
        Host.jpeg("DCIM/New/n.jpg")
        // The pull itself is SwipeRefreshLayout's (its spinner animation does not run here): it
        // ends by calling the listener the app set.
        val refresh = gallery.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Reads the private listener field by reflection, because no public getter exists.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("Rescan media", Host.dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The list keeps the albums it shows until the rescan hands it the new ones.
        WatchedStorage.hold("query") { Host.press(AlertDialog.BUTTON_POSITIVE) }
        // Checked while the query is paused: the single old card is still shown.
        assertEquals(1, gallery.albumAdaptor.itemCount)
        // Releasing lets the rescan finish, and the list then shows both albums.
        WatchedStorage.release()
        assertEquals(listOf("(1)Camera", "(1)New"), rows(gallery, 2).map { it.text(R.id.textView) })
    }
}
