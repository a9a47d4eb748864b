package miveren.hlibs.android.inet

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object Browser {
    /** The maker's contact address, used by contactUs. */
    private const val CONTACT_EMAIL = "support@maker.example"

    /** Opens url in a browser (ACTION_VIEW). Nothing happens when no app can open it. */
    @JvmStatic
    fun openLink(ctx: Context, url: String) {
        startView(ctx, Uri.parse(url))
    }

    /** Opens the page at url in a browser (ACTION_VIEW), same as openLink. */
    @JvmStatic
    fun autoTranslateLink(ctx: Context, url: String) {
        openLink(ctx, url)
    }

    /** Starts an e-mail to the maker about this app. */
    @JvmStatic
    fun contactUs(ctx: Context) {
        Emails.sendMail(
            arrayOf(CONTACT_EMAIL), "Contact ${ctx.packageName}", "", "Contact us", ctx
        )
    }

    /** Starts ACTION_VIEW on uri; returns false when no app handles it. */
    internal fun startView(ctx: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
