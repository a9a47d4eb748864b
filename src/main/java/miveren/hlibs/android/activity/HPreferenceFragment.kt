package miveren.hlibs.android.activity

import android.content.SharedPreferences
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import java.util.ArrayDeque

/**
 * A settings fragment that opens nested screens in place and hears preference changes while it
 * is resumed.
 */
abstract class HPreferenceFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /** The screens left by onNavigateToScreen, the latest on top. */
    private val backStack = ArrayDeque<PreferenceScreen>()

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /** Called for each changed preference while the fragment is resumed. Does nothing here. */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
    }

    /**
     * Shows preferenceScreen (a nested screen that was clicked) in this fragment, remembering the
     * current one for pressBack.
     */
    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        this.preferenceScreen?.let { backStack.push(it) }
        setPreferenceScreen(preferenceScreen)
    }

    /**
     * Returns to the screen shown before the last onNavigateToScreen, or finishes the activity
     * when the top screen is shown.
     */
    fun pressBack() {
        val previous = backStack.pollFirst()
        if (previous != null) setPreferenceScreen(previous)
        else activity?.finish()
    }

    /** Runs action when the preference with this key is clicked. */
    fun setButton(key: String, action: Runnable) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            action.run()
            true
        }
    }
}
