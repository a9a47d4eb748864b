/*
 * Robolectric tests of the language list preference. Choosing an entry sets the app locales
 * through AppCompatDelegate, stores the entry's index as a string and shows the entry's name as
 * the summary. Reopening the screen shows the kept choice, and a missing or unknown index shows as
 * following the system. R here is the library's, so the keys and names come from it.
 */
package com.zalroria.sample_app.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.zalroria.sample_app.ui.SettingsActivity
import miveren.hlibs.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageSettingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val langKey = app.getString(R.string.conf_core_lang)

    @After
    fun followSystemAgain() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test
    fun languageListSetsTheAppLocalesAndShowsTheChoice() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .settings.apply { click(R.string.conf_core_screen_lang) }
        // Index 2 gives "vi", 1 gives "en-GB" and 0 gives empty tags, which means following the
        // system.
        for ((index, tags, name) in listOf(
            Triple(2, "vi", R.string.core_vietnamese),
            Triple(1, "en-GB", R.string.core_english),
            Triple(0, "", R.string.core_follow_system),
        )) {
            settings.choose(R.string.conf_core_lang, index)
            assertEquals(tags, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            assertEquals(app.getString(name), settings.pref<Preference>(langKey).summary)
            // The choice is kept as its index in string form, e.g. "2".
            assertEquals("$index", PreferenceManager.getDefaultSharedPreferences(app).getString(langKey, null))
        }
    }

    @Test
    fun languageSummaryShowsTheKeptChoiceWhenTheScreenOpens() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for ((kept, name) in listOf(
            null to R.string.core_follow_system,
            "1" to R.string.core_english,
            "2" to R.string.core_vietnamese,
            "9" to R.string.core_follow_system,
        )) {
            // A null value removes the key; "9" matches no entry, and both show as following the
            // system.
            prefs.edit().putString(langKey, kept).commit()
            // Reopens the language sub-screen so the summary is read again from preferences.
            activity.settings.click(R.string.conf_core_screen_lang)
            assertEquals("kept $kept", app.getString(name), activity.settings.pref<Preference>(langKey).summary)
            // Going back leaves the sub-screen, so the next click opens it afresh.
            activity.onBackPressed()
        }
    }
}
