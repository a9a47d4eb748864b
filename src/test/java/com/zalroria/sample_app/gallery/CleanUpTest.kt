/*
 * Robolectric tests of the main screen's clean button: which folders it cleans, what it deletes
 * and what it reports. Each test clears the gallery statics and preferences and registers storage
 * through Host.storage(). It then switches the cleanup button on in preferences before it builds
 * MainActivity, and drives the dialogs the app opens. Folders join the clean list either through
 * the long-press sheet's folder picker or directly through ConfigManage. The tests check the count
 * in the confirmation prompt, the files left on disk and the snackbar text.
 */
package com.zalroria.sample_app.gallery

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.Dialogs.CleanFolderManage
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CleanUpTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The reset runs before storage is registered, so no gallery globals or preferences from
        // an earlier test reach this one; teardown resets again.
        resetGalleryState()
        Host.storage()
    }

    @After
    fun tearDown() = resetGalleryState()

    private fun mainWithCleanButton(): MainActivity {
        // commit writes synchronously, so the switch is stored before MainActivity reads it during
        // setup; the first test relies on this when it expects the button to be VISIBLE.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.conf_allow_cleanup_button), true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Idles the main looper first so the posted snackbar is shown before its text is read from the
     * Material snackbar text view.
     */
    private fun snackbar(main: MainActivity) =
        shadowOf(Looper.getMainLooper()).idle().let { main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString() }

    @Test
    fun cleanButtonDeletesTheImagesOfAFolderAddedThroughItsLongPress() {
        val folder = File(Host.root, "DCIM/Screenshots")
        // a.jpg is the only image here and note.txt must survive, so the prompt counts 1 file and
        // the folder ends with just note.txt.
        Host.jpeg("DCIM/Screenshots/a.jpg")
        File(folder, "note.txt").writeText("keep")
        val main = mainWithCleanButton()
        val clean = main.findViewById<View>(R.id.button_clean)
        assertEquals(View.VISIBLE, clean.visibility)

        clean.performLongClick()
        // Idling commits the long-press sheet's fragment transaction so the sheet can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.supportFragmentManager.findFragmentByTag(CleanFolderManage::class.qualifiedName) as CleanFolderManage
        sheet.dialog!!.findViewById<View>(R.id.button_add_access_folder).performClick()
        // The tree URI is handed back as the picker's result, and the intent the app had started
        // is returned for the check below.
        val picker = Host.answer(main, Intent().setData(Host.tree(folder)))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val listed = sheet.dialog!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Idles so the recycler lays out the row of the folder just added.
        shadowOf(Looper.getMainLooper()).idle()
        // The row shows the tree URI's path, not the file path on disk.
        assertEquals("/tree/primary:DCIM/Screenshots", listed.getChildAt(0).findViewById<TextView>(miveren.hlibs.R.id.textView).text.toString())
        // Dismissing the sheet first makes the confirmation the latest dialog for message().
        sheet.dismiss()

        clean.performClick()
        assertEquals("Do you want to delete 1 files?", message())
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("note.txt"), folder.list()!!.toList())
        assertEquals("Files cleaned up", snackbar(main))
    }

    /**
     * Reads the message text of the dialog that Host.dialog() returns.
     */
    private fun message() = Host.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** A clean folder as the clean-folder dialog keeps it: granted, stored as its tree's path. */
    private fun cleanFolder(path: String): File = File(Host.root, path).also {
        // Stores the granted tree URI's path, the same form the first test sees listed in the
        // sheet.
        ConfigManage(app).addCleanFolder(Host.grant(it).path!!)
    }

    /**
     * Walks the folder recursively and keeps only files, as sorted relative paths, so "sub/h.jpg"
     * is counted while the directory "dir.jpg" is not.
     */
    private fun files(folder: File) = folder.walk().filter { it.isFile }.map { it.relativeTo(folder).path }.sorted().toList()

    @Test
    fun cleanUpTakesTheImagesDirectlyInsideEachCleanFolderButCovers() {
        val shots = cleanFolder("DCIM/Shots")
        val temp = cleanFolder("Pictures/Temp")
        // Image extensions match in any letter case; these six plus t.jpg in the second folder
        // make 7.
        val taken = listOf("a.jpg", "b.JPEG", "c.Png", "d.bmp", "e.dng", "f.webp")
        // Files named cover in any case and extension, non-image types, and an image inside a
        // subfolder must all be left.
        val left = listOf("cover.jpg", "Cover.PNG", "cover.jpeg", "g.gif", "note.txt", "sub/h.jpg")
        (taken + left).forEach { File(shots, it).apply { parentFile!!.mkdirs() }.writeText("x") }
        // A directory whose name looks like an image must be neither counted nor deleted.
        File(shots, "dir.jpg").mkdir()
        File(temp, "t.jpg").writeText("x")
        val main = mainWithCleanButton()
        val clean = main.findViewById<View>(R.id.button_clean)

        clean.performClick()
        // 6 images in shots plus 1 in temp gives 7.
        assertEquals("Do you want to delete 7 files?", message())
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(left.sorted(), files(shots))
        assertEquals(emptyList<String>(), files(temp))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the first snackbar's time ends
        clean.performClick()
        // Both folders now hold no images, so the second tap shows this snackbar instead of a
        // prompt.
        assertEquals("No files found", snackbar(main))
    }

    @Test
    fun cleanFolderListKeepsEachFolderOnceAndGivesOnlyTheGrantedOnes() {
        val config = ConfigManage(app)
        val shots = Host.grant(File(Host.root, "DCIM/Shots"))
        // Built as a tree URI but never granted, so it has no persisted permission.
        val gone = Host.tree(File(Host.root, "DCIM/Gone"))
        // Granted but never added to the clean list, so it must not be returned.
        Host.grant(File(Host.root, "Pictures"))
        // shots is added twice to check that the stored list drops the duplicate.
        for (folder in listOf(shots, gone, shots)) config.addCleanFolder(folder.path!!)
        // A fresh ConfigManage reads back the persisted list, in first-added order and without the
        // repeat.
        assertEquals(listOf(shots.path, gone.path), ConfigManage(app).getCleanFolders().toList())
        // The URI list keeps only folders that still hold a grant, so gone is dropped and Pictures
        // is not added.
        assertEquals(listOf(shots), config.getCleanFolderUris())
    }
}
