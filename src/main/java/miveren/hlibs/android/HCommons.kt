package miveren.hlibs.android

import android.os.Build

object HCommons {
    /**
     * True from Android 10 (API 29) on, where shared storage is reached through the Storage
     * Access Framework instead of plain file paths.
     */
    @JvmStatic
    fun isSAF(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
