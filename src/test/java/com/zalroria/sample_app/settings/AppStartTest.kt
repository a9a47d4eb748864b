/*
 * Robolectric tests that run App.onCreate again on the running app after setting what it reads:
 * the crash-report switch, security provider order and saved login and display settings. Each test
 * runs under AppStateRule.
 */
package com.zalroria.sample_app.settings

import androidx.preference.PreferenceManager
import com.zalroria.sample_app.App
import org.acra.ACRA
import org.acra.reporter.ErrorReporterImpl
import org.acra.util.StubCreator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security

/** App.onCreate run again on Robolectric's App after the test sets what it reads. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val appState = AppStateRule()

    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /** Takes ACRA back to its state before any init: the stub reporter, the crash handler released. */
    private fun stopAcra() {
        (ACRA.errorReporter as? ErrorReporterImpl)?.unregister()
        // Reflection replaces ACRA's static errorReporter with a stub, so isInitialised reads
        // false until onCreate initialises ACRA again.
        ACRA::class.java.getDeclaredField("errorReporter").apply { isAccessible = true }
            .set(null, StubCreator.createErrorReporterStub())
    }

    @Test
    fun crashReportsStartUnlessTheBugReportSwitchIsOff() {
        val key = app.getString(miveren.hlibs.R.string.conf_acra_report)
        // When the switch is off nothing starts; when the key is missing reports start, so the
        // default counts as on.
        for ((switch, started) in listOf(false to false, null to true)) {
            prefs.edit().apply { if (switch == null) remove(key) else putBoolean(key, switch) }.commit()
            // Resetting before each run means isInitialised reflects only the onCreate that
            // follows.
            stopAcra()
            app.onCreate()
            assertEquals("switch $switch", started, ACRA.isInitialised)
        }
    }

    @Test
    fun startPutsConscryptFirstAndLoadsItsSettings() {
        // The provider is removed first, so the check shows that onCreate inserts it at position
        // 0.
        Security.removeProvider("Conscrypt")
        prefs.edit().putString("tokenLogin", "token").putBoolean("requestFullscreen", true)
            .putInt("pageItems", 25).commit()
        app.onCreate()
        assertEquals("Conscrypt", Security.getProviders()[0].name)
        // onCreate copies the three preferences into App's statics.
        assertEquals(listOf<Any>("token", true, 25), listOf(App.tokenLogin, App.requestFullscreen, App.pageItems))
    }
}
