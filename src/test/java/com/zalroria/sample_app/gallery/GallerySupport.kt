/*
 * Shared helpers for the gallery tests: they reset static state, start the activity a screen
 * requested, wait for recycler rows, read texts, open albums and drive context menus and results.
 * WatchedStorage is a storage provider subclass that tests register in place of the plain one, so
 * they can pause the app's background query or openFile calls at a chosen point. hold() arms a
 * gate and blocks until such a call reaches it, and release() lets the call through. opened
 * collects every descriptor that openFile hands out.
 */
package com.zalroria.sample_app.gallery

import android.app.Activity
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.externalstorage.ExternalStorageProvider
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Host
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.GalleryActivity
import com.zalroria.sample_app.ui.ListViewActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** Puts back the static state these screens keep between activities (and so between tests). */
fun resetGalleryState() {
    App.userGalery = null
    App.defaultSaveFolder = ""
    GalleryActivity.filter = ""
    GalleryActivity.selectFolders.clear()
    ListViewActivity.filter = ""
    val app = RuntimeEnvironment.getApplication()
    // commit clears every default preference synchronously, so the next activity starts from
    // defaults.
    PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
}

/** Starts the activity that `from` last started for a result, as Android would; its intent() is that request. */
inline fun <reified T : Activity> startedFrom(from: Activity): T {
    // Takes the next recorded start-for-result of from; its intent carries the extras the app
    // passed.
    val started = shadowOf(from).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(T::class.java, started).setup().get()
}

/** The rows the recycler shows, once the background load has shown count of them. */
fun rows(activity: Activity, count: Int): List<View> {
    val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
    // Requires the progress bar gone, count adapter items, count laid-out children and no pending
    // updates or layout; an item-count check alone could pass before the views exist.
    Host.waitFor {
        activity.findViewById<View>(R.id.progressBar).visibility == View.GONE &&
            recycler.adapter!!.itemCount == count && recycler.childCount == count &&
            !recycler.hasPendingAdapterUpdates() && !recycler.isLayoutRequested
    }
    // With layout done, every position has a holder; the !! fails the test if one is missing.
    return (0 until count).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** The text the view id shows: none when it is not visible. */
fun View.text(id: Int): String = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }

/** The children URI of folder (under the granted tree) that the gallery hands the album list. */
fun album(tree: android.net.Uri, folder: String): android.net.Uri =
    android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:$folder")

/** The album list of folder under tree, as a gallery card opens it. */
fun openAlbum(tree: android.net.Uri, folder: String): ListViewActivity =
    Robolectric.buildActivity(ListViewActivity::class.java, android.content.Intent().putExtra("album", album(tree, folder)))
        .setup().get()

/** Long-presses row and picks title from the context menu it opens. */
fun contextMenu(row: View, title: String) {
    row.performLongClick()
    // The context menu is a platform AlertDialog, not the AppCompat one, hence this cast.
    val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
    val list = menu.listView
    // first() throws when no item's text equals title, failing the test.
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(null, index, index.toLong())
    // Idles so work posted by the chosen action runs before the caller checks its effect.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Hands what `finished` set as its result to `caller`, which started it for a result. */
fun returnResult(finished: Activity, caller: Activity) =
    shadowOf(caller).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)

/**
 * The storage stand-in as the host sees it: it keeps every descriptor it hands out, and while
 * [hold] names "query" or "openFile", the app's background calls of that name wait for [release].
 */
class WatchedStorage : ExternalStorageProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        // Pausing before the delegate call means a held query returns nothing until release.
        wait("query")
        return super.query(uri, projection, selection, args, sort)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        wait("openFile")
        // Every descriptor is recorded after it opens, so tests can inspect them later.
        return super.openFile(uri, mode).also { opened.add(it) }
    }

    private fun wait(call: String) {
        // Only the held call name pauses, and only on a thread with no looper whose stack has a
        // frame from the app's ui package, so main-thread work and the test's own calls pass
        // straight through.
        if (call == held && Looper.myLooper() == null &&
            Thread.currentThread().stackTrace.any { it.className.startsWith("com.zalroria.sample_app.ui.") }) {
            // Tells hold() that a call arrived, then waits up to 30 s for release; after that
            // timeout the call goes on anyway.
            waiting.release()
            gate.await(30, TimeUnit.SECONDS)
        }
    }

    companion object {
        /**
         * A copy-on-write list, because background threads add to it while the test reads it.
         */
        val opened = CopyOnWriteArrayList<ParcelFileDescriptor>()
        /**
         * Volatile because the test thread writes it and background threads read it.
         */
        @Volatile private var held: String? = null
        /**
         * Starts with no permits; each paused call adds one.
         */
        private val waiting = Semaphore(0)
        /**
         * Starts open (count 0), so nothing waits until hold() puts a closed latch in its place.
         */
        @Volatile private var gate = CountDownLatch(0)

        /** Registers it in place of the plain stand-in that Host.storage() registers. */
        fun register() {
            // The companion's state outlives each test, so earlier descriptors are cleared here.
            opened.clear()
            Host.storage(WatchedStorage::class.java)
        }

        /** From now on the app's background calls of call wait; start() then runs until one does. */
        fun hold(call: String, start: () -> Unit) {
            // Drops permits left by earlier holds, so the acquire below waits for a new call.
            waiting.drainPermits()
            // The closed gate is set before held, so any call that sees held already finds the
            // gate shut.
            gate = CountDownLatch(1)
            held = call
            start()
            // Fails with "no <call> came" if none arrives within 30 s; on success a call is
            // parked, so the test can check state in the middle of a load.
            check(waiting.tryAcquire(30, TimeUnit.SECONDS)) { "no $call came" }
        }

        fun release() {
            // held is cleared first so later calls pass straight through, and then the gate opens
            // for the parked call.
            held = null
            gate.countDown()
        }
    }
}
