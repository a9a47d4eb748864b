package com.zalroria.sample_app.ui

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.Button
import android.widget.RadioButton
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivityMainBinding
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.update.GetUpdate
import java.io.File

class MainActivity : HMainActivity() {

    private lateinit var bindingLayout:ActivityMainBinding

    private var cacheFile: File? = null

    private var cacheOpen:Uri? = null
    private var cacheFilename = ""

    companion object {
    }

    //region Tags
    private fun showTagUpdate() {
        val exif: ExifInterface
        var paraParcelFileDescriptor: ParcelFileDescriptor? = null

        // Under SAF the image is reached through its content Uri, opened "rw" because
        // saveAttributes writes back into the same descriptor. Otherwise the file path is used
        // directly.
        if (HCommons.isSAF()) {
            val pfd = contentResolver.openFileDescriptor(cacheOpen!!, "rw", null)
            exif= ExifInterface(pfd!!.fileDescriptor)
            // Kept so the save and clear buttons can close the descriptor after writing.
            paraParcelFileDescriptor = pfd
        } else {
            exif=ExifInterface(cacheFile!!.path)
        }

        // A missing description is treated as empty so the text field never shows "null".
        var v=exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
        if (v==null){
            v=""
        }
        loadDescTags()

        val diagTags = InputDialog.Build(this,R.layout.diag_tags)
        diagTags.setTitle(getString(R.string.manage_description_tags))

        val chipGroup = diagTags.view!!.findViewById<ChipGroup>(R.id.chipGroup)
        val buttonAdd=diagTags.view!!.findViewById<Button>(R.id.button_add_cache_key)
        val buttonClear=diagTags.view!!.findViewById<Button>(R.id.button_clear)
        val tags= diagTags.view!!.findViewById<TextInputEditText>(R.id.text_tag)
        val desc= diagTags.view!!.findViewById<TextInputEditText>(R.id.text_desc)

        desc.setText(v)

        buttonClear.setOnClickListener { desc.setText("") }

        val ctx = this
        for (t in App.listDescTags) {
            val chip = Chip(this)
            chip.text = t
            chip.isCloseIconVisible = false

            val tag = t
            chip.setOnClickListener {
                // Tags are stored in the description as "name;" entries. A chip click toggles its
                // entry, e.g. "sun;sea;" with sea clicked becomes "sun;", and clicking it again
                // gives "sun;sea;".
                if (desc.text.toString().indexOf("$tag;") != -1) {
                    var txt = desc.text.toString().trim()
                    txt = txt.replace("$tag;", "")
                    desc.setText(txt)
                } else {
                    desc.setText(desc.text.toString().trim() + "$tag;")
                }
            }

            chip.setOnCloseIconClickListener {
                App.listDescTags.remove(tag)
                ctx.saveDescTags()
                chipGroup.removeView(chip)
            }

            chipGroup.addView(chip)
        }

        buttonAdd.setOnClickListener {
            // Empty input and names already in App.listDescTags are ignored, so the list holds
            // each tag once.
            if (tags.text.toString() != "" && !App.listDescTags.contains(tags.text.toString())) {

                val chip = Chip(ctx)
                chip.text = tags.text.toString()
                chip.isCloseIconVisible = false

                chip.setOnClickListener {
                    if (desc.text.toString().indexOf(chip.text.toString() + ";") != -1) {
                        var txt = desc.text.toString().trim()
                        txt = txt.replace(chip.text.toString() + ";", "")
                        desc.setText(txt)
                    } else {
                        desc.setText(desc.text.toString().trim() + chip.text.toString() + ";")
                    }
                }

                chip.setOnCloseIconClickListener {
                    App.listDescTags.remove(chip.text.toString())
                    ctx.saveDescTags()
                    chipGroup.removeView(chip)
                }

                chipGroup.addView(chip)

                // The list is saved after every addition and removal, so the stored tags follow
                // each chip change.
                App.listDescTags.add(tags.text.toString())
                ctx.saveDescTags()
                tags.setText("")

            }
        }

        diagTags.setNeutralButton(getString(R.string.info)) {
                _,_-> InputDialog.Show(ctx,getString(R.string.info),"This tags is TAG_IMAGE_DESCRIPTION, only display on manage app or search feature. Don't display on watermark")
        }
        diagTags.setNegativeButton(getString(R.string.clear_tags)) { _,_ ->
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,"")
            exif.saveAttributes()
            paraParcelFileDescriptor?.close()
            bindingLayout.imageTags.text=""
        }

        diagTags.setPositiveButton(getString(R.string.save)) { _,_ ->
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,desc.text.toString().trim())
            exif.saveAttributes()
            paraParcelFileDescriptor?.close()
            // The label is refreshed from the saved value with separators shown as spaces, e.g.
            // "sun;sea;" becomes "sun sea ".
            bindingLayout.imageTags.text=(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: "").replace(";", " ")
        }

        diagTags.show()
    }
    //endregion

    //region Check Update
    private fun checkUpdate(){
        val u=GetUpdate.Build()
        val ctx = this
        u.updateCheck(this){
                // The status is asserted non-null, and the snackbar appears only when it is true.
                status,result -> if (status!!) {
            // It stays until the user taps it or takes the update action.
            val snack = Snackbar.make(bindingLayout.main,ctx.getString(miveren.hlibs.R.string.new_update_avaiable)+this.getString(R.string.app_name)+"("+u.updateVersion+")",
                Snackbar.LENGTH_INDEFINITE)
            snack.view.setOnClickListener{
                snack.dismiss()
            }
            snack.setAction(ctx.getString(miveren.hlibs.R.string.update)){
                u.show(this,packageName)
            }
            snack.show()
        }
        }
    }
    //endregion

    //region Show Save Diag
    fun setDefaultButton(){
        // Persists the current export choice, so the same radio button is preselected next time.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(
            R.string.conf_default_export_index),App.saveOptions).apply()
    }


    private fun showSaveDialog(){
        val dialog = InputDialog.Build(this, R.layout.diag_save_options)
        dialog.setTitle(getString(R.string.export))
        val radioNoInfo = dialog.view!!.findViewById<RadioButton>(R.id.radio_no_info)
        // Export options are numbered 1 to 8, one per radio button. Only the button matching
        // App.saveOptions starts checked.
        if (App.saveOptions==1) radioNoInfo.isChecked=true

        val ctx = this
        // This fires for both the newly checked and the unchecked button. Only the checked one
        // stores its option, but reloadView runs for each, so a switch reloads twice.
        radioNoInfo.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 1
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val radioNoInfo2 = dialog.view!!.findViewById<RadioButton>(R.id.radio_no_info_white)
        if (App.saveOptions==2) radioNoInfo2.isChecked=true

        radioNoInfo2.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 2
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val radio = dialog.view!!.findViewById<RadioButton>(R.id.radio_info)
        if (App.saveOptions==3) radio.isChecked=true

        radio.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 3
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val radioInfoWhite = dialog.view!!.findViewById<RadioButton>(R.id.radio_info_white)
        if (App.saveOptions==4) radioInfoWhite.isChecked=true

        radioInfoWhite.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 4
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val feed=dialog.view!!.findViewById<RadioButton>(R.id.radio_info_feed)
        if (App.saveOptions==5) feed.isChecked=true

        feed.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 5
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val original=dialog.view!!.findViewById<RadioButton>(R.id.radio_original)
        if (App.saveOptions==6) original.isChecked=true


        original.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 6
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val feedNoInfor=dialog.view!!.findViewById<RadioButton>(R.id.radio_ig_feed)
        if (App.saveOptions==7) feedNoInfor.isChecked=true


        feedNoInfor.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 7
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        val radio32 = dialog.view!!.findViewById<RadioButton>(R.id.radio_save3_2)
        if (App.saveOptions==8) radio32.isChecked=true

        radio32.setOnCheckedChangeListener { _, b ->
            if (b) {
                App.saveOptions = 8
                ctx.setDefaultButton()
            }
            ctx.reloadView()
        }

        dialog.setNegativeButton(getString(R.string.save)) {_,_ ->
            val uri = Uri.parse("file://${getSavedFolder().path}/$cacheFilename")
            saveImage(uri)
        }

        dialog.setNeutralButton(getString(R.string.share)) { _, _ ->
            if (cacheFilename != "") {
                shareMedia()
            }
        }

        dialog.show()
    }
    //endregion

}
