package com.zalroria.sample_app.settings

import android.content.Intent
import android.net.Uri
import com.google.android.material.appbar.MaterialToolbar
import com.zalroria.sample_app.R
import com.zalroria.sample_app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainMenuLinksTest {
    @Test
    fun viewUpdateOpensTheAppsPageAndContactMailsTheMaker() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.findViewById<MaterialToolbar>(R.id.main_menu).menu
        menu.performIdentifierAction(R.id.action_view_update, 0)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse("https://apps-vendor.example/p/photo-tools.html"), page.data)

        menu.performIdentifierAction(R.id.action_contact, 0)
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:support@maker.example"), mail.data)
        assertEquals("Contact ${main.packageName}", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
