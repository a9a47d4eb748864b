/*
 * Hosts the settings fragment under a toolbar and sends both toolbar navigation and the system
 * back press to that fragment's pressBack.
 */
package com.zalroria.sample_app.ui

import android.os.Bundle
import com.zalroria.sample_app.R
import com.zalroria.sample_app.databinding.ActivitySettingsBinding
import com.zalroria.sample_app.fragment.SettingFragment
import miveren.hlibs.android.activity.HActivity

class SettingsActivity : HActivity() {
    lateinit var layout: ActivitySettingsBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(layout.root)
        // The cast fails if the layout's fragment_settings container does not hold a
        // SettingFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_settings) as SettingFragment
        layout.toolbar.setNavigationOnClickListener {
            fragment.pressBack()
        }
        layout.toolbar.title=getString(R.string.settings)
    }

    /**
     * super is not called, so back never finishes this activity by itself and all handling is left
     * to pressBack.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_settings) as SettingFragment
        fragment.pressBack()
    }
}
