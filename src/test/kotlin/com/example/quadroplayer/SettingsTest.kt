/*
 * Robolectric tests cover the settings screen of MainActivity against the StandInTest backend.
 * Each test signs in with a plan, opens settings and waits for the sync status text before
 * touching any card, because card states come from the backend. A toggle card is read as on only
 * when its on-label has the onColor colour. Each change is checked from three sides: the toast,
 * the local prefs or labels, and the requests or socket messages the backend recorded. lite_m
 * locks logo, 4K and the weather city, while prem_m allows them.
 */
package com.example.quadroplayer

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsTest : StandInTest() {

    /**
     * The on-label colour of an enabled card; any other colour is read as off.
     */
    private val onColor = 0xFFF6C453.toInt()

    /**
     * The status "Состояния обновлены" marks the backend states as loaded into the cards; only
     * after it is the screen ready for clicks.
     */
    private fun openSettings(plan: String?): MainActivity {
        signIn(plan)
        val activity = launchMain()
        pressMenu(activity, R.id.menuSettings)
        waitUntil { activity.findViewById<TextView>(R.id.settingsSyncStatus).text == "Состояния обновлены" }
        return activity
    }

    private fun MainActivity.card(id: Int): View = findViewById(id)

    private fun View.onLabelColor() = findViewById<TextView>(R.id.settingsToggleOnLabel).currentTextColor

    /**
     * Polls the latest toast, because some toasts appear only after an asynchronous save has
     * finished.
     */
    private fun toastAfter(expected: String) = waitUntil { ShadowToast.getTextOfLatestToast() == expected }

    @Test
    fun featureCardsShowTheAccountsStates() {
        // The prem_m account is served with logo and ticker on, clock off, and the weather city
        // set to Москва.
        val activity = openSettings("prem_m")
        assertEquals("Лого", activity.card(R.id.settingsLogoCard).findViewById<TextView>(R.id.settingsToggleTitle).text.toString())
        assertEquals(onColor, activity.card(R.id.settingsLogoCard).onLabelColor())
        assertEquals(onColor, activity.card(R.id.settingsTickerCard).onLabelColor())
        assertTrue(activity.card(R.id.settingsClockCard).onLabelColor() != onColor)
        assertEquals("Москва", activity.findViewById<TextView>(R.id.settingsWeatherCityValue).text.toString())
    }

    @Test
    fun lockedFeaturesSayWhyAndDoNotChange() {
        val activity = openSettings("lite_m")
        // Locked cards show the plan toast and change nothing. 4K stays off, the city picker never
        // opens, and no overlay item request goes out.
        activity.card(R.id.settingsLogoCard).performClick()
        assertEquals("Недоступно на данном тарифе", ShadowToast.getTextOfLatestToast())
        activity.card(R.id.settings4kCard).performClick()
        assertEquals("Недоступно на данном тарифе", ShadowToast.getTextOfLatestToast())
        assertFalse(PlaybackPrefs.is4kEnabled(activity))
        activity.findViewById<View>(R.id.settingsWeatherCityArea).performClick()
        assertTrue(ShadowDialog.getLatestDialog() == null)
        assertTrue(backend.requests.none { it.path.startsWith("/client/overlay/items") })
    }

    @Test
    fun switchesSaveAtTheBackendWithTheirSound() {
        val activity = openSettings("prem_m")
        // Focus plus DPAD_CENTER stands in for a remote's OK press. The 4K pref flips at once, and
        // the new state is sent as playback_quality_state over the socket.
        activity.card(R.id.settings4kCard).requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(PlaybackPrefs.is4kEnabled(activity))
        assertEquals("4K: ВКЛ", ShadowToast.getTextOfLatestToast())
        waitUntil { backend.socketMessages("playback_quality_state").any { it.getJSONObject("payload").getBoolean("stream_4k_enabled") } }
        // SoundManager keeps its SoundPool in a private field, so reflection is used to check that
        // the focus click sound was played.
        val soundPool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundManager)
        assertTrue(shadowOf(soundPool as android.media.SoundPool).wasResourcePlayed(R.raw.focus_click))

        // Turning the clock on sends a POST to /client/overlay/items, while turning the logo off
        // sends a PATCH to an item path; in both cases the backend's stored flag follows.
        activity.card(R.id.settingsClockCard).performClick()
        toastAfter("Часы: ВКЛ")
        assertTrue(backend.requests("/client/overlay/items").last().body, backend.overlayEnabled("clock"))
        assertEquals("POST", backend.requests("/client/overlay/items").last().method)

        activity.card(R.id.settingsLogoCard).performClick()
        toastAfter("Лого: ВЫКЛ")
        assertFalse(backend.overlayEnabled("logo"))
        assertTrue(backend.requests.any { it.method == "PATCH" && it.path.startsWith("/client/overlay/items/") })
        assertTrue(activity.card(R.id.settingsLogoCard).onLabelColor() != onColor)
    }

    @Test
    fun aRefusedSwitchRollsBack() {
        val activity = openSettings("prem_m")
        // The next save fails. The card is drawn off at once, then rolled back to on, with an
        // error toast and an error status, and the backend keeps ticker enabled.
        backend.failNextRequest("/client/overlay/items")
        activity.card(R.id.settingsTickerCard).performClick()
        assertTrue("drawn off at once", activity.card(R.id.settingsTickerCard).onLabelColor() != onColor)
        toastAfter("Не удалось сохранить настройку")
        assertEquals(onColor, activity.card(R.id.settingsTickerCard).onLabelColor())
        assertEquals("Не удалось сохранить состояние", activity.findViewById<TextView>(R.id.settingsSyncStatus).text.toString())
        assertTrue(backend.overlayEnabled("ticker"))
    }

    @Test
    fun weatherCityIsSearchedAndChosen() {
        val activity = openSettings("prem_m")
        activity.findViewById<View>(R.id.settingsWeatherCityArea).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val list = dialog.findViewById<ListView>(R.id.weatherCityList)!!
        // The unfiltered list holds 5 cities.
        waitUntil { list.adapter.count == 5 }
        val search = dialog.findViewById<EditText>(R.id.weatherCitySearchInput)!!

        // The search is delayed. 100 ms after "ка" the list still shows 5; by 150 ms the query has
        // gone out with q and limit 40 and returned 2 cities.
        search.setText("ка")
        advance(100)
        assertEquals(5, list.adapter.count)
        advance(50)
        waitUntil { list.adapter.count == 2 }
        assertEquals("ка", backend.requests("/client/overlay/weather/cities").last().query["q"])
        assertEquals("40", backend.requests("/client/overlay/weather/cities").last().query["limit"])

        // A query with no matches shows the empty text "Ничего не найдено".
        search.setText("zz")
        advance(200)
        waitUntil { dialog.findViewById<TextView>(R.id.weatherCityEmptyText)!!.isShown }
        assertEquals("Ничего не найдено", dialog.findViewById<TextView>(R.id.weatherCityEmptyText)!!.text.toString())

        search.setText("Казань")
        advance(200)
        waitUntil { list.adapter.count == 1 }
        // Choosing the only result saves it as the informer overlay's city, updates the label and
        // closes the dialog.
        shadowOf(list).performItemClick(0)
        waitUntil { backend.overlaySettings("informer")!!.getString("city") == "Казань" }
        waitUntil { activity.findViewById<TextView>(R.id.settingsWeatherCityValue).text == "Казань" }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun qualityCommandsFromTheSocketAreAckedAndStored() {
        val activity = openSettings("prem_m")
        // The command is sent only after the backend counts at least two open device sockets.
        waitUntil { backend.openSocketCount(deviceId) >= 2 }
        // "uhd" counts as 4K: the ack is ok with stream_4k_enabled true, the pref is saved, and
        // the status reads "Качество синхронизировано".
        backend.sendToDevice(JSONObject().put("type", "playback_quality_control").put("quality", "uhd").put("command_id", "q1"), deviceId)
        waitUntil { backend.socketMessages("playback_quality_ack").any { it.optString("command_id") == "q1" } }
        val ack = backend.socketMessages("playback_quality_ack").first { it.optString("command_id") == "q1" }
        assertEquals("ok" to true, ack.getString("status") to ack.getBoolean("stream_4k_enabled"))
        assertTrue(PlaybackPrefs.is4kEnabled(activity))
        assertEquals("Качество синхронизировано", activity.findViewById<TextView>(R.id.settingsSyncStatus).text.toString())
    }

    @Test
    fun qualityCommandWithout4kIsRefused() {
        val activity = openSettings("lite_m")
        // The pref is forced on first, then a lite_m account must answer quality_control with
        // 4k_not_available and end with the pref off.
        PlaybackPrefs.set4kEnabled(RuntimeEnvironment.getApplication(), true)
        waitUntil { backend.openSocketCount(deviceId) >= 2 }
        backend.sendToDevice(JSONObject().put("type", "quality_control").put("stream_4k_enabled", true).put("command_id", "q2"), deviceId)
        waitUntil { backend.socketMessages("playback_quality_ack").any { it.optString("command_id") == "q2" } }
        val ack = backend.socketMessages("playback_quality_ack").first { it.optString("command_id") == "q2" }
        assertEquals("error" to "4k_not_available", ack.getString("status") to ack.getString("error"))
        assertFalse(PlaybackPrefs.is4kEnabled(activity))
    }
}
