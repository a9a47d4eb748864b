package com.zalroria.sample_app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.ScaleGestureDetector
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.snackbar.Snackbar
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.Dialogs.FolderManage
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.java.S
import java.io.File

class MainActivity : HMainActivity() {
    private lateinit var bindingLayout: ActivityMainBinding
    lateinit var configManage: ConfigManage
    var selectedFolder: Uri? = null

    var afterPickType = 0

    var leftFactor = 0
    var topFactor = 0
    var preTouchX = 0
    var preTouchY = 0

    var cacheFilename = ""
    var cacheFile: File? = null
    var cacheOpen: Uri? = null
    var cacheImage: Bitmap? = null
    var currentRotation = 0

    val markerRemap = hashMapOf(
        // Keep data from change make
        "FUJI PHOTO FILM CO., LTD." to "FUJIFILM"
    )
    /**
     * Each access rebuilds the path and creates the folder if it is missing. The result of mkdirs
     * is not checked.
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

    var altDescription = ""
    var allowVScroll = false

    var scaleFactor = 1f
    var scaleGestureDetector: ScaleGestureDetector? = null
    var preMoveX = 0
    var preMoveY = 0


    /**
     * Runs before each newly picked image so it opens unzoomed and unpanned.
     */
    private fun resetScale() {
        scaleFactor = 1f
        topFactor = 0
        leftFactor = 0
        preTouchX = 0
        preTouchY = 0
    }

    lateinit var actionDelete: MenuItem
    lateinit var actionEdit: MenuItem

    /**
     * A zero focal length falls back to focalAlt. The crop option divides by 1.5 and truncates, so
     * 50 becomes 33.0.
     */
    fun fixFocal(focal: Int, focalAlt: Double): Double {
        if (focal == 0) return focalAlt
        if (App.usingCropFocal) return (focal / 1.5).toInt().toDouble()
        if (App.usingOldFocal) return focalAlt
        return focal.toDouble()
    }

    fun fixMake(original: String) = if (markerRemap.containsKey(original)) markerRemap[original] ?: "" else original
    /**
     * Values above 10000 give an empty string. Otherwise the value is truncated, so 250.7 gives
     * "250".
     */
    fun fixSS(original: Double) = if (original > 10000) "" else original.toInt().toString()

    /**
     * Opening the uri in "rw" mode serves as a probe. Any exception, including a missing provider
     * or denied access, counts as not writeable.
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
     * A cancelled picker yields a null uri, and nothing is saved.
     */
    val saveMedia =
        registerForActivityResult(ActivityResultContracts.CreateDocument("image/*")) { uri ->
            uri?.let { saveImage(it) }
        }
    val selectFolder = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.data!!.let { uri ->
                selectedFolder = uri
                try {
                    // Any failure in this release-and-retake of read access is ignored, so the
                    // tools still open for the chosen folder.
                    contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                }
                showEXIFTools()
            }
        }
    }

    /**
     * Looks up the file path of the picked image and returns it with the file name and empty
     * segments removed. Returns an empty string when the query yields no cursor.
     */
    fun findStaticPath(uri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        contentResolver.query(
            uri,
            projection,
            null,
            null,
            null
        )?.let { cursor ->
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(projection[0])
            val thumbPath = cursor.getString(columnIndex)
            val parts = S.split(thumbPath, "/")
            // Blanking the last segment drops the file name, so only the folder path is shown to
            // the user.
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
     * Returns the picked image as a document under one of the persisted tree grants, or null when
     * none of them contains its path.
     */
    fun findUriFromSaveFolder(uri: Uri): DocumentFile? {
        val permissions = contentResolver.persistedUriPermissions
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        contentResolver.query(uri, projection, null, null, null)?.let { cursor ->
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(projection[0])
            val thumbPath = cursor.getString(columnIndex)
            for (permission in permissions) {
                // The grant for the default save folder is not used for this lookup.
                if (App.defaultSaveFolder == permission.uri.path.toString()) continue

                val thumbRoot = Commons.getStaticFilePath(permission.uri)
                if (thumbPath.startsWith(thumbRoot)) {
                    val rootDocument = DocumentFile.fromTreeUri(this, permission.uri)
                    // This is the image's path relative to the granted tree root, which findFile
                    // then walks.
                    val thumbChild = thumbPath.substring(thumbRoot.length)
                    return findFile(thumbChild, rootDocument!!)
                }
            }
        }
        return null
    }

    /**
     * Walks the path one segment per call: the first segment is the folder to enter and the rest
     * is passed on. Returns null as soon as any folder or the final file is missing.
     */
    fun findFile(current: String, documentFile: DocumentFile): DocumentFile? {
        var modifyThumbChild = current
        // A leading slash is stripped so the first segment is never empty.
        if (modifyThumbChild.startsWith("/")) modifyThumbChild = modifyThumbChild.substring(1)
        if (modifyThumbChild.contains("/")) {
            val split = S.split(modifyThumbChild, "/", 2)
            val subFolder = documentFile.findFile(split[0]) ?: return null
            return findFile(split[1], subFolder)
        }
        return documentFile.findFile(modifyThumbChild)
    }

    val pickMediaSAF =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri?.let {
                resetScale()
                processImage(uri)
                clearCacheSelect()
            }
        }
    val pickMedia = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val uri = it.data?.data
            resetScale()
            // afterPickType 0 opens the image, 1 splits it and 2 centers it. Modes 1 and 2 reset
            // it to 0 after use.
            if (afterPickType == 0) {
                if (HCommons.isSAF()) {
                    uri?.let { it1 ->
                        val staticChild = findUriFromSaveFolder(it1)
                        if (staticChild == null) {
                            val staticP = findStaticPath(uri)
                            Snackbar.make(
                                this, bindingLayout.main,
                                getString(R.string.allow_access_folder, staticP),
                                Snackbar.LENGTH_LONG
                            ).setAction(getString(R.string.show)) {
                                FolderManage {
                                    findUriFromSaveFolder(uri)?.let { file ->
                                        processImage(file.uri)
                                    }
                                }.show(supportFragmentManager, FolderManage::class.qualifiedName)
                            }.show()
                            // The image opens at once from the picker uri, while the snackbar
                            // action offers folder access and re-resolves the same uri after the
                            // dialog.
                            processImage(uri)
                        } else {
                            processImage(staticChild.uri)
                        }
                    }
                } else {
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    uri?.let { it1 ->
                        contentResolver.query(it1, projection, null, null, null)
                            ?.let { cursor ->
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(projection[0])
                                val picturePath = cursor.getString(columnIndex)
                                val file = File(picturePath)
                                processImage(Uri.fromFile(file), file)
                            }
                    }
                }
            } else if (afterPickType == 1) {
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
                            ?.let { cursor ->
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(projection[0])
                                val picturePath = cursor.getString(columnIndex)
                                val file = File(picturePath)
                                splitImage(Uri.fromFile(file), file)
                            }
                    }
                }
                afterPickType = 0
            } else if (afterPickType == 2) {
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
                            ?.let { cursor ->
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
    val selectItem = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            // The result is expected to carry a Uri under the "data" extra. Without it this
            // throws.
            val item = it.data!!.getParcelableExtra<Uri>("data")!!
            resetScale()
            processImage(item)
        }
    }
    val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The view reloads whatever result code settings returns.
        reloadView()
    }

    companion object {
        private const val SWIPE_DISTANCE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
        const val DEV_FLAG_GOOGLE = false
    }
}
