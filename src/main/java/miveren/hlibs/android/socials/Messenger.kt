package miveren.hlibs.android.socials

import android.content.Context
import android.net.Uri
import miveren.hlibs.android.inet.Browser

object Messenger {
    /**
     * Opens the Telegram user id: in the Telegram app (tg://resolve?domain=id) when one is
     * installed, otherwise its https://t.me/id page.
     */
    @JvmStatic
    fun startTelegramID(ctx: Context, id: String) {
        if (!Browser.startView(ctx, Uri.parse("tg://resolve?domain=" + Uri.encode(id)))) {
            Browser.startView(ctx, Uri.parse("https://t.me/" + Uri.encode(id)))
        }
    }
}
