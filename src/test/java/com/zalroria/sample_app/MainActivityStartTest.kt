/*
 * Checks MainActivity before any image is open. The toolbar menu has seven items, with edit and
 * delete hidden and settings shown. The five action buttons are visible, save is disabled and the
 * clean button is gone.
 */
package com.zalroria.sample_app

import android.view.View
import com.zalroria.sample_app.ui.MainActivity
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsWithLayoutMenuAndButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = activity.findViewById<MaterialToolbar>(R.id.main_menu).menu
        assertEquals(7, menu.size())
        assertFalse(menu.findItem(R.id.action_edit).isVisible)
        assertFalse(menu.findItem(R.id.action_delete).isVisible)
        assertTrue(menu.findItem(R.id.action_settings).isVisible)
        for (id in intArrayOf(R.id.button_add, R.id.button_crop_tools, R.id.button_style, R.id.button_gallery, R.id.button_folder_tools)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        // Save turns on once an image has loaded, as the picked-image test in MainScreenTest
        // asserts.
        assertFalse(activity.findViewById<View>(R.id.button_save).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_clean).visibility)
    }
}
