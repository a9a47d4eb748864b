package com.zalroria.sample_app.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.Commons
import com.zalroria.sample_app.R
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import java.io.File
import java.io.InputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

// The EXIF tools dialog of MainActivity, its edit buttons and the handlers behind them.
// It calls these members of the class, declared elsewhere:
//   fun reloadView()
//   fun niceDispTime(time: Date): String
//   private fun exportAll()
//   private fun writeSelectedISO(iso: String)
//   private fun writeSelectedMake(make: String)
//   private fun writeSelectedModel(model: String)
//   fun writeMetaExifInterface(key: String, value: String)
//   fun mergeDefaulSensors(jsonObject: JSONObject): JSONObject
//   private fun loadTags()
//   private fun saveLastCatchTime(timeString: String)
//   private fun saveTags()
//   private fun getName(uri: Uri?): String
//   private fun fixCameraModel(model: String): String
//   fun focalCalc(focal: String): Double
class MainActivity : HMainActivity() {
    private var cacheFile: File? = null
    private var cacheOpen: Uri? = null
    private var selectedFolder: Uri? = null

    companion object

    /**
     * Builds and shows the EXIF tools dialog. In folder mode (selectedFolder set) no file is
     * opened, every read value stays empty and the edits go to the writeSelected* methods.
     * Otherwise one image is read, from cacheFile if set or else from cacheOpen, which must then
     * be non-null.
     */
    private fun showEXIFTools() {
        var exifJPG: ExifInterface? = null
        var inputStream: InputStream? = null
        if (selectedFolder == null) {
            if (cacheFile == null) {
                inputStream = contentResolver.openInputStream(cacheOpen!!)
                exifJPG = ExifInterface(inputStream!!)
            } else {
                ExifInterface.BITS_PER_SAMPLE_RGB
                exifJPG = ExifInterface(cacheFile!!.path)
            }
        }
        // ExifInterface parses every attribute when it is constructed, so these reads and the
        // later focal and model reads still work after the stream is closed below.
        val iso = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
                ?: ""
        var makerNote = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_MAKER_NOTE)
                ?: ""
        val dateTime = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_DATETIME)
                ?: ""
        val make = if (selectedFolder != null || exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_MAKE)
                ?: ""
        // Matches the EXIF DateTime layout, with colons inside the date, e.g. "2021:05:03
        // 10:15:00".
        val sdf = SimpleDateFormat("yyyy:MM:dd hh:mm:ss")
        var catchTime: Date?
        var dispTime: String
        // An empty or unparsable DateTime leaves dispTime empty. Later handlers treat an empty
        // dispTime as having no usable capture time.
        if (selectedFolder == null) {
            try {
                catchTime = sdf.parse(dateTime)
                dispTime = niceDispTime(catchTime!!)
            } catch (e: Exception) {
                Log.e(packageName, "Unable parse time: $dateTime")
                dispTime = ""
            }
        } else dispTime = ""
        if (selectedFolder == null)
            inputStream?.close()
        val MB = InputDialog.Build(this, R.layout.diag_tools)
        MB.setTitle(getString(R.string.exif_tools))
        val btISO = MB.view?.findViewById<Button>(R.id.button_iso_edit)!!.apply {
            text = "ISO: $iso"
        }
        btISO.setOnClickListener {
            val MB_ISO = InputDialog.Build(this, R.layout.diag_tools_iso)
            MB_ISO.setTitle(getString(R.string.exif_iso))
            val textISO = MB_ISO.view?.findViewById<TextInputEditText>(R.id.text_iso)!!.apply {
                // Prefilled with the last ISO saved for a single file.
                setText(App.customISO)
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_25)!!.apply {
                setOnClickListener {
                    textISO.setText("25")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_50)!!.apply {
                setOnClickListener {
                    textISO.setText("50")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_100)!!.apply {
                setOnClickListener {
                    textISO.setText("100")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_150)!!.apply {
                setOnClickListener {
                    textISO.setText("150")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_200)!!.apply {
                setOnClickListener {
                    textISO.setText("200")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_400)!!.apply {
                setOnClickListener {
                    textISO.setText("400")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_800)!!.apply {
                setOnClickListener {
                    textISO.setText("800")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_1600)!!.apply {
                setOnClickListener {
                    textISO.setText("1600")
                }
            }
            MB_ISO.view?.findViewById<Button>(R.id.button_iso_3200)!!.apply {
                setOnClickListener {
                    textISO.setText("3200")
                }
            }
            // In folder mode the value goes to the whole folder and neither the label nor
            // App.customISO changes.
            MB_ISO.setNegativeButton(getString(R.string.save)) { _, _ ->
                if (selectedFolder != null) {
                    writeSelectedISO(textISO.text.toString())
                } else {
                    writeMetaExifInterface(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, textISO.text.toString())
                    App.customISO = textISO.text.toString()
                    btISO.text = "ISO: ${App.customISO}"
                }
            }
            MB_ISO.Show()
        }
        val btDesc = MB.view?.findViewById<Button>(R.id.button_desc_edit)!!.apply {
            text = this@MainActivity.getString(R.string.note, makerNote)
        }
        btDesc.setOnClickListener {
            val MB_NOTE = InputDialog.Build(this, R.layout.diag_tools_note)
            MB_NOTE.setTitle(getString(R.string.exif_note_tags))
            loadTags()
            val chipGroupRuleAdd = MB_NOTE.view?.findViewById<ChipGroup>(R.id.chipGroup)!!
            val btAdd = MB_NOTE.view?.findViewById<Button>(R.id.button_add_cache_key)!!
            val btClear = MB_NOTE.view?.findViewById<Button>(R.id.button_clear)!!
            val textTag = MB_NOTE.view?.findViewById<TextInputEditText>(R.id.text_tag)!!
            val textNote = MB_NOTE.view?.findViewById<TextInputEditText>(R.id.text_note)!!.apply { setText(makerNote) }
            btClear.setOnClickListener { textNote.setText("") }
            for (str in App.listTags) {
                val chip = Chip(this@MainActivity)
                chip.text = str
                chip.isCloseIconVisible = true
                // A tap toggles the tag inside the note text
                chip.setOnClickListener {
                    // Presence is a plain substring test, so a tag found inside longer text counts
                    // as present, and replace removes every occurrence.
                    if (textNote.text.toString().indexOf(str) != -1) {
                        textNote.setText(textNote.text.toString().trim().replace(str, ""))
                    } else {
                        textNote.setText(textNote.text.toString().trim() + " " + str)
                    }
                }
                chip.setOnCloseIconClickListener {
                    // The tag is removed from the stored list and from this dialog. Text already
                    // in the note stays.
                    App.listTags.remove(str)
                    saveTags()
                    chipGroupRuleAdd.removeView(chip)
                }
                chipGroupRuleAdd.addView(chip)
            }
            MB_NOTE.setNeutralButton(getString(R.string.info)) { dialog, which ->
                InputDialog.Show(this, getString(R.string.info), getString(R.string.this_tags_is_tag_maker_note_best_way_to_save_analog_film_camera_alt_info_and_show_on_watermark))
            }
            btAdd.setOnClickListener {
                // Empty tags and tags already in the list are ignored.
                if (textTag.text.toString() != "" && !App.listTags.contains(textTag.text.toString())) {
                    val chip = Chip(this@MainActivity)
                    chip.text = textTag.text.toString()
                    chip.isCloseIconVisible = true
                    // Reads the chip's own text, which gives the same toggle as the chips built
                    // from App.listTags.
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
            MB_NOTE.setNegativeButton(getString(R.string.save)) { _, _ ->
                writeMetaExifInterface(ExifInterface.TAG_MAKER_NOTE, textNote.text.toString().trim())
                // Updated so that reopening the note dialog prefills the saved text, not the text
                // read when the tools dialog opened.
                makerNote = textNote.text.toString().trim()
                btDesc.text = this@MainActivity.getString(R.string.note, textNote.text.toString())
            }
            MB_NOTE.Show()
        }
        val btClock = MB.view?.findViewById<Button>(R.id.button_desc_clock)!!.apply {
            text = dispTime
        }
        btClock.setOnClickListener {
            val time = dateTime
            // Stores this file's capture time so a later file without one can start the picker
            // from it.
            if (dispTime != "") saveLastCatchTime(time)
            // Without a readable capture time, start from the last time saved in preferences
            val lastTime = if (dispTime != "")
                time
            else
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.conf_last_time), "") ?: ""
            val materialDateBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
            val picker = materialDateBuilder
                .setTitleText(getString(R.string.select_date))
                .setSelection((if (lastTime != "") SimpleDateFormat("yyyy:MM:dd hh:mm:ss").parse(lastTime) else Date()).time)
                .build()
            // The picker returns only a day, as epoch milliseconds, so the written time is always
            // 00:00:00.
            picker.addOnPositiveButtonClickListener {
                val timeMillis = it
                val newTime = Date()
                newTime.time = timeMillis
                val dateTimeTmp = SimpleDateFormat("yyyy:MM:dd 00:00:00").format(newTime)
                writeMetaExifInterface(ExifInterface.TAG_DATETIME, dateTimeTmp)
                val catchTimeTmp: Date?
                val dispTimeTmp: String
                catchTimeTmp = SimpleDateFormat("yyyy:MM:dd hh:mm:ss").parse(dateTimeTmp)
                dispTimeTmp = niceDispTime(catchTimeTmp!!)
                btClock.text = dispTimeTmp
                // Keeps the flag in step, so a later long press takes the branch for a known time.
                dispTime = dispTimeTmp
            }
            picker.show(supportFragmentManager, "")
        }
        btClock.setOnLongClickListener {
            InputDialog.Confirm(
                this@MainActivity,
                this@MainActivity.getString(R.string.hide_hour_and_minute_exif),
                getString(R.string.we_change_time_00_00_00_to_hide_time_shot_but_do_not_delete_date)
            ) {
                // Keeps the date and zeroes the time, e.g. "2021:05:03 14:22:10" becomes
                // "2021:05:03 00:00:00". Without a readable capture time it uses today's date.
                val timeMillis = (if (dispTime != "")
                    SimpleDateFormat("yyyy:MM:dd hh:mm:ss").parse(dateTime)
                else
                    Date()).time
                val newTime = Date()
                newTime.time = timeMillis
                val dateTimeTmp = SimpleDateFormat("yyyy:MM:dd 00:00:00").format(newTime)
                writeMetaExifInterface(ExifInterface.TAG_DATETIME, dateTimeTmp)
                val catchTimeTmp = SimpleDateFormat("yyyy:MM:dd hh:mm:ss").parse(dateTimeTmp)
                val dispTimeTmp = niceDispTime(catchTimeTmp!!)
                btClock.text = dispTimeTmp
                dispTime = dispTimeTmp
            }
            true
        }
        // A missing 35mm focal length reads as "0".
        val focal35s = if (exifJPG == null) "0" else exifJPG.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)
            ?: "0"
        val focal35I = focal35s.toInt()
        val btFocas = MB.view?.findViewById<Button>(R.id.button_focal_tools)!!
        val exifModel = if (exifJPG == null) "" else exifJPG.getAttribute(ExifInterface.TAG_MODEL)
            ?: ""
        val camModel = fixCameraModel(exifModel)
        btFocas.text = "${getString(R.string.focal)}: ${focal35I}mm"
        val focalReal = try {
            val focal35s = if (exifJPG == null) "0" else exifJPG.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
                ?: "0"
            focalCalc(focal35s)
        } catch (ex: Exception) {
            0.0
        }
        // A zero focal length, whether missing or unparsable, disables the focal tools.
        if (focalReal == 0.0) {
            btFocas.isEnabled = false
        }
        btFocas.text = "$camModel ${focalReal}mm"
        Log.e(packageName, focalReal.toString())
        // User-saved sensor values, stored as one JSON object that maps model to number. An unset
        // preference reads as an empty object.
        val tempSensors =
            JSONObject(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.conf_saved_models_sensor), "{}") ?: "{}")
        var tempSensor = 0.0
        // The spinner offers the merged set, but Save writes back only tempSensors, so only user
        // entries go into the preference.
        val finalJsonObject = mergeDefaulSensors(tempSensors)
        btFocas.setOnClickListener {
            val MBFocal = InputDialog.Build(this, R.layout.diag_tools_focal)
            MBFocal.setTitle(getString(R.string.crop_film))
            val textFocal =
                MBFocal.view?.findViewById<TextInputEditText>(R.id.text_focal)?.apply {
                    setText("$tempSensor")
                }
            val spinnerModel = MBFocal.view?.findViewById<Spinner>(R.id.spinner_film)
            // Known sensors whose name appears in the camera model
            val spinnerAdapter = SpinnerAdapter(this,
                listOf(getString(R.string.not_in_data_base), getString(R.string.new_option)).plus(finalJsonObject
                    .names().toString().replace("[", "").replace("]", "").split(",")
                    .filter { camModel.replace("(", "").replace(")", "").uppercase().contains(it.trim().uppercase()) }
                ))
            spinnerModel?.adapter = spinnerAdapter
            // Position 0 leaves the value unchanged, position 1 resets it to 0.0, and positions 2
            // and up load the stored number for that name, with 0.0 when it can't be read.
            spinnerModel?.setSelection(1)
            spinnerModel?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    val data = p0?.selectedItem.toString()
                    if (p2 != 0)
                        if (p2 == 1) {
                            tempSensor = 0.0
                            textFocal?.setText(tempSensor.toString())
                        } else {
                            tempSensor = try {
                                finalJsonObject.get(data).toString().toDouble()
                            } catch (ex: Exception) {
                                0.0
                            }
                            textFocal?.setText(tempSensor.toString())
                        }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }
            MBFocal.setNegativeButton(getString(R.string.save)) { _, _ ->
                tempSensors.put(camModel.replace("(", "").replace(")", ""), textFocal?.text.toString().toDouble())
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.conf_saved_models_sensor), tempSensors.toString())
                    .apply()
            }
            MBFocal.Show()
        }
        // Folder mode shows the folder name, single-file mode the file name.
        val btFilm = MB.view?.findViewById<Button>(R.id.button_filename)!!.apply {
            text = if (selectedFolder != null)
                "${getString(R.string.folder)}: ${Commons.getDirName(selectedFolder!!)}"
            else
                getName(cacheOpen)
        }
        btFilm.setOnClickListener {
            InputDialog.Show(
                this, "File Path",
                if (selectedFolder != null) URLDecoder.decode(selectedFolder!!.toString(), "UTF-8") else cacheOpen!!.path.toString()
            )
        }
        val btMake = MB.view?.findViewById<Button>(R.id.button_make)!!.apply {
            text = if (selectedFolder != null)
                getString(R.string.edit_make)
            else
                "${getString(R.string.make)}: $make"
        }
        btMake.setOnClickListener {
            val MB_MAKE = InputDialog.Build(this, R.layout.diag_tools_make)
            MB_MAKE.setTitle(getString(R.string.edit_make))
            val textMake = MB_MAKE.view?.findViewById<TextInputEditText>(R.id.text_make)!!.apply {
                setText(make)
            }
            MB_MAKE.setNegativeButton(getString(R.string.save)) { _, _ ->
                if (selectedFolder != null) {
                    writeSelectedMake(textMake.text.toString())
                } else {
                    writeMetaExifInterface(ExifInterface.TAG_MAKE, textMake.text.toString())
                    // Only single-file mode updates the label. In folder mode it keeps the generic
                    // edit text.
                    btMake.text = "${getString(R.string.make)}: ${textMake.text}"
                }
            }
            MB_MAKE.Show()
        }
        val btModel = MB.view?.findViewById<Button>(R.id.button_model)!!.apply {
            text = if (selectedFolder != null)
                getString(R.string.edit_model)
            else
                "${getString(R.string.model)}: $camModel"
        }

        btModel.setOnClickListener {
            val MB_MODEL = InputDialog.Build(this, R.layout.diag_tools_model)
            MB_MODEL.setTitle(getString(R.string.edit_model))
            val textModel = MB_MODEL.view?.findViewById<TextInputEditText>(R.id.text_model)!!.apply {
                setText(camModel)
            }
            MB_MODEL.setNegativeButton(getString(R.string.save)) { _, _ ->
                if (selectedFolder != null) {
                    writeSelectedModel(textModel.text.toString())
                } else {
                    writeMetaExifInterface(ExifInterface.TAG_MODEL, textModel.text.toString())
                    btModel.text = "${getString(R.string.model)}: ${textModel.text}"
                }
            }
            MB_MODEL.Show()
        }
        val btExpAll = MB.view?.findViewById<Button>(R.id.button_export_all)!!.apply {
            // Folder mode hides the buttons that only make sense for one file and offers export
            // instead. Single-file mode hides export.
            if (selectedFolder != null) {
                btDesc.visibility = View.GONE
                btClock.visibility = View.GONE
                btFocas.visibility = View.GONE
            } else
                visibility = View.GONE
        }
        btExpAll.setOnClickListener {
            exportAll()
        }
        // Closing the dialog releases the folder's persisted read permission and clears the
        // selection, so the next opening is in single-file mode. The main view reloads either way.
        MB.setOnDismissListener {
            if (selectedFolder != null) {
                contentResolver.releasePersistableUriPermission(selectedFolder!!, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                selectedFolder = null
            }
            reloadView()
        }
        MB.show()
    }

}
