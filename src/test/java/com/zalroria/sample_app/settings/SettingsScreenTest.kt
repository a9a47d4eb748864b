package com.zalroria.sample_app.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.ImageButton
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.google.android.material.appbar.MaterialToolbar
import com.zalroria.sample_app.App
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.Dialogs.CleanFolderManage
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val appState = AppStateRule()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM")

    private fun startSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun focalModesStayExclusiveAndOneIsAlwaysOn() {
        App.usingFFFocal = false
        App.usingCropFocal = false
        App.usingOldFocal = false
        val settings = startSettings().settings
        val keys = listOf(R.string.conf_using_ff_focal, R.string.conf_using_crop_focal, R.string.conf_using_old_focal)
        fun modes() = listOf(App.usingFFFocal, App.usingCropFocal, App.usingOldFocal)
        fun assertModes(ff: Boolean, crop: Boolean, old: Boolean) {
            assertEquals(listOf(ff, crop, old), modes())
            assertEquals(modes(), keys.map { settings.pref<SwitchPreference>(it).isChecked })
            assertEquals(modes(), keys.map { prefs.getBoolean(app.getString(it), false) })
        }
        assertModes(true, false, false) // none on: FF is turned on
        settings.click(R.string.conf_using_crop_focal)
        assertModes(false, true, false)
        settings.click(R.string.conf_using_old_focal)
        assertModes(false, false, true)
        settings.click(R.string.conf_using_ff_focal)
        assertModes(true, false, false)
    }

    @Test
    fun backgroundAndFrameSizeFollowTheirSettings() {
        val settings = startSettings().settings
        for ((index, value) in listOf(1 to "2", 2 to "3")) {
            settings.choose(R.string.conf_background_color, index)
            assertEquals(value, App.backgroundColor)
        }
        for ((typed, size) in listOf("35" to 35, " 40 " to 40, "abc" to 20, "" to 20)) {
            settings.type(R.string.conf_frame_size, typed)
            assertEquals("frame size '$typed'", size, App.frameSize)
        }
    }

    @Test
    fun exportFolderIsPickedAndShownAndACancelKeepsIt() {
        val activity = startSettings()
        val export = activity.settings.pref<Preference>(R.string.conf_default_export)
        export.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val chosen = Intent().setData(tree)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen)
        idleMain()
        for (shown in listOf(export.summary, App.defaultSaveFolder, prefs.getString(export.key, null))) {
            assertEquals("/tree/primary:DCIM", shown)
        }
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })

        export.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idleMain()
        for (shown in listOf(export.summary, App.defaultSaveFolder, prefs.getString(export.key, null))) {
            assertEquals("/tree/primary:DCIM", shown)
        }
    }

    @Test
    fun cleanFoldersEntryOpensTheCleanFolderDialogAndItOutlivesARotation() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().settings.click(R.string.conf_select_folder_clean)
        val dialog = controller.get().supportFragmentManager.findFragmentByTag(CleanFolderManage::class.qualifiedName)
        assertTrue((dialog as CleanFolderManage).dialog!!.isShowing)
        controller.recreate()
        val restored = controller.get().supportFragmentManager.findFragmentByTag(CleanFolderManage::class.qualifiedName)
        assertTrue((restored as CleanFolderManage).dialog!!.isShowing)
    }

    @Test
    fun cleanUpSwitchTurnedOffReleasesTheCleanFolderGrants() {
        val exportTree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures")
        for (uri in listOf(tree, exportTree)) {
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ConfigManage(app).addCleanFolder(tree.path!!)
        prefs.edit().putBoolean(app.getString(R.string.conf_allow_cleanup_button), true).commit()

        startSettings().settings.click(R.string.conf_allow_cleanup_button)

        assertFalse(prefs.getBoolean(app.getString(R.string.conf_allow_cleanup_button), true))
        assertEquals(listOf(exportTree), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertTrue(ConfigManage(app).getCleanFolders().isEmpty())
    }

    @Test
    fun toolbarAndSystemBackLeaveTheNestedScreenFirstThenTheSettings() {
        val toolbarBack = { activity: SettingsActivity ->
            activity.findViewById<MaterialToolbar>(R.id.toolbar).children
                .filterIsInstance<ImageButton>().first().performClick()
        }
        val systemBack = { activity: SettingsActivity ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        for (back in listOf(toolbarBack, systemBack)) {
            val activity = startSettings()
            activity.settings.click("st_about")
            assertEquals("st_about", activity.settings.preferenceScreen.key)
            back(activity)
            assertNotNull(activity.settings.findPreference<Preference>("st_about")) // the top screen again
            assertFalse(activity.isFinishing)
            back(activity)
            assertTrue(activity.isFinishing)
        }
    }
}
