/*
 * Plain JUnit tests of the control-message parsers and state builders. Each test parses a literal
 * message and checks the normalized fields. For the banner and insert commands, it also checks
 * that toJson followed by fromJson gives an equal command.
 */
package com.example.quadroplayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device-control messages the sockets parse, and the state messages the app sends back. */
class ControlCommandsTest {

    private fun json(text: String) = JSONObject(text)

    @Test
    fun playlistControlActionsTargetsAndAliases() {
        // The action comes from the type, a root action or a payload action. A target of live is
        // enough even under an unknown type, and action names ignore case.
        assertEquals(PlaylistControlAction.NEXT, PlaylistControlCommand.parse(json("""{"type":"playlist_next"}"""))!!.action)
        assertEquals(PlaylistControlAction.LIVE, PlaylistControlCommand.parse(json("""{"type":"x","target":"live","action":"LIVE"}"""))!!.action)
        // A bare shuffle toggles, but with a shuffle value it sets, and on reads as true. Repeat
        // names map to mode 2 for one and 1 for all, ignoring separators and case.
        val toggle = PlaylistControlCommand.parse(json("""{"type":"playlist_control","payload":{"target":"favorites","action":"shuffle"}}"""))!!
        assertEquals(PlaylistControlAction.TOGGLE_SHUFFLE, toggle.action)
        val set = PlaylistControlCommand.parse(json("""{"type":"playlist_control","payload":{"action":"shuffle","shuffle":"on"}}"""))!!
        assertEquals(PlaylistControlAction.SET_SHUFFLE to true, set.action to set.shuffleEnabled)
        val repeatOne = PlaylistControlCommand.parse(json("""{"type":"playlist_control","action":"Repeat-One"}"""))!!
        assertEquals(PlaylistControlAction.SET_REPEAT to 2, repeatOne.action to repeatOne.repeatMode)
        val repeatAll = PlaylistControlCommand.parse(json("""{"type":"playlist_control","payload":{"action":"repeat","repeat_mode":"all"}}"""))!!
        assertEquals(PlaylistControlAction.SET_REPEAT to 1, repeatAll.action to repeatAll.repeatMode)
        // Types outside playlist control, and unknown actions, parse to null.
        assertEquals(PlaylistControlAction.CYCLE_REPEAT, PlaylistControlCommand.parse(json("""{"type":"playlist_repeat"}"""))!!.action)
        assertNull(PlaylistControlCommand.parse(json("""{"type":"chat","action":"next"}""")))
        assertNull(PlaylistControlCommand.parse(json("""{"type":"playlist_control","action":"rewind"}""")))
    }

    @Test
    fun playlistControlIdsComeFromPayloadButCommandIdFromRoot() {
        // Fields come from the payload, and the string item_id "42" reads as 42L. command_id comes
        // from the root even when the payload has its own.
        val command = PlaylistControlCommand.parse(
            json("""{"type":"playlist_control","command_id":"root-1","payload":{"command_id":"inner","action":"play","item_id":"42","playlist_item_ids":[42,43],"index":1,"position_sec":90}}""")
        )!!
        assertEquals("root-1", command.commandId)
        assertEquals(42L, command.itemId)
        assertEquals(listOf(42L, 43L), command.playlistItemIds)
        assertEquals(1, command.playlistIndex)
        assertEquals(90, command.resumePositionSec)
    }

    @Test
    fun fullscreenInsertParsesForThisDeviceAndRoundTrips() {
        // The dotted and dashed name video-insert.play reads as VIDEO_PLAY, and the strings "15"
        // and "yes" become 15 and true.
        val message = json(
            """{"type":"playlist_control","command_id":"c1","payload":{"target":"fullscreen_insert","action":"video-insert.play",
               "device_id":"tv-1","video_url":"http://127.0.0.1/v.mp4","duration_sec":"15","hide_overlays":"yes"}}"""
        )
        val command = FullscreenInsertCommand.parse(message, "tv-1")!!
        assertEquals(FullscreenInsertAction.VIDEO_PLAY, command.action)
        assertEquals("http://127.0.0.1/v.mp4", command.mediaUrl)
        assertEquals(15, command.durationSeconds)
        assertTrue(command.hideOverlays)
        assertEquals(command, FullscreenInsertCommand.fromJson(command.toJson().toString()))
        // Three inputs give null: a device_id naming another device, a target that belongs to
        // another command type, and text that is not JSON.
        assertNull(FullscreenInsertCommand.parse(message, "tv-2"))
        assertNull(FullscreenInsertCommand.parse(json("""{"type":"playlist_control","target":"vertical_banner","action":"video_insert_play"}""")))
        assertNull(FullscreenInsertCommand.fromJson("not json"))
    }

    @Test
    fun bannersParseTheirOwnTargetsAndRoundTrip() {
        // The vertical banner's image_url becomes mediaUrl; show actions count as display actions
        // and stop does not.
        val vertical = VerticalBannerCommand.parse(
            json("""{"type":"playlist_control","payload":{"target":"vertical_banner","action":"vertical_banner_show_image","image_url":"http://127.0.0.1/b.png","hide_logo":true}}""")
        )!!
        assertEquals("http://127.0.0.1/b.png", vertical.mediaUrl)
        assertTrue(vertical.isDisplayAction && vertical.hideLogo)
        assertEquals(vertical, VerticalBannerCommand.fromJson(vertical.toJson().toString()))
        val stop = VerticalBannerCommand.parse(json("""{"type":"playlist_control","target":"vertical_banner","action":"vertical_banner_stop"}"""))!!
        assertFalse(stop.isDisplayAction)

        // slot 2 becomes slotNumber, and respectExifOrientation is true although the message never
        // sets it.
        val horizontal = HorizontalBannerCommand.parse(
            json("""{"type":"playlist_control","command_id":"h1","payload":{"target":"horizontal_banner","action":"horizontal_banner_show_text","text":"Скидки","slot":2,"text_color":"#FFFFFF"}}""")
        )!!
        assertEquals(HorizontalBannerAction.SHOW_TEXT, horizontal.action)
        assertEquals(2, horizontal.slotNumber)
        assertTrue(horizontal.respectExifOrientation)
        assertEquals(horizontal, HorizontalBannerCommand.fromJson(horizontal.toJson().toString()))
        // parse rejects horizontal_banner_play.
        assertNull(HorizontalBannerCommand.parse(json("""{"type":"playlist_control","target":"horizontal_banner","action":"horizontal_banner_play"}""")))
    }

    @Test
    fun qualityCommandsReadFlagsAndQualityNames() {
        // A UHD quality name turns 4K on and, with no restart flag sent, also asks for a live
        // restart.
        val uhd = PlaybackQualityCommand.parse(json("""{"type":"playback_quality_control","quality":"UHD","command_id":"q1"}"""))!!
        assertEquals(PlaybackQualityCommand("q1", stream4kEnabled = true, restartLive = true), uhd)
        // Under an unrelated type a stream_quality target still parses, and "off" and false both
        // read as false.
        val off = PlaybackQualityCommand.parse(json("""{"type":"x","payload":{"target":"stream_quality","stream_4k_enabled":"off","restart":false}}"""))!!
        assertEquals(false to false, off.stream4kEnabled to off.restartLive)
        // A 1080p mode turns 4K off, an unknown mode such as 8k gives null, and playlist_control
        // messages are not quality commands.
        assertFalse(PlaybackQualityCommand.parse(json("""{"type":"quality_control","mode":"1080p"}"""))!!.stream4kEnabled)
        assertNull(PlaybackQualityCommand.parse(json("""{"type":"quality_control","mode":"8k"}""")))
        assertNull(PlaybackQualityCommand.parse(json("""{"type":"playlist_control","quality":"4k"}""")))
    }

    @Test
    fun stateMessagesCarryStatusTimestampAndNulls() {
        val command = FullscreenInsertCommand.parse(json("""{"type":"playlist_control","target":"fullscreen_insert","action":"video_insert_show_image","image_url":"u"}"""))!!
        // Status names go out in lower case, with a timestamp key named after the status, such as
        // interrupted_at. A command without an id writes JSON null, and source and error are
        // copied as given.
        val payload = FullscreenInsertStateMessage.build("tv-1", command, FullscreenInsertStatus.INTERRUPTED, FullscreenInsertStateMessage.MODE_VIDEO_INSERT, error = "user_exit_to_menu", source = "main_menu_pause")
            .getJSONObject("payload")
        assertEquals("interrupted", payload.getString("status"))
        assertTrue(payload.has("interrupted_at"))
        assertTrue(payload.isNull("command_id"))
        assertEquals("main_menu_pause" to "user_exit_to_menu", payload.getString("source") to payload.getString("error"))

        val banner = VerticalBannerCommand.parse(json("""{"type":"playlist_control","target":"vertical_banner","action":"vertical_banner_play","command_id":"v"}"""))!!
        // Each banner builder puts its own mode name and the command's id into the payload, and a
        // finished status adds finished_at.
        val vertical = VerticalBannerStateMessage.build("tv-1", banner, FullscreenInsertStatus.STARTED).getJSONObject("payload")
        assertEquals(listOf("vertical_banner", "started", "v"), listOf(vertical.getString("mode"), vertical.getString("status"), vertical.getString("command_id")))
        val text = HorizontalBannerCommand.parse(json("""{"type":"playlist_control","target":"horizontal_banner","action":"horizontal_banner_stop"}"""))!!
        val horizontal = HorizontalBannerStateMessage.build("tv-1", text, FullscreenInsertStatus.FINISHED).getJSONObject("payload")
        assertEquals("horizontal_banner" to "finished", horizontal.getString("mode") to horizontal.getString("status"))
        assertTrue(horizontal.has("finished_at"))
    }
}
