package com.zalroria.sample_app.ui

import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.R
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.helper.Ui
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the folder chosen for batch tag writes, plus either a direct file or a content URI for
 * single-file writes. cacheFile takes priority over cacheOpen.
 */
class MainActivity : HMainActivity() {
    private var selectedFolder: Uri? = null
    private var cacheFile: File? = null
    private var cacheOpen: Uri? = null

    /**
     * Writes iso into the photographic-sensitivity tag of every entry listed in selectedFolder,
     * after the user confirms. selectedFolder must already be set, because the prompt text uses !!
     * on it.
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
            // The listener is empty, so pressing cancel only closes the dialog.
            b.setPositiveButton(R.string.cancel) { dialog, _ ->
                // Nothing
            }
            val dialog = b.create()
            // Files are rewritten off the thread that shows the dialog. Progress and dismissal are
            // handed to Ui.r.
            Thread {
                // When HCommons.isSAF() is true, the folder is read as a document tree and each
                // entry is reached through its content URI.
                if (HCommons.isSAF()) {
                    val pickedDir =
                        DocumentFile.fromTreeUri(dialog.context, selectedFolder!!)
                    val files =
                        pickedDir?.listFiles() ?: return@Thread
                    // The bar's maximum is the entry count, and each finished entry adds one, so
                    // it is full exactly when the loop ends. With 3 entries it goes 0, 1, 2, 3.
                    Ui.r {
                        v?.findViewById<ProgressBar>(R.id.progressBar)?.max =
                            files.size
                    }
                    // Every listed entry is processed; nothing filters by type or name.
                    for (document in files) {
                        // The file is opened read-write because saveAttributes on a descriptor
                        // rewrites that same file in place.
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
                        exif.saveAttributes()
                        // The descriptor is closed only after saveAttributes has finished with it.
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
                    // Otherwise the folder URI is turned into a plain path and listed through
                    // java.io.File.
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
     * Same flow as writeSelectedISO, writing make into the make tag.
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
     * Same flow as writeSelectedISO, writing model into the model tag.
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
     * Writes one tag to the current single file. When cacheFile is set, it is edited by path.
     * Otherwise cacheOpen must be set, and it is opened read-write as a descriptor.
     */
    internal fun writeMetaExifInterface(key: String, value: String) {
        try {
            // The descriptor exists only on the cacheOpen path, which is why the close below is
            // null-safe.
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
                // This runs only when the user confirms the retry dialog, so each attempt repeats
                // the same key and value.
                writeMetaExifInterface(key, value)
            }
        }
    }

    /**
     * Adds each default entry only when its key is absent, so values already in jsonObject win.
     * The same object is modified and returned, and values are stored as strings, so 2.76 goes in
     * as "2.76".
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

    companion object
}
