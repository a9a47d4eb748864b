package miveren.hlibs.android.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object Ui {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs r on the main thread: at once when called there, otherwise posted to it.
     */
    @JvmStatic
    fun r(r: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else mainHandler.post(r)
    }

    /**
     * Shows text in a short toast. May be called from any thread.
     */
    @JvmStatic
    fun Toast(ctx: Context, text: CharSequence?) {
        r { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Same as Toast(ctx, text).
     */
    @JvmStatic
    fun showToast(ctx: Context, text: CharSequence?) {
        Toast(ctx, text)
    }
}
