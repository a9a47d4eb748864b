package com.zalroria.sample_app.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalroria.sample_app.R
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.java.S
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class MainActivity : HMainActivity() {

    private fun getCenterImage(uri: Uri, file: File?) {
        var descriptor: ParcelFileDescriptor? = null
        var inputName = ""
        var imageInfo: ExifInterface? = null
        try {
            // The descriptor path is used only when no File is given; a call with a File reads
            // EXIF from its path instead.
            if (HCommons.isSAF() && file == null) {
                descriptor = contentResolver.openFileDescriptor(uri, "rw", null)
                val fileDescriptor = descriptor!!.fileDescriptor
                imageInfo = ExifInterface(fileDescriptor)
                inputName = getName(uri)
            } else {
                // An unreadable EXIF block here leaves imageInfo null, so no tags are copied, but
                // the name still comes from the file.
                try {
                    imageInfo = ExifInterface(file!!.path)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // With a null file this throws and drops into the outer catch, which falls back to
                // a stream on the same uri.
                inputName = file!!.name
            }
        } catch (e: Exception) {
            // Any failure above lands here, so EXIF and name are re-read from a stream opened on
            // the uri.
            e.printStackTrace()
            val inputStream = contentResolver.openInputStream(uri)
            imageInfo = ExifInterface(inputStream!!)
            inputName = getName(uri)
        }
        // ExifInterface reads its tags when it is constructed, so the descriptor can be closed
        // before the bitmap loads.
        descriptor?.close()

        // Bypasses Glide's memory cache, so each call decodes a fresh bitmap from the uri.
        Glide.with(this).asBitmap().load(uri).skipMemoryCache(true).into(
            object : CustomTarget<Bitmap?>() {
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    // Only portrait input is rejected; a square image (width equal to height) goes
                    // through.
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        Ui.Toast(this@MainActivity, getString(R.string.only_support_landscape_image))
                        return
                    }
                    // When no center frame is returned, nothing is written or scanned.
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
                            // Returning here also skips the success toast.
                            return
                        }
                        frameCenter.compress(
                            Bitmap.CompressFormat.JPEG,
                            100,
                            outputStream
                        )
                        // The frame can't be used after recycle, so compress must come first.
                        frameCenter.recycle()

                        // EXIF is written after the JPEG, so the tags go into the finished file,
                        // which is re-opened by path.
                        imageInfo?.let { copyExif(it, ExifInterface(exportFile)) }

                        file[0] = exportFile.toString()
                        // Registers the new file with the media scanner so gallery apps can list
                        // it.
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
     * With the default null file, the descriptor path is taken whenever isSAF() is true.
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
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        Ui.Toast(this@MainActivity, getString(R.string.only_support_landscape_image))
                        return
                    }

                    // The right frame is written first; a failure creating its file returns before
                    // the left frame is tried.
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

    /**
     * Copies a fixed list of tags from the source into the exported file; tags not listed are not
     * carried over.
     */
    @Throws(IOException::class)
    private fun copyExif(imageInfo: ExifInterface, newExifInterface: ExifInterface) {
        // A tag the source lacks comes back null, and setting null removes that tag from the
        // destination.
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
        // Nothing reaches the file until this call, which rewrites it with all the tags set above
        // and may throw IOException.
        newExifInterface.saveAttributes()
    }

    // Inserts addText before the first "." of the name; names without a dot are returned unchanged.
    private fun addTextToName(inputName: String, addText: String): String {
        if (inputName.indexOf(".") == -1) return inputName
        // Splits at the first dot only, so "a.b.jpg" with "R" becomes "aR.b.jpg".
        val names = S.split(inputName, ".", 2)
        return names[0] + addText + "." + names[1]
    }

    companion object
}
