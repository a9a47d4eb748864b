/*
 * Shows the JPEG documents of one document-tree album, given as the "album" extra, in a staggered
 * grid and lets the user act on them. loadImages queries the album on a worker thread, reads each
 * image's EXIF description and date, applies the shared filter, sorts newest first and replaces
 * the adapter's rows. A long-press stores the row in selectedRow and its document URI in
 * currentItem; the context menu actions then share, delete, edit the description tags, split into
 * halves or cut the centre half. A tap returns the image URI as the result, and the Move action
 * copies every shown image into a picked folder and deletes the source.
 */
package com.zalroria.sample_app.ui

import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityViewBinding

import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.list.LazyCardViewAdapter
import miveren.hlibs.java.S

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray

/**
 * Each row is a string array built by loadImages with five slots: display name, document id, an
 * unfilled slot, the EXIF description and the EXIF DateTime text. The adapter, albums, selectedRow
 * and the view tags all hold these same array objects, so writing a slot in one place changes what
 * the grid shows once that position is rebound.
 */
class ListViewActivity : HActivity() {
    lateinit var layout: ActivityViewBinding
    lateinit var albumAdaptor: LazyCardViewAdapter<Array<String>>
    lateinit var currentAlbum: Uri
    /**
     * Replaced on each long-press by the pressed row's own array. The four-slot value is only a
     * placeholder until the first long-press.
     */
    var selectedRow: Array<String> = arrayOf("", "", "", "")
    /**
     * Every JPEG row from the latest query, before filtering. loadImages clears it on the calling
     * thread, and the worker thread then refills it, so it is copied on write like tags.
     */
    var albums: MutableList<Array<String>> = CopyOnWriteArrayList()
    /**
     * Document URI of the last long-pressed image. onContextItemSelected does nothing while it is
     * null.
     */
    private var currentItem: Uri? = null
    /**
     * "Untags" is a reserved filter value that matches images with a blank description. The list
     * only grows: reloads add new tags but never drop old ones. Reloads add to it off the UI
     * thread while the tag menu may walk it, so it is copied on write.
     */
    var tags: MutableList<String> = CopyOnWriteArrayList(listOf("Untags"))

    /**
     * filter lives in the companion object, so every instance of this activity in the process
     * reads and writes the same value. A value chosen once stays in force for later albums until
     * Clear resets it.
     */
    companion object {
        var filter = ""
    }

    /**
     * Handles the folder picked for Move. Names of files already in the target are collected
     * before the confirm dialog. On confirm, each shown row is copied under its own name unless
     * that name is taken, and the source is deleted only after its copy finishes. Example: 10
     * shown rows, 3 names already present, all copies succeed, gives "7 files moved! 3 exist",
     * followed by a reload.
     */
    val selectFolder =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val data = it.data!!
                val uri = data.data!!
                val pickedDir: DocumentFile = DocumentFile.fromTreeUri(this, uri)!!
                val pickedFolderFiles = pickedDir.listFiles()
                // Only plain files count as taken names; sub-folders are skipped.
                val existingNames = ArrayList<String>()
                for (sF in pickedFolderFiles) {
                    if (sF.isFile) {
                        existingNames.add(sF.name!!)
                    }
                }
                if (pickedDir.isDirectory) {
                    InputDialog.Confirm(
                        this, "Move " + albumAdaptor.mDataset.size
                                + " to " + pickedDir.name,
                        "Do you want to move all photos?"
                    ) {
                        // existingFiles counts rows skipped for a name clash, and processedFiles
                        // counts finished copies. A copy that throws adds to neither.
                        var existingFiles = 0
                        var processedFiles = 0
                        // Walks albumAdaptor.mDataset, so only the rows left after the current
                        // filter are moved, not everything in albums.
                        for (s in albumAdaptor.mDataset) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The row's document id in slot 1 is resolved against the album
                                // tree to get a URI that can be opened.
                                val u = DocumentsContract.buildDocumentUriUsingTree(
                                    currentAlbum, s[1]
                                )
                                val current = DocumentFile.fromSingleUri(this, u)!!
                                // A name that already exists in the target is skipped, and its
                                // source stays in place.
                                if (!existingNames.contains(current.name)) {
                                    val newFile =
                                        pickedDir.createFile("image/jpeg", current.name!!)!!
                                    try {
                                        // Copies in 1 KB chunks until read returns -1. Both
                                        // streams are closed even when the copy throws.
                                        contentResolver.openOutputStream(newFile.uri)!!.use { out ->
                                            contentResolver.openInputStream(u)!!.use { input ->
                                                val buf = ByteArray(1024)
                                                var len: Int
                                                while (true) {
                                                    len = input.read(buf)
                                                    if (len != -1) {
                                                        out.write(buf, 0, len)
                                                    } else {
                                                        break
                                                    }
                                                }
                                                out.flush()
                                            }
                                        }
                                        // The count and the delete come only after both streams
                                        // have closed without an exception.
                                        processedFiles++
                                        current.delete()
                                    } catch (e: Exception) {
                                        // On failure the source is kept, so nothing is lost when
                                        // the copy breaks off.
                                        e.printStackTrace()
                                        // A partial copy is not left in the destination.
                                        newFile.delete()
                                    }
                                } else {
                                    existingFiles++
                                }
                                Log.e(packageName, current.name ?: "")
                            }
                        }
                        // The "exist" part of the message is only added when at least one name
                        // clashed.
                        Snackbar.make(
                            layout.layout,
                            if (existingFiles == 0) "$processedFiles files moved!"
                            else "$processedFiles files moved! $existingFiles exist",
                            Snackbar.LENGTH_SHORT
                        )
                            .show()
                        // The reload makes the moved sources drop out of the grid.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            loadImages()
                        }
                    }
                }
            }
        }

    /**
     * Wires the toolbar, grid adapter, column count and swipe refresh, then starts the first load.
     * currentAlbum must be set before the adapter or loadImages use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an intent the activity closes before anything is inflated.
        if (intent == null) {
            finish()
            return
        }
        // The "album" extra is required; the !! throws when it is absent.
        currentAlbum = intent.getParcelableExtra<Uri>("album")!!
        layout = ActivityViewBinding.inflate(layoutInflater)
        setContentView(layout.root)

        // Back clears the cached selection preference and closes without setting a result.
        layout.toolbar.setNavigationOnClickListener {
            clearCacheSelect()
            finish()
        }

        // action_tags opens a chip list for choosing the filter, and action_move opens the system
        // folder picker. The handler returns true for every item.
        layout.toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.action_tags) {
                // Clear sets the filter back to blank and reloads; Cancel just closes the dialog.
                val dialog = InputDialog.Build(this, R.layout.diag_select_tags)
                dialog.setTitle("Select tag")
                dialog.setPositiveButton("Clear") { _, _ ->
                    filter = ""
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadImages()
                    }
                }
                dialog.setNeutralButton("Cancel") { _, _ ->
                }
                val v = dialog.view!!
                val chipGroup = v.findViewById<ChipGroup>(R.id.chipGroup)
                val d = dialog.create()
                // The chips come from tags as collected by earlier loads, so they can name tags
                // that no image in this album has.
                for (i in tags) {
                    val chip = Chip(this)
                    chip.text = i
                    chip.isCloseIconVisible = false
                    // Choosing a chip sets the shared filter, closes the dialog and reloads with
                    // that filter.
                    chip.setOnClickListener {
                        filter = i
                        d.dismiss()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            loadImages()
                        }
                    }
                    chipGroup.addView(chip)
                }
                d.show()
            } else if (menuItem.itemId == R.id.action_move) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                selectFolder.launch(intent)
            }
            true
        }

        // Adapter
        albumAdaptor = LazyCardViewAdapter(
            R.layout.item_list
        ) { itemView, _, row ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The thumbnail is loaded from the document URI with Glide's memory cache skipped,
                // so each bind decodes again from the source or the disk cache.
                Glide.with(itemView.context)
                    .load(
                        DocumentsContract.buildDocumentUriUsingTree(
                            currentAlbum, row[1]
                        )
                    )
                    .skipMemoryCache(true)
                    .into(itemView.findViewById<ImageView>(R.id.image_view))
            }
            // Semicolons in the description are shown as spaces. Example: "sky;sea;" is shown as
            // "sky sea ", and a blank description hides the label.
            val tags = row[3].replace(";", " ")
            val tagsView = itemView.findViewById<TextView>(R.id.textView2)
            if (tags != "") {
                tagsView.text = tags
                tagsView.visibility = View.VISIBLE
            } else {
                tagsView.visibility = View.GONE
            }
            // The tag holds the row's own array. The long-press reads it back, so selectedRow ends
            // up being the very object in the adapter's list.
            itemView.tag = row
            // The activity builds the context menu for every item view.
            itemView.setOnCreateContextMenuListener(this)
            // Returning false leaves the long-click unhandled, so the view goes on to show its
            // context menu after selectedRow and currentItem have been set.
            itemView.setOnLongClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    selectedRow = itemView.tag as Array<String>
                    currentItem =
                        DocumentsContract.buildDocumentUriUsingTree(
                            currentAlbum,
                            (itemView.tag as Array<String>)[1]
                        )
                }
                false
            }
            // A tap returns the image's document URI under "data" with RESULT_OK and closes the
            // activity.
            itemView.setOnClickListener {
                val intent = Intent()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.putExtra(
                        "data",
                        DocumentsContract.buildDocumentUriUsingTree(
                            currentAlbum,
                            (itemView.tag as Array<String>)[1]
                        )
                    )
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        // The column count is the screen width in dp divided by 180, rounded down. Example: 1080
        // px at density 2.625 is about 411 dp, which gives 2 columns.
        val displayMetrics = resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        val columns = (dpWidth / 180).toInt() // define max width of items * columns
        layout.recyclerView.layoutManager = StaggeredGridLayoutManager(
            columns, StaggeredGridLayoutManager.VERTICAL
        )
        layout.recyclerView.adapter = albumAdaptor

        // The swipe indicator is switched off at once; the progress bar shows the load instead.
        layout.swipeRefresh.setOnRefreshListener {
            layout.swipeRefresh.isRefreshing = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loadImages()
            }
        }
        // The title is taken from the album URI's path with getNameAlt.
        layout.toolbar.title = getNameAlt(currentAlbum.path.toString())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadImages()
        }
    }

    /**
     * Returns the only piece when S.split gives one piece, otherwise the last piece but one.
     */
    fun getNameAlt(uri: String): String {
        val array = S.split(uri, "/")
        return if (array.size == 1) {
            array[0]
        } else {
            array[array.size - 2]
        }
    }

    /**
     * Removes the conf_cache_select preference.
     */
    private fun clearCacheSelect() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .remove(getString(R.string.conf_cache_select)).apply()
    }

    /**
     * The items are added only by title, with no ids, and onContextItemSelected matches on these
     * same titles.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu?.add(getString(miveren.hlibs.R.string.open))
        menu?.add(getString(R.string.edit_tags))
        menu?.add(getString(R.string.split_half_frame))
        menu?.add(getString(R.string.half_center))
        menu?.add(getString(R.string.delete))
    }

    /**
     * Every action works on currentItem from the last long-press and is skipped while it is null.
     * The call to super runs for every item.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (currentItem != null) {
            if (item.title == getString(R.string.delete)) {
                InputDialog.Confirm(
                    this, getString(R.string.delete_file),
                    getString(R.string.do_you_want_to_permanently_delete_this_image_it_will_be_impossible_to_recover)
                ) {
                    // After the document is deleted, the row is dropped from the grid through
                    // updateAfterDelete.
                    DocumentFile.fromSingleUri(
                        this, currentItem!!
                    )!!.delete()
                    updateAfterDelete()
                }
            } else if (item.title == getString(R.string.edit_tags)) {
                // Opens the description tag editor for currentItem.
                showTagUpdate()
            } else if (item.title == getString(R.string.split_half_frame)) {
                splitImage(currentItem!!)
            } else if (item.title == getString(R.string.half_center)) {
                getCenterImage(currentItem!!)
            } else if (item.title == getString(miveren.hlibs.R.string.open)) {
                // Share uses ACTION_SEND in a chooser and grants the receiver read access to the
                // document URI.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, currentItem)
                intent.type = "image/*"
                startActivity(
                    Intent.createChooser(
                        intent, getString(R.string.edit_image)
                    )
                )
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Replaces App.listDescTags with the set stored as a JSON array, falling back to an empty
     * array. When the stored text can't be parsed, the key is removed so the next load starts from
     * the fallback.
     */
    private fun loadDescTags() {
        val jsonTag = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(getString(R.string.conf_desc_tags), "[]") ?: "[]"
        try {
            val json = JSONArray(jsonTag)
            App.listDescTags = S.JSONArraytoSet(json)
        } catch (e: Exception) {
            PreferenceManager
                .getDefaultSharedPreferences(this).edit()
                .remove(getString(R.string.conf_desc_tags)).apply()
        }
    }

    /**
     * Writes the whole of App.listDescTags back as one JSON array, replacing the stored value.
     */
    private fun saveDescTags() {
        PreferenceManager
            .getDefaultSharedPreferences(this).edit()
            .putString(
                getString(R.string.conf_desc_tags),
                S.setToJSONArray(App.listDescTags).toString()
            )
            .apply()
    }

    /**
     * Writes the centre half of a landscape image as a new JPEG in getSavedFolder(), with "C"
     * added to its name and the source's main EXIF tags copied over. The EXIF source is read first
     * and the bitmap is loaded through Glide afterwards, so the result is written when
     * onResourceReady fires.
     */
    private fun getCenterImage(uri: Uri, file: File? = null) {
        var imageInfo: ExifInterface? = null
        var name = ""
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        try {
            // The menu never passes a file. When HCommons.isSAF() is false, file!! below throws,
            // and the outer catch reads the EXIF from a stream instead.
            if (HCommons.isSAF() && file == null) {
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "rw", null)
                imageInfo = ExifInterface(parcelFileDescriptor!!.fileDescriptor)
                name = getName(uri)
            } else {
                try {
                    imageInfo = ExifInterface(file!!.path)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                name = file!!.name!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The stream is closed by use once ExifInterface has read it. If this fallback throws
            // too, the exception leaves the method.
            imageInfo = contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
            name = getName(uri)
        }
        // ExifInterface has already read the attributes, so the descriptor can be closed before
        // the bitmap arrives.
        parcelFileDescriptor?.close()
        Glide.with(this)
            .asBitmap()
            .load(uri)
            .skipMemoryCache(true)
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    bitmap: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap?>?
                ) {
                    // Portrait images are refused; a square image is processed.
                    if (bitmap.width < bitmap.height) {
                        Ui.Toast(
                            this@ListViewActivity,
                            getString(R.string.only_support_landscape_image)
                        )
                        return
                    }
                    // Example: a 4000x3000 bitmap gives a 2000x3000 crop holding columns 1000 to
                    // 2999.
                    val bitmapCenter: Bitmap? = getSplitFrameCenter(bitmap)
                    if (bitmapCenter != null) {
                        val paths = arrayOf("")
                        val newFile = File(
                            getSavedFolder().path
                                    + "/" + addTextToName(name, "C")
                        )
                        val fosCenter: FileOutputStream = try {
                            FileOutputStream(newFile)
                        } catch (e: Exception) {
                            Ui.showToast(
                                this@ListViewActivity,
                                "Can't create file " + newFile.path
                            )
                            return
                        }
                        // Saved at JPEG quality 100. The stream is closed before the EXIF copy
                        // because ExifInterface(newFile) reads back the written file.
                        bitmapCenter.compress(
                            Bitmap.CompressFormat.JPEG,
                            100, fosCenter
                        )
                        fosCenter.close()
                        // Only the crop is recycled; the bitmap Glide delivered is left to Glide.
                        bitmapCenter.recycle()
                        copyExif(imageInfo!!, ExifInterface(newFile))
                        paths[0] = newFile.toString()
                        // The scan adds the new file to the media store so galleries can find it.
                        MediaScannerConnection.scanFile(
                            this@ListViewActivity,
                            paths, null, null
                        )
                    }
                    // This toast also appears when the crop is null and nothing was written.
                    Ui.Toast(
                        this@ListViewActivity,
                        getString(R.string.export_half_center_frame_success)
                    )
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * Works like getCenterImage but writes two files: the right half with "R" and then the left
     * half with "L" added to the name, each with the copied EXIF tags and a media scan.
     */
    private fun splitImage(uri: Uri, file: File? = null) {
        var imageInfo: ExifInterface? = null
        var name = ""
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        try {
            // The same three ways of reading the EXIF as in getCenterImage. With no file passed
            // and HCommons.isSAF() false, the stream fallback is used.
            if (HCommons.isSAF() && file == null) {
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "rw", null)
                imageInfo = ExifInterface(parcelFileDescriptor!!.fileDescriptor)
                name = getName(uri)
            } else {
                try {
                    imageInfo = ExifInterface(file!!.path)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                name = file!!.name!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
            imageInfo = contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
            name = getName(uri)
        }
        parcelFileDescriptor?.close()
        Glide.with(this)
            .asBitmap()
            .load(uri)
            .skipMemoryCache(true)
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    bitmap: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap?>?
                ) {
                    if (bitmap.width < bitmap.height) {
                        Ui.Toast(
                            this@ListViewActivity,
                            getString(R.string.only_support_landscape_image)
                        )
                        return
                    }
                    val bitmapRight: Bitmap? = getSplitFrameRight(bitmap)
                    if (bitmapRight != null) {
                        val paths = arrayOf("")
                        // process image
                        val newFile = File(
                            getSavedFolder().path
                                    + "/" + addTextToName(name, "R")
                        )
                        // If the right file can't be created, the method returns here, so the left
                        // half is never written and no success toast is shown.
                        val fosRight: FileOutputStream = try {
                            FileOutputStream(newFile)
                        } catch (e: Exception) {
                            Ui.showToast(
                                this@ListViewActivity,
                                "Can't create file " + newFile.path
                            )
                            return
                        }
                        bitmapRight.compress(
                            Bitmap.CompressFormat.JPEG,
                            100, fosRight
                        )
                        fosRight.close()
                        bitmapRight.recycle()
                        copyExif(imageInfo!!, ExifInterface(newFile))
                        paths[0] = newFile.toString()
                        MediaScannerConnection.scanFile(
                            this@ListViewActivity,
                            paths, null, null
                        )
                    }
                    // The left half is cut from the same delivered bitmap after the right half has
                    // been saved and recycled.
                    val bitmapLeft: Bitmap? = getSplitFrameLeft(bitmap)
                    if (bitmapLeft != null) {
                        val paths = arrayOf("")
                        val newFile = File(
                            getSavedFolder().path
                                    + "/" + addTextToName(name, "L")
                        )
                        val fosLeft: FileOutputStream = try {
                            FileOutputStream(newFile)
                        } catch (e: Exception) {
                            Ui.showToast(
                                this@ListViewActivity,
                                "Can't create file " + newFile.path
                            )
                            return
                        }
                        bitmapLeft.compress(
                            Bitmap.CompressFormat.JPEG,
                            100, fosLeft
                        )
                        fosLeft.close()
                        bitmapLeft.recycle()
                        copyExif(imageInfo!!, ExifInterface(newFile))
                        paths[0] = newFile.toString()
                        MediaScannerConnection.scanFile(
                            this@ListViewActivity,
                            paths, null, null
                        )
                    }
                    Ui.Toast(
                        this@ListViewActivity,
                        getString(R.string.split_image_success)
                    )
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Pictures/"Photo Tools" in public external storage, created on first use. Every split and
     * centre export is written here.
     */
    fun getSavedFolder(): File {
        val folder =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Tools")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    /**
     * file: URIs give the last part of their path. Other URIs are asked for
     * OpenableColumns.DISPLAY_NAME, and when that query or read throws, the last piece of the
     * split URI path is used.
     */
    private fun getName(uri: Uri): String {
        val uriString = uri.toString()
        return if (uriString.startsWith("file:")) {
            val file = File(uri.path.toString())
            file.name
        } else {
            try {
                val returnCursor = applicationContext.contentResolver.query(uri,
                    null, null, null, null)!!
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                returnCursor.moveToFirst()
                val title = returnCursor.getString(nameIndex)
                returnCursor.close()
                title!!
            } catch (e: Exception) {
                val array = S.split(uri.path.toString(), "/")
                array[array.size - 1]
            }
        }
    }

    /**
     * Left half: the bitmap is half as wide and full height. Example: 4000x3000 gives 2000x3000
     * holding columns 0 to 1999.
     */
    fun getSplitFrameLeft(source: Bitmap?): Bitmap? {
        if (source == null) return null
        val outHeight = source.height
        val outWidth = source.width / 2
        // A bitmap without a config gives null, and the callers then skip writing that part.
        val config = source.config ?: return null
        val combineImages = Bitmap.createBitmap(
            outWidth,
            outHeight, config
        )
        val cs = Canvas(combineImages)
        // Drawing at the origin onto a half-width bitmap keeps only the left columns; the rest
        // falls outside the canvas.
        cs.drawBitmap(source, 0f, 0f, null)
        return combineImages
    }

    /**
     * Right half at the same size as the left. Example: 4000x3000 gives 2000x3000 holding columns
     * 2000 to 3999. With an odd width of 4001, outWidth is 2000 and column 4000 is dropped.
     */
    fun getSplitFrameRight(source: Bitmap?): Bitmap? {
        if (source == null) return null
        val outHeight = source.height
        val outWidth = source.width / 2
        val config = source.config ?: return null
        val combineImages = Bitmap.createBitmap(
            outWidth,
            outHeight, config
        )
        val cs = Canvas(combineImages)
        // Shifting the source left by outWidth puts its right half onto the canvas.
        cs.drawBitmap(source, -outWidth.toFloat(), 0f, null)
        return combineImages
    }

    /**
     * Same size as the left half, cut from the middle of the source.
     */
    fun getSplitFrameCenter(source: Bitmap?): Bitmap? {
        if (source == null) return null
        val outHeight = source.height
        val outWidth = source.width / 2
        val config = source.config ?: return null
        val combineImages = Bitmap.createBitmap(
            outWidth,
            outHeight, config
        )
        val cs = Canvas(combineImages)
        // A shift of half of outWidth centres the crop. Example: width 4000 gives outWidth 2000
        // and a shift of -1000, which keeps columns 1000 to 2999.
        cs.drawBitmap(source, -(outWidth.toFloat() / 2), 0f, null)
        return combineImages
    }

    private fun copyExif(imageInfo: ExifInterface, newExifInterface: ExifInterface) {
        newExifInterface.setAttribute(
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
            imageInfo.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_F_NUMBER,
            imageInfo.getAttribute(ExifInterface.TAG_F_NUMBER)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            imageInfo.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_EXPOSURE_TIME,
            imageInfo.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_FOCAL_LENGTH,
            imageInfo.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_DATETIME,
            imageInfo.getAttribute(ExifInterface.TAG_DATETIME)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_MAKE,
            imageInfo.getAttribute(ExifInterface.TAG_MAKE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_MODEL,
            imageInfo.getAttribute(ExifInterface.TAG_MODEL)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_MAKER_NOTE,
            imageInfo.getAttribute(ExifInterface.TAG_MAKER_NOTE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_LENS_MAKE,
            imageInfo.getAttribute(ExifInterface.TAG_LENS_MAKE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_COPYRIGHT,
            imageInfo.getAttribute(ExifInterface.TAG_COPYRIGHT)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            imageInfo.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_GPS_ALTITUDE,
            imageInfo.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_GPS_LATITUDE,
            imageInfo.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_GPS_LONGITUDE,
            imageInfo.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_GPS_DEST_LATITUDE,
            imageInfo.getAttribute(ExifInterface.TAG_GPS_DEST_LATITUDE)
        )
        newExifInterface.setAttribute(
            ExifInterface.TAG_GPS_DEST_LONGITUDE,
            imageInfo.getAttribute(ExifInterface.TAG_GPS_DEST_LONGITUDE)
        )
        newExifInterface.saveAttributes()
    }

    /**
     * A name without a dot comes back unchanged. Otherwise addText is put between the first two
     * pieces S.split gives for the dot, and the dot is restored between them.
     */
    private fun addTextToName(inputName: String, addText: String): String {
        if (inputName.indexOf(".") == -1) {
            return inputName
        }
        val sp = S.split(inputName, ".", 2)
        return sp[0] + addText + "." + sp[1]
    }

    /**
     * Called after a delete is confirmed; the whole grid is rebound afterwards.
     */
    fun updateAfterDelete() {
        // selectedRow is the very array set as this row's tag, and arrays compare by identity, so
        // this removes exactly that row; an equal-content copy would not match.
        albumAdaptor.mDataset.remove(selectedRow)
        albumAdaptor.notifyDataSetChanged()
    }

    /**
     * Finds the first row whose document id matches selectedRow[1] and rebinds only that position.
     * When no row matches, nothing is redrawn.
     */
    fun updateCurrentItem() {
        var i = 0
        val len = albumAdaptor.mDataset.size
        while (i < len) {
            if (albumAdaptor.mDataset[i][1] == selectedRow[1]) {
                albumAdaptor.notifyItemChanged(i)
                break
            }
            i++
        }
    }

    /**
     * Opens the EXIF of currentItem for editing and shows a dialog holding the description text
     * and one chip per cached tag. A chip tap toggles "tag;" in the text. Save or Clear tags
     * writes TAG_IMAGE_DESCRIPTION back to the file and updates the row in the grid.
     */
    private fun showTagUpdate() {
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        val imageInfo: ExifInterface
        // In SAF mode a read-write descriptor is opened and kept open until the dialog ends,
        // because saveAttributes writes through it.
        if (HCommons.isSAF()) {
            parcelFileDescriptor = contentResolver.openFileDescriptor(
                currentItem!!,
                "rw", null
            )!!
            imageInfo = ExifInterface(parcelFileDescriptor.fileDescriptor)
        } else {
            // The document URI's path is not a file path; the file's own path is.
            imageInfo = ExifInterface(Commons.getStaticFilePath(currentItem!!))
        }
        val desc = imageInfo.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: ""
        // cache
        loadDescTags()

        val dialog = InputDialog.Build(this, R.layout.diag_tags)
        dialog.setTitle(getString(R.string.manage_description_tags))
        val v = dialog.view!!
        val chipGroup = v.findViewById<ChipGroup>(R.id.chipGroup)
        val buttonAdd = v.findViewById<Button>(R.id.button_add_cache_key)
        val buttonClear = v.findViewById<Button>(R.id.button_clear)
        val tag = v.findViewById<TextInputEditText>(R.id.text_tag)
        val textDesc = v.findViewById<TextInputEditText>(R.id.text_desc)
        textDesc.setText(desc)
        buttonClear.setOnClickListener { textDesc.setText("") }
        for (i in App.listDescTags) {
            val chip = Chip(this)
            chip.text = i
            chip.isCloseIconVisible = false
            chip.setOnClickListener {
                // Toggle example: with text "sky;" tapping sea gives "sky;sea;", and then tapping
                // sky gives "sea;".
                if (textDesc.text.toString().indexOf(i + ";") != -1) {
                    textDesc.setText(textDesc.text.toString().trim().replace(i + ";", ""))
                } else textDesc.setText(textDesc.text.toString().trim() + i + ";")
            }
            chip.setOnCloseIconClickListener {
                App.listDescTags.remove(i)
                saveDescTags()
                chipGroup.removeView(chip)
            }
            chipGroup.addView(chip)
        }
        // A blank entry or one already in App.listDescTags is ignored. A new entry gets a chip, is
        // added to the cached set, is saved at once and clears the input.
        buttonAdd.setOnClickListener {
            val s = tag.text.toString()
            if (s != "" && !App.listDescTags.contains(s)) {
                val chip = Chip(this)
                chip.text = s
                chip.isCloseIconVisible = false
                chip.setOnClickListener {
                    val s1 = chip.text.toString()
                    if (textDesc.text.toString().indexOf(s1 + ";") != -1) {
                        textDesc.setText(textDesc.text.toString().trim().replace(s1 + ";", ""))
                    } else textDesc.setText(textDesc.text.toString().trim() + s1 + ";")
                }
                chip.setOnCloseIconClickListener {
                    App.listDescTags.remove(chip.text.toString())
                    saveDescTags()
                    chipGroup.removeView(chip)
                }
                chipGroup.addView(chip)
                App.listDescTags.add(s)
                saveDescTags()
                tag.setText("")
            }
        }
        dialog.setNeutralButton(getString(R.string.info)) { _, _ ->
            InputDialog.Show(
                this, getString(R.string.info), "This tags is " +
                        "TAG_IMAGE_DESCRIPTION, only display on manage app or search feature. " +
                        "Don't display on watermark"
            )
        }
        // Writes a blank description to the file and clears slot 3 of the shown row.
        dialog.setNegativeButton(getString(R.string.clear_tags)) { _, _ ->
            imageInfo.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "")
            selectedRow[3] = ""
            updateCurrentItem()
            imageInfo.saveAttributes()
            parcelFileDescriptor?.close()
        }
        // Saves the trimmed text, semicolons included, to the file. The row shows it with
        // semicolons turned into spaces.
        dialog.setPositiveButton(getString(R.string.save)) { _, _ ->
            imageInfo.setAttribute(
                ExifInterface.TAG_IMAGE_DESCRIPTION,
                textDesc.text.toString().trim()
            )
            imageInfo.saveAttributes()
            // selectedRow is the same array object the adapter holds, so writing slot 3 changes
            // the shown row in place and updateCurrentItem only has to rebind it.
            selectedRow[3] = textDesc.text.toString().trim().replace(";", " ")
            updateCurrentItem()
            parcelFileDescriptor?.close()
        }
        // Info, back or a tap outside saves nothing; the descriptor is closed however the editor
        // goes.
        dialog.setOnDismissListener { parcelFileDescriptor?.close() }
        dialog.show()
    }

    /**
     * Reloads the grid for currentAlbum with the current filter. albums is cleared here on the
     * calling thread before the worker starts. The adapter's list is only replaced at the end, so
     * the old rows stay visible while the load runs.
     */
    private fun loadImages() {
        albums.clear()
        layout.progressBar.visibility = View.VISIBLE
        // The query and EXIF reads run on a new thread. View and adapter changes inside it go
        // through Ui.r.
        Thread(Runnable {
            var cursor: Cursor? = null
            try {
                // Asks the album URI for id, display name and MIME type. A failed query leaves
                // cursor null, which hides the progress bar and ends the load.
                cursor = contentResolver.query(
                    currentAlbum, arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                    ), null, null, null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (cursor == null) {
                Ui.r { layout.progressBar.visibility = View.GONE }
                return@Runnable
            }
            try {
                while (cursor.moveToNext()) {
                    val documentId = cursor.getString(0)
                    val name = cursor.getString(1)
                    val mime = cursor.getString(2)
                    // Only image/jpeg documents become rows. Name and id go into slots 0 and 1,
                    // and the other three slots start blank.
                    if (mime == "image/jpeg") {
                        albums.add(arrayOf(name!!, documentId!!, "", "", ""))
                    }
                }
            } finally {
                // The cursor is closed even when reading a row throws.
                closeQuietly(cursor)
            }
            // The rows are gathered here and handed to the adapter on the UI thread below.
            val dataset = ArrayList<Array<String>>()
            for (s in albums) {
                val u =
                    DocumentsContract.buildDocumentUriUsingTree(
                        currentAlbum, s[1]
                    )
                // Below API 24 the EXIF is not read, so every description and date stays blank.
                // Rows then pass only a blank filter or "Untags", and they keep their query order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        val imageInfo = contentResolver.openInputStream(u)!!.use { ExifInterface(it) }
                        s[3] = imageInfo.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: ""
                        if (s[3] != "") {
                            // Each piece of the description is trimmed and added to tags unless it
                            // is blank or already present, so the tag list only grows.
                            val ta = S.split(s[3], ";")
                            for (ii in ta) {
                                if (!tags.contains(ii.trim()) && ii.trim() != "")
                                    tags.add(ii.trim())
                            }
                        }

                        s[4] = imageInfo.getAttribute(ExifInterface.TAG_DATETIME) ?: ""
                    } catch (e: Exception) {
                        // An image whose EXIF can't be read keeps its blank slots and is still
                        // listed.
                        e.printStackTrace()
                    }
                }
                // A blank filter keeps every row. "Untags" keeps rows whose description is blank
                // after trimming, and any other value keeps rows where some trimmed piece equals
                // the filter exactly.
                if (filter != "") {
                    if (filter == "Untags") {
                        if (s[3].trim() == "") {
                            dataset.add(s)
                        }
                    } else {
                        val ta = S.split(s[3], ";")
                        if (ta.any { it.trim() == filter }) dataset.add(s)
                    }
                } else {
                    dataset.add(s)
                }
                // Called once per album row, so the list is re-sorted after every row. Each sort
                // is stable, so the final order is the same as a single sort at the end.
                resortDataset(dataset)
            }
            // The adapter's list is replaced and redrawn in one step.
            Ui.r {
                layout.progressBar.visibility = View.GONE
                albumAdaptor.mDataset.clear()
                albumAdaptor.mDataset.addAll(dataset)
                albumAdaptor.notifyDataSetChanged()
            }
        }).start()
    }

    /**
     * Sorts rows newest first by the EXIF DateTime in slot 4, parsed as "yyyy:MM:dd HH:mm:ss" in
     * the default time zone. A blank or unparseable date counts as 0, which puts those rows after
     * every dated one. sortByDescending is stable, so rows with equal times keep their order.
     */
    private fun resortDataset(items: ArrayList<Array<String>>) {
        val newList = ArrayList<ItemByDateHolder>()
        for (i in items) {
            var date: Long = 0
            if (i[4] != "") {
                try {
                    // EXIF DateTime uses a 24-hour clock
                    date =
                        SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(i[4]).time
                } catch (e: Exception) {

                }
            }
            newList.add(ItemByDateHolder(date, i))
        }
        if (newList.size > 1) newList.sortByDescending { it.time }
        items.clear()
        for (i in newList) {
            items.add(i.data)
        }
    }

    /**
     * Pairs a row with its parsed time, only for sorting.
     */
    class ItemByDateHolder(var time: Long, var data: Array<String>)

    /**
     * Unchecked exceptions from close are thrown on, and checked ones are dropped.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: RuntimeException) {
            throw e
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns the first persisted URI permission whose path is a prefix of item, or null when
     * there is none.
     */
    fun getRoot(item: String): Uri? {
        for (permission in contentResolver.persistedUriPermissions) {
            if (item.startsWith(permission.uri.path.toString())) {
                return permission.uri
            }
        }
        return null
    }
}
