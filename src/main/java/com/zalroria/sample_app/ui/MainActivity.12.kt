package com.zalroria.sample_app.ui

import android.content.UriPermission
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.graphics.ColorUtils
import com.google.android.gms.ads.AdView
import com.zalroria.sample_app.App
import miveren.hlibs.android.activity.HMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.io.File

class MainActivity : HMainActivity() {

    /**
     * This scope has its own Job, so its work is cancelled only when this scope is cancelled.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Default)
    var twU: TwitterUtil? = null
    var twId = ""
    private var twUrl = ""
    private var CAM_IMAGE: String? = null
    private val maxPreviewSize = 1024

    private var leftFactor = 0
    private var topFactor = 0
    private var scaleFactor: Float = 1.0f
    private var allowVScroll = false
    private var applyFilter = App.defaultFilter
    private var sktOffset = App.sktOffset

    private var currentLut1: String? = null
    private var currentLut1Alpha = 100
    private var currentLut2: String? = null
    private var currentLut2Alpha = 100
    private var prefixCustomLut = "zLUT"

    private val handler = Handler(Looper.getMainLooper())
    private var scheduledRunnable: Runnable? = null

    private var currentRotation = 0

    private var logoFullBorder: Boolean = false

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

    init {
        // This runs in the constructor, before onCreate. The Activity's base context is not
        // attached yet at this point.
        appColorSetting.fetchColor(this)
    }

    private val bm05f = BitmapFactory.Options().apply {
        // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
        inSampleSize = 2
    }
    private val bm03f = BitmapFactory.Options().apply {
        inSampleSize = 3
    }

    fun adjustAlpha(color: Int, factor: Float): Int {
        // Scales the existing alpha rather than replacing it, capped at 255. Example: alpha 0xFF
        // times 0.2 is 51. A colour with alpha 0, such as an unset colorIcon of 0, stays fully
        // transparent.
        val alpha = Math.min((color shr 24 and 0xFF) * factor, 255f).toInt()
        return color and 0x00FFFFFF or (alpha shl 24)
    }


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

    fun getTextColor(): Int {
        // Zero means no explicit text colour. In that case black or white is picked by background
        // luminance, split at 0.5.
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


    fun getMutedFgColor(): Int {
        val textColor = getTextColor()
        return adjustAlpha(textColor, .6f)
    }

    fun getMutedColor(): Int {
        val textColor = getTextColor()
        return adjustAlpha(textColor, .4f)
    }

    fun getHightlightTagColor(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .8f)
    }

    fun getHightlightSoftTagColor(): Int {
        return adjustAlpha(appColorSetting.colorIcon, .1f)
    }

    private fun deletePaletteCache(f: String) {
        // Does nothing when palette caching is off.
        if (!App.cachePalette) {
            return
        }
        val palFile = File(SourceFile(f).getPaletteCache())
        if (palFile.exists()) {
            palFile.delete()
        }
    }

    private fun deletePaletteCache(crc: Long) {
        var i = 0
        while (i < 16) {
            // Removes up to 16 slots named from the CRC in hex. Example: crc 255 gives ff_0.json
            // through ff_15.json. A missing slot is skipped.
            val palFile = File(filesDir, crc.toString(16) + "_" + i + ".json")
            if (palFile.exists()) {
                palFile.delete()
            }
            i++
        }
    }

    private fun getAltSpec(ss: String, iso: String): String {
        // Short-spec mode drops shutter and ISO entirely. Otherwise each part gets a leading space
        // and empty parts are left out, e.g. " SS.1/125 ISO 100".
        return if (configManage.isShortSpec()) "" else "${if (ss != "") " SS.${ss}" else ""}${if (iso != "") " ISO ${iso}" else ""}"
    }

    private fun getFNumber(f: String): String {
        // An empty value adds nothing, and an aperture of 0 is shown as " MF". The leading space
        // lets the result be appended directly.
        return if (f == "") {
            ""
        } else if (f == "0" || f == "0.0") {
            " MF"
        } else {
            " F$f"
        }
    }

    private fun fixCameraModel(model: String): String {
        // Matching is by prefix, so suffix variants share one name. Any unmatched model is
        // returned unchanged.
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

    private fun downscale2M(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        // Caps the longer side at 2000 and keeps the aspect ratio. Example: 4000x3000 becomes
        // 2000x1500.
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
            // A square image under 2000 is returned as the same instance.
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

    private fun rotateImage(sourceBitmap: Bitmap?): Bitmap? {
        if (sourceBitmap == null) {
            return null
        }
        // Rotation 0 returns the input instance. Other angles return a new bitmap, and 90 or 270
        // swaps width and height.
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
        // The target height is width * 16 / 9, and the image is centred vertically. Example:
        // 1080x1350 becomes 1080x1920 with a top offset of 285.
        val restSize = src.width * 16 / 9
        val offSet = (restSize - src.height) / 2
        val conf = src.config ?: return null
        val dest = Bitmap.createBitmap(
            src.width,
            restSize,
            conf
        )
        val canvas = Canvas(dest)
        // saveOptions 4 fills the padding with the border colour. Every other option fills it with
        // the background colour.
        canvas.drawColor(if (App.saveOptions == 4) getColorBorder() else getColorBg())
        canvas.drawBitmap(src, 0f, offSet.toFloat(), null)
        // The input is recycled only on this path. The early returns above hand back the same
        // bitmap unrecycled.
        src.recycle()
        return dest
    }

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
        // Shifting left by half the width leaves the right half in the narrower canvas. An odd
        // width drops one column, e.g. 1081 gives 540.
        canvas.drawBitmap(src, -restWidth.toFloat(), 0f, null)
        return dest
    }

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
        // Shifting by a quarter of the width keeps the middle half.
        canvas.drawBitmap(src, -(restWidth.toFloat() / 2), 0f, null)
        return dest
    }


    /**
     * Trims (scaleFactor - 1) / 8 of the height and sets allowVScroll. Example: scaleFactor 3,
     * height 1600 gives a trim of 400 and restSize 1200.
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
        if (offset > 0) {
            // Writes the clamped value back into topFactor so later calls start from an in-range
            // offset. With the example numbers this gives 200 here and -200 at the lower bound.
            topFactor = (src.height - restSize) / 2
            offset = 0f
        }
        Log.w("", "Htop: ${(src.height + offset)} / ${restSize}")
        if ((src.height + offset) < restSize) {
            offset = restSize - src.height.toFloat()
            topFactor = ((src.height - restSize) / 2) + offset.toInt()
        }

        canvas.drawBitmap(src, 0f, offset, null)
        return dest
    }

    fun cropHScale(src: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        allowVScroll = false
        // Same trim as cropScale but across the width. It clears allowVScroll because leftFactor,
        // not topFactor, moves this crop.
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
            // When wider than 3:2, the sides are cropped and centred. Example: 3000x1500 gives
            // restSize 2250 and offset -375.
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

    private fun convert54(inbitmap: Bitmap?): Bitmap? {
        if (inbitmap == null) {
            return null
        }
        // Landscape input is trimmed horizontally, and portrait or square input vertically.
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
            // Pads top and bottom to width * 5 / 4. Example: 1200x1000 becomes 1200x1500 with a
            // top offset of 250.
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

    private fun drawStoryBorder(inbitmap: Bitmap?, size: Float = 20f): Bitmap? {
        if (inbitmap == null) {
            return null
        }
        // The output height is always 2000 and the input is centred in it. If the input is taller,
        // restSize is negative and the excess is cut from top and bottom. Example: 1080x1350 with
        // size 20 gives 1120x2000 drawn at y 325.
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
        canvas.drawBitmap(inbitmap, size, (restSize / 2).toFloat(), null);
        return dest
    }


    /**
     * Adds App.frameSize on every side in the border colour. drawMargin does the same in the
     * background colour.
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
        canvas.drawBitmap(inbitmap, App.frameSize.toFloat(), App.frameSize.toFloat(), null);
        return dest
    }

    private fun drawMargin(inbitmap: Bitmap): Bitmap? {
        val conf = inbitmap.config ?: return null
        val dest = Bitmap.createBitmap(
            inbitmap.width + (App.frameSize * 2),
            inbitmap.height + (App.frameSize * 2),
            conf
        )
        val canvas = Canvas(dest)
        canvas.drawColor(getColorBg())
        canvas.drawBitmap(inbitmap, App.frameSize.toFloat(), App.frameSize.toFloat(), null);
        return dest
    }

    fun getSavedExportFolder(): Uri? {
        // Matches persisted grants by path against the saved folder. Returns null when no grant
        // for it is held.
        contentResolver.persistedUriPermissions.forEach { permission: UriPermission ->
            if (permission.uri.path.toString() == App.defaultSaveFolder) {
                return permission.uri
            }
        }
        return null
    }

}
