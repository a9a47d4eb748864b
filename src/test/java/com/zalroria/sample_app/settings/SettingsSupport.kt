package com.zalroria.sample_app.settings

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.google.android.material.appbar.MaterialToolbar
import com.zalroria.sample_app.App
import com.zalroria.sample_app.R
import com.zalroria.sample_app.fragment.SettingFragment
import com.zalroria.sample_app.ui.MainActivity
import com.zalroria.sample_app.ui.SettingsActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

val SettingsActivity.settings: SettingFragment
    get() = supportFragmentManager.findFragmentById(R.id.fragment_settings) as SettingFragment

fun <T : Preference> SettingFragment.pref(key: String): T = findPreference<T>(key)!!

fun <T : Preference> SettingFragment.pref(keyRes: Int): T = pref(getString(keyRes))

/** Clicks a preference as the user taps it: a switch toggles, a nested screen opens. */
fun SettingFragment.click(key: String) {
    pref<Preference>(key).performClick()
    idleMain()
}

fun SettingFragment.click(keyRes: Int) = click(getString(keyRes))

/** Picks entry index of a ListPreference in the dialog the preference opens. */
fun SettingFragment.choose(keyRes: Int, index: Int) {
    click(keyRes)
    openDialog().listView.performItemClick(null, index, index.toLong())
    idleMain()
}

/** Types text into an EditTextPreference's dialog and confirms it. */
fun SettingFragment.type(keyRes: Int, text: String) {
    click(keyRes)
    val dialog = openDialog()
    dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idleMain()
}

private fun SettingFragment.openDialog(): AlertDialog =
    (parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")
            as DialogFragment).dialog as AlertDialog

/**
 * Opens the settings from main's menu, runs change in them, leaves them by the system back and
 * hands their result to main, as the user's round trip does.
 */
fun inSettings(main: MainActivity, change: SettingFragment.() -> Unit) {
    main.findViewById<MaterialToolbar>(R.id.main_menu).menu.performIdentifierAction(R.id.action_settings, 0)
    val started = shadowOf(main).nextStartedActivityForResult
    val controller = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup()
    controller.get().settings.change()
    controller.get().onBackPressed()
    check(controller.get().isFinishing) { "the settings did not close" }
    controller.pause().stop().destroy()
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
}

/** Puts back App's companion fields after each test: Robolectric resets none of the app's statics. */
class AppStateRule : ExternalResource() {
    private val fields = App::class.java.declaredFields
        .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
        .onEach { it.isAccessible = true }
    private var saved: List<Any?> = emptyList()

    override fun before() {
        saved = fields.map { it.get(null) }
    }

    public override fun after() {
        fields.forEachIndexed { i, field -> field.set(null, saved[i]) }
    }
}
