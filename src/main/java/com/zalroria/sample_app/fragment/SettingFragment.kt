/*
 * Runs the app's settings screen, which is built from three preference XML resources. Change
 * listeners copy each new value into static fields on App, so other code can read the current
 * choice without going back to shared preferences. Clicking the export-folder entry opens the
 * system folder picker through selectFolder. Its result takes the URI grant, turns the URI into a
 * path, and stores that path in App, in shared preferences and in the entry's summary. The
 * language and about sub-screens get their listeners in onNavigateToScreen when they are opened,
 * and onSharedPreferenceChanged mirrors the background and frame-size lists into App.
 */
package com.zalroria.sample_app.fragment

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.zalroria.sample_app.App
import com.zalroria.sample_app.ConfigManage
import com.zalroria.sample_app.Dialogs.CleanFolderManage
import com.zalroria.sample_app.R
import miveren.hlibs.android.HCommons
import miveren.hlibs.android.activity.HPreferenceFragment
import miveren.hlibs.android.inet.Browser
import miveren.hlibs.android.inet.Emails
import miveren.hlibs.android.socials.Messenger
import miveren.hlibs.other.Parse

class SettingFragment : HPreferenceFragment() {
    /**
     * The launcher is created in a property initializer, so it is registered while the fragment is
     * being constructed, as the Activity Result API requires (before the fragment is created).
     */
    val selectFolder: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // There are no request codes
                val data: Intent? = result.data
                // Below Lollipop an OK result is dropped, and nothing is stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (data!!.data != null) {
                        try {
                            // The release and the take share one try, so a failure in either is
                            // only logged, and the path below is still stored.
                            // Only an already persisted grant is released first: on older Android,
                            // releasing the picker's new grant also clears its persistable mode, so
                            // the take would fail.
                            if (requireContext().contentResolver.persistedUriPermissions.any { it.uri == data.data })
                                requireContext().contentResolver.releasePersistableUriPermission(
                                    data.data!!,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            // Only the read bit is kept, and only if the returned intent carries
                            // it. For example, flags READ|PERSISTABLE become just READ, and flags
                            // without READ give 0.
                            val takeFlags: Int = data.flags and
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            requireContext().contentResolver.takePersistableUriPermission(
                                data.data!!,
                                takeFlags
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The URI's path is the default value, and it is used as is when
                        // HCommons.isSAF() is true.
                        var path = data.data?.path.toString()
                        // Otherwise the tree path is mapped to a file path. The text after the
                        // last colon is joined to external storage. For example,
                        // "/tree/primary:DCIM/Out" becomes "<sdPath>/DCIM/Out", and a path with no
                        // colon is appended whole.
                        if (!HCommons.isSAF()) {
                            val id = data.data!!.path.toString().split(":")
                            val itemExternal = id[id.size - 1]
                            val sdPath: String = Environment.getExternalStorageDirectory().path
                            path = "$sdPath/$itemExternal"
                        }
                        // The App field, the stored preference and the summary are updated
                        // together, so the screen and the rest of the app show the same folder.
                        App.defaultSaveFolder = path
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .putString(getString(R.string.conf_default_export), path).apply()
                        val pref = findPreference<Preference>(getString(R.string.conf_default_export))
                        pref?.summary = path
                    }
                }
            } else if (result.resultCode != Activity.RESULT_CANCELED) {
                // A cancel keeps the saved folder. Any other result clears it to an empty string.
                App.defaultSaveFolder = ""
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(getString(R.string.conf_default_export), "").apply()
                val pref = findPreference<Preference>(getString(R.string.conf_default_export))
                pref?.summary = ""
            }
        }
    /**
     * Assigned in onCreatePreferences and read only by the cleanup switch listener, which cannot
     * fire before that assignment.
     */
    lateinit var configManage: ConfigManage

    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        super.onNavigateToScreen(preferenceScreen)
        // Both keys come from the library's resources, so they match the language XML added in
        // onCreatePreferences.
        if (getString(miveren.hlibs.R.string.conf_core_screen_lang) == preferenceScreen.key) {
            // Stored values are "0", "1" or "2". A missing value counts as "0", which means follow
            // the system.
            val language = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(
                getString(miveren.hlibs.R.string.conf_core_lang), "0"
            ) ?: "0"
            // The !! makes the language XML responsible for declaring this key.
            val languagePref = findPreference<Preference>(getString(miveren.hlibs.R.string.conf_core_lang))!!
            // Any value other than "1" or "2", including "0", shows the follow-system label.
            languagePref.summary = when (language) {
                "1" -> getString(miveren.hlibs.R.string.core_english)
                "2" -> getString(miveren.hlibs.R.string.core_vietnamese)
                else -> getString(miveren.hlibs.R.string.core_follow_system)
            }
            // The locale is applied as soon as the choice changes. Returning true lets the
            // preference store newValue, so the summary and the saved value stay in step.
            languagePref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val title =
                        if (newValue == "1") {
                            AppCompatDelegate.setApplicationLocales(
                                LocaleListCompat.forLanguageTags("en-GB")
                            )
                            getString(miveren.hlibs.R.string.core_english)
                        } else if (newValue == "2") {
                            AppCompatDelegate.setApplicationLocales(
                                LocaleListCompat.forLanguageTags("vi")
                            )
                            getString(miveren.hlibs.R.string.core_vietnamese)
                        } else {
                            // An empty locale list drops the app-level override, so the app goes
                            // back to the device language.
                            AppCompatDelegate.setApplicationLocales(
                                LocaleListCompat.getEmptyLocaleList()
                            )
                            getString(miveren.hlibs.R.string.core_follow_system)
                        }
                    languagePref.summary = title
                    true
                }
        } else if ("st_about" == preferenceScreen.key) {
            // Each about button hands off to a library helper that opens an outside channel: a
            // messenger profile, an email draft or a web page.
            setButton("st_send_telegram") {
                Messenger.startTelegramID(requireContext(), "example_user")
            }
            setButton("st_send_email") {
                val mails = arrayOf("feedback@mail.example")
                // The subject includes the package name, so feedback from different builds can be
                // told apart.
                val title = "Feedback ${requireContext().packageName}"
                Emails.sendMail(mails, title, "", "Send a feedback", requireContext())
            }
            setButton("st_open_twitter") {
                Browser.openLink(requireContext(), "https://twitter.com/example_apps")
            }
            setButton("st_open_instagram") {
                Browser.openLink(requireContext(), "https://www.instagram.com/example_apps/")
            }

            val version = findPreference<Preference>("st_version")!!
            // The version summary is a fixed string literal and is not read from the package info.
            version.summary = "1.1.114_release(114-release)"
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // All three resources are merged into one hierarchy, so findPreference below can find keys
        // from any of them.
        addPreferencesFromResource(R.xml.settings)
        addPreferencesFromResource(miveren.hlibs.R.xml.setting_core_classic_languages)
        addPreferencesFromResource(miveren.hlibs.R.xml.setting_core_bug_report)
        configManage = ConfigManage(requireContext())
        // Every switch below follows the same pattern: its listener writes the new Boolean to App
        // and returns true, so the preference also saves it. The !! needs the key in the XML.
        val showDate = findPreference<SwitchPreference>(getString(R.string.conf_show_date))!!
        showDate.setOnPreferenceChangeListener { _, newValue ->
            App.showDate = newValue as Boolean
            true
        }
        val showFullDate =
            findPreference<SwitchPreference>(getString(R.string.conf_show_full_time))!!
        showFullDate.setOnPreferenceChangeListener { _, newValue ->
            App.showFullDate = newValue as Boolean
            true
        }
        val showMake = findPreference<SwitchPreference>(getString(R.string.conf_show_make))!!
        showMake.setOnPreferenceChangeListener { _, newValue ->
            App.showMake = newValue as Boolean
            true
        }
        val showMakeNote =
            findPreference<SwitchPreference>(getString(R.string.conf_show_make_note))!!
        showMakeNote.setOnPreferenceChangeListener { _, newValue ->
            App.showMakeNote = newValue as Boolean
            true
        }
        val showCustom = findPreference<SwitchPreference>(getString(R.string.conf_show_custom))!!
        showCustom.setOnPreferenceChangeListener { _, newValue ->
            App.showCustom = newValue as Boolean
            true
        }
        val showSpecs = findPreference<SwitchPreference>(getString(R.string.conf_show_specs))!!
        showSpecs.setOnPreferenceChangeListener { _, newValue ->
            App.showSpecs = newValue as Boolean
            true
        }

        // These three switches act like a radio group, using the App fields as the source of
        // truth.
        val usingFFFocal = findPreference<SwitchPreference>(getString(R.string.conf_using_ff_focal))!!
        val usingCropFocal = findPreference<SwitchPreference>(getString(R.string.conf_using_crop_focal))!!
        val usingOldFocal = findPreference<SwitchPreference>(getString(R.string.conf_using_old_focal))!!
        // If all three App fields are false, full-frame is forced on. This runs each time the
        // screen is created, so turning every option off lasts only until the next visit.
        if (!App.usingFFFocal && !App.usingCropFocal && !App.usingOldFocal) {
            usingFFFocal.isChecked = true
            App.usingFFFocal = true
        }
        // Setting isChecked from code does not call these change listeners. That is why each
        // listener also clears the other two App fields itself. Example: turning crop on sets FF
        // and old to unchecked and false, while turning crop off leaves all three false.
        usingFFFocal.setOnPreferenceChangeListener { _, newValue ->
            val value = newValue as Boolean
            App.usingFFFocal = value
            if (value) {
                usingCropFocal.isChecked = false
                usingOldFocal.isChecked = false
                App.usingOldFocal = false
                App.usingCropFocal = false
            }
            true
        }
        usingCropFocal.setOnPreferenceChangeListener { _, newValue ->
            val value = newValue as Boolean
            App.usingCropFocal = value
            if (value) {
                usingFFFocal.isChecked = false
                usingOldFocal.isChecked = false
                App.usingOldFocal = false
                App.usingFFFocal = false
            }
            true
        }
        usingOldFocal.setOnPreferenceChangeListener { _, newValue ->
            val value = newValue as Boolean
            App.usingOldFocal = value
            if (value) {
                usingCropFocal.isChecked = false
                usingFFFocal.isChecked = false
                App.usingCropFocal = false
                App.usingFFFocal = false
            }
            true
        }

        val conf_show_text_mark =
            findPreference<EditTextPreference>(getString(R.string.conf_show_text_mark))!!
        // The summary shows the current text and is refreshed from App after each edit.
        conf_show_text_mark.summary = App.customText
        conf_show_text_mark.setOnPreferenceChangeListener { _, newValue ->
            App.customText = newValue as String
            conf_show_text_mark.summary = App.customText
            true
        }

        findPreference<Preference>(getString(R.string.conf_default_export))?.setOnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // These flags ask the picker to return a read grant that can be persisted.
            // selectFolder then tries to persist it.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            selectFolder.launch(intent)
            true
        }

        val cleanupTemp = findPreference<Preference>(getString(R.string.conf_select_folder_clean))
        cleanupTemp?.setOnPreferenceClickListener {
            // The dialog gets an empty callback, so closing it triggers no refresh here.
            val dialog = CleanFolderManage {}
            dialog.show(
                requireActivity().supportFragmentManager,
                CleanFolderManage::class.qualifiedName
            )
            true
        }

        findPreference<SwitchPreference>(getString(R.string.conf_allow_cleanup_button))?.let {
            // Only turning the switch off calls into configManage. Turning it on just saves the
            // new value.
            it.setOnPreferenceChangeListener { _, newValue ->
                if (!(newValue as Boolean)) {
                    configManage.disableCleanFolders()
                }
                true
            }
        }
    }

    /**
     * Called for changes to any key, including keys that have change listeners above. Only the
     * background and frame-size keys are handled, and a null key is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        key?.let {
            // Every changed key is logged at error level with an empty tag.
            Log.e("", it)
            if (it == getString(R.string.conf_background_color)) {
                // A missing value falls back to "1", and the string is stored as is.
                val background = sharedPreferences.getString(
                    getString(R.string.conf_background_color), "1"
                ) ?: "1"
                App.backgroundColor = background
            } else if (it == getString(R.string.conf_frame_size)) {
                val frame_size = sharedPreferences.getString(
                    getString(R.string.conf_frame_size), "20"
                ) ?: "20"
                // The stored text is parsed with 20 passed as the fallback. For example, "35"
                // gives 35, and a missing value gives 20.
                App.frameSize = Parse.parseInt(frame_size, 20)
            }
        }
    }
}
