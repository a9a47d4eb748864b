package com.zalroria.sample_app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.java.S
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.abs

class MainActivity : HMainActivity() {

    private lateinit var bindingLayout: ActivityMainBinding
    private var cacheFile: File? = null
    private var cacheOpen: Uri? = null

    /**
     * Writes the current source image to the target Uri, processed according to App.saveOptions.
     * Decoding and writing happen later in a Glide callback, so this returns before the file has
     * any content.
     */
    private fun saveImage(`in`: Uri) {
        Log.e("", "" + `in`)
        var fileCustom: File? = null
        val intentSave: OutputStream?
        var nameFile: String

        val s = `in`.toString()
        if (s.startsWith("file://")) {
            fileCustom = File(s.substring(7))
        }
        if (fileCustom != null) {
            try {
                intentSave = FileOutputStream(fileCustom)
                nameFile = fileCustom.path
            } catch (e: Exception) {
                Ui.showToast(this, "Can't create file " + fileCustom.path)
                return
            }
        } else {
            // This may return null, in which case nothing is loaded or written and no snackbar is
            // shown.
            intentSave = contentResolver.openOutputStream(`in`)
            nameFile = getName(`in`)
        }
        var iEx: ExifInterface? = null
        // The EXIF source follows the same priority as the image source: cacheFile first, then
        // cacheOpen. If opening cacheOpen fails, the exception is caught and iEx stays null.
        if (cacheFile != null) iEx = ExifInterface(cacheFile!!) else {
            try {
                iEx = ExifInterface(contentResolver.openInputStream(cacheOpen!!)!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (intentSave != null) {
            // Only options 3 to 8 start a load. Each one applies its own steps in its own order.
            when (App.saveOptions) {
                3 -> {
                    // Each branch loads the same source that the EXIF data came from, so the drawn
                    // metadata matches the pixels.
                    val requestBuilder: RequestBuilder<Bitmap> = if (cacheFile != null) {
                        Glide.with(this).asBitmap().load(cacheFile)
                    } else {
                        Glide.with(this).asBitmap().load(cacheOpen)
                    }
                    val finalIEx5 = iEx
                    val finalIntentSave5 = intentSave
                    // The memory cache is skipped so the decoded bitmap is fresh rather than
                    // shared, because it is recycled after writing.
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Downscale first, then draw metadata, then rotate, and crop to 16:9
                            // last. Because metadata is drawn before the crop, the crop can cut
                            // into it.
                            val bitmap = convert169(
                                rotateImage(
                                    drawMeta(
                                        downscale2M(
                                            resource
                                        ), finalIEx5
                                    )
                                )
                            )
                            if (bitmap != null) {
                                // Quality 100 is the maximum; JPEG always discards some data even
                                // at this setting.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, finalIntentSave5)
                                finalIntentSave5.close()
                                bitmap.recycle()
                                // Asks the media scanner to index the path so gallery apps pick it
                                // up.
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
                    val finalIEx = iEx
                    val finalIntentSave = intentSave
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Rotate and crop to 5:4 before downscaling, then draw metadata last
                            // so the crop cannot remove it.
                            val bitmap = drawMeta(
                                downscale2M(
                                    convert54(
                                        rotateImage(
                                            resource
                                        )
                                    )
                                ), finalIEx
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, finalIntentSave)
                                finalIntentSave.close()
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
                    val finalIntentSave1 = intentSave
                    val finalIEx1 = iEx
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Same order as option 3, with a border added after the metadata and
                            // before rotation.
                            val bitmap = convert169(
                                rotateImage(
                                    drawBorder(
                                        drawMeta(
                                            downscale2M(
                                                resource
                                            ), finalIEx1
                                        )
                                    )
                                )
                            )
                            if (bitmap != null) {
                                bitmap.compress(
                                    Bitmap.CompressFormat.JPEG, 100, finalIntentSave1
                                )
                                finalIntentSave1.close()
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
                    val finalIEx2 = iEx
                    val finalIntentSave2 = intentSave
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // No aspect crop here; the output keeps the source proportions.
                            val bitmap = rotateImage(
                                drawMeta(
                                    downscale2M(resource), finalIEx2
                                )
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, finalIntentSave2)
                                finalIntentSave2.close()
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
                    val finalIEx3 = iEx
                    val finalIntentSave3 = intentSave
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // No downscale: metadata is drawn on the full-size decoded bitmap.
                            val bitmap = rotateImage(drawMeta(resource, finalIEx3))
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, finalIntentSave3)
                                finalIntentSave3.close()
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
                    val finalIEx4 = iEx
                    val finalIntentSave4 = intentSave
                    requestBuilder.skipMemoryCache(true).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Same order as option 7, but cropped to 3:2.
                            val bitmap = drawMeta(
                                downscale2M(
                                    convert32(
                                        rotateImage(
                                            resource
                                        )
                                    )
                                ), finalIEx4
                            )
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, finalIntentSave4)
                                finalIntentSave4.close()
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

            // This shows as soon as the load is queued, before the callback has written anything.
            Snackbar.make(
                bindingLayout.main,
                "File saved in: $nameFile",
                BaseTransientBottomBar.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Parses a "numerator/denominator" string and divides as doubles. With no slash it returns
     * 0.0. Because the division uses doubles, a zero denominator gives infinity or NaN instead of
     * throwing, while non-numeric parts throw NumberFormatException.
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
     * Returns the Uri stored under conf_cache_select. A missing preference falls back to "", which
     * parses to an empty Uri rather than null, so null comes only from the catch.
     */
    fun cacheSelect(): Uri? {
        var retVal: Uri?
        retVal = try {
            Uri.parse(
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.conf_cache_select), "") ?: ""
            )
        } catch (e: Exception) {
            null
        }
        return retVal
    }

    private fun clearCacheSelect() {
        // apply() commits in the background, so a read made right after this may still briefly see
        // the old value.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .remove(getString(R.string.conf_cache_select)).apply()
    }

    companion object

    /**
     * Turns horizontal flings into left or right callbacks. Vertical or short flings fall through
     * to the caller.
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

            // The detector receives every event passed to onTouch, and the result tells the view
            // whether the gesture was consumed.
            gestureDetector = GestureDetector(
                context,
                GestureListener()
            )
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        private inner class GestureListener() : GestureDetector.SimpleOnGestureListener() {
            /**
             * Returning true here is what lets the detector keep tracking the gesture. If it
             * returned false, the later events would not arrive and onFling would never fire.
             */
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Distances are measured from the down event to the release, so positive x means
                // the finger moved right.
                val distanceX = (e2.x) - (e1!!.x)
                val distanceY = (e2.y) - (e1.y)
                // A horizontal fling wider and faster than 100 counts as a swipe
                if (abs(distanceX) > abs(distanceY) && abs(distanceX) > 100 && abs(
                        velocityX
                    ) > 100
                ) {
                    if (distanceX > 0) onSwipeRight.run() else onSwipeLeft.run()
                    // Consumes the event so a recognised swipe is not handled again elsewhere.
                    return true
                }
                return false // no swipe recognized
            }
        }


    }
}
