/*
 * Robolectric test of the settings' about screen. Each link entry starts a view intent for its
 * page. The mail entry starts a chooser that wraps a sendto intent with the package name in its
 * subject. The version entry's summary starts with the installed version name and contains the
 * long version code in parentheses followed by a dash.
 */
package com.zalroria.sample_app.settings

import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import com.zalroria.sample_app.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutSettingTest {
    @Test
    fun aboutButtonsOpenTheMakersPagesAndTheVersionShows() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opens the about sub-screen first so that its entries can be clicked.
        val settings = activity.settings.apply { click("st_about") }
        fun opened(key: String): Intent {
            settings.click(key)
            // nextStartedActivity consumes each start, so every key is checked against its own
            // intent.
            return shadowOf(activity).nextStartedActivity
        }
        for ((key, page) in listOf(
            "st_send_telegram" to "tg://resolve?domain=example_user",
            "st_open_twitter" to "https://twitter.com/example_apps",
            "st_open_instagram" to "https://www.instagram.com/example_apps/",
        )) {
            val intent = opened(key)
            // The key is the assertion message, so a failure names the entry that went wrong.
            assertEquals(key, Intent.ACTION_VIEW, intent.action)
            assertEquals(key, Uri.parse(page), intent.data)
        }
        val chooser = opened("st_send_email")
        // The mail intent travels as the chooser's EXTRA_INTENT.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.data)
        assertEquals("Feedback ${activity.packageName}", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val version = settings.pref<Preference>("st_version").summary.toString()
        assertTrue(version, version.startsWith(installed.versionName!!))
        // For example, a version code of 12 must show as "(12-".
        assertTrue(version, version.contains("(${installed.longVersionCode}-"))
    }
}
