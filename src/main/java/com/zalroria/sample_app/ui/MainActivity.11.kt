package com.zalroria.sample_app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.helper.DateFormater
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class MainActivity : HMainActivity() {
	/** Variables */
	private lateinit var bindingLayout: ActivityMainBinding

	private var cacheFile: File? = null
	private var cacheOpen: Uri? = null
	private var cacheFilename = ""
	private var altDescription: String = ""

	companion object {
	}

	/**
	 * Opens the picked image so its description tag can be shown and, when writable, edited; the
	 * decoded bitmap is then rendered into the preview according to App.saveOptions.
	 */
	private fun processImage(uri: Uri, file: File?) {
		var exifInterface: ExifInterface? = null
		var parcelFileDescriptor: ParcelFileDescriptor? = null
		var isReadonly = false

		try {
			if (HCommons.isSAF() && file == null) {
				// A file descriptor opened "rw" lets ExifInterface work on the document itself;
				// content URIs with no File take this path.
				parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "rw", null)
				exifInterface = ExifInterface(parcelFileDescriptor!!.fileDescriptor)
				cacheOpen = uri
				cacheFilename = getName(uri)
			} else {
				try {
					exifInterface = ExifInterface(file!!.path)
				} catch (e: Exception) {
					e.printStackTrace()
				}
				cacheFile = file
				cacheFilename = file!!.name
			}
		} catch (e: Exception) {
			// Any failure above, including a URI refused for writing, lands here and the image is
			// treated as read-only.
			e.printStackTrace()

			// Fall back to a read-only stream when the file can't be opened for writing
			exifInterface = ExifInterface(contentResolver.openInputStream(uri)!!)
			isReadonly = true
			cacheOpen = uri
			cacheFilename = getName(uri)
		}

		val tags = exifInterface?.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: ""
		// Semicolons in the stored description are shown as spaces.
		bindingLayout.imageTags.setText(tags.replace(";", " "))

		// The tags have already been read into exifInterface, so the descriptor is no longer
		// needed for display.
		parcelFileDescriptor?.close()

		Glide.with(this)
				.asBitmap()
				.load(uri)
				.override(2048, 2048)
				.skipMemoryCache(true)
				.into(object: CustomTarget<Bitmap?>() {
					override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap?>?) {
						cacheImage = bitmap
						Log.e(packageName, "Bitmap loaded! ${bitmap.width} x ${bitmap.height}")

						// Options 3, 4 and 5 draw the text before rotating or reshaping, so it
						// turns with the frame; 7 and 8 reshape first, so the text sits on the
						// final frame. Other options keep the full decoded size.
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

						bindingLayout.mainMenu.buttonSave.isEnabled = true
						actionEdit.isVisible = true

						// A read-only source keeps tag editing and EXIF tools off, and the delete
						// action is only shown for writable ones.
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
		// Height of the text strip: the photo is drawn this many pixels higher, leaving a strip at
		// the bottom.
		App.style == 1 || App.style == 2 -> 100
		App.style == 3 || App.style == 6 || App.style == 7 -> 60
		else -> 0
	}

	fun getMakeSize() = when {
		App.style == 1 || App.style == 2 -> 48f
		else -> 26f
	}

	fun getMarginSize() = when {
		// Text baseline offset below the photo; with margin on and frameSize 40, style 1 gives 60
		// + 20 = 80.
		App.style == 1 || App.style == 2 -> 60f + if(App.margin) App.frameSize / 2 else 0
		App.style == 3 || App.style == 6 || App.style == 7 -> 36f + if(App.margin) App.frameSize / 2 else 0
		else -> -10f + if(App.margin) App.frameSize / 2 else 0
	}

	fun getColorBg() = when {
		App.backgroundColor == "1" -> Color.BLACK
		App.backgroundColor == "2" -> Color.WHITE
		else -> Color.GRAY
	}

	fun getColorBorder() = when {
		// Text colour contrasts with getColorBg; the gray default gets white text.
		App.backgroundColor == "1" -> Color.WHITE
		App.backgroundColor == "2" -> Color.BLACK
		else -> Color.WHITE
	}

	/** - Text */
	private fun drawMeta(bitmap: Bitmap?, imageInfo: ExifInterface?): Bitmap? {
		if(bitmap == null) return null
		// Style 8 draws no text, only the optional margin.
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
		Log.e(packageName, if (imageInfo == null) "-" else imageInfo.getAttribute("PhotographicSensitivity") ?: "")
		Log.e(packageName, if (imageInfo == null) "-" else imageInfo.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) ?: "")

		// Get custom font
		val fontName = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.conf_font_name), "default")
				?: "default"
		var typeface: Typeface? = null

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
		val exposureTime = imageInfo?.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.toDouble() ?: 0.0
		val iso = imageInfo?.getAttribute("PhotographicSensitivity") ?: ""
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

        // Exposure is in seconds, so 0.004 s gives 250.0.
        val shutterSpeed = fixSS(1.0 / exposureTime)

        // EXIF stores DateTime as "2020:05:01 10:20:30"; an empty or malformed value leaves the
        // date blank.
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

        val displaySpec = if(App.showSpecs) {
            "${if (App.showMakeNote) "$makernote " else ""}" +
                    "${if (focalDecimal != "0") "${focalDecimal}mm" else ""}" +
                    getFNumber(fNumber) + getAltSpec(shutterSpeed, iso) +
                    "  ${if (App.showDate) displayTime else ""}${if(App.customText != "" && App.showCustom) " $displayCustomText" else ""}"
        } else {
            "${if (App.showMakeNote) "$makernote " else ""}" +
                    "${if (App.showDate) displayTime else ""}${if(displayCustomText != "" && App.showCustom) " $displayCustomText" else ""}"
        }

		// Fix model
        val modelFixed = if (fixCameraModel(model) != "") {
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
		// Styles 5, 6 and 7 draw no make, so the model starts at x = 20 with no make width added.
		val textMakeSize = if(App.style != 5 && App.style != 6 && App.style != 7) paint.measureText(make) else 0f
		val paint1 = Paint().apply{
			color = getColorBorder()
			textSize = 26f
			this.alpha = alpha
			this.typeface = typeface
		}
		val textModelSize = paint1.measureText(modelFixed)
		val paint2 = Paint().apply{
			color = getColorBorder()
			textSize = 26f
			this.alpha = alpha
			this.typeface = typeface
		}
		Log.e("", "Style: ${App.style}")
		// Framed styles 4 and 5 lift the text by frameSize so the frame does not cover it.
		val border =  if(App.style == 4 || App.style == 5) App.frameSize else 0

		// Draw text
		if(App.showMake) {
			if(App.style != 5 && App.style != 6 && App.style != 7) {
				canvas.drawText(make, 10f, bitmap.height + getMarginSize() - getBottomSize() - border.toFloat(), paint)
			}
			if(App.style == 7) {
				canvas.drawText(modelFixed, 20f + textMakeSize, bitmap.height + getMarginSize() + 2f - getBottomSize() - border.toFloat(), paint1)
			} else {
				canvas.drawText(modelFixed, 20f + textMakeSize, bitmap.height + getMarginSize() + 2f - getBottomSize() - border.toFloat(), paint1)
			}
		}
		// The spec line starts after both measured names plus 45 px of padding.
		canvas.drawText(displaySpec, if(App.showMake) 25f + 20f + textMakeSize + textModelSize else 10f, bitmap.height + getMarginSize() + 2f - getBottomSize() - border.toFloat(), paint2)

		// The margin wraps the finished image, text included.
		return if(App.margin) {
			drawMargin(resultBitmap)
		} else {
			resultBitmap
		}
	}

}
