package miveren.hlibs.android.update

import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import androidx.preference.PreferenceManager
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.inet.Browser
import org.json.JSONObject
import java.net.URL

/**
 * Checks the maker's update feed, a JSON object {"versionCode": n, "versionName": "..."}, for a
 * newer version of an app.
 */
class GetUpdate {
    /** The versionName of the last feed read, or null before one is read. */
    var updateVersion: String? = null

    /**
     * Reads the feed for ctx's package on a background thread, then calls back on the main thread
     * with status (whether the feed's versionCode is newer than the installed one; false when
     * the feed can't be read) and result (the feed's text, or null when it can't be read).
     * The feed's address is the default SharedPreferences string "update_url" when set, else
     * feedUrl(packageName); any URL that java.net.URL opens works (https:, http:, file:).
     */
    fun updateCheck(ctx: Context, callback: (status: Boolean?, result: String?) -> Unit) {
        val app = ctx.applicationContext ?: ctx
        val packageName = ctx.packageName
        val address = PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString(UPDATE_URL_KEY, null)
            ?.takeIf { it.isNotBlank() }
            ?: feedUrl(packageName)
        Thread {
            var status = false
            var result: String? = null
            try {
                val text = URL(address).openStream().use { it.readBytes().toString(Charsets.UTF_8) }
                val feed = JSONObject(text)
                val versionCode = feed.getLong("versionCode")
                updateVersion = feed.optString("versionName")
                result = text
                val installed = PackageInfoCompat.getLongVersionCode(
                    app.packageManager.getPackageInfo(packageName, 0)
                )
                status = versionCode > installed
            } catch (e: Exception) {
                status = false
            }
            Ui.r { callback(status, result) }
        }.start()
    }

    /** Opens the store page of packageName (market://details?id=packageName). */
    fun show(ctx: Context, packageName: String) {
        Browser.startView(ctx, Uri.parse("market://details?id=$packageName"))
    }

    companion object {
        /** The default SharedPreferences key that, when set, replaces the feed's address. */
        const val UPDATE_URL_KEY = "update_url"

        /** The maker's feed address for packageName. */
        private fun feedUrl(packageName: String) = "https://updates.maker.example/$packageName.json"

        @JvmStatic
        fun Build() = GetUpdate()
    }
}
