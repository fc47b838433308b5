/*
 * Robolectric tests of PlayerActivity and the screens that start it. They cover VOD resume and
 * progress saving, live start with a session token and the 4K choice, playlist stepping and
 * repeat, and URL refresh after a failed load. They also cover the OK-key pause hints and the
 * account-driven overlays. Helpers build intents, run the activity through its full setup and read
 * the Media3 player from its PlayerView.
 */
package com.example.quadroplayer

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayerTest : StandInTest() {

    /**
     * setup moves the activity through create, start and resume before returning.
     */
    private fun startPlayer(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    private fun PlayerActivity.exo(): Player = findViewById<PlayerView>(R.id.playerView).player!!

    /**
     * Null while no media item is set.
     */
    private fun PlayerActivity.uri() = exo().currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Builds the intent the catalog sends for one VOD item: a media URL on the backend, the VOD
     * flag, the item id and the resume second. Playlist extras are added only when a list is
     * given.
     */
    private fun vodIntent(itemId: Long, playlist: LongArray? = null, index: Int = 0, repeat: Int = 0, resumeSec: Int = 0) =
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("video_url", "${backend.baseUrl}/media/vod/$itemId.wav")
            .putExtra("is_vod", true)
            .putExtra("item_id", itemId)
            .putExtra("resume_position_sec", resumeSec)
            .apply {
                if (playlist != null) {
                    putExtra("is_playlist_mode", true)
                    putExtra("playlist_item_ids", playlist)
                    putExtra("playlist_index", index)
                    putExtra("playlist_repeat_mode", repeat)
                }
            }

    @Test
    fun vodPlaysFromTheResumePositionAndSavesProgressOnPause() {
        signIn("lite_m")
        val controller = startPlayer(vodIntent(201, resumeSec = 2))
        val activity = controller.get()
        assertEquals("${backend.baseUrl}/media/vod/201.wav", activity.uri())
        // A known duration means the media is prepared, so the seek to the 2 s resume point, 2 000
        // ms, can be checked.
        waitUntil { activity.exo().duration > 0 }
        assertTrue(activity.exo().currentPosition >= 2_000)
        // Pausing the controller triggers the progress save, which the backend reports as a pair.
        controller.pause()
        waitUntil { backend.savedProgress(201) != null }
        assertEquals(QuadroStandInSeconds, backend.savedProgress(201)!!.second)
    }

    @Test
    fun liveButtonStartsLiveWithTheSessionToken() {
        signIn("prem_m")
        val main = launchMain()
        waitUntil { SubscriptionManager.isActive && !main.findViewById<View>(R.id.paywallContainer).isShown }
        main.findViewById<View>(R.id.btnLiveStream).performClick()
        // The started intent is fed into a new PlayerActivity. That activity asks the backend for
        // one playback token and appends it to the AVC live URL.
        val activity = startPlayer(shadowOf(main).nextStartedActivity).get()
        waitUntil { activity.uri() != null }
        assertTrue(activity.uri()!!.startsWith(PlayerActivity.LIVE_AVC_URL + "?token="))
        assertEquals(1, backend.requests("/playback/token").size)
    }

    @Test
    fun liveUses4kOnlyWhenSwitchedOnAndThePlanHasIt() {
        signIn("prem_m")
        PlaybackPrefs.set4kEnabled(RuntimeEnvironment.getApplication(), true)
        // The stored 4K switch and the uhd_4k feature are both set before an empty intent starts
        // live, which then uses the HEVC URL.
        SubscriptionManager.updateFromHome("active", "prem_m", setOf("uhd_4k"))
        val activity = startPlayer(Intent()).get()
        waitUntil { activity.uri() != null }
        assertTrue(activity.uri()!!.startsWith(PlayerActivity.LIVE_HEVC_URL))

        SubscriptionManager.updateFromHome("active", "lite_m", setOf("vod"))
        // shouldUse4kForSession decides by the plan code it is given: false for lite_m, true for
        // biz_m, and false for prem_m once the switch is off.
        assertFalse(PlaybackPrefs.shouldUse4kForSession(activity, "lite_m"))
        assertTrue(PlaybackPrefs.shouldUse4kForSession(activity, "biz_m"))
        PlaybackPrefs.set4kEnabled(activity, false)
        assertFalse(PlaybackPrefs.shouldUse4kForSession(activity, "prem_m"))
    }

    @Test
    fun liveWithoutASubscriptionSaysSo() {
        // An empty intent means live. With no subscription, the status text reports the failure
        // and no media item is set.
        val activity = startPlayer(Intent()).get()
        val status = activity.findViewById<TextView>(R.id.statusText)
        waitUntil { status.text.startsWith("Не удалось запустить эфир") }
        assertTrue(status.isShown)
        assertNull(activity.exo().currentMediaItem)
    }

    @Test
    fun playlistStepsThroughItsItemsAndStopsAtTheEnd() {
        signIn("lite_m")
        // Repeat-one keeps each item looping, so only the keys move through the playlist.
        val activity = startPlayer(vodIntent(101, longArrayOf(101, 201, 301), index = 0, repeat = 2)).get()
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, null)
        waitUntil { activity.uri()!!.endsWith("/201.wav") }
        assertEquals(201L, activity.vodItemId)
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, null)
        waitUntil { activity.uri()!!.endsWith("/301.wav") }
        // At the last item Next stays on 301.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, null)
        waitUntil { true }
        assertEquals(301L, activity.vodItemId)
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, null)
        waitUntil { activity.uri()!!.endsWith("/201.wav") }
        // Play requests come only from real steps: the first item's URL came in the intent, and
        // the no-op Next added none.
        assertEquals(listOf("/catalog/items/201/play", "/catalog/items/301/play", "/catalog/items/201/play"), backend.requests.map { it.path }.filter { it.endsWith("/play") })
    }

    @Test
    fun playlistRepeatAllMovesOnFromTheLastItemAtItsEndAndIsKept() {
        signIn("lite_m")
        val activity = startPlayer(vodIntent(301, longArrayOf(101, 301), index = 1, repeat = 1)).get()
        // The repeat mode from the intent is saved to PlaylistControlStateStore as soon as the
        // player starts.
        assertEquals(1, PlaylistControlStateStore.load(activity).repeatMode)
        // The last item loads, plays to its end; repeat all then opens the first one.
        waitUntil { activity.exo().duration > 0 }
        // waitAdvancing moves the clock until the end of item 301 has led to item 101, which loads
        // with one play request.
        waitAdvancing { activity.uri()!!.endsWith("/101.wav") }
        assertEquals(1, backend.requests("/catalog/items/101/play").size)

        // Only repeat mode 2 maps to Media3's own repeat. Mode 1 maps to OFF, since the activity
        // wraps the playlist itself.
        assertEquals(Player.REPEAT_MODE_ONE, PlayerActivity.toMedia3RepeatMode(2))
        assertEquals(Player.REPEAT_MODE_OFF, PlayerActivity.toMedia3RepeatMode(1))
        // Worked cases: from index 0 of 3, a step back gives null under mode 2 but wraps to 2
        // under mode 1. With shuffle from index 1 the pick is 0 or 2, never 1, and a size of 0
        // gives null.
        assertNull(PlayerActivity.nextPlaylistIndex(0, 3, -1, shuffle = false, repeatMode = 2))
        assertEquals(2, PlayerActivity.nextPlaylistIndex(0, 3, -1, shuffle = false, repeatMode = 1))
        assertTrue(PlayerActivity.nextPlaylistIndex(1, 3, +1, shuffle = true, repeatMode = 0) in setOf(0, 2))
        assertNull(PlayerActivity.nextPlaylistIndex(0, 0, +1, shuffle = true, repeatMode = 1))
    }

    @Test
    fun aFailingVodUrlIsRefreshedOnce() {
        signIn("lite_m")
        // The first URL does not play, so the activity fetches a new one from item 201's play
        // endpoint exactly once.
        val intent = vodIntent(201).putExtra("video_url", "${backend.baseUrl}/media/expired/201.bin")
        val activity = startPlayer(intent).get()
        // The player retries a failed load a few times before it reports the error, each retry
        // timed from the last load's answer: small steps leave the loads their time.
        waitAdvancing(stepMs = 100, rounds = 300) { activity.uri()!!.endsWith("/media/vod/201.wav") }
        assertEquals(1, backend.requests("/catalog/items/201/play").size)

        // For item 999 the same path ends with the playback error status.
        val broken = startPlayer(vodIntent(999).putExtra("video_url", "${backend.baseUrl}/media/expired/999.bin")).get()
        val status = broken.findViewById<TextView>(R.id.statusText)
        waitAdvancing(stepMs = 100, rounds = 300) { status.text == "Ошибка воспроизведения" }
    }

    @Test
    fun okPausesAndResumesWithItsHintAndBackLeaves() {
        signIn("lite_m")
        val activity = startPlayer(vodIntent(201)).get()
        waitUntil { activity.exo().duration > 0 }
        val hint = activity.findViewById<ImageView>(R.id.playbackHintIcon)
        // OK, sent as DPAD_CENTER or ENTER, toggles playWhenReady and swaps the hint icon between
        // pause and play.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertFalse(activity.exo().playWhenReady)
        assertEquals(R.drawable.ic_pause_hint, shadowOf(hint.drawable).createdFromResId)
        assertEquals(View.VISIBLE, hint.visibility)
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, null)
        assertTrue(activity.exo().playWhenReady)
        assertEquals(R.drawable.ic_play_hint, shadowOf(hint.drawable).createdFromResId)
        // A pause within the play hint's hold keeps the pause hint up past the play hint's fade.
        advance(200)
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        advance(1_000)
        assertEquals(R.drawable.ic_pause_hint, shadowOf(hint.drawable).createdFromResId)
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(1f, hint.alpha)
        // Back finishes the activity, and progress for the item is still saved.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(activity.isFinishing)
        waitUntil { backend.savedProgress(201) != null }
    }

    @Test
    fun overlaysFollowTheAccountsItems() {
        signIn("prem_m")
        val activity = startPlayer(Intent()).get()
        val logo = activity.findViewById<ImageView>(R.id.overlayLogo)
        val ticker = activity.findViewById<View>(R.id.tickerBar)
        // For prem_m the live player shows the logo and the ticker with its backend text, while
        // the clock and weather stay hidden.
        waitUntil { logo.isShown && ticker.isShown }
        assertEquals("Смотрите прямой эфир каждый день", activity.findViewById<TextView>(R.id.tickerText).text.toString())
        assertFalse(activity.findViewById<View>(R.id.clockText).isShown)
        assertFalse(activity.findViewById<View>(R.id.weatherCard).isShown)

        // The settings client changes the backend's overlay state directly: clock on, ticker off,
        // weather on for a given city.
        val client = PlayerFeatureSettingsClient(API_BASE_URL, DeviceHttpClient.create())
        val snapshot = client.loadSnapshot(deviceId, "prem_m", false)
        client.setOverlayEnabled(deviceId, snapshot.state(PlayerFeatureToggle.CLOCK), true)
        client.setOverlayEnabled(deviceId, snapshot.state(PlayerFeatureToggle.TICKER), false)
        client.setWeatherInformer(deviceId, client.defaultWeatherInformerConfig(enabled = true).copy(city = "Сочи", showConditionText = true))
        // Five minutes of clock time pass before the player shows the new state, with the
        // temperature and condition text the backend reports.
        advance(5 * 60_000L)
        waitUntil { activity.findViewById<View>(R.id.weatherCard).isShown }
        assertTrue(activity.findViewById<View>(R.id.clockText).isShown)
        assertFalse(ticker.isShown)
        assertEquals("9°", activity.findViewById<TextView>(R.id.weatherTempText).text.toString())
        assertEquals("Дождь", activity.findViewById<TextView>(R.id.weatherDescText).text.toString())
    }

    @Test
    fun overlaysStayOffWithoutTheirFeatures() {
        signIn("lite_m")
        val activity = startPlayer(vodIntent(201)).get()
        // With lite_m none of the four overlays shows, even after the overlay config has been
        // requested.
        waitUntil { backend.requests("/client/overlay-config").isNotEmpty() }
        Thread.sleep(200)
        waitUntil { true }
        listOf(R.id.overlayLogo, R.id.tickerBar, R.id.clockText, R.id.weatherCard).forEach {
            assertFalse(activity.findViewById<View>(it).isShown)
        }
    }

    @Test
    fun startAndPlansScreensOpenThePlayer() {
        val main = launchMain()
        for (page in listOf<Fragment>(StartFragment(), PlansFragment())) {
            // commitNow shows each page at once in the activity container. Only the start button
            // must take focus, and a click on either button starts PlayerActivity.
            main.supportFragmentManager.beginTransaction().replace(R.id.container, page).commitNow()
            val button = main.findViewById<View>(if (page is StartFragment) R.id.btnStart else R.id.planPremium)
            assertTrue(button.hasFocus() || page is PlansFragment)
            button.performClick()
            assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }
}

/**
 * Alias for standin.QuadroStandIn.MEDIA_SECONDS, the second value the progress check expects in
 * the backend's saved pair.
 */
private const val QuadroStandInSeconds = standin.QuadroStandIn.MEDIA_SECONDS
