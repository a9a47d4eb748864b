/*
 * Lists photo albums found in folders the user has granted through the system folder picker, and
 * hands the chosen album's result back to whoever started this screen. addAccessFolders runs a
 * background scan: listAlbums walks each persisted tree grant except App.defaultSaveFolder,
 * traverseDirectoryEntries adds one App.Gallery per folder holding a jpeg to the shared
 * App.userGalery list, and folder names are gathered into selectFolders for the filter dialog.
 * App.userGalery acts as a cache that outlives the activity. When it is non-null, onCreate shows
 * it without scanning, and setting it to null before addAccessFolders forces a fresh scan. Tapping
 * an album stores its URI in preferences and opens ListViewActivity, so the next launch reopens
 * that album at once.
 */
package com.zalroria.sample_app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.AlignSelf
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityGalleryBinding
import miveren.hlibs.android.activity.HActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.list.LazyCardViewAdapter
import miveren.hlibs.java.S
import java.io.Closeable
import java.io.File
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every scan and folder-grant path is guarded by a Lollipop version check, so on older Android no
 * albums are ever loaded.
 */
class GalleryActivity : HActivity() {
    lateinit var layout: ActivityGalleryBinding
    var albums = mutableListOf<Array<String>>()
    /**
     * Its mDataset holds either all of App.userGalery or the subset matching filter, and each
     * change is followed by notifyDataSetChanged.
     */
    lateinit var albumAdaptor: LazyCardViewAdapter<App.Gallery>
    /**
     * On RESULT_OK, ListViewActivity's result data becomes this activity's result and the gallery
     * closes, so the pick reaches this activity's caller. On cancel, the gallery stays open.
     */
    val selectItem =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                setResult(RESULT_OK, it.data)
                finish()
            }
        }

    val selectFolder =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                saveFolder(it.data)
            } else {
                // A cancelled pick starts no rescan, so the bar shown for it is hidden here.
                layout.progressBar.visibility = View.GONE
            }
        }

    /**
     * A persisted read grant survives restarts and appears in persistedUriPermissions, which
     * listAlbums and addAccessFolders read, so the new folder is scanned now and on later
     * launches. A null result intent changes nothing.
     */
    private fun saveFolder(data: Intent?) {
        data?.let { intent ->
            val uri = intent.data!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Release and take are done as a pair for the same URI, with read access only.
                // Only an already persisted grant is released first: on older Android, releasing
                // the picker's new grant also clears its persistable mode, so the take would fail.
                if (contentResolver.persistedUriPermissions.any { it.uri == uri })
                    contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A null cache makes addAccessFolders build a fresh list instead of clearing a
                // list other code may still hold.
                App.userGalery = null
                addAccessFolders()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty stored selection both mean no album was chosen before.
        var select_edited = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.conf_cache_select), "")
        if (select_edited == null) select_edited = ""
        // The stored string is the Uri text written by saveCacheSelect, parsed back here. The
        // album opens before the layout is built, so it appears on top of the gallery straight
        // away.
        if (select_edited != "") {
            selectItem.launch(Intent(this, ListViewActivity::class.java).also { intent ->
                intent.putExtra("album", Uri.parse(select_edited))
            })
        }
        layout = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(layout.root)
        layout.toolbar.setNavigationOnClickListener { finish() }
        layout.toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_folders) {
                showFoldersManage()
            }
            true
        }
        // The Gallery is kept in the view's tag so the click listener reads the album bound to
        // that recycled view now, not the one from when the listener was made.
        albumAdaptor = LazyCardViewAdapter(R.layout.item_album, onBindViewHolder = { itemView, i, obj ->
            itemView.tag = obj
            itemView.setOnClickListener { view ->
                view.tag.also {
                    it as App.Gallery
                    saveCacheSelect(it.documentFile.toString())
                    selectItem.launch(Intent(this, ListViewActivity::class.java).also { intent ->
                        intent.putExtra("album", it.documentFile)
                    })
                }
            }
            itemView.findViewById<TextView>(R.id.textView).text = "(${obj.count})${obj.Name}"
            Glide.with(itemView.context).load(obj.image).skipMemoryCache(true).into(itemView.findViewById<ImageView>(R.id.image_view))
            if (itemView.layoutParams is FlexboxLayoutManager.LayoutParams) {
                itemView.layoutParams.also { layoutParam ->
                    (layoutParam as FlexboxLayoutManager.LayoutParams).run {
                        flexGrow = 0.2f
                        alignSelf = AlignSelf.FLEX_START
                    }
                }

            }
        })
        layout.recyclerView.also {
            // Cards run left to right and wrap onto new rows, with free space spread around them.
            it.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW).apply {
                justifyContent = JustifyContent.SPACE_AROUND
                flexWrap = FlexWrap.WRAP
                alignItems = AlignItems.BASELINE
            }
        }.adapter = albumAdaptor

        // The pull indicator is switched off at once because the progress bar shows the scan
        // instead. A rescan only starts after the user confirms.
        layout.swipeRefresh.setOnRefreshListener {
            layout.swipeRefresh.isRefreshing = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                InputDialog.Confirm(this, "Rescan media", "Do you want rescan media files!") {
                    App.userGalery = null
                    layout.progressBar.visibility = View.VISIBLE
                    addAccessFolders()
                }
            }
        }

        // A cached list from an earlier visit is shown directly, with no scan, and the progress
        // bar is hidden because no scan will end and hide it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (App.userGalery == null) {
                addAccessFolders()
            } else {
                layout.progressBar.visibility = View.GONE
                albumAdaptor.mDataset.clear()
                albumAdaptor.mDataset.addAll(App.userGalery!!)
                albumAdaptor.notifyDataSetChanged()
            }
        }
    }

    /**
     * With a filter, an album is kept when its folder URI path contains the filter text. Filter
     * "Camera" keeps a folder whose path ends in DCIM/Camera. App.userGalery must be non-null
     * before this runs.
     */
    fun reloadAlbum() {
        albumAdaptor.mDataset.clear()
        if (filter != "") {
            App.userGalery!!.forEach {
                if (it.documentFile.path.toString().contains(filter)) {
                    albumAdaptor.mDataset.add(it)
                }
            }
        } else {
            albumAdaptor.mDataset.addAll(App.userGalery!!)
        }
        albumAdaptor.notifyDataSetChanged()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun clearGaleryFolder() {
        val persistedUris = contentResolver.persistedUriPermissions
        persistedUris.forEach {
            if (it.uri.path.toString() !=  App.defaultSaveFolder) {
                contentResolver.releasePersistableUriPermission(it.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    /**
     * The dialog offers three actions and one chip per known folder name.
     */
    private fun showFoldersManage() {
        val dialogBuild = InputDialog.Build(this, R.layout.diag_folders)
        dialogBuild.setTitle(getString(R.string.select_folder))
        // Clear resets the filter, drops the folder grants and empties the cache. It then runs
        // listAlbums on this thread, which finds no remaining user grants, so the album list ends
        // empty.
        dialogBuild.setPositiveButton(getString(R.string.clear)) { _, _ ->
            filter = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clearGaleryFolder()
                App.userGalery?.clear()
                listAlbums()
                reloadAlbum()
            }
        }
        // Progress shows while the picker is open. The persistable flag is what lets saveFolder
        // take a lasting grant on the result.
        dialogBuild.setNegativeButton(getString(R.string.add_manage_folder)) { _, _ ->
            layout.progressBar.visibility = View.VISIBLE
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).also { intent ->
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                selectFolder.launch(intent)
            }
        }
        dialogBuild.setNeutralButton(getString(R.string.cancel)) { _, _ ->
        }
        val dView = dialogBuild.view
        // The dialog is created before the chips so each chip's click can dismiss it.
        val chipGroup = dView?.findViewById<ChipGroup>(R.id.chipGroup)!!
        val dialog = dialogBuild.create()
        // A chip makes its folder name the active filter and redraws the list from the cache
        // without rescanning.
        selectFolders.forEach { folder ->
            val chip = Chip(this)
            chip.text = folder
            chip.isCloseIconVisible = false
            chip.setOnClickListener {
                filter = folder
                dialog.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reloadAlbum()
                }
            }
            chipGroup.addView(chip)
        }
        dialog.show()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun addAccessFolders() {
        val persistedUris = contentResolver.persistedUriPermissions
        var rootUri = persistedUris.firstOrNull()?.uri
        // The existing list is cleared in place, so an adapter or other holder that refers to it
        // sees the new scan.
        if (App.userGalery == null) {
            // The scan below adds to it while the UI thread may walk it, so it is copied on write.
            App.userGalery = CopyOnWriteArrayList()
        } else {
            App.userGalery!!.clear()
        }
        if (rootUri == null) {
            layout.progressBar.visibility = View.GONE
            showFoldersManage()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Thread {
                    listAlbums()
                    // After the scan, each album's first jpeg is looked up as a single document.
                    // Its parent folder name is added to selectFolders if missing, and a null name
                    // is stored as "".
                    App.userGalery!!.forEach { gallery ->
                        val file = DocumentFile.fromSingleUri(this, gallery.documentFile)!!
                        val parent = file.parentFile
                        if (parent != null) {
                            if (!selectFolders.contains(parent.name)) {
                                Log.e(packageName, "${gallery.documentFile}")
                                selectFolders.add(parent.name ?: "")
                            }
                        }
                    }
                    // The adapter changes on the UI thread only, where the list reads it.
                    Ui.r {
                        albumAdaptor.mDataset.clear()
                        albumAdaptor.mDataset.addAll(App.userGalery!!)
                        albumAdaptor.notifyDataSetChanged()
                        layout.progressBar.visibility = View.GONE
                    }
                }.start()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun traverseDirectoryEntries(rootUri: Uri?) {
        val dsUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                rootUri,
                DocumentsContract.getTreeDocumentId(rootUri)
        )

        val queue = LinkedList<Uri>()
        queue.add(dsUri)

        while (queue.isNotEmpty()) {
            val childUri = queue.removeAt(0)
            val cursor = contentResolver.query(
                    childUri,
                    arrayOf(
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE),
                    null,
                    null,
                    null
            )
            // The album name is taken from the folder's child-listing path before any rows are
            // read. Clearing it after the first jpeg stops further entries for this folder.
            var album = getNameAlt(childUri.path.toString())
            try {
                while (cursor!!.moveToNext()) {
                    val documentId = cursor.getString(0)
                    val displayName = cursor.getString(1)
                    val mimeType = cursor.getString(2)!!
                    if (isDirectory(mimeType)) {
                        // Subfolder URIs are built under the same tree root, so they are read
                        // through the same grant.
                        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, documentId)
                        queue.add(childrenUri)
                    }
                    // Only the first jpeg of each folder creates an album entry
                    if (mimeType == "image/jpeg" && album != "") {
                        Log.d(packageName, documentId)
                        val jpegUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId)
                        // The filter name is the entry two levels up the path, not the album
                        // folder itself. Each name is added once, and .thumbnails is never added.
                        val parentName = getNameParentAlt(childUri.path.toString())
                        if (!selectFolders.contains(parentName) && !isIgnore(parentName)) {
                            selectFolders.add(parentName)
                        }
                        // The entry keeps the folder listing URI, the first jpeg's URI as the
                        // cover and the row count of the whole listing.
                        App.userGalery!!.add(App.Gallery(album, childUri, jpegUri, cursor.count))
                        album = ""
                    }
                }
            } finally {
                // The cursor is closed even when reading a row throws.
                closeQuietly(cursor)
            }
        }
    }

    /**
     * Returns the element at index size-2 of S.split(uri, "/").
     */
    fun getNameAlt(uri: String): String {
        S.split(uri, "/").also {
            return it[it.size - 2]
        }
    }

    /**
     * Drops every "primary:" from the text, then returns the element at index size-3 of the split.
     */
    fun getNameParentAlt(uri: String): String {
        S.split(uri.replace("primary:", ""), "/").also {
            return it[it.size - 3]
        }
    }

    private fun isDirectory(mimeType: String): Boolean {
        return DocumentsContract.Document.MIME_TYPE_DIR == mimeType
    }

    /**
     * Runtime exceptions from close are rethrown, and checked exceptions are swallowed.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ioe: RuntimeException) {
            throw ioe
        } catch (ignored: Exception) {
        }
    }

    private fun saveCacheSelect(select: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this@GalleryActivity)
        // write
        settings.edit().putString(getString(R.string.conf_cache_select), select).apply()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun listAlbums() {
        // Every persisted tree grant is scanned except the default save folder, matched by exact
        // path string.
        contentResolver.persistedUriPermissions.forEach {
            if (it != null && it.uri.path.toString() != App.defaultSaveFolder) {
                traverseDirectoryEntries(it.uri)
            }
        }
    }

    private fun isIgnore(name: String): Boolean {
        // The match is exact and case-sensitive, so only a folder named exactly ".thumbnails" is
        // skipped.
        if (name == ".thumbnails") return true
        return false
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun loadDir(dir: DocumentFile): List<DocumentFile> {
        val dirs = mutableListOf<DocumentFile>()
        dir.listFiles().forEach { file ->
            if (file.isDirectory) {
                if (!isIgnore(file.name ?: "")) {
                    dirs.add(file)
                    dirs.addAll(loadDir(file))
                }
            }
        }
        return dirs
    }

    private fun loadAlbum(rootUri: Uri? = null) {
        if (filter == "")
            layout.toolbar.title = "Gallery"
        else
            layout.toolbar.title = filter
        albums.clear()
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)
        val cursor = applicationContext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                ?: return
        if (cursor.moveToFirst()) {
            val columnIndexName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
            val columnIndexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            var oldName = ""
            var oldPath = ""
            var countImage = 0
            do {
                val name: String = cursor.getString(columnIndexName)
                val path: String = cursor.getString(columnIndexData)
                if (name != oldName) {
                    if (oldName != "") {
                        albums.add(arrayOf(oldName, oldPath, countImage.toString()))
                        countImage = 0
                    }
                    oldName = name
                    oldPath = path
                }
                countImage++
            } while (cursor.moveToNext())
        }
        albumAdaptor.mDataset.clear()
        selectFolders.clear()
        albums.forEach { album ->
            var parent = File(File(File(album[1]).parent).parent).name
            if (!selectFolders.contains(parent)) {
                selectFolders.add(parent)
            }
        }
        albumAdaptor.notifyDataSetChanged()
    }

    companion object {
        /**
         * Kept in the companion, so the folder list and active filter outlive the activity and are
         * shared by every instance. Scans add folders while the folder dialog may walk them, so
         * the list is copied on write.
         */
        var selectFolders: MutableList<String> = CopyOnWriteArrayList()
        /**
         * An empty filter shows every album. It lives in the companion, so a chosen filter stays
         * in place for later instances of this activity.
         */
        var filter: String = ""
    }
}
