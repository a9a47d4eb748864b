package com.zalroria.sample_app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.addTextChangedListener
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.R
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.helper.DateFormater
import miveren.hlibs.android.helper.Ui
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.DecimalFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivity : HMainActivity() {

    companion object

    private var selectedFolder: Uri? = null

    /**
     * Shows the focal tool for one camera. It converts the entered sensor value into a
     * 35mm-equivalent focal length and, on Save, can store the value per device and writes it to
     * EXIF.
     */
    private fun showFocalToolDialog(
        activity: MainActivity,
        model: String,
        focalEquiStr: Double,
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
        textView.text = "$model ${focalEquiStr}mm"
        // This key is copied to the clipboard with the sensor value appended after a colon.
        textDeviceCamera.text = "${model}_$focalEquiStr"
        textDeviceCamera.setOnClickListener {
            val clipboard: ClipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText("", "${model}_$focalEquiStr:${textPerInch.text ?: ""}")
            clipboard.setPrimaryClip(clip)
            val toast =
                getString(R.string.camera_key_save_to_your_clipboard)
            Ui.Toast(activity, toast)
        }

        // show device info
        if (modelsConf.has("${model}_$focalEquiStr")) {
            val pixelPerMm2 = modelsConf.optString("${model}_$focalEquiStr")
            textPerInch.setText(pixelPerMm2)
            // calFocal is a shared Ref, so this value, the text listener and the Save button all
            // see the latest result. It is sensor value × 2.65 × focal length; for example, 1.5 ×
            // 2.65 × 4.0 = 15.9, shown as "16". Text that cannot be parsed gives 0.0.
            calFocal.element =
                (try {
                    (pixelPerMm2 ?: "0").toDouble() * 2.65
                } catch (e: Exception) {
                    e.printStackTrace()
                    0.0
                }) * focalEquiStr
            textView.text = "$model ${focalEquiStr}mm > 35mm: ${DecimalFormat("#").format(calFocal.element)}mm"
        }
        // recompute the 35mm equivalent whenever the sensor value is edited
        textPerInch.addTextChangedListener(afterTextChanged = {
            calFocal.element =
                (try {
                    // An empty or partly typed field throws while parsing, which resets the result
                    // to 0.0 rather than keeping the previous one.
                    textPerInch.text.toString().toDouble() * 2.65
                } catch (e: Exception) {
                    e.printStackTrace()
                    0.0
                }) * focalEquiStr
            textView.text = "$model ${focalEquiStr}mm > 35mm: ${DecimalFormat("#").format(calFocal.element)}mm"
        })

        dialogFocal.setNeutralButton(getString(R.string.info)) { _: DialogInterface?, _: Int ->
            InputDialog.Show(
                activity,
                getString(R.string.info),
                getString(R.string.this_tool_allow)
            )
        }

        dialogFocal.setNegativeButton(getString(R.string.save)) { _: DialogInterface?, _: Int ->
            if (calFocal.element != 0.0) {
                if (switchSaveDevice.isChecked) {
                    // The key uses the same "model_focal" format as the lookup above, so a saved
                    // value is pre-filled the next time this model and focal length are opened.
                    devicesModels.put("${model}_$focalEquiStr", "${textPerInch.text}")
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString(
                            getString(R.string.conf_saved_models_sensor),
                            devicesModels.toString()
                        )
                        .apply()
                }
                writeMetaExifInterface(
                    "FocalLengthIn35mmFilm",
                    DecimalFormat("#").format(calFocal.element)
                )
            }
        }
        dialogFocal.Show()
    }

    fun niceDispTime(time: Date): String? {
        return when {
            // A time of exactly midnight is treated as date-only and shown in the short date
            // format.
            time.hours == 0 && time.minutes == 0 && time.seconds == 0 -> DateFormater.getDateShortVi(
                time
            )

            else -> DateFormater.getDateTimeVi(time)
        }
    }

    /**
     * Re-processes every image in selectedFolder on a background thread and writes it as JPEG,
     * updating the progress dialog per file.
     */
    private fun exportAll() {
        val d = InputDialog.Build(this, R.layout.diag_folder_processing)
        var folderView = d.view
        d.setPositiveButton(R.string.cancel) { _, _ -> }
        val dialog = d.create()
        val th = Thread {
            // SAF mode goes through document URIs. Otherwise the folder is resolved to a
            // filesystem path and read with File.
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
                        val t = this.getSavedExportFolder()
                        // Without a saved export folder, nothing is written for this file, but it
                        // is still counted in the progress bar.
                        if (t != null) {
                            val name: String = this.getName(f.uri)
                            val df = DocumentFile.fromTreeUri(this, t)
                            val exportFDoc: DocumentFile? =
                                df?.createFile("image/jpeg", name)
                            val fos: OutputStream? =
                                contentResolver.openOutputStream(exportFDoc!!.uri)
                            if (fos != null) {
                                // Except when saveOptions is 6, the bitmap is first compressed at
                                // quality 100 into memory only to measure it. Anything over
                                // 1,000,000 bytes is written at quality 90 instead. For example, a
                                // 1,400,000-byte probe is written at 90 and an 800,000-byte one at
                                // 100.
                                if (App.saveOptions != 6) {
                                    val bitmapStream = ByteArrayOutputStream()
                                    bmp?.compress(
                                        Bitmap.CompressFormat.JPEG, 100,
                                        bitmapStream
                                    )
                                    val size = bitmapStream.size()
                                    // The probe buffer is used only for its size and is discarded
                                    // before the real write.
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
                            // Progress rises by one per file against a maximum equal to the file
                            // count, so the bar is full when the loop ends.
                            progressBar?.progress = (progressBar?.progress ?: 0) + 1
                        }
                    }

                    // The dialog is dismissed only after every file has been handled.
                    Ui.r {
                        dialog.dismiss()
                    }
                }

            } else {
                val fp: String = Commons.getStaticFilePath(this.selectedFolder!!)

                val files = File(fp).listFiles()
                if (files != null) {
                    Ui.r {
                        val progressBar = folderView?.findViewById<ProgressBar>(R.id.progressBar)
                        progressBar?.max = files.size
                    }
                    for (f in files) {
                        val bmp: Bitmap? = this.processBitmapFile(f)
                        // The output keeps the source file name in the default save folder, so an
                        // existing file with that name is overwritten.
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
                            // The first write failure stops the whole export, and the remaining
                            // files are skipped.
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

}
