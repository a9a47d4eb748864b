package com.zalroria.sample_app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.java.S
import java.io.File

// This file shows one part of the MainActivity class. This part holds the code
// that edits and shares the picked image and builds the bitmaps for sharing.
// Members used here and declared in other parts of the class:
//   private fun rotateImage(bitmap: Bitmap): Bitmap
//   private fun downscale2M(bitmap: Bitmap): Bitmap
//   private fun drawMeta(bitmap: Bitmap, imageInfo: ExifInterface): Bitmap
//   private fun convert169(bitmap: Bitmap): Bitmap
//   private fun convert32(inbitmap: Bitmap): Bitmap
//   private fun convert54(inbitmap: Bitmap): Bitmap
//   private fun drawStoryBorder(bitmap: Bitmap, f: Float): Bitmap
//   private fun drawBorder(bitmap: Bitmap): Bitmap
class MainActivity :
    HMainActivity() {
    /**
     * The picked image is held either as a local file or as a Uri. Every reader here uses
     * cacheFile when it is set, and otherwise needs cacheOpen to be non-null or the !! throws.
     */
    private var cacheFile: File? = null
    private var cacheOpen: Uri? = null

    // region extra features
    private fun editMedia() {
        // The edit and share copies both live under cache/share/ so FileProvider can hand them
        // out. getUriForFile throws IllegalArgumentException unless the provider whose authority
        // equals packageName covers this folder.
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
        // read returns -1 at end of stream. With a 1024-byte buffer it does not return 0, so the
        // loop stops only at the end.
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
                    // Assigning flags grants the chosen app read access to the content Uri.
                    // createChooser carries this grant over to the chooser intent.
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
     * Builds share.jpg from the picked image as App.saveOptions selects, then opens the share
     * chooser. The Glide load is asynchronous, so the chooser opens from the callback after this
     * method has returned.
     */
    private fun shareMedia() {
        // EXIF is read from the source because the bitmap Glide decodes carries no tags, and
        // drawMeta needs them.
        val imageInfo = if (cacheFile != null) {
            ExifInterface.BITS_PER_SAMPLE_RGB
            ExifInterface(cacheFile!!)
        } else {
            ExifInterface.BITS_PER_SAMPLE_RGB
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
        // The stream is opened before the load starts and is closed inside the callback once
        // compress has run.
        val outStream = shareFile.outputStream()
        when (App.saveOptions) {
            1 -> (if (cacheFile != null) {
                Glide.with(this).asBitmap().load(cacheFile)
            } else {
                Glide.with(this).asBitmap().load(cacheOpen)
            }).skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Option 1 downscales and then rotates, with no metadata and no frame.
                    val outMap = rotateImage(downscale2M(resource))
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
                    // Metadata is drawn on the downscaled bitmap before rotation, and the 16:9
                    // conversion runs last, on the rotated result.
                    val outMap = convert169(rotateImage(drawMeta(downscale2M(resource), imageInfo)))
                    outMap?.let {
                        it.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.close()
                        it.recycle()
                        // Recycling waits until compress has written the pixels.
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
                    // Option 6 skips downscale2M, so the image is shared at the size Glide decodes
                    // it.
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
                    // Rotation runs first here, so convert54 gets the rotated bitmap. Downscaling
                    // and metadata follow.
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
     * This blocks on submit().get(). Glide throws if that runs on the main thread, so this must be
     * called from a background thread.
     */
    private fun processBitmapUri(uri: Uri): Bitmap? {
        ExifInterface.BITS_PER_SAMPLE_RGB
        val imageInfo = ExifInterface(contentResolver.openInputStream(uri)!!)
        // Options 1 to 5 work on a decode requested at 1080 by 1080 pixels. Options 6 to 8 recycle
        // it and decode again without that size.
        val resource = Glide.with(this).asBitmap().load(uri).skipMemoryCache(true)
            .apply(
                RequestOptions().override(1080, 1080)
            ).submit().get()
        // Any option outside 1 to 8 gives null.
        return when (App.saveOptions) {
            1 -> drawStoryBorder(resource)
            2 -> drawBorder(resource)
            3 -> drawStoryBorder(drawMeta(resource, imageInfo))
            4 -> drawStoryBorder(drawBorder(drawMeta(resource, imageInfo)))
            5 -> drawMeta(resource, imageInfo)
            6 -> {
                resource.recycle()
                // The first decode is recycled before the reload, so both bitmaps are not held at
                // once.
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
        // With no Uri the name comes from cacheFile, or is empty when that is null too.
        cacheFile?.name ?: ""
    } else if (uri.toString().startsWith("file:")) {
        // A file: Uri is named straight from its path.
        File(uri.path.toString()).name
    } else {
        // This asks the provider for DISPLAY_NAME. A null cursor, a missing column or a null name
        // throws and falls through to the catch.
        try {
            val cursor = applicationContext.contentResolver
                .query(uri, null, null, null, null)!!
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            val name = cursor.getString(nameIndex)
            cursor.close()
            name!!
        } catch (e: Exception) {
            // The fallback takes the last path segment, so "/images/a/photo.jpg" gives
            // "photo.jpg".
            S.split(uri.path.toString(), "/").let { it[it.size - 1] }
        }
    }
    // endregion

    companion object {
    }
}
