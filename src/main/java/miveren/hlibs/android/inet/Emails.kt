package miveren.hlibs.android.inet

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object Emails {
    /**
     * Lets the user pick a mail app (through a chooser titled chooserTitle) to write to the
     * addresses in to, with subject and body filled in.
     */
    @JvmStatic
    fun sendMail(to: Array<String>, subject: String, body: String, chooserTitle: String, ctx: Context) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to.joinToString(",")))
            .putExtra(Intent.EXTRA_EMAIL, to)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        val chooser = Intent.createChooser(intent, chooserTitle)
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
