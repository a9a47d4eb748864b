package com.zalroria.sample_app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.snackbar.Snackbar
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.helper.DateFormater
import miveren.hlibs.android.helper.Ui
import java.io.Closeable
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class MainActivity : HMainActivity() {
    companion object

    private lateinit var bindingLayout: ActivityMainBinding
    private var cacheFile: File? = null
    private var cacheOpen: Uri? = null

    private fun cleanUp() {
        var list = listOf("cover.png", "cover.jpg", "cover.jpeg")
        cleanCache()
        if (HCommons.isSAF()) {
            var listUris = getConfigManage().cleanFolderUris

            var listDeleteFile = ArrayList<DocumentFile>()

            for(uri in listUris) {

                Log.e("", uri.path ?: "--")

                var documentFile = DocumentFile.fromTreeUri(this, uri)

                var files = documentFile?.listFiles()
                // Folders that can't be resolved or listed are skipped without notice.
                if(files == null) {
                    continue
                }

                for(file in files) {
                    // The SAF scan keeps cover images and matches extensions case-insensitively.
                    // Only direct children are checked, never subfolders.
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

            // Files are collected first and deleted only after the user confirms. The dialog shows
            // the count taken at collection time.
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
            var listFolders: Set<String> = getConfigManage().cleanFolders

            var listDeleteFile = arrayListOf<String>()
            for(folder in listFolders) {

                // listFiles returns null for a missing or unreadable folder, so that folder is
                // skipped.
                var folderList = File(folder).listFiles()
                if(folderList == null) {
                    continue
                }
                for(file in folderList) {
                    Log.e("", file.name)
                    // This branch has no cover-file exclusion and no .webp match, unlike the SAF
                    // branch.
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

    fun reloadView() {
        // An opened URI takes precedence over a cached file when both are set.
        if(cacheOpen != null) {
            processImage(cacheOpen!!)
        } else if(cacheFile != null) {
            processImage(Uri.fromFile(cacheFile), cacheFile!!)
        }
    }

    private fun copyInfo() {
        var focalTmp = 0.0
        var focalAltTmp = 0.0

        // This requires a document opened through a URI. A file-only image makes this line throw.
        var inputStream =contentResolver.openInputStream(cacheOpen!!)!!
        val exif = ExifInterface(inputStream)

        // A non-integer value here throws NumberFormatException, unlike the focal length below,
        // whose errors are caught and leave it at 0.0.
        var focalTmp2 = (exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM) ?: "0").toInt()

        try {
            focalAltTmp = focalCalc(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) ?: "0")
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
        focalTmp = fixFocal(focalTmp2, focalAltTmp)
        // Trailing zeros are dropped: 50.0 becomes "50" and 4.25 stays "4.25". A value of "0"
        // leaves the focal part out of the text.
        var focalTmp_s = DecimalFormat("0.##").format(focalTmp)

        // EXIF exposure time is in seconds, so 0.004 gives 250. A missing tag becomes 0, which
        // gives Infinity rather than an exception.
        var ss = (1 / shutterSpeed)
        var shutterSpeed_s = fixSS(ss)

        // This pattern follows the EXIF DateTime layout, for example "2020:01:31 10:20:30". A
        // missing tag leaves the date empty, and parse then throws ParseException.
        var sdf = SimpleDateFormat("yyyy:MM:dd hh:mm:ss")

        var dateString = ""
        dateString = if (App.showFullDate) {
            DateFormater.getDateTimeVi(sdf.parse(date))
        } else {
            DateFormater.getDateShortVi(sdf.parse(date))
        }

        // Each optional part is added only when its value is non-empty or its App flag is set. The
        // ISO part and its trailing separator are always present.
        var textInfo = (if (App.showMakeNote) "${makerNote} " else "") + (if (focalTmp_s != "0") "${focalTmp_s}mm" else "") + (if (aperture != "") " F${aperture}" else "") + (if (shutterSpeed_s != "") " SS.${shutterSpeed_s}" else "") + " ISO ${iso_s} |" + (if (App.showDate) " ${dateString}" else "") +  (if (App.customText != "" && App.showCustom) " | ${App.customText}" else "")


        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("",  "$maker ${fixCameraModel(model)} | $textInfo")
        clipboard.setPrimaryClip(clip)

        Ui.Toast(this, getString(R.string.image_info_saved))
    }


    private fun deleteCurrent() {
        InputDialog.Confirm(
            this,
            getString(R.string.delete_file),
            getString(R.string.do_you_want_to_permanently_delete_this_image_it_will_be_impossible_to_recover)
        ) {
            // The preview is cleared before deletion so the view stops showing the image that is
            // being removed.
            bindingLayout.previewImageView.invalidate()
            bindingLayout.previewImageView.setImageBitmap(null)
            bindingLayout.imageTags.text = ""
            manageDeleteFile()
        }
    }

    fun manageDeleteFile(){
        // The opened URI wins over the cached file, which mirrors reloadView.
        if (cacheOpen != null) {
            val file = DocumentFile.fromSingleUri(this, cacheOpen!!)!!
            file.delete()
        } else {
            if (cacheFile != null) {
                if (cacheFile != null) {
                    cacheFile!!.delete()
                }
            }
        }
    }

    private fun getPrev(currentAlbum: Uri): Uri? {
        // Without an opened document there is no position to step back from, so no query is made.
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
                    // Documents are matched on the URI path alone, so scheme and authority
                    // differences between the opened URI and the tree-built URI don't prevent a
                    // match.
                    if(cacheOpen!!.path.toString() ==  DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId).path.toString()){
                        // At the first row there is no previous entry, so the current one is returned
                        if(c.moveToPrevious()) {
                            return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, c.getString(0))
                        } else {
                            return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId)
                        }
                    }
                }
            }
        } finally {
            closeQuietly(c)
        }
        return null
    }

    /**
     * Unchecked exceptions from close are rethrown; only checked ones such as IOException are
     * swallowed.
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

    private fun getNext(currentAlbum: Uri): Uri? {
        val c =  contentResolver.query(currentAlbum, arrayOf("document_id", "_display_name", "mime_type"), null, null, null) ?: return null

        try {
            while(c.moveToNext()) {
                val docId = c.getString(0)
                val mime = c.getString(2)
                if(mime !=  "image/jpeg") continue

                // With no opened document, the first image/jpeg row in the album is returned.
                if(cacheOpen == null) {

                    return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId)
                } else {
                    if(cacheOpen!!.path.toString() ==  DocumentsContract.buildDocumentUriUsingTree(currentAlbum, docId).path.toString()){
                        // If the match is the last row, the loop ends and null is returned, so
                        // there is no wrap-around to the first image.
                        if(c.moveToNext()) {
                            return DocumentsContract.buildDocumentUriUsingTree(currentAlbum, c.getString(0))
                        } else break
                    }
                }
            }
        } finally {
            closeQuietly(c)
        }
        return null
    }
}
