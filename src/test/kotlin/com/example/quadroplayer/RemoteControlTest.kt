/*
 * Robolectric tests drive the app's device-control socket end to end against the backend provided
 * by StandInTest. The backend pushes JSON commands to the device. The tests then check the acks
 * and playlist_playback_state reports the app sends back, along with started intents, dialogs and
 * player views. The helpers build a playlist_control envelope and filter the recorded socket
 * traffic by command_id, so each command in a test needs its own id. Most tests wait for exactly
 * one open device socket before sending anything. Timed behaviour is checked by moving the test
 * clock with advance and waitAdvancing.
 */
package com.example.quadroplayer

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RemoteControlTest : StandInTest() {

    /**
     * Builds the envelope the app reads as a remote playlist command, with target and action
     * placed inside payload next to any extra fields. put mutates the passed payload object, so a
     * caller's JSONObject gains target and action too.
     */
    private fun command(target: String, action: String, id: String, payload: JSONObject = JSONObject()) =
        JSONObject().put("type", "playlist_control").put("command_id", id)
            .put("payload", payload.put("target", target).put("action", action))

    /**
     * All playlist_control_ack messages the device sent for one command id; this is empty until
     * the app answers, and sendAndAck takes the last one.
     */
    private fun acks(id: String) = backend.socketMessages("playlist_control_ack").filter { it.optString("command_id") == id }

    /**
     * Reduces the device's playback-state reports for one command to their status strings, e.g.
     * listOf("accepted", "started", "finished"), so a whole sequence can be compared with one
     * equality.
     */
    private fun states(id: String) = backend.socketMessages("playlist_playback_state")
        .map { it.getJSONObject("payload") }.filter { it.optString("command_id") == id }.map { it.getString("status") }

    /**
     * Launches the menu and returns once the backend counts exactly one device socket, so later
     * sendToDevice calls have a socket to reach.
     */
    private fun menuWithSocket(): MainActivity {
        val activity = launchMain()
        waitUntil { backend.openSocketCount(deviceId) == 1 }
        return activity
    }

    /**
     * Pushes a message and waits until at least one ack with that id has arrived, then returns the
     * newest.
     */
    private fun sendAndAck(message: JSONObject, id: String): JSONObject {
        backend.sendToDevice(message, deviceId)
        waitUntil { acks(id).isNotEmpty() }
        return acks(id).last()
    }

    @Test
    fun menuSocketAnswersPingsReconnectsAndClosesOnStop() {
        // Builds the activity through a controller rather than launchMain, so the test can drive
        // pause and stop itself at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { backend.openSocketCount(deviceId) == 1 }
        // Only one handshake may have reached /ws/device-control, and it must carry auth_version=1
        // in its query.
        assertTrue(backend.requests("/ws/device-control").single().query["auth_version"] == "1")
        // The ts value must come back unchanged in a pong.
        backend.sendToDevice(JSONObject().put("type", "ping").put("ts", 1234), deviceId)
        waitUntil { backend.socketMessages("pong").any { it.getLong("ts") == 1234L } }

        backend.dropSockets()
        // The reconnect is timed from when the app sees the socket fail.
        waitUntil { ShadowLog.getLogsForTag("PlaylistRemoteControl").any { it.msg == "Remote playlist WS failure" } }
        // The real sleeps let the failure callback and its scheduled reconnect settle. Advancing
        // 1.5 s then stays short of the 2 s delay: with the failure at t0 and the clock at t0+1.5
        // s, the handshake count stays at 1.
        Thread.sleep(500)
        advance(1_500)
        Thread.sleep(300)
        assertEquals("no reconnect before 2 s", 1, backend.requests("/ws/device-control").size)
        // Four 250 ms steps carry the clock past the 2 s mark, after which one new socket must be
        // open.
        waitAdvancing(stepMs = 250, rounds = 4) { backend.openSocketCount(deviceId) == 1 }

        // Stopping the activity must close its socket, which shows as the backend's open count
        // dropping to zero.
        controller.pause().stop()
        waitUntil { backend.openSocketCount(deviceId) == 0 }
    }

    @Test
    fun runtimeSettingsReachTheAutoStartCountdown() {
        // A lite_m sign-in makes SubscriptionManager active, which the countdown needs before it
        // can open live (see autoStartOpensLiveOnlyWithAnActivePlan).
        signIn("lite_m")
        val activity = menuWithSocket()
        waitUntil { SubscriptionManager.isActive }
        // The type is written with mixed case and separators, yet it must still be taken as a
        // runtime-settings update; the 90 s timeout then lands in AutoStartLiveSettingsStore.
        backend.sendToDevice(JSONObject().put("type", "Device-Runtime.Settings-Updated").put("auto_start_live_timeout_seconds", 90), deviceId)
        waitUntil { AutoStartLiveSettingsStore.load(activity).timeoutSeconds == 90 }
        Thread.sleep(200)
        waitUntil { true } // the controller takes the new settings on the main thread
        // With these settings no warning is showing at 59 s, and one is showing by 61 s.
        advance(59_000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        advance(2_000)
        val warning = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(warning.isShowing)

        // The positive button stays in the menu and restarts the countdown from zero, so the same
        // 59 s / 61 s window applies again and nothing may start within it.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !warning.isShowing }
        advance(59_000)
        assertNull("staying restarts the countdown", shadowOf(activity).nextStartedActivity)
        advance(2_000)
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(second !== warning && second.isShowing)
        // The negative button accepts leaving and must start live with live_open_source
        // "autostart".
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("autostart", shadowOf(activity).nextStartedActivity.getStringExtra("live_open_source"))

        // A hello message also carries runtime settings; once auto-start is disabled, 120 s of
        // clock time must start no activity.
        backend.sendToDevice(JSONObject().put("type", "hello").put("auto_start_live_enabled", false), deviceId)
        waitUntil { !AutoStartLiveSettingsStore.load(activity).enabled }
        advance(120_000)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun autoStartOpensLiveOnlyWithAnActivePlan() {
        // The 60 s timeout is written straight into the store before launch, while no device is
        // authorised and no plan is set.
        AutoStartLiveSettingsStore.updateFromMessage(RuntimeEnvironment.getApplication(), JSONObject().put("auto_start_live_timeout_seconds", 60))
        val activity = launchMain()
        // 61 s passes the timeout, but without a plan nothing is started. Any warning dialog left
        // from that cycle is dismissed, and ?. covers the case where there is none.
        advance(61_000)
        assertNull("without a plan the countdown starts over", shadowOf(activity).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog()?.dismiss()

        backend.authorizeDevice(deviceId)
        backend.setPlan("lite_m")
        // Home's minute refresh brings the plan; the countdown after it then opens live.
        advance(61_000)
        waitUntil { SubscriptionManager.isActive }
        // Up to two more 61 s steps let a countdown running after the plan arrived reach its end.
        waitAdvancing(stepMs = 61_000, rounds = 2) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("autostart", shadowOf(activity).nextStartedActivity.getStringExtra("live_open_source"))
    }

    @Test
    fun playlistCommandsPlayAnItemAndKeepShuffleAndRepeat() {
        signIn("lite_m")
        val activity = menuWithSocket()
        // Plays index 1 of [101, 201], so item 201 is opened, and the ack echoes playlist_index 1.
        val ack = sendAndAck(command("favorites", "play", "p1", JSONObject().put("playlist_item_ids", JSONArray(listOf(101, 201))).put("index", 1)), "p1")
        assertEquals("ok" to 1, ack.getString("status") to ack.getInt("playlist_index"))
        val intent = shadowOf(activity).nextStartedActivity
        // The intent carries the chosen item's media URL plus the full id list and index, which
        // the player needs to move through the playlist.
        assertEquals("${backend.baseUrl}/media/vod/201.wav", intent.getStringExtra("video_url"))
        assertEquals(listOf(101L, 201L), intent.getLongArrayExtra("playlist_item_ids")!!.toList())
        assertEquals(1, intent.getIntExtra("playlist_index", -1))

        // shuffle toggles the flag (off to on here), while set_shuffle sets an explicit value.
        // repeat yields repeat_mode 1 and repeat_one yields 2, and the last mode is persisted in
        // PlaylistControlStateStore.
        assertTrue(sendAndAck(command("playlist", "shuffle", "s1"), "s1").getBoolean("shuffle_enabled"))
        assertFalse(sendAndAck(command("playlist", "set_shuffle", "s2", JSONObject().put("enabled", false)), "s2").getBoolean("shuffle_enabled"))
        assertEquals(1, sendAndAck(command("playlist", "repeat", "r1"), "r1").getInt("repeat_mode"))
        assertEquals(2, sendAndAck(command("playlist", "repeat_one", "r2"), "r2").getInt("repeat_mode"))
        assertEquals(2, PlaylistControlStateStore.load(activity).repeatMode)

        // The backend answers 404 for item 104, and that status text becomes the ack's error.
        val error = sendAndAck(command("playlist", "play", "p2", JSONObject().put("item_id", 104)), "p2")
        assertEquals("error" to "HTTP 404", error.getString("status") to error.getString("error"))

        // Target live with action live opens live with source "remote", which tells it apart from
        // "autostart".
        sendAndAck(command("live", "live", "l1"), "l1")
        assertEquals("remote", shadowOf(activity).nextStartedActivity.getStringExtra("live_open_source"))
    }

    @Test
    fun playWithoutAnItemIsRefused() {
        menuWithSocket()
        // A play with neither item_id nor playlist_item_ids is rejected with
        // playlist_item_required, and nothing is played.
        val ack = sendAndAck(command("playlist", "play", "p0"), "p0")
        assertEquals("error" to "playlist_item_required", ack.getString("status") to ack.getString("error"))
    }

    @Test
    fun insertsInTheMenuAreInterruptedWhileAdsArePaused() {
        val activity = menuWithSocket()
        // In the menu, without the resume call used by the next test, an insert is still acked ok.
        // Its only reported state is interrupted, with source main_menu_pause, and no player is
        // opened.
        val insert = command("fullscreen_insert", "video_insert_show_image", "f1", JSONObject().put("image_url", "${backend.baseUrl}/posters/blue.png"))
        assertEquals("ok", sendAndAck(insert, "f1").getString("status"))
        assertEquals(listOf("interrupted"), states("f1"))
        assertEquals("main_menu_pause", backend.socketMessages("playlist_playback_state").last().getJSONObject("payload").getString("source"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Stopping a vertical banner that never ran produces no playback-state report at all.
        sendAndAck(command("vertical_banner", "vertical_banner_stop", "v0"), "v0")
        assertTrue(states("v0").isEmpty())
    }

    @Test
    fun insertsAndBannersFromTheMenuOpenThePlayerOnceAccepted() {
        val activity = menuWithSocket()
        // Resuming ad playback lets menu-side inserts and banners open the player instead of being
        // interrupted.
        PlayerAdPlaybackPauseStore.resume(activity)
        sendAndAck(command("vertical_banner", "vertical_banner_show_image", "v1", JSONObject().put("image_url", "${backend.baseUrl}/posters/green.png")), "v1")
        assertEquals(listOf("accepted"), states("v1"))
        val intent = shadowOf(activity).nextStartedActivity
        // SINGLE_TOP lets the intent reuse a running PlayerActivity, and the extra records that
        // accepted was already reported, so the player must not report it again.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        assertTrue(VerticalBannerIntentExtras.acceptedAlreadySent(intent))

        // A player built from that intent must show the banner and report started, while accepted
        // stays at exactly one report.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        waitUntil { player.findViewById<View>(R.id.bannerCard).isShown && states("v1").contains("started") }
        assertEquals("ACCEPTED is not sent twice", 1, states("v1").count { it == "accepted" })
        // Either a media item is set or a playback token was requested, which means the player
        // went on to set up playback behind the banner.
        waitUntil { player.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem != null || backend.requests("/playback/token").isNotEmpty() }
    }

    @Test
    fun textBannerFromTheMenuReportsItsStartFromThePlayer() {
        val activity = menuWithSocket()
        PlayerAdPlaybackPauseStore.resume(activity)
        // The text banner carries a slot number and a template; the player started from the
        // recorded intent must report exactly accepted, then started.
        sendAndAck(command("horizontal_banner", "horizontal_banner_show_text", "h0", JSONObject().put("text", "Новинки").put("slot_number", 2).put("text_template", "subtitle")), "h0")
        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitUntil { states("h0") == listOf("accepted", "started") }
    }

    /**
     * Signs in (prem_m by default) and starts the player. It returns once the socket is open and
     * overlay config has been requested, so overlay views and remote commands are in place.
     */
    private fun playerWithSocket(plan: String = "prem_m", intent: Intent = Intent()): PlayerActivity {
        signIn(plan)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        waitUntil { backend.openSocketCount(deviceId) == 1 && backend.requests("/client/overlay-config").isNotEmpty() }
        return player
    }

    @Test
    fun imageInsertInThePlayerShowsForItsDurationOverHiddenOverlays() {
        val player = playerWithSocket()
        // The logo must be visible first, so that its hiding by hide_overlays can be observed.
        waitUntil { player.findViewById<View>(R.id.overlayLogo).isShown }
        val image = player.findViewById<View>(R.id.fullscreenInsertImage)
        sendAndAck(
            command("fullscreen_insert", "video_insert_show_image", "f2",
                JSONObject().put("image_url", "${backend.baseUrl}/posters/orange.png").put("duration_sec", 3).put("hide_overlays", true)),
            "f2",
        )
        waitUntil { image.isShown && states("f2") == listOf("accepted", "started") }
        assertFalse(player.findViewById<View>(R.id.overlayLogo).isShown)
        assertFalse(player.findViewById<View>(R.id.tickerBar).isShown)
        // 2.9 s into a 3 s insert the image is still up. The 200 ms steps then reach its end:
        // finished is reported, the image goes and the logo returns.
        advance(2_900)
        assertTrue(image.isShown)
        waitAdvancing(stepMs = 200) { states("f2") == listOf("accepted", "started", "finished") }
        assertFalse(image.isShown)
        waitUntil { player.findViewById<View>(R.id.overlayLogo).isShown }
    }

    @Test
    fun videoInsertPlaysInThePlayerThenReturnsToLive() {
        val player = playerWithSocket()
        val exo = player.findViewById<PlayerView>(R.id.playerView).player!!
        // The test waits for the live AVC stream before the insert interrupts it.
        waitUntil { exo.currentMediaItem?.localConfiguration?.uri.toString().startsWith(PlayerActivity.LIVE_AVC_URL) }
        sendAndAck(
            command("fullscreen_insert", "video_insert_play", "f3",
                JSONObject().put("playback_url", "${backend.baseUrl}/media/ads/1.wav").put("duration_sec", 2).put("resume_live_after_finish", true)),
            "f3",
        )
        // The ad is fetched in real time and gets ready with the clock moving in small steps; its
        // 2 s run counts from there, so the clock moves on to its end only once it started (or,
        // played through faster than on a device, finished before it reported ready).
        waitAdvancing(stepMs = 10, rounds = 600) { backend.requests("/media/ads/1.wav").isNotEmpty() && states("f3").lastOrNull() in setOf("started", "finished") }
        // Runs out the ad's 2 s duration; finished must follow, with accepted still the first
        // state.
        advance(2_000)
        waitUntil { states("f3").lastOrNull() == "finished" }
        assertEquals("accepted", states("f3").first())
        // A second token request marks live being reopened after the ad, as
        // resume_live_after_finish asks.
        waitUntil { backend.requests("/playback/token").size == 2 }
        waitUntil { exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(PlayerActivity.LIVE_AVC_URL) }
    }

    @Test
    fun verticalBannerHidesTheLogoUntilStoppedAndBackInterruptsAnInsert() {
        val player = playerWithSocket()
        val logo = player.findViewById<View>(R.id.overlayLogo)
        waitUntil { logo.isShown }
        sendAndAck(
            command("vertical_banner", "vertical_banner_show_image", "v2",
                JSONObject().put("image_url", "${backend.baseUrl}/posters/green.png").put("title", "Акция").put("hide_logo", true).put("restore_logo_after_finish", true)),
            "v2",
        )
        // hide_logo hides the logo while the banner shows its title text.
        waitUntil { player.findViewById<View>(R.id.bannerCard).isShown && states("v2").contains("started") }
        assertEquals("Акция", player.findViewById<TextView>(R.id.bannerTitleText).text.toString())
        assertFalse(logo.isShown)
        // A separate stop command ends v2's banner. v2 reports interrupted, and
        // restore_logo_after_finish brings the logo back.
        sendAndAck(command("vertical_banner", "vertical_banner_stop", "v3"), "v3")
        waitUntil { !player.findViewById<View>(R.id.bannerCard).isShown && states("v2").last() == "interrupted" }
        waitUntil { logo.isShown }

        sendAndAck(command("fullscreen_insert", "video_insert_show_image", "f4", JSONObject().put("image_url", "${backend.baseUrl}/posters/blue.png")), "f4")
        waitUntil { states("f4").contains("started") }
        // Back during an insert finishes the player and reports the insert interrupted with source
        // user_back.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(player.isFinishing)
        waitUntil { states("f4").last() == "interrupted" }
        assertEquals("user_back", backend.socketMessages("playlist_playback_state").last().getJSONObject("payload").getString("source"))
    }

    @Test
    fun horizontalTextBannerIsStyledByItsTemplate() {
        val player = playerWithSocket()
        // The horizontal banner is added straight to the root FrameLayout, so the child count
        // grows by one while it is shown.
        val root = player.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val before = root.childCount
        sendAndAck(
            command("horizontal_banner", "horizontal_banner_show_text", "h1",
                JSONObject().put("text", "Скидки недели").put("text_template", "headline").put("text_color", "#FFFF00").put("duration_sec", 4)),
            "h1",
        )
        waitUntil { root.childCount == before + 1 && states("h1").contains("started") }
        // Picks the banner by its text from among the root's TextView children.
        val banner = (0 until root.childCount).map(root::getChildAt).filterIsInstance<TextView>().single { it.text == "Скидки недели" }
        assertEquals("Скидки недели", banner.text.toString())
        // The headline template gives a single bold line, and "#FFFF00" parses to Color.YELLOW.
        assertEquals(1, banner.maxLines)
        assertEquals(android.graphics.Color.YELLOW, banner.currentTextColor)
        assertTrue(banner.typeface.style and Typeface.BOLD != 0)
        // 3.9 s into a 4 s banner the view is still attached; stepping on removes it and reports
        // finished.
        advance(3_900)
        assertEquals(before + 1, root.childCount)
        waitAdvancing(stepMs = 200) { root.childCount == before && states("h1").last() == "finished" }
    }

    @Test
    fun playlistAndQualityCommandsActOnThePlayingPlayer() {
        // Starts the player directly in playlist mode on item 101 of [101, 201], at index 0.
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("video_url", "http://127.0.0.1:1/none.wav").putExtra("is_vod", true).putExtra("item_id", 101L)
            .putExtra("is_playlist_mode", true).putExtra("playlist_item_ids", longArrayOf(101, 201)).putExtra("playlist_index", 0)
        val player = playerWithSocket(intent = intent)
        val exo = player.findViewById<PlayerView>(R.id.playerView).player!!
        // next moves the index from 0 to 1 and loads item 201's URL.
        val next = sendAndAck(command("playlist", "next", "n1"), "n1")
        assertEquals(1, next.getInt("playlist_index"))
        waitUntil { exo.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/201.wav") }
        // pause clears playWhenReady, and repeat_one maps to the player's REPEAT_MODE_ONE.
        sendAndAck(command("playlist", "pause", "n2"), "n2")
        assertFalse(exo.playWhenReady)
        assertEquals(2, sendAndAck(command("playlist", "repeat_one", "n3"), "n3").getInt("repeat_mode"))
        assertEquals(Player.REPEAT_MODE_ONE, exo.repeatMode)

        // With 4K off, live opens on the AVC URL. A playback_quality_control asking for 4k then
        // switches to the HEVC URL and is acked exactly once with ok.
        PlaybackPrefs.set4kEnabled(player, false)
        sendAndAck(command("live", "live", "n4"), "n4")
        waitUntil { exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(PlayerActivity.LIVE_AVC_URL) }
        backend.sendToDevice(JSONObject().put("type", "playback_quality_control").put("quality", "4k").put("command_id", "q1"), deviceId)
        waitUntil { exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(PlayerActivity.LIVE_HEVC_URL) }
        assertEquals("ok", backend.socketMessages("playback_quality_ack").single().getString("status"))
    }
}
