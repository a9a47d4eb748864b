/*
 * Base activity with shared helpers for subclasses. attachBaseContext applies HLoading.mLocale
 * when it is set. Other methods show and hide views, start services, measure the screen and
 * insets, and run work off the main thread. bindScroll and resetScroll share the isScrollingDown
 * flag. openActivity stores launchResult before starting the launcher whose result handler reads
 * it, and onOptionsItemSelected opens the drawer only after setDrawerLayout has set ishome and
 * drawer is set.
 */
package miveren.hlibs.android.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import miveren.hlibs.android.helper.ContextWrapper
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.java.A

open class HActivity : AppCompatActivity() {
    var currentNightMode = 0
    private var mNotifybar = 0
    private var mDrawer:View?=null
    private var ishome = false
    var drawer: DrawerLayout? = null
        private set
    var launchResult: A<Intent>? = null
    var isScrollingDown = false

    /**
     * runUI is handed to Ui.r only after runThread returns, so if runThread throws, the thread
     * ends and runUI is never passed on.
     */
    fun sync(runThread: Runnable, runUI: Runnable) {
        val thread: Thread = object : Thread() {
            override fun run() {
                runThread.run()
                Ui.r(runUI)
            }
        }
        thread.start()
    }

    /**
     * Final, so subclasses cannot skip the locale wrapping done here.
     */
    public final override fun attachBaseContext(newBase: Context) {
        if (HLoading.mLocale != null) {
            val wrapCtx = ContextWrapper.wrap(newBase, HLoading.mLocale!!)
            super.attachBaseContext(wrapCtx)
        } else super.attachBaseContext(newBase)
    }

    fun hide(items: Array<View>) {
        for (ob in items) ob.visibility = View.GONE
    }

    fun show(items: Array<View>) {
        for (ob in items) ob.visibility = View.VISIBLE
    }

    fun hideView(item: View) {
        item.visibility = View.GONE
    }

    fun Hide(id: Int) {
        findViewById<View>(id).visibility = View.GONE
    }

    fun showView(item: View) {
        item.visibility = View.VISIBLE
    }

    fun Show(id: Int) {
        findViewById<View>(id).visibility = View.VISIBLE
    }

    /**
     * Goes through startApplicationService to super.startService, which bypasses the foreground
     * start in the override below.
     */
    fun startMainService(service: Intent): ComponentName? {
        return startApplicationService(service)
    }

    fun startApplicationService(service: Intent): ComponentName? {
        return super.startService(service)
    }

    /**
     * On API 26 and later every startService call on this activity becomes startForegroundService.
     */
    public override fun startService(service: Intent): ComponentName? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return startForegroundService(service)
        }
        return super.startService(service)
    }

    /**
     * Only sets the flag, and the drawer opens on home only if drawer is also non-null.
     */
    fun setDrawerLayout() {
        ishome = true
    }

    fun registerReceiverPrivate(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Below API 33 the not-exported flag is ignored, so ContextCompat guards the receiver with
        // the app's own signature permission there (declared in the manifest).
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Top edge of the window's visible display frame in pixels, which is the area covered above
     * the window.
     */
    fun statusBarHeight(): Int {
        val rectangle = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        return rectangle.top
    }

    fun setHomeIcon(id: Int) {
        val upArrow = AppCompatResources.getDrawable(this, id)
        if (supportActionBar != null) supportActionBar!!.setHomeAsUpIndicator(upArrow)
    }

    fun getScreenNote(): String {
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels
        // Example: a 1080x2340 screen gives "Screen: 1080x2340 OneUi: true", because 2340/1080 ≈
        // 2.17 is at least 1.9.
        return "Screen: " + width + "x" + height + " OneUi: " + isEnableOneUI()
    }

    /**
     * Height of this window, or of the default display before API 30, minus the system display
     * metrics height. Example: 2400 - 2274 = 126.
     */
    fun getNavigationBarHeight(): Int {
        val usableHeight = Resources.getSystem().displayMetrics.heightPixels
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            metrics.bounds.height() - usableHeight
        } else {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            metrics.heightPixels - usableHeight
        }
    }

    fun setBackground(layout: View, drawable: Drawable?) {
        layout.background = drawable
    }

    fun resetScroll() {
        isScrollingDown = false
    }

    /**
     * Scrolls of 12 px or less in either direction are ignored. whenDown fires once per downward
     * run until an upward scroll past -12 px fires whenUp and clears the flag.
     */
    fun RecyclerView.bindScroll(whenDown: Runnable, whenUp: Runnable) {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                if (dy > 12) {
                    if (!isScrollingDown && rv.canScrollVertically(1)) {
                        whenDown.run()
                        isScrollingDown = true
                    }
                } else if (dy < -12) {
                    if (isScrollingDown) {
                        whenUp.run()
                        isScrollingDown = false
                    }
                }
                // At the bottom of the list whenUp runs on every scroll event without clearing
                // isScrollingDown.
                if (!rv.canScrollVertically(1))
                    whenUp.run()
            }
        })
    }

    /**
     * Runs action on the main thread after time milliseconds, using a new Handler for each call.
     */
    fun postDelayed(time: Long, action: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed(action, time)
    }

    @Deprecated("Using BottomAppbar")
    fun navigationPadding(appBar: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            appBar.setPadding(0, 0, 0, getNavigationBarHeight())
    }

    /**
     * Only one callback is held, so a second call before the first result arrives replaces it and
     * the first callback is never called.
     */
    fun openActivity(intent: Intent, callback: A<Intent>) {
        launchResult = callback
        activityLauncher.launch(intent)
    }

    /**
     * Padding is applied only above API 28, on screens that are not small and outside multi-window
     * mode. It sets the top to the status bar height plus 2 and zeroes the other sides.
     */
    fun notificationPadding(view: View) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            if (!isSmallDisplay())
                if (!isInMultiWindowMode)
                    view.setPadding(0, getStatusBarHeight() + 2, 0, 0)
    }

    fun hideNavigationBars() {
        WindowCompat.getInsetsController(window, window.decorView).hide(
            WindowInsetsCompat.Type.navigationBars()
        )
    }

    /**
     * Returns the status_bar_height resource only when the system's config_showNavigationBar
     * boolean exists and is true, and returns 0 otherwise.
     */
    fun getStatusBarHeight():Int {
        var result = 0
        val resourceId = this.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        if (resourceId > 0) {
            if (this.resources.getBoolean(resourceId)) {
                val heightResId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
                if (heightResId > 0) result = this.resources.getDimensionPixelSize(heightResId)
            }
        }
        return result
    }

    /**
     * True in multi-window mode on API 24 and later, or when the window size is exactly 512x260 or
     * 720x382.
     */
    fun isSmallDisplay(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            if (this.isInMultiWindowMode) return true
        val height: Int
        val width: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            height = windowManager.currentWindowMetrics.bounds.height()
            width = windowManager.currentWindowMetrics.bounds.width()
        } else {
            val m = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(m)
            height = m.heightPixels
            width = m.widthPixels
        }
        if (((width == 512 && height == 260) || (width == 720 && height == 382))
        ) return true
        return false
    }

    /**
     * Each visible fragment that handles the item calls finish() and the loop goes on. The first
     * visible fragment that does not handle it ends the loop and makes this method return false
     * before any home handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragmentList = supportFragmentManager.fragments
        var sub = true
        for (fragment in fragmentList) {
            if (fragment != null && fragment.isVisible) if (fragment.onOptionsItemSelected(item)) {
                finish()
            } else {
                sub = false
                break
            }
        }
        if (!sub) return false
        // Home first runs onBackPressed, then opens the start drawer and returns false if
        // setDrawerLayout was called and drawer is set.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            if (ishome && drawer != null) {
                drawer!!.openDrawer(GravityCompat.START)
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }

    /**
     * Registered as a property initializer, so it runs while the activity is constructed, before
     * it is started, as registration requires. launchResult's a receives the data on RESULT_OK and
     * null for any other result code.
     */
    val activityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            if (launchResult != null) launchResult!!.a(result.data)
        } else {
            if (launchResult != null) launchResult!!.a(null)
        }
    }

    companion object {
        var hasNavBar: Boolean? = null

        /**
         * getSize gives the area left after system decorations, while getRealSize below gives the
         * full display size.
         */
        fun getAppUsableScreenSize(context: Context): Point {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

        fun getRealScreenSize(context: Context): Point {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            return size
        }

        /**
         * Compares height to width, so in landscape the ratio drops below 1. Example: 1920/1080 ≈
         * 1.78 is false.
         */
        fun isEnableOneUI(): Boolean {
            val height = Resources.getSystem().displayMetrics.heightPixels.toDouble()
            val width = Resources.getSystem().displayMetrics.widthPixels.toDouble()
            return height / width >= 1.9
        }
    }
}
