/*
 * Checks that a fresh MainActivity shows the side-menu shell with its six labelled entries and the
 * home page.
 */
package com.example.quadroplayer

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityStartTest : StandInTest() {

    @Test
    fun launchShowsShellWithSixMenuItemsAndHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains queued main-thread work so the shell's fragments are attached before the lookups.
        shadowOf(Looper.getMainLooper()).idle()

        val menu = listOf(R.id.menuHome, R.id.menuCatalog, R.id.menuFavorites, R.id.menuSubscriptions, R.id.menuProfile, R.id.menuSettings)
            .map { activity.findViewById<TextView>(it) }
        assertEquals(listOf("Главная", "Каталог", "Избранное", "Подписки", "Профиль", "Настройки"), menu.map { it.text.toString() })
        // Pages live in the child fragment manager of the activity's first fragment, tagged with
        // their ShellPage name.
        val home = activity.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag(ShellPage.HOME.name)
        assertTrue(home is HomeFragment && home.isVisible)
        // The live-stream button belongs to the visible home page.
        assertNotNull(activity.findViewById<View>(R.id.btnLiveStream))
    }
}
