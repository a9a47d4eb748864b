package miveren.hlibs.android.helper

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {
    companion object {
        /**
         * A context over ctx whose configuration (and so its resources) uses locale.
         */
        @JvmStatic
        fun wrap(ctx: Context, locale: Locale): ContextWrapper {
            val config = Configuration(ctx.resources.configuration)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(LocaleList(locale))
            } else {
                config.setLocale(locale)
            }
            return ContextWrapper(ctx.createConfigurationContext(config))
        }
    }
}
