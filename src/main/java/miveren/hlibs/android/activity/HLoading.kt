package miveren.hlibs.android.activity

import java.util.Locale

object HLoading {
    /**
     * The language the app's activities use (HActivity wraps their context with it). Null follows
     * the system's language.
     */
    @JvmStatic
    var mLocale: Locale? = null
}
