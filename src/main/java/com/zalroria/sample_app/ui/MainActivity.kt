/*
 * Runs the app's single photo screen: it opens one image from the system picker, the gallery
 * screen, a share intent or a SAF document, reads its EXIF, and renders a preview with an info
 * strip, frame and aspect padding chosen by App.style and App.saveOptions. Images for viewing end
 * in processImage, which records the source as cacheOpen (a content URI) or cacheFile (a plain
 * file) plus cacheFilename, and the per-image actions (save, share, edit, delete, tag and EXIF
 * edits, reloadView) read those fields, so processImage must have run first. Rendering is a chain
 * of Bitmap-to-Bitmap steps (downscale2M, drawMeta, drawBorder, rotateImage, convert169,
 * convert54, convert32) whose order differs per save option. The zoom and pan fields changed by
 * touch feed the crop steps on the next reloadView. Folder-wide EXIF writes and exports run on
 * plain threads that report progress to a dialog.
 */
package com.zalroria.sample_app.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.UriPermission
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.widget.addTextChangedListener
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.Dialogs.CleanFolderManage
import com.zalroria.sample_app.Dialogs.FolderManage
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.helper.DateFormater
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.inet.Browser
import miveren.hlibs.android.update.GetUpdate
import miveren.hlibs.java.S
import miveren.hlibs.other.Parse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in mutable activity fields, and the result launchers below are registered as
 * property initializers, which is when registerForActivityResult has to be called, before the
 * activity is started. Most methods touch views and run on the main thread; exportAll and the
 * writeSelected helpers do their work on worker threads.
 */
class MainActivity : HMainActivity() {
    /**
     * Inflated in onCreate; any view access before that throws because the lateinit is still
     * unset.
     */
    private lateinit var bindingLayout: ActivityMainBinding
    /**
     * Built in onCreate right after loadConfigs; cleanUp reads the clean folder lists from it and
     * getAltSpec reads the short-spec switch, so both need onCreate to have run.
     */
    lateinit var configManage: ConfigManage
    /**
     * Tree URI chosen through the folder tools button. While it is non-null, showEXIFTools works
     * in folder mode and ISO, make and model edits are written to every file listed in the folder.
     * The dismiss listener of that dialog releases the read grant and sets it back to null.
     */
    var selectedFolder: Uri? = null

    /**
     * Selects what pickMedia does with the next picked image: 0 opens it for viewing, 1 splits it
     * into halves through splitImage, 2 saves its middle half through getCenterImage. Branches 1
     * and 2 put it back to 0 once handled.
     */
    var afterPickType = 0

    /**
     * Pan offsets in pixels, added to the centred crop offset in cropHScale (leftFactor) and
     * cropScale (topFactor). onTouchEvent grows them with each drag step and the crop functions
     * pull them back when they would expose an edge.
     */
    var leftFactor = 0
    var topFactor = 0
    /**
     * Last touch coordinate of the current drag. The value 0 means no drag has started, so the
     * next ACTION_MOVE only records its position; ACTION_UP sets both back to 0.
     */
    var preTouchX = 0
    var preTouchY = 0

    /**
     * Display name of the image on screen. The save dialog uses it as the output file name inside
     * savedFolder, and Share is skipped while it is empty.
     */
    var cacheFilename = ""
    /**
     * Set when the image arrived as a real file (non-SAF picks and shared streams copied to the
     * cache). Save, share, edit and writeMetaExifInterface prefer it over cacheOpen when both are
     * set, while reloadView and manageDeleteFile prefer cacheOpen.
     */
    var cacheFile: File? = null
    /**
     * Content URI of the image when it was opened through SAF, the gallery screen or the read-only
     * fallback. The delete and copy-info menu actions do nothing while it is null.
     */
    var cacheOpen: Uri? = null
    /**
     * Last bitmap Glide delivered in processImage, decoded with a 2048 by 2048 target size and
     * before any drawing step.
     */
    var cacheImage: Bitmap? = null
    /**
     * Rotation in degrees, one of 0, 90, 180 or 270, applied by rotateImage(Bitmap) during every
     * render, save and share. Opening a new image leaves it unchanged.
     */
    var currentRotation = 0

    /**
     * Maps an EXIF make, already uppercased by the callers, to the name drawn on the image. Keys
     * therefore have to be written in uppercase to ever match; fixMake returns makes without an
     * entry untouched.
     */
    val markerRemap = hashMapOf(
        // Keep data from change make
        "FUJI PHOTO FILM CO., LTD." to "FUJIFILM"
    )
    /**
     * Public Pictures folder "Photo Tools", created on each access when missing. Split and centre
     * exports and the save dialog write there, and a file with the same name is overwritten
     * because FileOutputStream truncates it.
     */
    val savedFolder: File
        get() {
            val folder = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Photo Tools"
            )
            if (!folder.exists()) folder.mkdirs()
            return folder
        }

    /**
     * Free text set from the bottom-bar description button. drawMeta joins it to App.customText as
     * "custom | description", and it only appears while App.showCustom is on.
     */
    var altDescription = ""
    /**
     * Axis a drag pans: cropScale sets it to true (vertical, topFactor) and cropHScale to false
     * (horizontal, leftFactor), so the crop function used by the last render decides.
     */
    var allowVScroll = false

    /**
     * Pinch zoom in the range 1 to 8. The crop functions remove (scaleFactor - 1) / 8 of the
     * cropped dimension, so 1 keeps the whole image and 3 removes a quarter.
     */
    var scaleFactor = 1f
    var scaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Last applied drag delta per axis; onTouchEvent compares the next delta with it before moving
     * the image.
     */
    var preMoveX = 0
    var preMoveY = 0


    /**
     * Called before each newly opened image so zoom and pan from the previous one do not carry
     * over. It leaves preMoveX, preMoveY and currentRotation as they are.
     */
    private fun resetScale() {
        scaleFactor = 1f
        topFactor = 0
        leftFactor = 0
        preTouchX = 0
        preTouchY = 0
    }

    /**
     * Toolbar items looked up once in onCreate. processImage makes them visible once a bitmap has
     * loaded, delete only when the source is writable.
     */
    lateinit var actionDelete: MenuItem
    lateinit var actionEdit: MenuItem

    /**
     * Chooses the focal length printed on the image. focal is the integer 35 mm equivalent tag and
     * focalAlt the real focal length. A 35 mm value of 0 falls back to the real one; crop mode
     * divides by 1.5 and truncates, so 50 becomes 33.0; old mode prints the real length; otherwise
     * the 35 mm value is used.
     */
    fun fixFocal(focal: Int, focalAlt: Double): Double {
        if (focal == 0) return focalAlt
        if (App.usingCropFocal) return (focal / 1.5).toInt().toDouble()
        if (App.usingOldFocal) return focalAlt
        return focal.toDouble()
    }

    /**
     * Looks the make up in markerRemap and returns the mapped name, or the input when there is no
     * entry.
     */
    fun fixMake(original: String) = if (markerRemap.containsKey(original)) markerRemap[original] ?: "" else original
    /**
     * Receives the reciprocal of the exposure time. An exposure of 0.125 s arrives as 8.0 and
     * becomes "8"; a missing exposure time arrives as 1 / 0.0 = Infinity, which is above 10000 and
     * yields "", so no shutter speed is printed.
     */
    fun fixSS(original: Double) = if (original > 10000) "" else original.toInt().toString()

    /**
     * Probes writability by opening a read-write descriptor and closing it at once. Any exception
     * counts as not writable; a null descriptor counts as writable.
     */
    fun isFileWriteable(uri: Uri): Boolean {
        return try {
            contentResolver.openFileDescriptor(uri, "rw")?.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Create-document launcher for a new image file. A cancelled picker gives null and nothing is
     * saved; otherwise saveImage writes the rendered image to the chosen URI.
     */
    val saveMedia =
        registerForActivityResult(ActivityResultContracts.CreateDocument("image/*")) { uri ->
            uri?.let { saveImage(it) }
        }
    /**
     * Result of the ACTION_OPEN_DOCUMENT_TREE request launched by the folder tools button. A
     * non-OK result is ignored; otherwise the tree becomes selectedFolder and the EXIF tools open
     * in folder mode.
     */
    val selectFolder = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            // An OK result that carries no data URI throws here.
            it.data?.data!!.let { uri ->
                selectedFolder = uri
                try {
                    // Any failure in this release-and-retake of read access is ignored, so the
                    // tools still open for the chosen folder. Only an already persisted grant is
                    // released first: on older Android, releasing the picker's new grant also
                    // clears its persistable mode, so the take would fail.
                    if (contentResolver.persistedUriPermissions.any { it.uri == uri })
                        contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Keeps read access across restarts until the EXIF tools dialog's dismiss
                    // listener releases it.
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                }
                showEXIFTools()
            }
        }
    }

    /**
     * Turns a media-store URI into the folder of the image for the "allow access" message. The
     * DATA column gives the file path; the last element of the array S.split returns is blanked
     * and empty elements are dropped before rejoining with "/". A null cursor gives "".
     */
    fun findStaticPath(uri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        contentResolver.query(
            uri,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(projection[0])
            val thumbPath = cursor.getString(columnIndex)
            val parts = S.split(thumbPath, "/")
            parts[parts.size - 1] = ""
            val finalParts = ArrayList<String>()
            for (part in parts) {
                if (part != "") {
                    finalParts.add(part)
                }
            }
            return S.Joint(finalParts.toTypedArray(), "/")
        }
        return ""
    }

    /**
     * Finds a writable SAF document for a picked media-store image. For each persisted tree grant,
     * Commons.getStaticFilePath gives the tree's filesystem path; when the image path starts with
     * it, the rest of the path is resolved inside that tree by findFile. The first matching grant
     * wins; null means no grant covers the image or the query gave no cursor.
     */
    fun findUriFromSaveFolder(uri: Uri): DocumentFile? {
        val permissions = contentResolver.persistedUriPermissions
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(projection[0])
            val thumbPath = cursor.getString(columnIndex)
            for (permission in permissions) {
                // The grant whose URI path equals App.defaultSaveFolder is never used as a source
                // root.
                if (App.defaultSaveFolder == permission.uri.path.toString()) continue

                val thumbRoot = Commons.getStaticFilePath(permission.uri)
                if (thumbPath.startsWith(thumbRoot)) {
                    val rootDocument = DocumentFile.fromTreeUri(this, permission.uri)
                    // Relative part after the tree root, resolved from the tree's root document;
                    // fromTreeUri returning null throws at the !! below.
                    val thumbChild = thumbPath.substring(thumbRoot.length)
                    return findFile(thumbChild, rootDocument!!)
                }
            }
        }
        return null
    }

    /**
     * Resolves a slash-separated relative path one folder at a time below documentFile. A leading
     * "/" is dropped; while a "/" remains, split[0] must be an existing child folder and split[1]
     * is resolved recursively inside it; the last piece is looked up as a file. Any missing level
     * returns null. Each DocumentFile.findFile call lists the folder's children, so a deep path
     * costs one listing per level.
     */
    fun findFile(current: String, documentFile: DocumentFile): DocumentFile? {
        var modifyThumbChild = current
        if (modifyThumbChild.startsWith("/")) modifyThumbChild = modifyThumbChild.substring(1)
        if (modifyThumbChild.contains("/")) {
            val split = S.split(modifyThumbChild, "/", 2)
            val subFolder = documentFile.findFile(split[0]) ?: return null
            return findFile(split[1], subFolder)
        }
        return documentFile.findFile(modifyThumbChild)
    }

    /**
     * Open-document launcher: a chosen document resets zoom and is opened through processImage
     * without a File, so EXIF edits go through a read-write descriptor when the provider allows
     * it; the stored gallery selection is then removed.
     */
    val pickMediaSAF =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri?.let {
                resetScale()
                processImage(uri)
                clearCacheSelect()
            }
        }
    /**
     * Handles ACTION_PICK results for all three pick purposes. In SAF mode it first tries
     * findUriFromSaveFolder so the image is opened through a granted tree, else it uses the picker
     * URI. Without SAF it reads the absolute path from the DATA column and passes a File, so EXIF
     * is read by path and cacheFile is set.
     */
    val pickMedia = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val uri = it.data?.data
            resetScale()
            if (afterPickType == 0) {
                if (HCommons.isSAF()) {
                    uri?.let { it1 ->
                        val staticChild = findUriFromSaveFolder(it1)
                        // No granted tree covers this image. A long snackbar names its folder and
                        // offers FolderManage, while the image is opened at once from the picker
                        // URI, which processImage may only manage to open read-only.
                        if (staticChild == null) {
                            val staticP = findStaticPath(uri)
                            Snackbar.make(
                                this, bindingLayout.main,
                                getString(R.string.allow_access_folder, staticP),
                                Snackbar.LENGTH_LONG
                            ).setAction(getString(R.string.show)) {
                                // When FolderManage invokes this callback and a new grant now
                                // covers the image, it is reopened through the tree so it becomes
                                // writable.
                                FolderManage {
                                    findUriFromSaveFolder(uri)?.let { file ->
                                        processImage(file.uri)
                                    }
                                }.show(supportFragmentManager, FolderManage::class.qualifiedName)
                            }.show()
                            processImage(uri)
                        } else {
                            processImage(staticChild.uri)
                        }
                    }
                } else {
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    uri?.let { it1 ->
                        contentResolver.query(it1, projection, null, null, null)
                            ?.use { cursor ->
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(projection[0])
                                val picturePath = cursor.getString(columnIndex)
                                // Wrapping the DATA path in a File makes processImage record it as
                                // cacheFile and read EXIF from the path.
                                val file = File(picturePath)
                                processImage(Uri.fromFile(file), file)
                            }
                    }
                }
            } else if (afterPickType == 1) {
                // Split flow: the same source choice as the viewing branch, but the image goes to
                // splitImage, which saves the left and right halves.
                if (HCommons.isSAF()) {
                    uri?.let { it1 ->
                        val staticChild = findUriFromSaveFolder(it1)
                        if (staticChild == null) {
                            splitImage(it1)
                        } else {
                            splitImage(staticChild.uri)
                        }
                    }
                } else {
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    uri?.let { it1 ->
                        contentResolver.query(it1, projection, null, null, null)
                            ?.use { cursor ->
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(projection[0])
                                val picturePath = cursor.getString(columnIndex)
                                val file = File(picturePath)
                                splitImage(Uri.fromFile(file), file)
                            }
                    }
                }
                // Resets to plain viewing so a later pick that does not set the type is shown
                // normally.
                afterPickType = 0
            } else if (afterPickType == 2) {
                // Centre flow: the image goes to getCenterImage, which saves its middle half.
                if (HCommons.isSAF()) {
                    uri?.let { it1 ->
                        val staticChild = findUriFromSaveFolder(it1)
                        if (staticChild == null) {
                            getCenterImage(it1)
                        } else {
                            getCenterImage(staticChild.uri)
                        }
                    }
                } else {
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    uri?.let { it1 ->
                        contentResolver.query(it1, projection, null, null, null)
                            ?.use { cursor ->
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(projection[0])
                                val picturePath = cursor.getString(columnIndex)
                                val file = File(picturePath)
                                getCenterImage(Uri.fromFile(file), file)
                            }
                    }
                }
                afterPickType = 0
            }
        }
    }
    /**
     * Result from GalleryActivity: the chosen image comes back as a Uri extra named "data", and a
     * missing intent or extra throws. It is opened without a File, like a SAF document.
     */
    val selectItem = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val item = it.data!!.getParcelableExtra<Uri>("data")!!
            resetScale()
            processImage(item)
        }
    }
    /**
     * Re-renders the current image whatever result the settings screen returns; the App values are
     * not reloaded from preferences here.
     */
    val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        reloadView()
    }


    /**
     * Setup order matters: the binding must exist before any view access, loadConfigs must fill
     * the App values before the first render (a shared image below is rendered during onCreate),
     * and ConfigManage must exist before the clean button visibility is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingLayout = ActivityMainBinding.inflate(layoutInflater)
        setContentView(bindingLayout.root)

        loadConfigs()

        configManage = ConfigManage(this)
        title = ""
        // Kept so processImage can make these items visible once an image is shown.
        actionEdit = bindingLayout.mainMenu.toolbar.menu.findItem(R.id.action_edit)
        actionDelete = bindingLayout.mainMenu.toolbar.menu.findItem(R.id.action_delete)
        // The folder manager entry is shown only when HCommons.isSAF() is true.
        if (!HCommons.isSAF()) {
            bindingLayout.mainMenu.toolbar.menu.findItem(R.id.action_folders).isVisible = false
        }
        // Every item returns true, so the toolbar treats all clicks as handled.
        bindingLayout.mainMenu.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_settings -> {
                    settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
                }

                R.id.action_view_update -> {
                    // Opens the app's web page through Browser.autoTranslateLink.
                    Browser.autoTranslateLink(this, "https://apps-vendor.example/p/photo-tools.html")
                }

                R.id.action_delete -> {
                    // Delete and copy-info need cacheOpen, so they do nothing for an image held
                    // only as cacheFile; edit accepts either source.
                    if (cacheOpen != null) {
                        deleteCurrent()
                    }
                }
                R.id.action_copy_tags -> {
                    if (cacheOpen != null) {
                        copyInfo()
                    }
                }
                R.id.action_edit -> {
                    if (cacheOpen != null || cacheFile != null) {
                        editMedia()
                    }
                }

                R.id.action_folders -> {
                    FolderManage {}.show(supportFragmentManager, FolderManage::class.qualifiedName)
                }

                R.id.action_contact -> {
                    Browser.contactUs(this)
                }
            }
            true
        }
        bindingLayout.mainMenu.apply {
            // Plain add: sets afterPickType to 0 so the picked image is shown, then opens the
            // system picker filtered to images with a prompt as the title.
            buttonAdd.setOnClickListener {
                afterPickType = 0
                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickIntent.type = "image/*"
                title = getString(R.string.select_an_image)
                pickMedia.launch(pickIntent)
            }

            buttonCropTools.setOnClickListener {
                showCropTools()
            }

            buttonSave.setOnClickListener {
                showSaveDialog()
            }

            buttonTag.setOnClickListener {
                showTagUpdate()
            }

            buttonStyle.setOnClickListener {
                changeStyle()
            }

            buttonExifTools.setOnClickListener {
                showEXIFTools()
            }
        }

        // Swipes on the preview walk the folder stored under cacheSelect(): a left swipe opens the
        // next JPEG, a right swipe the previous one. Both need API 21 because getNext and getPrev
        // build URIs with DocumentsContract.buildDocumentUriUsingTree.
        bindingLayout.previewImageView.apply {
            setOnTouchListener(
                OnSwipeTouchListener(this@MainActivity, {
                    Log.e(packageName, "Next")
                    val cacheUri = cacheSelect()
                    if ((cacheUri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                        getNext(cacheUri)?.let { it1 -> processImage(it1) }
                    }
                }, {
                    Log.e(packageName, "Prev")
                    val cacheUri = cacheSelect()
                    if ((cacheSelect() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                        cacheUri?.let { it1 -> getPrev(it1)?.let { it2 -> processImage(it2) } }
                    }
                })
            )
        }
        bindingLayout.bottomBar.apply {
            // Visibility comes from ConfigManage; a short tap runs cleanUp, a long press opens the
            // clean folder setup and consumes the event.
            buttonClean.visibility = if (configManage.isShowCleanButton()) View.VISIBLE else View.GONE
            buttonClean.setOnClickListener {
                cleanUp()
            }
            buttonClean.setOnLongClickListener {
                showCleanFolderSetup()
                true
            }
            buttonAltDesc.setOnClickListener {
                // A null answer is stored as ""; the image is re-rendered so the new text appears
                // in the info strip.
                InputDialog.showGetStringInput(this@MainActivity, getString(R.string.set_your_image_description), altDescription) {
                    altDescription = it ?: ""
                    reloadView()
                    true
                }
            }

            // Each tap rotates the preview by another 90 degrees.
            buttonRefresh.setOnClickListener {
                rotateImage()
            }

            buttonFolderTools.setOnClickListener {
                // Asks for a folder tree with read and persistable flags so selectFolder can take
                // a persistable grant.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

                selectFolder.launch(intent)
            }

            buttonGallery.setOnClickListener {
                selectItem.launch(Intent(this@MainActivity, GalleryActivity::class.java))
            }
        }

        // Requests the storage and media permissions with an empty callback, so setup continues
        // whatever the user answers.
        setPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)) {}

        // Handles an image shared into the app through EXTRA_STREAM: its stream is copied to
        // cacheDir/cache/<display name> and the image is opened from both the URI and the copy.
        intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.toString()?.let {
            if (it.isNotEmpty()) {
                val uri = Uri.parse(it)
                val name = getName(uri)

                // The folder is wiped first, so only the latest shared image is kept there.
                val save = File(applicationContext.cacheDir.path + "/cache/")
                if (save.exists()) save.deleteRecursively()
                save.mkdirs()
                val temp = File(save, name)
                // The copy must land inside the cache folder: a display name such as "../x.jpg"
                // resolves outside it, and then the shared image is ignored.
                if (!temp.canonicalPath.startsWith(save.canonicalPath + File.separator)) return@let
                val fileOutputStream = FileOutputStream(temp)

                // A null input stream leaves the copy empty.
                contentResolver.openInputStream(uri)?.copyTo(fileOutputStream)

                fileOutputStream.close()

                resetScale()
                // With a File given, processImage reads EXIF from the copy and sets cacheFile to
                // it, while Glide still decodes pixels from the shared URI.
                processImage(uri, temp)
                clearCacheSelect()
            }
        }

        // Pinch zoom: each scale event adds (detector.scaleFactor - 1), so an event reporting 1.1
        // raises the zoom by 0.1. Results below 1 or above 8 are clamped and the event is reported
        // unhandled, which makes ScaleGestureDetector keep accumulating the span change until a
        // later event is accepted.
        scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                scaleFactor += (detector.scaleFactor - 1)

                if (scaleFactor < 1) {
                    scaleFactor = 1F

                    return false
                }
                // Nor past 8, where the crop still keeps an eighth of the photo.
                if (scaleFactor > 8) {
                    scaleFactor = 8F

                    return false
                }

                Log.w("", "Scale $scaleFactor")

                // Each accepted step re-renders, reloading the image through processImage.
                reloadView()

                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
            }
        })

        // Runs last, after the layout is set, since its callback shows a snackbar on
        // bindingLayout.main.
        checkUpdate()
    }

    /**
     * Dialog with two tools: split picks an image and saves both halves, the centre-frame tool
     * saves its middle half. Each tool button dismisses the dialog after launching the picker; the
     * negative button only closes it.
     */
    private fun showCropTools() {
        InputDialog.Build(this, R.layout.diag_crop_tools).apply {
            setTitle(getString(R.string.split_tools))
            setNegativeButton(getString(miveren.hlibs.R.string.close)) { _, _-> }
        }.show().also { dialog ->

            dialog.findViewById<Button>(R.id.button_split)?.apply {
                setOnClickListener {
                    openAndSplitCenter()
                    dialog.dismiss()
                }
            }

            dialog.findViewById<Button>(R.id.button_split_center_frame)?.apply {
                setOnClickListener {
                    openAndGetHalfCenter()
                    dialog.dismiss()
                }
            }
        }
    }

    fun openAndSplitCenter() {//1
        // Marks the next pick as the split flow (1). The plain add button sets it back to 0.
        afterPickType = 1
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        title = getString(R.string.select_an_image)
        pickMedia.launch(pickIntent)
    }

    /**
     * Marks the next pick for getCenterImage (2) and launches the system image picker; pickMedia
     * reads the type when the result returns.
     */
    fun openAndGetHalfCenter() {//2
        afterPickType = 2
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        title = getString(R.string.select_an_image)
        pickMedia.launch(pickIntent)
    }

    /**
     * Activity touch handling receives only events no view consumed; the preview has its own swipe
     * listener. The scale detector sees every event first, then a move pans along the axis chosen
     * by allowVScroll, and lifting the finger ends the drag.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleGestureDetector?.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                preTouchX = 0
                preTouchY = 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (allowVScroll) {
                    // The first move of a drag only records the start point; a start at coordinate
                    // 0 looks like no start and is recorded again on the next move.
                    if (preTouchY == 0) {
                        preTouchY = event.y.toInt()
                        return true
                    }

                    // Delta since the last recorded point: a previous y of 300 and a current y of
                    // 320 give 20, which is added to topFactor before re-rendering.
                    val newPosition = (event.y - preTouchY).toInt()

                    // Only a delta that differs from the last applied one moves the image and
                    // updates the recorded point.
                    if (preMoveY != newPosition) {
                        preTouchY = event.y.toInt()
                        preMoveY = newPosition
                        topFactor = preMoveY + topFactor
                        reloadView()
                    }
                } else {
                    if (preTouchX == 0) {
                        preTouchX = event.x.toInt()
                        return true
                    }

                    Log.e("", "Gesture " + event.x + " " + preTouchX + " " + leftFactor)

                    val newPosition = (event.x - preTouchX).toInt()

                    if (preMoveX != newPosition) {
                        preTouchX = event.x.toInt()
                        preMoveX = newPosition
                        leftFactor = preMoveX + leftFactor

                        reloadView()

                        Log.e("", "Gesture: $leftFactor")
                    }
                }
            }
        }

        // Always reports the event as handled.
        return true
    }

    /**
     * Opens the dialog that edits the clean-up folder list; its callback does nothing.
     */
    private fun showCleanFolderSetup() {
        CleanFolderManage {
        }.show(supportFragmentManager, CleanFolderManage::class.qualifiedName)
    }

    /**
     * Steps the view rotation by 90 degrees and re-renders; the Bitmap overload further down
     * applies it.
     */
    private fun rotateImage() {
        // The rotation steps 0, 90, 180, 270 and then back to 0.
        if (currentRotation >= 270) {
            currentRotation = 0
        } else {
            currentRotation += 90
        }
        reloadView()
    }

    /**
     * Deletes the share.jpg that shareMedia writes into cacheDir/share, creating the folder first
     * when missing.
     */
    private fun cleanCache() {
        val save = File(applicationContext.cacheDir.path + "/share/")
        if (!save.exists()) {
            save.mkdirs()
        }
        val temp = File(save, "share.jpg")
        if (temp.exists())
            try {
                temp.delete()
            } catch (_: Exception) {
            }
    }

    /**
     * Deletes photos from the clean-up folders after confirmation. With SAF it lists the top level
     * of each stored tree and picks files ending in .jpg, .jpeg, .png, .bmp, .dng or .webp in any
     * case, except cover.png, cover.jpg and cover.jpeg. Without SAF it lists the top level of each
     * stored path and picks non-directories ending in .jpg, .jpeg, .png, .bmp or .dng. Subfolders
     * are never entered.
     */
    private fun cleanUp() {
        var list = listOf("cover.png", "cover.jpg", "cover.jpeg")
        cleanCache()
        if (HCommons.isSAF()) {
            var listUris = configManage.getCleanFolderUris()

            var listDeleteFile = ArrayList<DocumentFile>()

            for(uri in listUris) {

                Log.e("", uri.path ?: "--")

                // A tree that cannot be opened or listed is skipped.
                var documentFile = DocumentFile.fromTreeUri(this, uri)

                var files = documentFile?.listFiles()
                if(files == null) {
                    continue
                }

                for(file in files) {
                    if(file.isFile && !list.contains(file.name?.lowercase() ?: "") && (file.name?.lowercase()?.endsWith(".jpg") == true ||
                                file.name?.lowercase()?.endsWith(".jpeg") == true ||
                                file.name?.lowercase()?.endsWith(".png") == true ||
                                file.name?.lowercase()?.endsWith(".bmp") == true ||
                                file.name?.lowercase()?.endsWith(".dng") == true ||
                                file.name?.lowercase()?.endsWith(".webp") == true)
                    )
                    {
                        listDeleteFile.add(file)
                    }
                }
            }

            // Nothing is deleted until the user confirms; the prompt shows the number of matches.
            // Single delete results are not checked and the success message follows the loop.
            if(listDeleteFile.size > 0) {
                InputDialog.Confirm(this, getString(R.string.clean_up_files),
                    getString(R.string.do_you_want_clear_files, listDeleteFile.size.toString())) {
                    for(file in listDeleteFile){
                        file.delete()
                    }
                    Snackbar.make(bindingLayout.main, getString(R.string.clean_up_success), Snackbar.LENGTH_SHORT).show()

                }
            } else {
                Snackbar.make(bindingLayout.main, getString(R.string.no_files_found), Snackbar.LENGTH_SHORT).show()
            }

        } else {
            var listFolders: Set<String> = configManage.getCleanFolders()

            var listDeleteFile = arrayListOf<String>()
            for(folder in listFolders) {

                // listFiles gives null for a missing or unreadable path, and such a folder is
                // skipped.
                var folderList = File(folder).listFiles()
                if(folderList == null) {
                    continue
                }
                for(file in folderList) {
                    Log.e("", file.name)
                    if(!file.isDirectory
                        && (file.path?.lowercase()?.endsWith(".jpg") == true ||
                                file.name?.lowercase()?.endsWith(".jpeg") == true ||
                                file.name?.lowercase()?.endsWith(".png") == true ||
                                file.name?.lowercase()?.endsWith(".bmp") == true ||
                                file.name?.lowercase()?.endsWith(".dng") == true)
                    )
                    {
                        listDeleteFile.add(file.path)
                    }
                }
            }

            if(listDeleteFile.size > 0) {
                InputDialog.Confirm(this, getString(R.string.clean_up_files),
                    getString(R.string.do_you_want_clear_files, listDeleteFile.size.toString())) {
                    for(file in listDeleteFile){
                        File(file).delete()
                    }
                    Snackbar.make(bindingLayout.main, getString(R.string.clean_up_success), Snackbar.LENGTH_SHORT).show()

                }
            } else {
                Snackbar.make(bindingLayout.main, getString(R.string.no_files_found), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Re-renders the current image from cacheOpen, or from cacheFile when there is no URI.
     * processImage sets one of the two and leaves the other, so after switching sources both can
     * be set and cacheOpen is used here.
     */
    fun reloadView() {
        if(cacheOpen != null) {
            processImage(cacheOpen!!)
        } else if(cacheFile != null) {
            processImage(Uri.fromFile(cacheFile), cacheFile!!)
        }
    }

    /**
     * Copies a one-line EXIF summary of cacheOpen to the clipboard as "<make> <model> | <note>
     * <focal>mm F<aperture> SS.<speed> ISO <iso> | <date> | <custom>". With maker notes, date and
     * custom text off, a 35 mm value of 50 in the default focal mode, aperture "2.8", exposure
     * 0.125 and ISO "200" give "50mm F2.8 SS.8 ISO 200 |" after make and model.
     */
    private fun copyInfo() {
        var focalDisp = 0.0
        var focal = 0.0

        var inputStream =contentResolver.openInputStream(cacheOpen!!)!!
        val exif = ExifInterface(inputStream)

        var focal35mm = (exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM) ?: "0").toInt()

        try {
            // A focal length that focalCalc cannot parse leaves focal at 0.0.
            focal = focalCalc(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) ?: "0")
        } catch (e: Exception) {
        }

        var aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER) ?: ""
        var shutterSpeed = (exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) ?: "0").toDouble()
        var iso_s = exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY) ?: ""
        var date = exif.getAttribute(ExifInterface.TAG_DATETIME) ?: ""
        var maker = (exif.getAttribute(ExifInterface.TAG_MAKE) ?: "").uppercase()
        maker = fixMake(maker)
        var model = exif.getAttribute(ExifInterface.TAG_MODEL) ?: ""
        var makerNote = exif.getAttribute(ExifInterface.TAG_MAKER_NOTE) ?: ""
        focalDisp = fixFocal(focal35mm, focal)
        // "0.##" keeps up to two decimals: 33.0 prints as "33" and 5.25 as "5.25"; 0 prints "0"
        // and the focal part is then left out.
        var focalDecimal = DecimalFormat("0.##").format(focalDisp)

        var ss = (1 / shutterSpeed)
        var shutterSpeed_s = fixSS(ss)

        // This pattern follows the EXIF DateTime layout, for example "2020:01:31 10:20:30". A
        // missing or malformed tag leaves the date empty.
        var sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")

        // App.showFullDate chooses between DateFormater's date-time and short-date forms.
        var dateString = try {
            if (App.showFullDate) {
                DateFormater.getDateTimeVi(sdf.parse(date))
            } else {
                DateFormater.getDateShortVi(sdf.parse(date))
            }
        } catch (e: Exception) {
            ""
        }

        // ISO is always included, so an image without the tag still gets " ISO  |"; the date and
        // custom text depend on App.showDate and App.showCustom.
        var textInfo = (if (App.showMakeNote) "${makerNote} " else "") + (if (focalDecimal != "0") "${focalDecimal}mm" else "") + (if (aperture != "") " F${aperture}" else "") + (if (shutterSpeed_s != "") " SS.${shutterSpeed_s}" else "") + " ISO ${iso_s} |" + (if (App.showDate) " ${dateString}" else "") +  (if (App.customText != "" && App.showCustom) " | ${App.customText}" else "")


        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("",  "$maker ${fixCameraModel(model)} | $textInfo")
        clipboard.setPrimaryClip(clip)

        Ui.Toast(this, getString(R.string.image_info_saved))
    }


    /**
     * Asks for confirmation, then clears the preview bitmap and tag text before deleting the file.
     */
    private fun deleteCurrent() {
        InputDialog.Confirm(
            this,
            getString(R.string.delete_file),
            getString(R.string.do_you_want_to_permanently_delete_this_image_it_will_be_impossible_to_recover)
        ) {
            bindingLayout.previewImageView.invalidate()
            bindingLayout.previewImageView.setImageBitmap(null)
            bindingLayout.imageTags.text = ""
            manageDeleteFile()
        }
    }

    /**
     * Deletes the current source: the SAF document when cacheOpen is set, otherwise the plain
     * file. fromSingleUri returning null throws, and delete results are ignored.
     */
    fun manageDeleteFile(){
        if (cacheOpen != null) {
            val file = DocumentFile.fromSingleUri(this, cacheOpen!!)!!
            file.delete()
        } else {
            if (cacheFile != null) {
                cacheFile!!.delete()
            }
        }
    }

    /**
     * Finds the JPEG before the current image in a folder listing. currentAlbum is queried for
     * document id, display name and MIME type; rows are walked in the provider's order, skipping
     * non-JPEG rows, until the one whose tree document URI has the same path as cacheOpen. Returns
     * null when there is no cursor, cacheOpen is null or no row matches.
     */
    private fun getPrev(currentAlbum: Uri): Uri? {
        if(cacheOpen == null) return null
        val c =  contentResolver.query(currentAlbum, arrayOf("document_id", "_display_name", "mime_type"), null, null, null) ?: return null

        try {
            while(c.moveToNext()) {
                val docId = c.getString(0)
                val mime = c.getString(2)
                if(mime !=  "image/jpeg") continue

                if(cacheOpen == null) {

                    return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId)
                } else {
                    // Matches on the URI path only, so the same document reached under another
                    // tree does not match.
                    if(cacheOpen!!.path.toString() ==  DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId).path.toString()){
                        // Steps back over rows that are no JPEG; at the first JPEG there is no
                        // previous entry, so the current one is returned
                        while(c.moveToPrevious()) {
                            if(c.getString(2) == "image/jpeg") return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, c.getString(0))
                        }
                        return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId)
                    }
                }
            }
        } finally {
            // The cursor is closed on every exit, including the returns inside the loop.
            closeQuietly(c)
        }
        return null
    }

    /**
     * Closes a resource and swallows checked exceptions from close; runtime exceptions are
     * rethrown and null is ignored.
     */
    private fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (ex: RuntimeException) {
            throw ex
        } catch (ex: Exception) {
        }
    }

    /**
     * Finds the JPEG after the current image in the same listing as getPrev. With cacheOpen null
     * it returns the first JPEG row; once the current row is found it scans forward for the next
     * JPEG.
     */
    private fun getNext(currentAlbum: Uri): Uri? {
        val c =  contentResolver.query(currentAlbum, arrayOf("document_id", "_display_name", "mime_type"), null, null, null) ?: return null

        try {
            while(c.moveToNext()) {
                val docId = c.getString(0)
                val mime = c.getString(2)
                if(mime !=  "image/jpeg") continue

                if(cacheOpen == null) {

                    return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId)
                } else {
                    if(cacheOpen!!.path.toString() ==  DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId).path.toString()){
                        // Steps over rows that are no JPEG; if no JPEG follows the match, null is
                        // returned, so there is no wrap-around to the first image.
                        while(c.moveToNext()) {
                            if(c.getString(2) == "image/jpeg") return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, c.getString(0))
                        }
                        break
                    }
                }
            }
        } finally {
            closeQuietly(c)
        }
        return null
    }

    /**
     * EXIF tools dialog in two modes. With selectedFolder null it reads the current image
     * (cacheFile by path, otherwise a stream on cacheOpen) and each button edits one tag of it
     * through writeMetaExifInterface. With a folder selected nothing is read, make, model and ISO
     * are written to every file in the folder, the note, date and focal buttons are hidden and
     * Export all appears. Values are read once here and the edit handlers refresh the button
     * texts.
     */
    private fun showEXIFTools() {
        var exifJPG: ExifInterface? = null
        var inputStream: InputStream? = null
        if (selectedFolder == null) {
            if (cacheFile == null) {
                // Without a folder one of cacheFile and cacheOpen must be set, otherwise this
                // throws.
                inputStream = contentResolver.openInputStream(cacheOpen!!)
                exifJPG = ExifInterface(inputStream!!)
            } else {
                exifJPG = ExifInterface(cacheFile!!.path)
            }
        }
        // In folder mode every read value is blank.
        val iso = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
                ?: ""
        var makerNote = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_MAKER_NOTE)
                ?: ""
        var dateTime = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_DATETIME)
                ?: ""
        val make = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_MAKE)
                ?: ""
        val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
        var catchTime: Date?
        var dispTime: String
        if (selectedFolder == null) {
            try {
                // EXIF DateTime is parsed in the device time zone; an unreadable value leaves the
                // clock button text empty.
                catchTime = sdf.parse(dateTime)
                dispTime = niceDispTime(catchTime!!)
            } catch (e: Exception) {
                Log.e(packageName, "Unable parse time: $dateTime")
                dispTime = ""
            }
        } else dispTime = ""
        // ExifInterface has already read the attributes, so the stream can be closed before the
        // dialog runs.
        if (selectedFolder == null)
            inputStream?.close()
        val toolsDialog = InputDialog.Build(this, R.layout.diag_tools)
        toolsDialog.setTitle(getString(R.string.exif_tools))
        val btISO = toolsDialog.view?.findViewById<Button>(R.id.button_iso_edit)!!.apply {
            text = "ISO: $iso"
        }
        // ISO dialog: the field starts with App.customISO, the last ISO saved in single mode, not
        // with the image's own value; the preset buttons only fill the field.
        btISO.setOnClickListener {
            val isoDialog = InputDialog.Build(this, R.layout.diag_tools_iso)
            isoDialog.setTitle(getString(R.string.exif_iso))
            val textISO = isoDialog.view?.findViewById<TextInputEditText>(R.id.text_iso)!!.apply {
                setText(App.customISO)
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_25)!!.apply {
                setOnClickListener {
                    textISO.setText("25")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_50)!!.apply {
                setOnClickListener {
                    textISO.setText("50")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_100)!!.apply {
                setOnClickListener {
                    textISO.setText("100")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_150)!!.apply {
                setOnClickListener {
                    textISO.setText("150")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_200)!!.apply {
                setOnClickListener {
                    textISO.setText("200")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_400)!!.apply {
                setOnClickListener {
                    textISO.setText("400")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_800)!!.apply {
                setOnClickListener {
                    textISO.setText("800")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_1600)!!.apply {
                setOnClickListener {
                    textISO.setText("1600")
                }
            }
            isoDialog.view?.findViewById<Button>(R.id.button_iso_3200)!!.apply {
                setOnClickListener {
                    textISO.setText("3200")
                }
            }
            // In folder mode saving asks for confirmation and rewrites the whole folder; in single
            // mode it writes the tag, remembers the value for the next dialog and updates the
            // button.
            isoDialog.setNegativeButton(getString(R.string.save)) { _, _ ->
                if (selectedFolder != null) {
                    writeSelectedISO(textISO.text.toString())
                } else {
                    writeMetaExifInterface(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, textISO.text.toString())
                    App.customISO = textISO.text.toString()
                    btISO.text = "ISO: ${App.customISO}"
                }
            }
            isoDialog.Show()
        }
        val btDesc = toolsDialog.view?.findViewById<Button>(R.id.button_desc_edit)!!.apply {
            text = this@MainActivity.getString(R.string.note, makerNote)
        }
        btDesc.setOnClickListener {
            // Maker-note editor: loadTags refreshes App.listTags from preferences and each stored
            // tag becomes a chip that toggles its text in the note. The close icon removes the tag
            // from the stored list, not only from this note.
            val noteDialog = InputDialog.Build(this, R.layout.diag_tools_note)
            noteDialog.setTitle(getString(R.string.exif_note_tags))
            loadTags()
            val chipGroupRuleAdd = noteDialog.view?.findViewById<ChipGroup>(R.id.chipGroup)!!
            val btAdd = noteDialog.view?.findViewById<Button>(R.id.button_add_cache_key)!!
            val btClear = noteDialog.view?.findViewById<Button>(R.id.button_clear)!!
            val textTag = noteDialog.view?.findViewById<TextInputEditText>(R.id.text_tag)!!
            val textNote = noteDialog.view?.findViewById<TextInputEditText>(R.id.text_note)!!.apply { setText(makerNote) }
            btClear.setOnClickListener { textNote.setText("") }
            for (str in App.listTags) {
                val chip = Chip(this@MainActivity)
                chip.text = str
                chip.isCloseIconVisible = true
                // A tap toggles the tag inside the note text
                chip.setOnClickListener {
                    // Toggling off removes every occurrence and leaves the spaces around it: "film
                    // 400 push" with tag "400" becomes "film  push".
                    if (textNote.text.toString().indexOf(str) != -1) {
                        textNote.setText(textNote.text.toString().trim().replace(str, ""))
                    } else {
                        // Toggling on trims the note and appends a space and the tag.
                        textNote.setText(textNote.text.toString().trim() + " " + str)
                    }
                }
                chip.setOnCloseIconClickListener {
                    App.listTags.remove(str)
                    saveTags()
                    chipGroupRuleAdd.removeView(chip)
                }
                chipGroupRuleAdd.addView(chip)
            }
            noteDialog.setNeutralButton(getString(R.string.info)) { dialog, which ->
                InputDialog.Show(this, getString(R.string.info), getString(R.string.this_tags_is_tag_maker_note_best_way_to_save_analog_film_camera_alt_info_and_show_on_watermark))
            }
            btAdd.setOnClickListener {
                // An empty or already stored tag is ignored; a new one gets a chip, is saved to
                // preferences and the input is cleared.
                if (textTag.text.toString() != "" && !App.listTags.contains(textTag.text.toString())) {
                    val chip = Chip(this@MainActivity)
                    chip.text = textTag.text.toString()
                    chip.isCloseIconVisible = true
                    chip.setOnClickListener {
                        if (textNote.text.toString().indexOf(chip.text.toString()) != -1) {
                            textNote.setText(textNote.text.toString().trim().replace(chip.text.toString(), ""))
                        } else {
                            textNote.setText(textNote.text.toString().trim() + " " + chip.text)
                        }
                    }
                    chip.setOnCloseIconClickListener {
                        App.listTags.remove(chip.text.toString())
                        saveTags()
                        chipGroupRuleAdd.removeView(chip)
                    }
                    chipGroupRuleAdd.addView(chip)
                    App.listTags.add(textTag.text.toString())
                    saveTags()
                    textTag.setText("")
                }
            }
            // The trimmed note is written to TAG_MAKER_NOTE of the current image, and the local
            // copy is updated so a reopened editor starts from it.
            noteDialog.setNegativeButton(getString(R.string.save)) { _, _ ->
                writeMetaExifInterface(ExifInterface.TAG_MAKER_NOTE, textNote.text.toString().trim())
                makerNote = textNote.text.toString().trim()
                btDesc.text = this@MainActivity.getString(R.string.note, textNote.text.toString())
            }
            noteDialog.Show()
        }
        val btClock = toolsDialog.view?.findViewById<Button>(R.id.button_desc_clock)!!.apply {
            text = dispTime
        }
        // Date picker for EXIF DateTime. When the image has a readable time it is also stored as
        // the last used time; the picker starts at that time, else at the stored time, else at
        // now.
        btClock.setOnClickListener {
            val time = dateTime
            if (dispTime != "") saveLastCatchTime(time)
            // Without a readable capture time, start from the last time saved in preferences
            val lastTime = if (dispTime != "")
                time
            else
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.conf_last_time), "") ?: ""
            val materialDateBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
            // The EXIF text is parsed as UTC so its calendar day is the day the UTC-based picker
            // highlights, whatever the device time zone.
            val picker = materialDateBuilder
                .setTitleText(getString(R.string.select_date))
                .setSelection((if (lastTime != "") SimpleDateFormat("yyyy:MM:dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(lastTime) else Date()).time)
                .build()
            // The picker works in UTC days and returns only a day, as epoch milliseconds of its UTC
            // midnight, so the written time is always 00:00:00.
            picker.addOnPositiveButtonClickListener {
                val timeMillis = it
                val newTime = Date()
                newTime.time = timeMillis
                val dateTimeTmp = SimpleDateFormat("yyyy:MM:dd 00:00:00").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(newTime)
                writeMetaExifInterface(ExifInterface.TAG_DATETIME, dateTimeTmp)
                val catchTimeTmp = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTimeTmp)
                val dispTimeTmp = niceDispTime(catchTimeTmp!!)
                btClock.text = dispTimeTmp
                // Keeps the flag and the time in step, so a later long press keeps the picked date.
                dispTime = dispTimeTmp
                dateTime = dateTimeTmp
            }
            picker.show(supportFragmentManager, "")
        }
        // Long press keeps the date and sets the time to 00:00:00 after confirmation; parse and
        // format both use the device time zone, so the day does not shift. Without a readable time
        // today's date is used.
        btClock.setOnLongClickListener {
            InputDialog.Confirm(
                this@MainActivity,
                this@MainActivity.getString(R.string.hide_hour_and_minute_exif),
                getString(R.string.we_change_time_00_00_00_to_hide_time_shot_but_do_not_delete_date)
            ) {
                val timeMillis = (if (dispTime != "")
                    SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime)
                else
                    Date()).time
                val newTime = Date()
                newTime.time = timeMillis
                val dateTimeTmp = SimpleDateFormat("yyyy:MM:dd 00:00:00").format(newTime)
                writeMetaExifInterface(ExifInterface.TAG_DATETIME, dateTimeTmp)
                val catchTimeTmp = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTimeTmp)
                val dispTimeTmp = niceDispTime(catchTimeTmp!!)
                btClock.text = dispTimeTmp
                dispTime = dispTimeTmp
                dateTime = dateTimeTmp
            }
            true
        }
        // The 35 mm equivalent must be an integer string; without EXIF it is "0".
        val focal35s = if (exifJPG == null) "0" else exifJPG.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)
            ?: "0"
        val focal35I = focal35s.toInt()
        val btFocal = toolsDialog.view?.findViewById<Button>(R.id.button_focal_tools)!!
        val exifModel = if (exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_MODEL)
            ?: ""
        val camModel = fixCameraModel(exifModel)
        btFocal.text = "${getString(R.string.focal)}: ${focal35I}mm"
        // Real focal length from the rational tag; a missing or unparsable value gives 0.0, which
        // disables the focal tools button.
        val focalReal = try {
            val focalText = if (exifJPG == null) "0" else exifJPG.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
                ?: "0"
            focalCalc(focalText)
        } catch (ex: Exception) {
            0.0
        }
        if (focalReal == 0.0) {
            btFocal.isEnabled = false
        }
        btFocal.text = "$camModel ${focalReal}mm"
        Log.e(packageName, focalReal.toString())
        // Saved sensor table from preferences, a JSON object keyed "<model>_<focal>".
        // mergeDefaulSensors adds built-in keys into this same object and returns it, so
        // allSensors and savedSensors are one object.
        val savedSensors =
            JSONObject(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.conf_saved_models_sensor), "{}") ?: "{}")
        val allSensors = mergeDefaulSensors(savedSensors)
        // MainActivityFocalToolsClick receives the model name, real focal length and sensor table
        // plus a fresh DoubleRef for the computed 35 mm value.
        btFocal.setOnClickListener(MainActivityFocalToolsClick(this, camModel, focalReal, allSensors, Ref.DoubleRef(), savedSensors))
        // Shows the folder name in folder mode, otherwise the image's display name; getName with a
        // null cacheOpen falls back to cacheFile's name.
        val btFileName = toolsDialog.view?.findViewById<Button>(R.id.button_filename)!!.apply {
            text = if (selectedFolder != null)
                "${getString(R.string.folder)}: ${Commons.getDirName(selectedFolder!!)}"
            else
                getName(cacheOpen)
        }
        // Shows the decoded folder URI, or the path of cacheOpen; the latter throws when the image
        // is held only as cacheFile.
        btFileName.setOnClickListener {
            InputDialog.Show(
                this, "File Path",
                if (selectedFolder != null) URLDecoder.decode(selectedFolder!!.toString(), "UTF-8") else cacheOpen!!.path.toString()
            )
        }
        val btMake = toolsDialog.view?.findViewById<Button>(R.id.button_make)!!.apply {
            text = if (selectedFolder != null)
                getString(R.string.edit_make)
            else
                "${getString(R.string.make)}: $make"
        }
        // Make editor, prefilled with the raw EXIF make rather than the remapped one. In folder
        // mode the field starts empty and saving writes every file.
        btMake.setOnClickListener {
            val makeDialog = InputDialog.Build(this, R.layout.diag_tools_make)
            makeDialog.setTitle(getString(R.string.edit_make))
            val textMake = makeDialog.view?.findViewById<TextInputEditText>(R.id.text_make)!!.apply {
                setText(make)
            }
            makeDialog.setNegativeButton(getString(R.string.save)) { _, _ ->
                if (selectedFolder != null) {
                    writeSelectedMake(textMake.text.toString())
                } else {
                    writeMetaExifInterface(ExifInterface.TAG_MAKE, textMake.text.toString())
                    btMake.text = "${getString(R.string.make)}: ${textMake.text}"
                }
            }
            makeDialog.Show()
        }
        val btModel = toolsDialog.view?.findViewById<Button>(R.id.button_model)!!.apply {
            text = if (selectedFolder != null)
                getString(R.string.edit_model)
            else
                "${getString(R.string.model)}: $camModel"
        }

        // Model editor, prefilled with the display name from fixCameraModel rather than the raw
        // model code, so saving unchanged text writes the display name.
        btModel.setOnClickListener {
            val modelDialog = InputDialog.Build(this, R.layout.diag_tools_model)
            modelDialog.setTitle(getString(R.string.edit_model))
            val textModel = modelDialog.view?.findViewById<TextInputEditText>(R.id.text_model)!!.apply {
                setText(camModel)
            }
            modelDialog.setNegativeButton(getString(R.string.save)) { _, _ ->
                if (selectedFolder != null) {
                    writeSelectedModel(textModel.text.toString())
                } else {
                    writeMetaExifInterface(ExifInterface.TAG_MODEL, textModel.text.toString())
                    btModel.text = "${getString(R.string.model)}: ${textModel.text}"
                }
            }
            modelDialog.Show()
        }
        // Folder mode hides the note, clock and focal buttons and shows Export all; single mode
        // hides Export all.
        val btExpAll = toolsDialog.view?.findViewById<Button>(R.id.button_export_all)!!.apply {
            if (selectedFolder != null) {
                btDesc.visibility = View.GONE
                btClock.visibility = View.GONE
                btFocal.visibility = View.GONE
            } else
                visibility = View.GONE
        }
        btExpAll.setOnClickListener {
            exportAll()
        }
        // Leaving folder mode: the persisted read grant is released and selectedFolder cleared, so
        // the next opening reads the current image again; the preview is re-rendered.
        toolsDialog.setOnDismissListener {
            if (selectedFolder != null) {
                contentResolver.releasePersistableUriPermission(selectedFolder!!, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                selectedFolder = null
            }
            reloadView()
        }
        toolsDialog.show()
    }

    /**
     * Focal tool: converts the real focal length to a 35 mm equivalent as value × 2.65 × focal,
     * where value is the number typed for this camera. With value 3 and focal 5.0 the result is
     * 39.75, shown and written as "40". calFocal carries the result from the text listener to the
     * Save button.
     */
    private fun showFocalToolDialog(
        activity: MainActivity,
        model: String,
        focalLength: Double,
        modelsConf: JSONObject,
        calFocal: Ref.DoubleRef,
        devicesModels: JSONObject
    ) {
        val dialogFocal = InputDialog.Build(activity, R.layout.diag_tools_focal)
        dialogFocal.title = getString(R.string.focal_tools)
        val textPerInch: TextInputEditText =
            dialogFocal.view?.findViewById<TextInputEditText>(R.id.text_per_inch)!!
        val switchSaveDevice: SwitchMaterial =
            dialogFocal.view?.findViewById<SwitchMaterial>(R.id.switch_save_device)!!
        val textView: TextView = dialogFocal.view?.findViewById<TextView>(R.id.text_original_focal)!!
        val textDeviceCamera: TextView =
            dialogFocal.view?.findViewById<TextView>(R.id.text_device_camera_keywork)!!
        textView.text = "$model ${focalLength}mm"
        // Key under which the value is stored; tapping it hands model, focal and field to
        // MainActivityCameraKeyClick.
        textDeviceCamera.text = "${model}_$focalLength"
        textDeviceCamera.setOnClickListener(MainActivityCameraKeyClick(activity, model, focalLength, textPerInch))

        // show device info
        if (modelsConf.has("${model}_$focalLength")) {
            // optString gives the stored text; text that is not a number computes 0.
            val pixelPerMm2 = modelsConf.optString("${model}_$focalLength")
            textPerInch.setText(pixelPerMm2)
            calFocal.element =
                (try {
                    (pixelPerMm2 ?: "0").toDouble() * 2.65
                } catch (e: Exception) {
                    e.printStackTrace()
                    0.0
                }) * focalLength
            textView.text = "$model ${focalLength}mm > 35mm: ${DecimalFormat("#").format(calFocal.element)}mm"
        }
        // recompute the 35mm equivalent whenever the sensor value is edited
        textPerInch.addTextChangedListener(afterTextChanged = {
            calFocal.element =
                (try {
                    textPerInch.text.toString().toDouble() * 2.65
                } catch (e: Exception) {
                    e.printStackTrace()
                    0.0
                }) * focalLength
            textView.text = "$model ${focalLength}mm > 35mm: ${DecimalFormat("#").format(calFocal.element)}mm"
        })

        dialogFocal.setNeutralButton(getString(R.string.info)) { _: DialogInterface?, _: Int ->
            InputDialog.Show(
                activity,
                getString(R.string.info),
                getString(R.string.this_tool_allow)
            )
        }

        // Save does nothing while the computed value is 0, such as with an empty or non-numeric
        // field. With the switch on, the value is stored under the key and the whole table written
        // back to preferences; the rounded equivalent is then written to the 35 mm EXIF tag.
        dialogFocal.setNegativeButton(getString(R.string.save)) { _: DialogInterface?, _: Int ->
            if (calFocal.element != 0.0) {
                if (switchSaveDevice.isChecked) {
                    devicesModels.put("${model}_$focalLength", "${textPerInch.text}")
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString(
                            getString(R.string.conf_saved_models_sensor),
                            devicesModels.toString()
                        )
                        .apply()
                }
                writeMetaExifInterface(
                    ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                    DecimalFormat("#").format(calFocal.element)
                )
            }
        }
        dialogFocal.Show()
    }

    /**
     * Opens the focal tool dialog for the given camera and focal length.
     */
    fun onButtonAction(
        model: String,
        focalLength: Double,
        modelsConf: JSONObject,
        calFocal: Ref.DoubleRef,
        devicesModels: JSONObject,
        view: View?
    ) {
        showFocalToolDialog(this, model, focalLength, modelsConf, calFocal, devicesModels)
    }

    /**
     * Copies "<model>_<focal>:<value>" to the clipboard, such as "X_5.0:3" for model X, focal 5.0
     * and value 3.
     */
    fun onTextAction(model: String, focalLength: Double, textPerInch: TextInputEditText, view: View?) {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText("", "${model}_$focalLength:${textPerInch.text ?: ""}")
            clipboard.setPrimaryClip(clip)
            val toast =
                getString(R.string.camera_key_save_to_your_clipboard)
            Ui.Toast(this, toast)
    }

    /**
     * Prints only the date when the time is exactly midnight, as after the clock long press,
     * otherwise date and time, using the device time zone.
     */
    fun niceDispTime(time: Date): String {
        return when {
            time.hours == 0 && time.minutes == 0 && time.seconds == 0 -> DateFormater.getDateShortVi(
                time
            )

            else -> DateFormater.getDateTimeVi(time)
        }
    }

    /**
     * Export all: a worker thread renders every file of selectedFolder with the current save
     * option through processBitmapUri or processBitmapFile and writes it as JPEG with the same
     * name. With SAF the output goes into the persisted tree whose path equals
     * App.defaultSaveFolder, without SAF into that path as a folder. The progress dialog shows the
     * current name and count.
     */
    private fun exportAll() {
        val d = InputDialog.Build(this, R.layout.diag_folder_processing)
        var folderView = d.view
        d.setPositiveButton(R.string.cancel) { _, _ -> }
        val dialog = d.create()
        // Glide's submit().get() blocks and may not run on the main thread, so rendering happens
        // on this thread.
        val th = Thread {
            if (HCommons.isSAF()) {
                val documentFile: DocumentFile? =
                    DocumentFile.fromTreeUri(dialog.context, this.selectedFolder!!)
                val files: Array<DocumentFile>? = documentFile?.listFiles()
                if (files != null) {
                    Ui.r {
                        val progressBar = folderView?.findViewById<ProgressBar>(R.id.progressBar)
                        progressBar?.max = files.size
                    }
                    for (f in files) {
                        val bmp: Bitmap? = this.processBitmapUri(f.uri)
                        // Without a matching export grant the file is skipped, but progress still
                        // advances.
                        val exportFolder = this.getSavedExportFolder()
                        if (exportFolder != null) {
                            val name: String = this.getName(f.uri)
                            val df = DocumentFile.fromTreeUri(this, exportFolder)
                            val exportFDoc: DocumentFile? =
                                df?.createFile("image/jpeg", name)
                            val fos: OutputStream? =
                                contentResolver.openOutputStream(exportFDoc!!.uri)
                            if (fos != null) {
                                // Except for option 6 the image is first encoded at quality 100
                                // into memory only to measure it; above 1,000,000 bytes it is
                                // written at 90, otherwise at 100, so a 1.4 MB probe gives a
                                // quality 90 file. Option 6 is always written at 100.
                                if (App.saveOptions != 6) {
                                    val bitmapStream = ByteArrayOutputStream()
                                    bmp?.compress(
                                        Bitmap.CompressFormat.JPEG, 100,
                                        bitmapStream
                                    )
                                    val size = bitmapStream.size()
                                    bitmapStream.reset()
                                    bitmapStream.close()
                                    Log.e("", ":$size")
                                    if (size > 1000000) {
                                        bmp?.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                                    } else {
                                        bmp?.compress(
                                            Bitmap.CompressFormat.JPEG, 100,
                                            fos
                                        )
                                    }
                                } else {
                                    bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                }
                                fos.close()
                                bmp?.recycle()
                            }
                        }
                        Ui.r {
                            val tv = folderView?.findViewById<TextView>(R.id.text_status)
                            tv?.text = f.name

                            val progressBar = folderView?.findViewById<ProgressBar>(R.id.progressBar)
                            progressBar?.progress = (progressBar?.progress ?: 0) + 1
                        }
                    }

                    Ui.r {
                        dialog.dismiss()
                    }
                }

            } else {
                // Without SAF the tree URI is mapped to a filesystem path and listed directly.
                val fp: String = Commons.getStaticFilePath(this.selectedFolder!!)

                val files = File(fp).listFiles()
                if (files != null) {
                    Ui.r {
                        val progressBar = folderView?.findViewById<ProgressBar>(R.id.progressBar)
                        progressBar?.max = files.size
                    }
                    for (f in files) {
                        val bmp: Bitmap? = this.processBitmapFile(f)
                        // Output path is App.defaultSaveFolder plus the source name; an existing
                        // file there is overwritten.
                        val fo = File("${App.defaultSaveFolder}/${f.name}")
                        try {
                            val fos = FileOutputStream(fo)
                            if (App.saveOptions != 6) {
                                val bitmapStream = ByteArrayOutputStream()
                                bmp?.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream)
                                val size = bitmapStream.size()
                                bitmapStream.reset()
                                bitmapStream.close()
                                Log.e("", ":$size")
                                if (size > 1000000) {
                                    bmp?.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                                } else {
                                    bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                }
                            } else {
                                bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                            }
                            fos.close()
                            bmp?.recycle()
                        } catch (e: Exception) {
                            Ui.r {
                                InputDialog.Show(
                                    this,
                                    getString(R.string.error),
                                    getString(R.string.can_t_create_file, fo.path)
                                )
                            }
                            return@Thread
                        }
                        Ui.r {
                            val tv = folderView?.findViewById<TextView>(R.id.text_status)
                            tv?.text = f.name

                            val progressBar = folderView?.findViewById<ProgressBar>(R.id.progressBar)
                            progressBar?.progress = (progressBar?.progress ?: 0) + 1
                        }
                    }

                    Ui.r {
                        dialog.dismiss()
                    }
                }
            }
        }
        th.start()
        dialog.show()
    }

    /**
     * Writes one ISO value into every entry of the selected folder after confirmation. A worker
     * thread opens each document read-write (SAF) or each File, sets the tag and saves, while the
     * progress dialog shows name and count. Entries are not filtered by type.
     */
    private fun writeSelectedISO(iso: String) {
        InputDialog.Confirm(
            this@MainActivity,
            "ISO write tools",
            "Do you want write all file in folder ${Commons.getDirName(selectedFolder!!)} with iso: $iso"
        ) {
            val b = InputDialog.Build(
                this@MainActivity,
                R.layout.diag_folder_processing
            )
            val v = b.view
            b.setPositiveButton(R.string.cancel) { dialog, _ ->
                // Nothing
            }
            val dialog = b.create()
            Thread {
                if (HCommons.isSAF()) {
                    val pickedDir =
                        DocumentFile.fromTreeUri(dialog.context, selectedFolder!!)
                    val files =
                        pickedDir?.listFiles() ?: return@Thread
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    for (document in files) {
                        val fileDescriptor =
                            contentResolver.openFileDescriptor(
                                document.uri,
                                "rw",
                                null
                            )
                        val fd = fileDescriptor!!.fileDescriptor
                        val exif =
                            ExifInterface(fd)
                        exif.setAttribute(
                            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
                            iso
                        )
                        // saveAttributes rewrites the file through the descriptor, which is why it
                        // is opened "rw".
                        exif.saveAttributes()
                        fileDescriptor.close()
                        Ui.r {
                            v?.findViewById<TextView>(R.id.text_status)
                                ?.text = document.name
                            v?.findViewById<ProgressBar>(R.id.progressBar)
                                ?.let { it.progress += 1 }
                        }
                    }
                    Ui.r {
                        dialog.dismiss()
                    }
                } else {
                    val pickedDir =
                        File(Commons.getStaticFilePath(selectedFolder!!))
                    val files =
                        pickedDir.listFiles() ?: return@Thread
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    for (file in files) {
                        val exif =
                            ExifInterface(file)
                        exif.setAttribute(
                            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
                            iso
                        )
                        exif.saveAttributes()
                        Ui.r {
                            v?.findViewById<TextView>(R.id.text_status)
                                ?.text = file.name
                            v?.findViewById<ProgressBar>(R.id.progressBar)
                                ?.let { it.progress += 1 }
                        }
                    }
                    Ui.r {
                        dialog.dismiss()
                    }
                }
            }.start()
            dialog.show()
        }
    }

    /**
     * Same folder-wide flow as writeSelectedISO, writing TAG_MAKE.
     */
    private fun writeSelectedMake(make: String) {
        InputDialog.Confirm(
            this@MainActivity,
            "Make write tools",
            "Do you want write all file in folder ${Commons.getDirName(selectedFolder!!)} with make: $make"
        ) {
            val b = InputDialog.Build(
                this@MainActivity,
                R.layout.diag_folder_processing
            )
            val v = b.view
            b.setPositiveButton(R.string.cancel) { dialog, _ ->
                // Nothing
            }
            val dialog = b.create()
            Thread {
                if (HCommons.isSAF()) {
                    val pickedDir =
                        DocumentFile.fromTreeUri(dialog.context, selectedFolder!!)
                    val files =
                        pickedDir?.listFiles() ?: return@Thread
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    for (document in files) {
                        val fileDescriptor =
                            contentResolver.openFileDescriptor(
                                document.uri,
                                "rw",
                                null
                            )
                        val fd = fileDescriptor!!.fileDescriptor
                        val exif =
                            ExifInterface(fd)
                        exif.setAttribute(ExifInterface.TAG_MAKE, make)
                        exif.saveAttributes()
                        fileDescriptor.close()
                        Ui.r {
                            v?.findViewById<TextView>(R.id.text_status)
                                ?.text = document.name
                            v?.findViewById<ProgressBar>(R.id.progressBar)
                                ?.let { it.progress += 1 }
                        }
                    }
                    Ui.r {
                        dialog.dismiss()
                    }
                } else {
                    val pickedDir = File(Commons.getStaticFilePath(selectedFolder!!))
                    val files =
                        pickedDir.listFiles() ?: return@Thread
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    for (file in files) {
                        val exif =
                            ExifInterface(file)
                        exif.setAttribute(ExifInterface.TAG_MAKE, make)
                        exif.saveAttributes()
                        Ui.r {
                            v?.findViewById<TextView>(R.id.text_status)
                                ?.text = file.name
                            v?.findViewById<ProgressBar>(R.id.progressBar)
                                ?.let { it.progress += 1 }
                        }
                    }
                    Ui.r {
                        dialog.dismiss()
                    }
                }
            }.start()
            dialog.show()
        }
    }

    /**
     * Same folder-wide flow as writeSelectedISO, writing TAG_MODEL.
     */
    private fun writeSelectedModel(model: String) {
        InputDialog.Confirm(
            this@MainActivity,
            "Model write tools",
            "Do you want write all file in folder ${Commons.getDirName(selectedFolder!!)} with model: $model"
        ) {
            val b = InputDialog.Build(
                this@MainActivity,
                R.layout.diag_folder_processing
            )
            val v = b.view
            b.setPositiveButton(R.string.cancel) { dialog, _ ->
                // Nothing
            }
            val dialog = b.create()
            Thread {
                if (HCommons.isSAF()) {
                    val pickedDir =
                        DocumentFile.fromTreeUri(dialog.context, selectedFolder!!)
                    val files =
                        pickedDir?.listFiles() ?: return@Thread
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    for (document in files) {
                        val fileDescriptor =
                            contentResolver.openFileDescriptor(
                                document.uri,
                                "rw",
                                null
                            )
                        val fd = fileDescriptor!!.fileDescriptor
                        val exif =
                            ExifInterface(fd)
                        exif.setAttribute(ExifInterface.TAG_MODEL, model)
                        exif.saveAttributes()
                        fileDescriptor.close()
                        Ui.r {
                            v?.findViewById<TextView>(R.id.text_status)
                                ?.text = document.name
                            v?.findViewById<ProgressBar>(R.id.progressBar)
                                ?.let { it.progress += 1 }
                        }
                    }
                    Ui.r {
                        dialog.dismiss()
                    }
                } else {
                    val pickedDir = File(Commons.getStaticFilePath(selectedFolder!!))
                    val files =
                        pickedDir.listFiles() ?: return@Thread
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    for (file in files) {
                        val exif =
                            ExifInterface(file)
                        exif.setAttribute(ExifInterface.TAG_MODEL, model)
                        exif.saveAttributes()
                        Ui.r {
                            v?.findViewById<TextView>(R.id.text_status)
                                ?.text = file.name
                            v?.findViewById<ProgressBar>(R.id.progressBar)
                                ?.let { it.progress += 1 }
                        }
                    }
                    Ui.r {
                        dialog.dismiss()
                    }
                }
            }.start()
            dialog.show()
        }
    }

    /**
     * Writes one tag to the current image: through the File when cacheFile is set, otherwise
     * through a read-write descriptor on cacheOpen. Any failure, including a source the provider
     * only opens read-only, shows the message with a retry that repeats the same write.
     */
    internal fun writeMetaExifInterface(key: String, value: String) {
        try {
            val fileDescriptor = if (cacheFile == null) {
                contentResolver.openFileDescriptor(cacheOpen!!, "rw", null)!!
            } else null
            val exif = if (cacheFile != null) {
                ExifInterface(cacheFile!!)
            } else {
                ExifInterface(fileDescriptor!!.fileDescriptor)
            }
            exif.setAttribute(key, value)
            exif.saveAttributes()
            fileDescriptor?.close()
        } catch (e: Exception) {
            // Offer to try the write again, showing the failure message
            InputDialog.Confirm(
                this@MainActivity,
                getString(R.string.retry),
                e.message
            ) {
                writeMetaExifInterface(key, value)
            }
        }
    }

    /**
     * Adds built-in sensor values only for keys the stored table lacks, so a value the user saved
     * under the same key wins. The object passed in is changed and returned.
     */
    @Throws(JSONException::class)
    fun mergeDefaulSensors(jsonObject: JSONObject): JSONObject {
        val obj = mapOf(
            "Redmi Note 12_4.695" to "2.76"
        )
        for (key in obj.keys) {
            if (!jsonObject.has(key)) {
                jsonObject.put(key, obj[key])
            }
        }
        return jsonObject
    }

    /**
     * Loads the maker-note tag list from preferences; a stored value that is not a JSON array is
     * removed and App.listTags stays as it was.
     */
    private fun loadTags() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            App.listTags = S.JSONArraytoSet(JSONArray(preferences.getString(getString(R.string.conf_tags), "[]") ?: "[]"))
        } catch (e: Exception) {
            // Stored value is not a valid JSON array, drop it
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(getString(R.string.conf_tags))
                .apply()
        }
    }

    /**
     * Same for the description tag list used by showTagUpdate.
     */
    private fun loadDescTags() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            App.listDescTags = S.JSONArraytoSet(JSONArray(preferences.getString(getString(R.string.conf_desc_tags), "[]") ?: "[]"))
        } catch (e: Exception) {
            // Stored value is not a valid JSON array, drop it
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(getString(R.string.conf_desc_tags))
                .apply()
        }
    }

    /**
     * Remembers the last readable capture time as EXIF text, the date picker's fallback start.
     */
    private fun saveLastCatchTime(timeString: String) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(getString(R.string.conf_last_time), timeString)
            .apply()
    }

    /**
     * Stores App.listTags as a JSON array string.
     */
    private fun saveTags() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(getString(R.string.conf_tags), S.setToJSONArray(App.listTags).toString())
            .apply()
    }

    /**
     * Stores App.listDescTags as a JSON array string.
     */
    private fun saveDescTags() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(getString(R.string.conf_desc_tags), S.setToJSONArray(App.listDescTags).toString())
            .apply()
    }

    /**
     * Style dialog: the margin box and the style radios take effect and are saved as soon as they
     * change; the radios map to styles 1 to 8 in order. Closing the dialog re-renders.
     */
    private fun changeStyle(){
        val builder = InputDialog.Build(this, R.layout.diag_style)
        builder.setTitle(getString(R.string.set_info_style))

        builder.view?.findViewById<CheckBox>(R.id.checkbox_allow_margin)!!.also { 
            if (App.margin) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked -> 
                App.margin = isChecked
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(getString(R.string.conf_allow_margin), App.margin)
                    .apply()
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style_default)!!.also {
            if (App.style == 1) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 1
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style_default_white)!!.also {
            if (App.style == 2) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 2
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style_compact)!!.also {
            if (App.style == 3) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 3
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_front)!!.also {
            if (App.style == 4) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 4
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_hide_brand)!!.also {
            if (App.style == 5) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 5
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_hide_brand_black)!!.also {
            if (App.style == 6) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 6
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style7)!!.also {
            if (App.style == 7) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 7
                    saveStyle()
                }
            }
        }

        // This radio is looked up with ?. so a layout without it is tolerated; the other lookups
        // throw when a view is missing.
        builder.view?.findViewById<RadioButton>(R.id.radio_style_none)?.also {
            if (App.style == 8) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 8
                    saveStyle()
                }
            }
        }

        val dialog = builder.create()
        dialog.setOnDismissListener {
            reloadView()
        }
        dialog.show()
    }

    private fun saveStyle(){
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putInt(getString(R.string.conf_style), App.style)
        editor.apply()
    }

    /**
     * Copies preferences into the App fields read by rendering, with defaults such as style 1,
     * date shown, full date off, specs shown and custom text off.
     */
    private fun loadConfigs(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        App.style = preferences.getInt(getString(R.string.conf_style), 1)
        App.showDate = preferences.getBoolean(getString(R.string.conf_show_date), true)
        App.showFullDate = preferences.getBoolean(getString(R.string.conf_show_full_time), false)
        App.showMake = preferences.getBoolean(getString(R.string.conf_show_make), true)
        App.showMakeNote = preferences.getBoolean(getString(R.string.conf_show_make_note), true)
        App.showCustom = preferences.getBoolean(getString(R.string.conf_show_custom), false)
        App.showSpecs = preferences.getBoolean(getString(R.string.conf_show_specs), true)
        App.customText = preferences.getString(getString(R.string.conf_show_text_mark), "") ?: ""

        App.usingFFFocal = preferences.getBoolean(getString(R.string.conf_using_ff_focal), true)
        App.usingCropFocal = preferences.getBoolean(getString(R.string.conf_using_crop_focal), false)
        App.usingOldFocal = preferences.getBoolean(getString(R.string.conf_using_old_focal), false)

        // Compared with persisted grant paths to find the export tree (getSavedExportFolder,
        // findUriFromSaveFolder) and used as a folder path by the non-SAF export.
        App.defaultSaveFolder = preferences.getString(getString(R.string.conf_default_export), "") ?: ""
        // The default 0 matches none of the options 1 to 8, so processImage previews with its
        // default branch.
        App.saveOptions = preferences.getInt(getString(R.string.conf_default_export_index), 0)

        // "1" gives a black background with white text and frame, "2" the reverse, anything else
        // grey with white.
        App.backgroundColor = preferences.getString(getString(R.string.conf_background_color), "1") ?: "1"
        // Frame size is stored as a string. 20 is used when the key is absent.
        App.frameSize = Parse.parseInt(preferences.getString(getString(R.string.conf_frame_size), "20") ?: "20", 20)
        App.margin = preferences.getBoolean(getString(R.string.conf_allow_margin), false)
    }

    //region Tags
    private fun showTagUpdate() {
        // Edits TAG_IMAGE_DESCRIPTION as a list of tags each followed by ";". With SAF the
        // ExifInterface works on a read-write descriptor of cacheOpen, otherwise on cacheFile's
        // path, so the matching field must be set. The screen shows the tags with ";" replaced by
        // spaces.
        val exif: ExifInterface
        var parcelFileDescriptor: ParcelFileDescriptor? = null

        if (HCommons.isSAF()) {
            // This descriptor stays open while the dialog is shown because Save and Clear write
            // through it and close it afterwards.
            val pfd = contentResolver.openFileDescriptor(cacheOpen!!, "rw", null)
            exif= ExifInterface(pfd!!.fileDescriptor)
            parcelFileDescriptor = pfd
        } else {
            exif=ExifInterface(cacheFile!!.path)
        }

        var description=exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
        if (description==null){
            description=""
        }
        loadDescTags()

        val diagTags = InputDialog.Build(this,R.layout.diag_tags)
        diagTags.setTitle(getString(R.string.manage_description_tags))

        val chipGroup = diagTags.view!!.findViewById<ChipGroup>(R.id.chipGroup)
        val buttonAdd=diagTags.view!!.findViewById<Button>(R.id.button_add_cache_key)
        val buttonClear=diagTags.view!!.findViewById<Button>(R.id.button_clear)
        val tags= diagTags.view!!.findViewById<TextInputEditText>(R.id.text_tag)
        val desc= diagTags.view!!.findViewById<TextInputEditText>(R.id.text_desc)

        desc.setText(description)

        buttonClear.setOnClickListener { desc.setText("") }

        for (tag in App.listDescTags) {
            val chip = Chip(this)
            chip.text = tag
            chip.isCloseIconVisible = true

            chip.setOnClickListener {
                // Matching on "tag;" toggles whole entries: "film;bw;" with "bw" becomes "film;",
                // and "color" then gives "film;color;".
                if (desc.text.toString().indexOf("$tag;") != -1) {
                    var txt = desc.text.toString().trim()
                    txt = txt.replace("$tag;", "")
                    desc.setText(txt)
                } else {
                    desc.setText(desc.text.toString().trim() + "$tag;")
                }
            }

            chip.setOnCloseIconClickListener {
                App.listDescTags.remove(tag)
                saveDescTags()
                chipGroup.removeView(chip)
            }

            chipGroup.addView(chip)
        }

        buttonAdd.setOnClickListener {
            // An empty or already stored tag is ignored; a new one gets a chip, is saved to
            // preferences and the input is cleared.
            if (tags.text.toString() != "" && !App.listDescTags.contains(tags.text.toString())) {

                val chip = Chip(this)
                chip.text = tags.text.toString()
                chip.isCloseIconVisible = true

                chip.setOnClickListener {
                    if (desc.text.toString().indexOf(chip.text.toString() + ";") != -1) {
                        var txt = desc.text.toString().trim()
                        txt = txt.replace(chip.text.toString() + ";", "")
                        desc.setText(txt)
                    } else {
                        desc.setText(desc.text.toString().trim() + chip.text.toString() + ";")
                    }
                }

                chip.setOnCloseIconClickListener {
                    App.listDescTags.remove(chip.text.toString())
                    saveDescTags()
                    chipGroup.removeView(chip)
                }

                chipGroup.addView(chip)

                App.listDescTags.add(tags.text.toString())
                saveDescTags()
                tags.setText("")

            }
        }

        diagTags.setNeutralButton(getString(R.string.info)) {
                _,_-> InputDialog.Show(this,getString(R.string.info),"This tags is TAG_IMAGE_DESCRIPTION, only display on manage app or search feature. Don't display on watermark")
        }
        // Clear writes an empty description and clears the on-screen tags.
        diagTags.setNegativeButton(getString(R.string.clear_tags)) { _,_ ->
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,"")
            exif.saveAttributes()
            parcelFileDescriptor?.close()
            bindingLayout.imageTags.text=""
        }

        // Save writes the trimmed text and shows what ExifInterface now holds.
        diagTags.setPositiveButton(getString(R.string.save)) { _,_ ->
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,desc.text.toString().trim())
            exif.saveAttributes()
            parcelFileDescriptor?.close()
            bindingLayout.imageTags.text=(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: "").replace(";", " ")
        }

        diagTags.show()
    }
    //endregion

    //region Check Update
    private fun checkUpdate(){
        // A null status throws. When an update exists, an indefinite snackbar names the app and
        // version, a tap on the bar dismisses it and its action starts the update.
        val u=GetUpdate.Build()
        u.updateCheck(this){
                status,result -> if (status!!) {
            val snack = Snackbar.make(bindingLayout.main,getString(miveren.hlibs.R.string.new_update_avaiable)+this.getString(R.string.app_name)+"("+u.updateVersion+")",
                Snackbar.LENGTH_INDEFINITE)
            snack.view.setOnClickListener{
                snack.dismiss()
            }
            snack.setAction(getString(miveren.hlibs.R.string.update)){
                u.show(this,packageName)
            }
            snack.show()
        }
        }
    }
    //endregion

    //region Show Save Diag
    fun setDefaultButton(){
        // Persists App.saveOptions as the default export choice.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(
            R.string.conf_default_export_index),App.saveOptions).apply()
    }


    /**
     * Export dialog: each radio sets App.saveOptions to 1 through 8, saves it and re-renders the
     * preview behind the dialog. Save writes into savedFolder under cacheFilename through
     * saveImage; Share runs only when a file name is known.
     */
    private fun showSaveDialog(){
        val dialog = InputDialog.Build(this, R.layout.diag_save_options)
        dialog.setTitle(getString(R.string.export))
        val radioNoInfo = dialog.view!!.findViewById<RadioButton>(R.id.radio_no_info)
        if (App.saveOptions==1) radioNoInfo.isChecked=true

        radioNoInfo.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 1
                setDefaultButton()
            }
            reloadView()
        }

        val radioNoInfoWhite = dialog.view!!.findViewById<RadioButton>(R.id.radio_no_info_white)
        if (App.saveOptions==2) radioNoInfoWhite.isChecked=true

        radioNoInfoWhite.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 2
                setDefaultButton()
            }
            reloadView()
        }

        val radioInfo = dialog.view!!.findViewById<RadioButton>(R.id.radio_info)
        if (App.saveOptions==3) radioInfo.isChecked=true

        radioInfo.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 3
                setDefaultButton()
            }
            reloadView()
        }

        val radioInfoWhite = dialog.view!!.findViewById<RadioButton>(R.id.radio_info_white)
        if (App.saveOptions==4) radioInfoWhite.isChecked=true

        radioInfoWhite.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 4
                setDefaultButton()
            }
            reloadView()
        }

        val feed=dialog.view!!.findViewById<RadioButton>(R.id.radio_info_feed)
        if (App.saveOptions==5) feed.isChecked=true

        feed.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 5
                setDefaultButton()
            }
            reloadView()
        }

        val original=dialog.view!!.findViewById<RadioButton>(R.id.radio_original)
        if (App.saveOptions==6) original.isChecked=true


        original.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 6
                setDefaultButton()
            }
            reloadView()
        }

        val feedNoInfor=dialog.view!!.findViewById<RadioButton>(R.id.radio_ig_feed)
        if (App.saveOptions==7) feedNoInfor.isChecked=true


        feedNoInfor.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 7
                setDefaultButton()
            }
            reloadView()
        }

        val radio32 = dialog.view!!.findViewById<RadioButton>(R.id.radio_save3_2)
        if (App.saveOptions==8) radio32.isChecked=true

        radio32.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 8
                setDefaultButton()
            }
            reloadView()
        }

        dialog.setNegativeButton(getString(R.string.save)) {_,_ ->
            val uri = Uri.parse("file://${savedFolder.path}/$cacheFilename")
            saveImage(uri)
        }

        dialog.setNeutralButton(getString(R.string.share)) { _, _ ->
            if (cacheFilename != "") {
                shareMedia()
            }
        }

        dialog.show()
    }
    //endregion

    // region extra features
    private fun editMedia() {
        // Copies the current image byte for byte to cacheDir/share/edit.jpg and offers it to other
        // apps with ACTION_SEND through FileProvider, with the package name as authority, so no
        // rendering is applied to it.
        val folder = File("${applicationContext.cacheDir.path}/share/")
        if (!folder.exists()) folder.mkdirs()
        val editFile = File(folder, "edit.jpg")
        if (editFile.exists()) try {
            editFile.delete()
        } catch (e: Exception) {
            // do nothing
        }
        val input = if (cacheFile != null) {
            cacheFile!!.inputStream()
        } else {
            contentResolver.openInputStream(cacheOpen!!)!!
        }
        val out = editFile.outputStream()
        val buffer = ByteArray(1024)
        // Copies 1024-byte chunks until read returns 0 or -1.
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            out.write(buffer, 0, read)
        }
        out.close()
        input.close()
        startActivity(
            Intent.createChooser(
                Intent().apply {
                    action = Intent.ACTION_SEND
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@MainActivity,
                            packageName,
                            editFile
                        )
                    )
                    type = "image/*"
                },
                getString(R.string.edit_image)
            )
        )
    }

    /**
     * Renders the image for the current save option into cacheDir/share/share.jpg and starts the
     * share chooser once Glide has delivered the bitmap. EXIF is read before loading so drawMeta
     * gets it; the steps and their order per option match saveImage.
     */
    private fun shareMedia() {
        val imageInfo = if (cacheFile != null) {
            ExifInterface(cacheFile!!)
        } else {
            ExifInterface(contentResolver.openInputStream(cacheOpen!!)!!)
        }
        val folder = File("${applicationContext.cacheDir.path}/share/")
        if (!folder.exists()) folder.mkdirs()
        val shareFile = File(folder, "share.jpg")
        if (shareFile.exists()) {
            try {
                shareFile.delete()
            } catch (e: Exception) {
            }
        }
        val outStream = shareFile.outputStream()
        when (App.saveOptions) {
            1, 2 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Options 1 and 2 downscale and then rotate, with no metadata; option 2 adds
                    // the frame before rotation.
                    val small = downscale2M(resource)
                    val outMap = rotateImage(if (App.saveOptions == 2) drawBorder(small) else small)
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        it.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            3 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 3: downscale, info strip, rotation, then padding to a 9:16 canvas.
                    val outMap = convert169(rotateImage(drawMeta(downscale2M(resource), imageInfo)))
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        it.recycle()
                        resource.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            4 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 4: like option 3 with the frame drawn around the info strip before
                    // rotation.
                    val outMap =
                        convert169(rotateImage(drawBorder(drawMeta(downscale2M(resource), imageInfo))))
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        it.recycle()
                        resource.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            5 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 5: info strip and rotation without padding.
                    val outMap = rotateImage(drawMeta(downscale2M(resource), imageInfo))
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        it.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            6 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 6: full decoded size, no downscale.
                    val outMap = rotateImage(drawMeta(resource, imageInfo))
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        it.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            7 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 7: rotation first, then the 4:5 crop or padding, downscale and the
                    // info strip last, so it sits at the bottom of the final frame.
                    val outMap =
                        drawMeta(downscale2M(convert54(rotateImage(resource))), imageInfo)
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        resource.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            8 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 8: the same order with the 3:2 fit.
                    val outMap =
                        drawMeta(downscale2M(convert32(rotateImage(resource))), imageInfo)
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        resource.recycle()
                        startShare(shareFile)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }
            })
            else -> startShare(shareFile)
        }
    }

    /**
     * Shares a cache file through FileProvider with the package name as authority and a read grant
     * on the content URI.
     */
    fun startShare(shareFile: File) {
        startActivity(
            Intent.createChooser(
                Intent().apply {
                    action = Intent.ACTION_SEND
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@MainActivity,
                            packageName,
                            shareFile
                        )
                    )
                    type = "image/*"
                },
                getString(R.string.share_image)
            )
        )
    }

    /**
     * Renders one folder image for exportAll; it blocks on Glide and must run off the main thread.
     * Options 1 to 5 use a copy decoded with a 1080 by 1080 target; 6 to 8 recycle it and decode
     * again at full size. Options 1 and 3 place the result on a 2000-pixel-tall story canvas. No
     * rotation is applied here, and any other option returns null.
     */
    private fun processBitmapUri(uri: Uri): Bitmap? {
        val imageInfo = ExifInterface(contentResolver.openInputStream(uri)!!)
        val resource = Glide.with(this).asBitmap().load(uri).skipMemoryCache(true)
            .apply(
                RequestOptions().override(1080, 1080)
            ).submit().get()
        return when (App.saveOptions) {
            1 -> drawStoryBorder(resource)
            2 -> drawBorder(resource)
            3 -> drawStoryBorder(drawMeta(resource, imageInfo))
            4 -> drawStoryBorder(drawBorder(drawMeta(resource, imageInfo)))
            5 -> drawMeta(resource, imageInfo)
            6 -> {
                resource.recycle()
                val copy = Glide.with(this).asBitmap().load(uri).skipMemoryCache(true).submit()
                    .get()
                drawMeta(copy, imageInfo)
            }
            7 -> {
                resource.recycle()
                val copy =
                    Glide.with(this).asBitmap().load(uri).skipMemoryCache(true).submit().get()
                drawMeta(convert54(downscale2M(copy)), imageInfo)
            }
            8 -> {
                resource.recycle()
                val copy =
                    Glide.with(this).asBitmap().load(uri).skipMemoryCache(true).submit().get()
                drawMeta(downscale2M(convert32(copy)), imageInfo)
            }
            else -> null
        }
    }

    /**
     * Same rendering for a plain File. Option 8 here downscales before the 3:2 fit, while
     * processBitmapUri fits first.
     */
    private fun processBitmapFile(file: File): Bitmap? {
        val imageInfo = ExifInterface(file)
        val resource = Glide.with(this).asBitmap().load(file).skipMemoryCache(true)
            .apply(
                RequestOptions().override(1080, 1080)
            ).submit().get()
        return when (App.saveOptions) {
            1 -> drawStoryBorder(resource)
            2 -> drawBorder(resource)
            3 -> drawStoryBorder(drawMeta(resource, imageInfo))
            4 -> drawStoryBorder(drawBorder(drawMeta(resource, imageInfo)))
            5 -> drawMeta(resource, imageInfo)
            6 -> {
                resource.recycle()
                val copy = Glide.with(this).asBitmap().load(file).skipMemoryCache(true).submit()
                    .get()
                drawMeta(copy, imageInfo)
            }
            7 -> {
                resource.recycle()
                val copy =
                    Glide.with(this).asBitmap().load(file).skipMemoryCache(true).submit().get()
                drawMeta(convert54(downscale2M(copy)), imageInfo)
            }
            8 -> {
                resource.recycle()
                val copy =
                    Glide.with(this).asBitmap().load(file).skipMemoryCache(true).submit().get()
                drawMeta(convert32(downscale2M(copy)), imageInfo)
            }
            else -> null
        }
    }

    // endregion
    // region others
    private fun getName(uri: Uri?) = if (uri == null) {
        // Display name for a URI: null falls back to cacheFile's name or ""; a file: URI gives
        // File.name of its path; other URIs query DISPLAY_NAME. Any failure there, such as no
        // cursor or a null name, falls back to the last element S.split returns for the URI path
        // on "/".
        cacheFile?.name ?: ""
    } else if (uri.toString().startsWith("file:")) {
        File(uri.path.toString()).name
    } else {
        try {
            val cursor = applicationContext.contentResolver
                .query(uri, null, null, null, null)!!
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            val name = cursor.getString(nameIndex)
            cursor.close()
            name!!
        } catch (e: Exception) {
            S.split(uri.path.toString(), "/").let { it[it.size - 1] }
        }
    }
    // endregion

    private fun getCenterImage(uri: Uri, file: File? = null) {
        // Saves the middle half of a landscape image. EXIF is read first (a read-write descriptor
        // in SAF mode without a File, else the File), then Glide decodes the image; the centre
        // frame is written as JPEG into savedFolder under the name addTextToName builds with "C",
        // copyExif copies selected tags and the file is handed to the media scanner.
        var descriptor: ParcelFileDescriptor? = null
        var inputName = ""
        var imageInfo: ExifInterface? = null
        try {
            if (HCommons.isSAF() && file == null) {
                descriptor = contentResolver.openFileDescriptor(uri, "rw", null)
                val fileDescriptor = descriptor!!.fileDescriptor
                imageInfo = ExifInterface(fileDescriptor)
                inputName = getName(uri)
            } else {
                try {
                    imageInfo = ExifInterface(file!!.path)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                inputName = file!!.name
            }
        } catch (e: Exception) {
            // When the first attempt fails, EXIF comes from a plain input stream of the URI; a
            // failure here escapes the method.
            e.printStackTrace()
            val inputStream = contentResolver.openInputStream(uri)
            imageInfo = ExifInterface(inputStream!!)
            inputName = getName(uri)
        }
        // The descriptor can close before decoding because ExifInterface has already read the
        // values.
        descriptor?.close()

        Glide.with(this).asBitmap().load(uri).skipMemoryCache(true).into(
            object : CustomTarget<Bitmap?>() {
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    // Portrait images are refused with a toast; square ones pass.
                    if (bitmap.width < bitmap.height) {
                        Ui.Toast(this@MainActivity, getString(R.string.only_support_landscape_image))
                        return
                    }
                    getSplitFrameCenter(bitmap)?.let { frameCenter ->
                        val path =
                            savedFolder.path + "/" + addTextToName(inputName, "C")
                        val file = arrayOfNulls<String>(1)
                        val exportFile = File(path)
                        val outputStream: OutputStream
                        try {
                            outputStream = FileOutputStream(exportFile)
                        } catch (e: Exception) {
                            Ui.showToast(this@MainActivity, "Can't create file " + exportFile.path)
                            return
                        }
                        frameCenter.compress(
                            Bitmap.CompressFormat.JPEG,
                            100,
                            outputStream
                        )
                        frameCenter.recycle()

                        // Tags go into the JPEG just written, which ExifInterface rewrites in
                        // place.
                        imageInfo?.let { copyExif(it, ExifInterface(exportFile)) }

                        file[0] = exportFile.toString()
                        MediaScannerConnection.scanFile(
                            this@MainActivity,
                            file,
                            null,
                            null
                        )
                    }
                    Ui.Toast(
                        this@MainActivity,
                        getString(R.string.export_half_center_frame_success)
                    )
                }
            }
        )
    }

    /**
     * Saves the left and right halves of a landscape image with "R" and "L" added to the name,
     * reading EXIF as getCenterImage does. If the right file cannot be created, the method returns
     * before the left half.
     */
    private fun splitImage(uri: Uri, file: File? = null) {
        var descriptor: ParcelFileDescriptor? = null
        var inputName = ""
        var imageInfo: ExifInterface? = null
        try {
            if (HCommons.isSAF() && file == null) {
                descriptor = contentResolver.openFileDescriptor(uri, "rw", null)
                val fileDescriptor = descriptor!!.fileDescriptor
                imageInfo = ExifInterface(fileDescriptor)
                inputName = getName(uri)
            } else {
                try {
                    imageInfo = ExifInterface(file!!.path)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                inputName = file!!.name
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val inputStream = contentResolver.openInputStream(uri)
            imageInfo = ExifInterface(inputStream!!)
            inputName = getName(uri)
        }
        descriptor?.close()

        Glide.with(this).asBitmap().load(uri).skipMemoryCache(true).into(
            object : CustomTarget<Bitmap?>() {
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    if (bitmap.width < bitmap.height) {
                        Ui.Toast(this@MainActivity, getString(R.string.only_support_landscape_image))
                        return
                    }

                    getSplitFrameRight(bitmap)?.let { frameRight ->
                        val path =
                            savedFolder.path + "/" + addTextToName(inputName, "R")
                        val file = arrayOfNulls<String>(1)
                        val exportFile = File(path)
                        val outputStream: OutputStream
                        try {
                            outputStream = FileOutputStream(exportFile)
                        } catch (e: Exception) {
                            Ui.showToast(this@MainActivity, "Can't create file " + exportFile.path)
                            return
                        }
                        frameRight.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        frameRight.recycle()

                        imageInfo?.let { copyExif(it, ExifInterface(exportFile)) }

                        file[0] = exportFile.toString()
                        MediaScannerConnection.scanFile(
                            this@MainActivity,
                            file,
                            null,
                            null
                        )
                    }
                    getSplitFrameLeft(bitmap)?.let { frameLeft ->
                        val path =
                            savedFolder.path + "/" + addTextToName(inputName, "L")
                        val file = arrayOfNulls<String>(1)
                        val exportFile = File(path)
                        val outputStream: OutputStream
                        try {
                            outputStream = FileOutputStream(exportFile)
                        } catch (e: Exception) {
                            Ui.showToast(this@MainActivity, "Can't create file " + exportFile.path)
                            return
                        }
                        frameLeft.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        frameLeft.recycle()

                        imageInfo?.let { copyExif(it, ExifInterface(exportFile)) }

                        file[0] = exportFile.toString()
                        MediaScannerConnection.scanFile(
                            this@MainActivity,
                            file,
                            null,
                            null
                        )
                    }
                    Ui.Toast(this@MainActivity, getString(R.string.split_image_success))
                }
            }
        )
    }

    @Throws(IOException::class)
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

    // Inserts addText before the first "." of the name; names without a dot are returned unchanged.
    private fun addTextToName(inputName: String, addText: String): String {
        if (inputName.indexOf(".") == -1) return inputName
        val names = S.split(inputName, ".", 2)
        return names[0] + addText + "." + names[1]
    }

	/**
	 * Opens an image for viewing. With SAF and no File it opens a read-write descriptor and
	 * records cacheOpen; with a File it reads EXIF by path and records cacheFile. If either fails,
	 * EXIF comes from a read-only stream, cacheOpen is recorded and the tag and EXIF tools are
	 * disabled. Then Glide decodes the bitmap with a 2048 by 2048 target and the preview is
	 * rendered for the current save option.
	 */
	private fun processImage(uri: Uri, file: File? = null) {
		var exifInterface: ExifInterface? = null
		var parcelFileDescriptor: ParcelFileDescriptor? = null
		var isReadonly = false

		try {
			if (HCommons.isSAF() && file == null) {
				parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "rw", null)
				exifInterface = ExifInterface(parcelFileDescriptor!!.fileDescriptor)
				cacheOpen = uri
				cacheFilename = getName(uri)
			} else {
				// Unreadable EXIF leaves exifInterface null, but the file is still recorded.
				try {
					exifInterface = ExifInterface(file!!.path)
				} catch (e: Exception) {
					e.printStackTrace()
				}
				cacheFile = file
				cacheFilename = file!!.name
			}
		} catch (e: Exception) {
			// Also reached outside SAF mode when file is null, because file!! throws; a failure of
			// this fallback too propagates out of processImage.
			e.printStackTrace()

			// Fall back to a read-only stream when the file can't be opened for writing
			exifInterface = ExifInterface(contentResolver.openInputStream(uri)!!)
			isReadonly = true
			cacheOpen = uri
			cacheFilename = getName(uri)
		}

		// TAG_IMAGE_DESCRIPTION holds ";"-terminated tags, shown here separated by spaces.
		val tags = exifInterface?.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: ""
		bindingLayout.imageTags.setText(tags.replace(";", " "))

		// The descriptor closes here; drawMeta later reads only values ExifInterface has already
		// loaded.
		parcelFileDescriptor?.close()

		// skipMemoryCache makes every render decode the source again instead of reusing a cached
		// bitmap.
		Glide.with(this)
				.asBitmap()
				.load(uri)
				.override(2048, 2048)
				.skipMemoryCache(true)
				.into(object: CustomTarget<Bitmap?>() {
					override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap?>?) {
						cacheImage = bitmap
						Log.e(packageName, "Bitmap loaded! ${bitmap.width} x ${bitmap.height}")

						// Options 3, 4, 5, 7 and 8 use the same step order as saveImage; every
						// other value, including 1, 2, 6 and 0, previews the decoded bitmap with
						// the info strip and rotation.
						if(App.saveOptions == 3) {
							bindingLayout.previewImageView.setImageBitmap(
									convert169(rotateImage(drawMeta(downscale2M(bitmap), exifInterface)))
							)
						} else if(App.saveOptions == 4) {
							bindingLayout.previewImageView.setImageBitmap(
									convert169(rotateImage(drawBorder(drawMeta(downscale2M(bitmap), exifInterface))))
							)
						} else if(App.saveOptions == 5) {
							bindingLayout.previewImageView.setImageBitmap(
									rotateImage(drawMeta(downscale2M(bitmap), exifInterface))
							)
						} else if(App.saveOptions == 7) {
							bindingLayout.previewImageView.setImageBitmap(
									drawMeta(downscale2M(convert54(rotateImage(bitmap))), exifInterface)
							)
						} else if(App.saveOptions == 8) {
							bindingLayout.previewImageView.setImageBitmap(
									drawMeta(downscale2M(convert32(rotateImage(bitmap))), exifInterface)
							)
						} else {
							bindingLayout.previewImageView.setImageBitmap(
									rotateImage(drawMeta(bitmap, exifInterface))
							)
						}

						// Save and edit become available once any image is shown; tag editing,
						// EXIF tools and delete only for a writable source.
						bindingLayout.mainMenu.buttonSave.isEnabled = true
						actionEdit.isVisible = true

						if(!isReadonly) {
							bindingLayout.mainMenu.buttonTag.isEnabled = true
							bindingLayout.mainMenu.buttonExifTools.isEnabled = true
							actionDelete.isVisible = true
						} else {
							bindingLayout.mainMenu.buttonTag.isEnabled = false
							bindingLayout.mainMenu.buttonExifTools.isEnabled = false
						}
					}

					override fun onLoadCleared(placeholder: Drawable?) {
						return
					}
				})
	}

	/** Process Bitmap */
	/** - Layout */
	fun getBottomSize() = when {
		// Height in pixels by which drawMeta shifts the photo up, leaving a background strip at
		// the bottom for the text: 100 for styles 1 and 2, 60 for 3, 6 and 7, 0 for the rest,
		// where the text overlays the photo.
		App.style == 1 || App.style == 2 -> 100
		App.style == 3 || App.style == 6 || App.style == 7 -> 60
		else -> 0
	}

	/**
	 * Text size of the make: 48 for styles 1 and 2, otherwise 26.
	 */
	fun getMakeSize() = when {
		App.style == 1 || App.style == 2 -> 48f
		else -> 26f
	}

	/**
	 * Baseline of the text below the top of the bottom strip: 60 for styles 1 and 2, 36 for 3, 6
	 * and 7, -10 otherwise, plus half the frame size with App.margin on. Style 1 on a
	 * 1000-pixel-high image without margin puts the baseline at 1000 + 60 - 100 = 960.
	 */
	fun getMarginSize() = when {
		App.style == 1 || App.style == 2 -> 60f + if(App.margin) App.frameSize / 2 else 0
		App.style == 3 || App.style == 6 || App.style == 7 -> 36f + if(App.margin) App.frameSize / 2 else 0
		else -> -10f + if(App.margin) App.frameSize / 2 else 0
	}

	/**
	 * Background colour for strips, padding and margins, from App.backgroundColor.
	 */
	fun getColorBg() = when {
		App.backgroundColor == "1" -> Color.BLACK
		App.backgroundColor == "2" -> Color.WHITE
		else -> Color.GRAY
	}

	/**
	 * Colour for text and frames, the inverse of getColorBg, with white for the grey case.
	 */
	fun getColorBorder() = when {
		App.backgroundColor == "1" -> Color.WHITE
		App.backgroundColor == "2" -> Color.BLACK
		else -> Color.WHITE
	}

	/** - Text */
	private fun drawMeta(bitmap: Bitmap?, imageInfo: ExifInterface?): Bitmap? {
		// Draws the info strip. Style 8 adds at most the margin. Otherwise a same-sized canvas is
		// filled with the background colour, the photo is drawn getBottomSize() pixels higher so
		// its top rows are cut and a strip appears at the bottom, and make, model and specs are
		// drawn left to right on one baseline. A null imageInfo only gives empty values.
		if(bitmap == null) return null
		if(App.style == 8)
			if(App.margin)
				return drawMargin(bitmap)
			else return bitmap

		// Text opacity
		val alpha = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.conf_text_alpha), 254)

		// New canvas
		val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config
				?: return null)

		// Get EXIF
		Log.e(packageName, if (imageInfo == null) "-" else imageInfo.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM) ?: "")
		Log.e(packageName, if (imageInfo == null) "-" else imageInfo.getAttribute(ExifInterface.TAG_F_NUMBER) ?: "")
		Log.e(packageName, if (imageInfo == null) "-" else imageInfo.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY) ?: "")
		Log.e(packageName, if (imageInfo == null) "-" else imageInfo.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) ?: "")

		// Get custom font
		val fontName = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.conf_font_name), "default")
				?: "default"
		var typeface: Typeface? = null

		// A font name other than "default" is loaded from the app's assets under that name.
		if(fontName != "default"){
			typeface =  Typeface.createFromAsset(assets, fontName)
		}

		val canvas = Canvas(resultBitmap)
		canvas.drawColor(getColorBg())
		canvas.drawBitmap(bitmap, 0f, -1f * getBottomSize(), null)

		// Others calc
		val focal35mmRaw = imageInfo?.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM) ?: "0"
		val focal35mm = focal35mmRaw.toInt()
		Log.e(packageName, imageInfo?.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) ?: "-")
		val focal = try {
			focalCalc(imageInfo?.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) ?: "0")
		} catch (e: Exception) {
			0.0
		}
		val fNumber = imageInfo?.getAttribute(ExifInterface.TAG_F_NUMBER) ?: ""
		// A missing exposure time becomes 0.0, which fixSS turns into an empty shutter speed.
		val exposureTime = imageInfo?.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.toDouble() ?: 0.0
		val iso = imageInfo?.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY) ?: ""
		val time = imageInfo?.getAttribute(ExifInterface.TAG_DATETIME) ?: ""
		val make = if (imageInfo == null) "" else fixMake((imageInfo.getAttribute(ExifInterface.TAG_MAKE) ?: "").uppercase())


		val model = imageInfo?.getAttribute(ExifInterface.TAG_MODEL) ?: ""
		val makernote = imageInfo?.getAttribute(ExifInterface.TAG_MAKER_NOTE) ?: ""

		val lensmaker = imageInfo?.getAttribute(ExifInterface.TAG_LENS_MAKE) ?: ""
		Log.e(packageName, lensmaker)

		// Data formatter
		val decimalFormat = DecimalFormat("0.##")
		val focalDisp = fixFocal(focal35mm, focal)
		val focalDecimal = decimalFormat.format(focalDisp).toString()

        val shutterSpeed = fixSS(1.0 / exposureTime)

        val inputFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
        val displayTime = try {
			if(App.showFullDate)
				niceDispTime(inputFormat.parse(time))
			else DateFormater.getDateShortVi(inputFormat.parse(time))
		} catch (e: Exception) {
			Log.e(packageName, "Unable parse time: $time")
			""
		}

		val displayCustomText = if(altDescription != "") "${App.customText} | $altDescription" else App.customText

        // With specs on: maker note, focal, aperture, shutter and ISO, two spaces, then date and
        // custom text. Focal "50", aperture "2.8", shutter "8" and ISO "200" with notes and date
        // off give "50mm F2.8 SS.8 ISO 200  ". With specs off only note, date and custom text
        // remain.
        val displaySpec = if(App.showSpecs) {
            "${if (App.showMakeNote) "$makernote " else ""}" +
                    "${if (focalDecimal != "0") "${focalDecimal}mm" else ""}" +
                    getFNumber(fNumber) + getAltSpec(shutterSpeed, iso) +
                    "  ${if (App.showDate) displayTime else ""}${if(displayCustomText != "" && App.showCustom) " $displayCustomText" else ""}"
        } else {
            "${if (App.showMakeNote) "$makernote " else ""}" +
                    "${if (App.showDate) displayTime else ""}${if(displayCustomText != "" && App.showCustom) " $displayCustomText" else ""}"
        }

		// Fix model
        val modelFixed = if (fixCameraModel(model) != "") {
			// Style 7 prefixes "Shot on " to the model name.
			if(App.style == 7) "Shot on ${fixCameraModel(model)}" else fixCameraModel(model)
		} else {
			""
		}

		// Painter
		val paint = Paint().apply{
			color = getColorBorder()
			textSize = getMakeSize()
			this.alpha = alpha
			this.typeface = typeface
		}
		// Styles 5, 6 and 7 do not draw the make, so it takes no width and the model starts at x =
		// 20.
		val textMakeSize = if(App.style != 5 && App.style != 6 && App.style != 7) paint.measureText(make) else 0f
		val modelPaint = Paint().apply{
			color = getColorBorder()
			textSize = 26f
			this.alpha = alpha
			this.typeface = typeface
		}
		val textModelSize = modelPaint.measureText(modelFixed)
		val specPaint = Paint().apply{
			color = getColorBorder()
			textSize = 26f
			this.alpha = alpha
			this.typeface = typeface
		}
		Log.e("", "Style: ${App.style}")
		// Framed styles 4 and 5 raise the text by App.frameSize.
		val border =  if(App.style == 4 || App.style == 5) App.frameSize else 0

		// Draw text
		if(App.showMake) {
			if(App.style != 5 && App.style != 6 && App.style != 7) {
				canvas.drawText(make, 10f, bitmap.height + getMarginSize() - getBottomSize() - border.toFloat(), paint)
			}
			if(App.style == 7) {
				canvas.drawText(modelFixed, 20f + textMakeSize, bitmap.height + getMarginSize() + 2f - getBottomSize() - border.toFloat(), modelPaint)
			} else {
				canvas.drawText(modelFixed, 20f + textMakeSize, bitmap.height + getMarginSize() + 2f - getBottomSize() - border.toFloat(), modelPaint)
			}
		}
		// The spec text starts at 45 plus make and model widths when the make row is drawn,
		// otherwise at x = 10.
		canvas.drawText(displaySpec, if(App.showMake) 25f + 20f + textMakeSize + textModelSize else 10f, bitmap.height + getMarginSize() + 2f - getBottomSize() - border.toFloat(), specPaint)

		// With App.margin a background-coloured margin of App.frameSize is added on every side.
		return if(App.margin) {
			drawMargin(resultBitmap)
		} else {
			resultBitmap
		}
	}

    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Default)
    var twU: TwitterUtil? = null
    var twId = ""
    private var twUrl = ""
    private var CAM_IMAGE: String? = null
    private val maxPreviewSize = 1024

    /**
     * Copied from App when the activity object is created; later changes to App are not seen.
     */
    private var applyFilter = App.defaultFilter
    private var sktOffset = App.sktOffset

    private var currentLut1: String? = null
    private var currentLut1Alpha = 100
    private var currentLut2: String? = null
    private var currentLut2Alpha = 100
    private var prefixCustomLut = "zLUT"

    /**
     * Handler on the main looper for posting work to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var scheduledRunnable: Runnable? = null


    private var logoFullBorder: Boolean = false

    /**
     * Built during construction from App defaults with all colours 0; the init block below passes
     * it to fetchColor.
     */
    var appColorSetting = AppColorSetting(
        colorIcon = 0,
        colorText = 0,
        colorIconBg = 0,
        colorBorderIcon = 0,
        imgAppIcon = App.appIcon,
        logoSize = App.defaultLogoSize,
        centerAt = App.defaultCenterAt,
        logoPosFixer = App.logoPosFixer,
    )

    var mAdView: AdView? = null

    /**
     * Runs while the activity object is constructed, before onCreate and before the properties
     * declared after it, such as textColor, are initialised.
     */
    init {
        appColorSetting.fetchColor(this)
    }

    /**
     * Decode options with sample sizes 2 and 3, which shrink each side of a decoded image.
     */
    private val bm05f = BitmapFactory.Options().apply {
        inSampleSize = 2
    }
    private val bm03f = BitmapFactory.Options().apply {
        inSampleSize = 3
    }

    /**
     * Scales the alpha byte of an ARGB colour by factor, capped at 255, and keeps the RGB bits:
     * 0xFF112233 with 0.2 gives alpha 51, so 0x33112233.
     */
    fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = Math.min((color shr 24 and 0xFF) * factor, 255f).toInt()
        return color and 0x00FFFFFF or (alpha shl 24)
    }


    /**
     * Icon colour at 10% of its alpha; the next two use 20% and 30%.
     */
    fun getScrollbarColor2(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .1f)
    }

    fun getScrollBarColor(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .2f)
    }

    fun getScrollBar2Color(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .3f)
    }

    private var textColor: Int = 0

    /**
     * While textColor is 0 the colour follows the background: black when its luminance is above
     * 0.5 (white), white otherwise, so black and grey both get white.
     */
    fun getTextColor(): Int {
        return if (textColor == 0) {
            val lum = ColorUtils.calculateLuminance(getColorBg())
            if (lum > 0.5f) {
                Color.BLACK
            } else {
                Color.WHITE
            }
        } else {
            textColor
        }
    }


    /**
     * Text colour at 60% of its alpha; the next one uses 40%.
     */
    fun getMutedFgColor(): Int {
        val textColor = getTextColor()
        return adjustAlpha(textColor, .6f)
    }

    fun getMutedColor(): Int {
        val textColor = getTextColor()
        return adjustAlpha(textColor, .4f)
    }

    /**
     * Icon colour at 80% of its alpha; the next one uses 10%.
     */
    fun getHightlightTagColor(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .8f)
    }

    fun getHightlightSoftTagColor(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .1f)
    }

    /**
     * Removes the palette cache file for f, only while App.cachePalette is on.
     */
    private fun deletePaletteCache(f: String) {
        if (!App.cachePalette) {
            return
        }
        val palFile = File(SourceFile(f).getPaletteCache())
        if (palFile.exists()) {
            palFile.delete()
        }
    }

    /**
     * Removes up to 16 palette cache files named "<crc in hex>_<i>.json" in filesDir; crc 255
     * gives "ff_0.json" to "ff_15.json".
     */
    private fun deletePaletteCache(crc: Long) {
        var i = 0
        while (i < 16) {
            val palFile = File(filesDir, crc.toString(16) + "_" + i + ".json")
            if (palFile.exists()) {
                palFile.delete()
            }
            i++
        }
    }

    /**
     * Shutter and ISO part of the spec line, empty in short-spec mode; each part appears only when
     * non-empty, so "250" and "200" give " SS.250 ISO 200".
     */
    private fun getAltSpec(ss: String, iso: String): String {
        return if (configManage.isShortSpec()) "" else "${if (ss != "") " SS.${ss}" else ""}${if (iso != "") " ISO ${iso}" else ""}"
    }

    /**
     * Aperture text: empty for no value, " MF" for 0 or 0.0, otherwise " F" and the value, such as
     * " F1.8".
     */
    private fun getFNumber(f: String): String {
        return if (f == "") {
            ""
        } else if (f == "0" || f == "0.0") {
            " MF"
        } else {
            " F$f"
        }
    }

    /**
     * Replaces known model code prefixes with display names; startsWith lets longer codes with the
     * same prefix match, and other models are returned unchanged.
     */
    private fun fixCameraModel(model: String): String {
        return if (model.startsWith("SM-F926")) {
            "Galaxy ZFold3"
        } else if (model.startsWith("SM-F936")) {
            "Galaxy ZFold4"
        } else if (model.startsWith("SM-F946")) {
            "Galaxy ZFold5"
        } else if (model.startsWith("SM-G988")) {
            "Galaxy S20 Ultra"
        } else if (model.startsWith("SM-G998")) {
            "Galaxy S21 Ultra"
        } else if (model.startsWith("SM-S908")) {
            "Galaxy S22 Ultra"
        } else if (model.startsWith("SM-S918")) {
            "Galaxy S23 Ultra"
        } else if (model.startsWith("SM-S928")) {
            "Galaxy S24 Ultra"
        } else if (model.startsWith("SO-52C")) {
            "Xperia 10IV"
        } else if (model.startsWith("22101317C")) {
            "Redmi Note 12"
        } else if (model.startsWith("23127PN0CC")) {
            "Xiaomi 14"
        } else if (model.startsWith("SH-51B")) {
            "Aquos R6"
        } else {
            model
        }
    }

    /**
     * Caps the long side at 2000 pixels keeping the aspect ratio: 4000×3000 becomes 2000×1500 and
     * 3000×4500 becomes 1333×2000. Square images above 2000 become 2000×2000; smaller images keep
     * their size.
     */
    private fun downscale2M(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        return if (bitmap.width > bitmap.height) {
            Bitmap.createScaledBitmap(
                bitmap,
                if (bitmap.width > 2000) 2000 else bitmap.width,
                if (bitmap.width > 2000) {
                    (bitmap.height / (bitmap.width / 2000f)).toInt()
                } else {
                    bitmap.height
                },
                true
            )
        } else if (bitmap.width < bitmap.height) {
            Bitmap.createScaledBitmap(
                bitmap,
                if (bitmap.height > 2000) {
                    (bitmap.width / (bitmap.height / 2000f)).toInt()
                } else {
                    bitmap.width
                },
                if (bitmap.height > 2000) 2000 else bitmap.height,
                true
            )
        } else {
            if (bitmap.width < 2000) {
                return bitmap
            }
            Bitmap.createScaledBitmap(
                bitmap,
                2000,
                2000,
                true
            )
        }
    }

    /**
     * Applies currentRotation with a Matrix; createBitmap sizes the result to the rotated bounds,
     * so 90 or 270 swap the sides and 2000×1500 becomes 1500×2000. Rotation 0 returns the input
     * itself.
     */
    private fun rotateImage(sourceBitmap: Bitmap?): Bitmap? {
        if (sourceBitmap == null) {
            return null
        }
        if (currentRotation == 0) {
            return sourceBitmap
        }
        val matrix = Matrix()
        matrix.postRotate(currentRotation.toFloat())
        return Bitmap.createBitmap(
            sourceBitmap,
            0,
            0,
            sourceBitmap.width,
            sourceBitmap.height,
            matrix,
            true
        )
    }

    /**
     * Pads to a 9:16 portrait canvas whose height is width × 16 / 9, image centred vertically:
     * 2000×1500 gives 2000×3555 with the image at y = 1027, and a taller input is cut at top and
     * bottom. An exact 16:9 landscape such as 1600×900 is returned unchanged. The filler is the
     * frame colour for option 4, else the background; the source is recycled.
     */
    private fun convert169(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        if (src.height * 16 == src.width * 9) {
            return src
        }
        if ((src.height / src.width < 1) && (src.height > src.width)) {
            return src
        }
        val restSize = src.width * 16 / 9
        val offSet = (restSize - src.height) / 2
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            src.width,
            restSize,
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawColor(if (App.saveOptions == 4) getColorBorder() else getColorBg())
        canvas.drawBitmap(src, 0f, offSet.toFloat(), null)
        src.recycle()
        return dest
    }

    /**
     * Left half: a canvas of half the width with the source drawn at x = 0, so 3000×2000 keeps
     * columns 0 to 1499.
     */
    fun getSplitFrameLeft(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        val restHeight = src.height
        val restWidth = src.width / 2
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            restWidth,
            restHeight,
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawBitmap(src, 0f, 0f, null)
        return dest
    }

    /**
     * Right half: the source is drawn at minus half the width, so 3000×2000 keeps columns 1500 to
     * 2999.
     */
    fun getSplitFrameRight(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        val restHeight = src.height
        val restWidth = src.width / 2
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            restWidth,
            restHeight,
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawBitmap(src, -restWidth.toFloat(), 0f, null)
        return dest
    }

    /**
     * Middle half: drawn at minus a quarter of the width, so 3000×2000 keeps columns 750 to 2249.
     */
    fun getSplitFrameCenter(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        val restHeight = src.height
        val restWidth = src.width / 2
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            restWidth,
            restHeight,
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawBitmap(src, -(restWidth.toFloat() / 2), 0f, null)
        return dest
    }


    /**
     * Vertical zoom crop. It sets allowVScroll so drags pan vertically, then removes (scaleFactor
     * - 1) / 8 of the height: 2000 high at zoom 3 loses 500 and becomes 1500. The crop starts
     * centred at y offset -250 plus topFactor, and topFactor is clamped so the result never
     * reaches past the top or bottom edge.
     */
    fun cropScale(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        allowVScroll = true
        if (((scaleFactor - 1) * src.height / 8).toInt() == 0) {
            return src
        }
        val restSize = src.height - ((scaleFactor - 1) * src.height / 8).toInt()
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            src.width,
            restSize,
            conf
        )
        val canvas = Canvas(dest)
        // Keep the vertical offset within the source bounds
        var offset = (-1f * ((src.height - restSize) / 2)) + topFactor
        // Past the top edge the offset becomes 0 and topFactor half the removed height, 250 in the
        // example, so centre plus topFactor gives 0 next time.
        if (offset > 0) {
            topFactor = (src.height - restSize) / 2
            offset = 0f
        }
        Log.w("", "Htop: ${(src.height + offset)} / ${restSize}")
        // Past the bottom edge the offset is pinned to restSize - height, -500 in the example, and
        // topFactor rewritten to match it.
        if ((src.height + offset) < restSize) {
            offset = restSize - src.height.toFloat()
            topFactor = ((src.height - restSize) / 2) + offset.toInt()
        }

        canvas.drawBitmap(src, 0f, offset, null)
        return dest
    }

    /**
     * Horizontal version of cropScale working on width with leftFactor; it sets allowVScroll to
     * false so drags pan sideways.
     */
    fun cropHScale(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        allowVScroll = false
        if (((scaleFactor - 1) * src.width / 8).toInt() == 0) {
            return src
        }
        val restSize = src.width - ((scaleFactor - 1) * src.width / 8).toInt()
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            restSize,
            src.height,
            conf
        )
        val canvas = Canvas(dest)
        // Keep the horizontal offset within the source bounds
        var offset = (-1f * ((src.width - restSize) / 2)) + leftFactor
        if (offset > 0) {
            leftFactor = (src.width - restSize) / 2
            offset = 0f
        }
        Log.w("", "Htop: ${(src.width + offset)} / ${restSize}")
        if ((src.width + offset) < restSize) {
            offset = restSize - src.width.toFloat()
            leftFactor = ((src.width - restSize) / 2) + offset.toInt()
        }

        canvas.drawBitmap(src, offset, 0f, null)
        return dest
    }


    /**
     * Fits the zoom-cropped image to a 3:2 landscape frame. An exact 3:2 result is returned; a
     * narrower one is padded left and right with the frame colour, 1000×1000 becoming 1500×1000
     * with the image at x = 250; otherwise the sides are cut, 3000×1000 becoming 1500×1000 drawn
     * at x = -750.
     */
    private fun convert32(inbitmap: Bitmap?): Bitmap? {
        if (inbitmap == null) {
            return null
        }
        var src = cropScale(inbitmap)
        if (src == null) {
            return null
        }
        Log.w("", "${src.width} x ${src.height}")
        if ((src.width.toFloat() / src.height) == 3f / 2) {
            return src
        } else if ((src.width / src.height) < (3f / 2)) {
            Log.w("", "${src.width} x ${src.height} fillside!")

            val restSize = (src.height * 3 / 2)
            val offSet = (restSize - src.width) / 2
            val conf = src.config ?: return null
            val dest = Bitmap.createBitmap(
                restSize,
                src.height,
                conf
            )
            val canvas = Canvas(dest)
            canvas.drawColor(getColorBorder())
            canvas.drawBitmap(src, offSet.toFloat(), 0f, null)
            return dest
        } else {
            val restSize = (src.height * 3 / 2)
            val offSet = (src.width - restSize) / 2
            val offSet2 = offSet * -1
            Log.w("", "${restSize} x ${src.height} align ${offSet2}")
            val conf = src.config ?: return null
            val dest = Bitmap.createBitmap(
                restSize,
                src.height,
                conf
            )
            val canvas = Canvas(dest)
            canvas.drawColor(getColorBorder())
            canvas.drawBitmap(src, offSet2.toFloat(), 0f, null)
            return dest
        }
    }

    /**
     * Fits to a 4:5 portrait frame after a horizontal zoom crop for landscape input, vertical
     * otherwise. Exact 4:5 returns as is; narrower input gets width = height × 4 / 5, 600×1000
     * becoming 800×1000 at x = 100; wider input gets height = width × 5 / 4, 2000×1500 becoming
     * 2000×2500 at y = 500.
     */
    private fun convert54(inbitmap: Bitmap?): Bitmap? {
        if (inbitmap == null) {
            return null
        }
        var src = if (inbitmap.width > inbitmap.height) cropHScale(inbitmap) else cropScale(inbitmap)
        if (src == null) {
            return null
        }
        Log.w("", "${src.width} x ${src.height}")
        if ((src.width.toFloat() / src.height) == 4f / 5) {
            return src
        } else if ((src.width / src.height) < (4f / 5)) {
            Log.w("", "${src.width} x ${src.height} fillside!")

            val restSize = (src.height * 4 / 5)
            val offSet = (restSize - src.width) / 2
            val conf = src.config ?: return null
            val dest = Bitmap.createBitmap(
                restSize,
                src.height,
                conf
            )
            val canvas = Canvas(dest)
            canvas.drawColor(getColorBorder())
            canvas.drawBitmap(src, offSet.toFloat(), 0f, null)
            return dest
        } else {
            val restSize = (src.width * 5 / 4)
            val offSet = (restSize - src.height) / 2
            val conf = src.config ?: return null
            val dest = Bitmap.createBitmap(
                src.width,
                restSize,
                conf
            )
            val canvas = Canvas(dest)
            canvas.drawColor(getColorBorder())
            canvas.drawBitmap(src, 0f, offSet.toFloat(), null)
            return dest
        }
    }

    /**
     * Story canvas: the image is widened by size on each side and placed on a fixed
     * 2000-pixel-high background, centred vertically; 1080×720 with the default 20 gives 1120×2000
     * with the image at y = 640. Taller inputs are cut.
     */
    private fun drawStoryBorder(inbitmap: Bitmap?, size: Float = 20f): Bitmap? {
        if (inbitmap == null) {
            return null
        }
        val newHeight = 2000
        val restSize = (newHeight - inbitmap.height)
        val conf = inbitmap.config ?: return null
        val dest = Bitmap.createBitmap(
            inbitmap.width + (size.toInt() * 2),
            newHeight,
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawColor(getColorBg())
        canvas.drawBitmap(inbitmap, size, (restSize / 2).toFloat(), null)
        return dest
    }


    /**
     * Frame of App.frameSize in the frame colour on every side: 1000×800 with 20 becomes 1040×840.
     */
    private fun drawBorder(inbitmap: Bitmap?): Bitmap? {
        if (inbitmap == null) {
            return null
        }
        val conf = inbitmap.config ?: return null
        val dest = Bitmap.createBitmap(
            inbitmap.width + (App.frameSize * 2),
            inbitmap.height + (App.frameSize * 2),
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawColor(getColorBorder())
        canvas.drawBitmap(inbitmap, App.frameSize.toFloat(), App.frameSize.toFloat(), null)
        return dest
    }

    /**
     * Same geometry as drawBorder, filled with the background colour instead.
     */
    private fun drawMargin(inbitmap: Bitmap): Bitmap? {
        val conf = inbitmap.config ?: return null
        val dest = Bitmap.createBitmap(
            inbitmap.width + (App.frameSize * 2),
            inbitmap.height + (App.frameSize * 2),
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawColor(getColorBg())
        canvas.drawBitmap(inbitmap, App.frameSize.toFloat(), App.frameSize.toFloat(), null)
        return dest
    }

    /**
     * Returns the persisted grant whose URI path equals App.defaultSaveFolder, or null when none
     * matches.
     */
    fun getSavedExportFolder(): Uri? {
        contentResolver.persistedUriPermissions.forEach { permission: UriPermission ->
            if (permission.uri.path.toString() == App.defaultSaveFolder) {
                return permission.uri
            }
        }
        return null
    }

    private fun saveImage(uri: Uri) {
        Log.e("", "" + uri)
        var fileCustom: File? = null
        val outputStream: OutputStream?
        var nameFile: String

        val s = uri.toString()
        if (s.startsWith("file://")) {
            fileCustom = File(s.substring(7))
        }
        if (fileCustom != null) {
            try {
                outputStream = FileOutputStream(fileCustom)
                nameFile = fileCustom.path
            } catch (e: Exception) {
                Ui.showToast(this, "Can't create file " + fileCustom.path)
                return
            }
        } else {
            outputStream = contentResolver.openOutputStream(uri)
            nameFile = getName(uri)
        }
        var imageInfo: ExifInterface? = null
        // The EXIF source follows the same priority as the image source: cacheFile first, then
        // cacheOpen. If opening cacheOpen fails, the exception is caught and imageInfo stays null.
        if (cacheFile != null) imageInfo = ExifInterface(cacheFile!!) else {
            try {
                imageInfo = ExifInterface(contentResolver.openInputStream(cacheOpen!!)!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A null stream from the content resolver skips the whole save, including the message.
        if (outputStream != null) {
            // Each option applies its own steps in its own order.
            when (App.saveOptions) {
                1, 2 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // No metadata; option 2 adds the frame before rotation.
                            val small = downscale2M(resource)
                            val bitmap = rotateImage(if (App.saveOptions == 2) drawBorder(small) else small)
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.close()
                                bitmap.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                }
                3 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val bitmap = convert169(
                                rotateImage(
                                    drawMeta(
                                        downscale2M(
                                            resource
                                        ), imageInfo
                                    )
                                )
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.close()
                                bitmap.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                }
                7 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Option 7 rotates first and draws the info strip last, after the 4:5
                            // fit and downscale.
                            val bitmap = drawMeta(
                                downscale2M(
                                    convert54(
                                        rotateImage(
                                            resource
                                        )
                                    )
                                ), imageInfo
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.close()
                                resource.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
                }
                4 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val bitmap = convert169(
                                rotateImage(
                                    drawBorder(
                                        drawMeta(
                                            downscale2M(
                                                resource
                                            ), imageInfo
                                        )
                                    )
                                )
                            )
                            if (bitmap != null) {
                                bitmap.compress(
                                    Bitmap.CompressFormat.JPEG, 100, outputStream
                                )
                                outputStream.close()
                                bitmap.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                }
                5 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val bitmap = rotateImage(
                                drawMeta(
                                    downscale2M(resource), imageInfo
                                )
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.close()
                                resource.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                }
                6 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val bitmap = rotateImage(drawMeta(resource, imageInfo))
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.close()
                                resource.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                }
                8 -> {
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val bitmap = drawMeta(
                                downscale2M(
                                    convert32(
                                        rotateImage(
                                            resource
                                        )
                                    )
                                ), imageInfo
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                outputStream.close()
                                resource.recycle()
                                MediaScannerConnection.scanFile(
                                    this@MainActivity,
                                    arrayOf(fileCustom.toString()),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                }
            }

            // Shown as soon as the load is queued, before the Glide callback has written the file.
            Snackbar.make(
                bindingLayout.main,
                "File saved in: $nameFile",
                BaseTransientBottomBar.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Parses an EXIF rational "numerator/denominator" by dividing, as doubles, the first two
     * elements S.split returns for "/". Text without "/" gives 0.0; non-numeric parts throw, and
     * every caller catches that.
     */
    fun focalCalc(focal: String): Double {
        return if (focal.indexOf("/") != -1) {
            S.split(focal, "/")[0].toDouble() / S.split(
                focal, "/"
            )[1].toDouble()
        } else {
            0.0
        }
    }

    /**
     * Reads the stored gallery URI used for swipe navigation; an exception while parsing gives
     * null.
     */
    fun cacheSelect(): Uri? {
        return try {
            Uri.parse(
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.conf_cache_select), "") ?: ""
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Removes the stored gallery URI from preferences.
     */
    private fun clearCacheSelect() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .remove(getString(R.string.conf_cache_select)).apply()
    }


    /**
     * Turns horizontal flings on a view into calls of the two runnables.
     */
    class OnSwipeTouchListener : View.OnTouchListener {
        private val gestureDetector: GestureDetector
        var onSwipeLeft: Runnable
        var onSwipeRight: Runnable


        constructor(
            context: Context?, onSwipeLeft: Runnable, onSwipeRight: Runnable
        ) {
            this.onSwipeLeft = onSwipeLeft
            this.onSwipeRight = onSwipeRight

            gestureDetector = GestureDetector(
                context,
                GestureListener()
            )
        }

        /**
         * The listener's onDown returns true, so the view keeps receiving the rest of each
         * gesture.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        private inner class GestureListener() : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // e1 may be null in this callback's signature; a null start event throws here.
                val distanceX = (e2.x) - (e1!!.x)
                val distanceY = (e2.y) - (e1.y)
                // A horizontal fling wider and faster than 100 counts as a swipe
                if (abs(distanceX) > abs(distanceY) && abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && abs(
                        velocityX
                    ) > SWIPE_VELOCITY_THRESHOLD
                ) {
                    // A positive distance means the finger moved right, which runs onSwipeRight.
                    if (distanceX > 0) onSwipeRight.run() else onSwipeLeft.run()
                    return true
                }
                return false // no swipe recognized
            }
        }


    }

    /**
     * Swipe thresholds: 100 pixels of travel and 100 pixels per second of velocity.
     */
    companion object {
        private const val SWIPE_DISTANCE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
        const val DEV_FLAG_GOOGLE = false
    }
}
