package com.zalroria.sample_app.ui

import android.widget.CheckBox
import android.widget.RadioButton
import androidx.preference.PreferenceManager
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import miveren.hlibs.android.activity.HMainActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.java.S
import miveren.hlibs.other.Parse
import org.json.JSONArray

// This file shows part 7 of 13 of the MainActivity class. This part loads and saves
// the tags, the style and the display settings, and shows the style chooser dialog.
// Used here, declared in other parts:
//   fun reloadView()
class MainActivity : HMainActivity() {

    companion object

    private fun loadTags() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            // A missing key and a null result both fall back to an empty JSON array. Tags then
            // load as an empty set.
            App.listTags = S.JSONArraytoSet(JSONArray(preferences.getString(getString(R.string.conf_tags), "[]") ?: "[]"))
        } catch (e: Exception) {
            // Stored value is not a valid JSON array, drop it
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(getString(R.string.conf_tags))
                .apply()
        }
    }

    private fun loadDescTags() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            // Same key handling as loadTags. A missing or null value loads as an empty set.
            App.listDescTags = S.JSONArraytoSet(JSONArray(preferences.getString(getString(R.string.conf_desc_tags), "[]") ?: "[]"))
        } catch (e: Exception) {
            // Stored value is not a valid JSON array, drop it
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(getString(R.string.conf_desc_tags))
                .apply()
        }
    }

    private fun saveLastCatchTime(timeString: String) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(getString(R.string.conf_last_time), timeString)
            .apply()
    }

    private fun saveTags() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(getString(R.string.conf_tags), S.setToJSONArray(App.listTags).toString())
            .apply()
    }

    private fun saveDescTags() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(getString(R.string.conf_desc_tags), S.setToJSONArray(App.listDescTags).toString())
            .apply()
    }

    private fun changeStyle(){
        val builder = InputDialog.Build(this, R.layout.diag_style)
        builder.setTitle(getString(R.string.set_info_style))

        // The box is checked before the listener is attached, so showing the saved value doesn't
        // trigger a write. Each later toggle is saved at once.
        builder.view?.findViewById<CheckBox>(R.id.checkbox_allow_margin)!!.also { 
            if (App.margin) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked -> 
                App.margin = isChecked
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(getString(R.string.conf_allow_margin), App.margin)
                    .apply()
            }
        }

        // The stored style is marked before the listener is attached, so marking it here never
        // writes back.
        builder.view?.findViewById<RadioButton>(R.id.radio_style_default)!!.also {
            if (App.style == 1) it.isChecked = true
            // Picking a button also unchecks the one before it, which fires this listener with
            // false. Only the true call stores, so each switch saves once.
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 1
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style_default_white)!!.also {
            if (App.style == 2) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 2
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style_compact)!!.also {
            if (App.style == 3) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 3
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_front)!!.also {
            if (App.style == 4) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 4
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_hide_brand)!!.also {
            if (App.style == 5) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 5
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_hide_brand_black)!!.also {
            if (App.style == 6) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 6
                    saveStyle()
                }
            }
        }

        builder.view?.findViewById<RadioButton>(R.id.radio_style7)!!.also {
            if (App.style == 7) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 7
                    saveStyle()
                }
            }
        }

        // Unlike the buttons above, this one is looked up with ?. so the dialog still opens if the
        // layout lacks it. Style 8 then just can't be chosen here.
        builder.view?.findViewById<RadioButton>(R.id.radio_style_none)?.also {
            if (App.style == 8) it.isChecked = true
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    App.style = 8
                    saveStyle()
                }
            }
        }

        val dialog = builder.create()
        // Choices are already saved as they are made. Any dismissal then redraws the view so the
        // new style and margin take effect.
        dialog.setOnDismissListener {
            reloadView()
        }
        dialog.show()
    }

    private fun saveStyle(){
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putInt(getString(R.string.conf_style), App.style)
        editor.apply()
    }

    private fun loadConfigs(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Default 1 matches the radio_style_default button in changeStyle.
        App.style = preferences.getInt(getString(R.string.conf_style), 1)
        App.showDate = preferences.getBoolean(getString(R.string.conf_show_date), true)
        App.showFullDate = preferences.getBoolean(getString(R.string.conf_show_full_time), false)
        App.showMake = preferences.getBoolean(getString(R.string.conf_show_make), true)
        App.showMakeNote = preferences.getBoolean(getString(R.string.conf_show_make_note), true)
        App.showCustom = preferences.getBoolean(getString(R.string.conf_show_custom), false)
        App.showSpecs = preferences.getBoolean(getString(R.string.conf_show_specs), true)
        App.customText = preferences.getString(getString(R.string.conf_show_text_mark), "") ?: ""

        App.usingFFFocal = preferences.getBoolean(getString(R.string.conf_using_ff_focal), true)
        App.usingCropFocal = preferences.getBoolean(getString(R.string.conf_using_crop_focal), false)
        App.usingOldFocal = preferences.getBoolean(getString(R.string.conf_using_old_focal), false)

        App.defaultSaveFolder = preferences.getString(getString(R.string.conf_default_export), "") ?: ""
        App.saveOptions = preferences.getInt(getString(R.string.conf_default_export_index), 0)

        // Background colour is kept as a string, not an int, with "1" when the key is absent.
        App.backgroundColor = preferences.getString(getString(R.string.conf_background_color), "1") ?: "1"
        // Frame size is stored as a string. 2 is used when the key is absent.
        App.frameSize = Parse.parseInt(preferences.getString(getString(R.string.conf_frame_size), "2") ?: "2", 2)
        App.margin = preferences.getBoolean(getString(R.string.conf_allow_margin), false)
    }
}
