/*
 * Sets up the app process and holds its shared settings. On start it puts Conscrypt first among
 * security providers, copies a few saved preferences into companion fields, and, unless the user
 * has turned it off, starts ACRA crash reporting that shows a toast and posts JSON reports over
 * HTTP. The companion fields are process-wide mutable state that other code can read and write.
 * loadConfig fills three of them, and the rest start at the values given here.
 */
package com.zalroria.sample_app

import android.content.Context
import android.net.Uri
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import java.security.Security
import java.util.LinkedHashSet
import org.acra.config.httpSender
import org.acra.config.toast
import org.acra.data.StringFormat
import org.acra.ktx.initAcra
import org.acra.sender.HttpSender
import org.conscrypt.Conscrypt

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        // Position 1 makes Conscrypt the most preferred provider, so later security lookups such
        // as TLS pick it before the platform defaults.
        Security.insertProviderAt(Conscrypt.newProvider(), 1)

        // Runs before ACRA is set up, so the saved token, fullscreen flag and page size are in
        // place early in start-up.
        loadConfig(this)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The default of true means reporting is on until the user has saved the preference as
        // false.
        if (sharedPreferences.getBoolean(getString(miveren.hlibs.R.string.conf_acra_report), true)) {
            initAcra {
                //core configuration:
                buildConfigClass = BuildConfig::class.java
                reportFormat = StringFormat.JSON

                toast {
                    // The message is a format string whose argument is the app name.
                    text = getString(miveren.hlibs.R.string.an_error_when_running, getString(R.string.app_name))
                }

                httpSender {
                    uri = "https://acra.reports.example/"
                    httpMethod = HttpSender.Method.POST
                }
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installing here, before onCreate, loads the secondary dex files before any class in them
        // is needed.
        MultiDex.install(this)
    }

    companion object {

        var tokenLogin = ""

        var style: Int = 1

        var saveOptions: Int = 0

        var requestFullscreen = false

        var pageItems = 10

        var showDate = true

        var showFullDate = false

        var showMake = true

        var showMakeNote = true

        var showCustom = false

        var showSpecs = true

        var customText: String = ""

        var customISO: String = ""

        var usingFFFocal = true

        var usingCropFocal = false

        var usingOldFocal = false

        /**
         * LinkedHashSet keeps tags in insertion order.
         */
        var listTags: MutableSet<String> = LinkedHashSet()

        var listDescTags: MutableSet<String> = LinkedHashSet()

        var userGalery: MutableList<Gallery>? = null

        var defaultSaveFolder: String = ""

        var backgroundColor: String = "1"

        var frameSize = 20

        var margin: Boolean = false

        var defaultFilter = 0

        var sktOffset = 0

        var appIcon = 0

        var defaultLogoSize = 0

        var defaultCenterAt = 0

        var logoPosFixer = 0

        var cachePalette = false

        fun loadConfig(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // getString is declared nullable, so a null result falls back to an empty token.
            tokenLogin = preferences.getString("tokenLogin", "") ?: ""
            requestFullscreen = preferences.getBoolean("requestFullscreen", false)
            pageItems = preferences.getInt("pageItems", 10)

        }
    }

    class Gallery(var Name: String, var documentFile: Uri, var image: Uri, var count: Int)
}
