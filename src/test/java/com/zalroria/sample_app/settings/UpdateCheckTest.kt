package com.zalroria.sample_app.settings

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** MainActivity's update check at start, against a feed on this machine (installed versionCode 114). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val temp = TemporaryFolder()

    /** Starts main with the update feed at a file holding text (no file when text is null). */
    private fun startWithFeed(text: String?): MainActivity {
        val feed = File(temp.root, "feed-${System.nanoTime()}.json")
        text?.let { feed.writeText(it) }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("update_url", feed.toURI().toString()).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun snackbar(main: MainActivity) = main.findViewById<ViewGroup>(R.id.main).children
        .filterIsInstance<Snackbar.SnackbarLayout>().firstOrNull()

    @Test
    fun newerVersionIsNamedAndItsActionOpensTheStorePage() {
        val main = startWithFeed("""{"versionCode":115,"versionName":"1.1.115_release"}""")
        Host.waitFor { snackbar(main) != null }
        val bar = snackbar(main)!!
        val text = bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertTrue(text, text.contains("(1.1.115_release)"))
        bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=${main.packageName}"), store.data)
    }

    @Test
    fun nothingShowsWhenTheFeedIsNotNewerOrCannotBeRead() {
        for (feed in listOf(
            """{"versionCode":114,"versionName":"same"}""",
            """{"versionCode":113,"versionName":"older"}""",
            """{"versionName":"no code"}""",
            "not json",
            null,
        )) {
            val main = startWithFeed(feed)
            repeat(20) { idleMain(); Thread.sleep(50) }
            assertNull("feed $feed", snackbar(main))
        }
    }
}
