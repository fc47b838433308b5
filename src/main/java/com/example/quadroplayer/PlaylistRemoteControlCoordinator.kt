/*
 * Keeps one WebSocket to the device control endpoint open between start() and stop(), reconnecting
 * with capped exponential backoff, and routes each incoming JSON message to a handler. Ping gets
 * an immediate pong, and settings or hello messages update stored runtime settings and notify the
 * callback. Otherwise the fullscreen-insert, vertical-banner, horizontal-banner and
 * playlist-control parsers are tried in that order, and the first one that accepts the message
 * wins. Handlers run on the UI thread, report state and acks over the same socket, and most of
 * them start PlayerActivity with intent extras. Playlist ids, index, shuffle and repeat live in
 * fields here, with shuffle and repeat loaded in start() and saved on every change.
 */
package com.example.quadroplayer

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class PlaylistRemoteControlCoordinator(
    private val activity: AppCompatActivity,
    private val apiBaseUrl: String,
    private val http: OkHttpClient = DeviceHttpClient.create(),
    private val onRuntimeSettingsChanged: (AutoStartLiveSettings) -> Unit = {},
) {
    // Main-looper handler that carries socket cleanup from OkHttp callbacks and delayed reconnects
    // onto the main thread, so the socket field and timers change on one thread.
    private val handler = Handler(Looper.getMainLooper())
    private val playbackClient = VodPlaybackClient(apiBaseUrl, http)
    // Current connection. A non-null value means connected or connecting, and it blocks both
    // connect() and scheduleReconnect() from opening a second socket.
    private var socket: WebSocket? = null
    // Gate read by connect() and scheduleReconnect(). Once stop() clears it, late callbacks from a
    // closing socket cannot start a new connection.
    private var shouldRun = false
    // Backoff exponent, reset to 0 when a socket opens. Only its first 4 steps change the delay;
    // the counter itself stops at 10.
    private var reconnectAttempt = 0
    private var shuffleEnabled = false
    // 0, 1 or 2 when set through setRepeatMode; start() assigns the stored value directly.
    private var repeatMode = 0
    // Positive, de-duplicated item ids of the active playlist, replaced or narrowed by
    // applyPlaylistPayload on each PLAY command.
    private var playlistItemIds: LongArray = longArrayOf()
    // -1 until a playlist is chosen. It may fall outside playlistItemIds, so every reader checks
    // it against the indices first.
    private var playlistIndex = -1

    // Loads the persisted shuffle and repeat values before connecting, so the first acks already
    // report them.
    fun start() {
        val state = PlaylistControlStateStore.load(activity)
        shuffleEnabled = state.shuffleEnabled
        repeatMode = state.repeatMode
        shouldRun = true
        connect()
    }

    fun stop() {
        shouldRun = false
        // Drops pending reconnects and any queued socket-cleanup runnables from earlier callbacks.
        handler.removeCallbacksAndMessages(null)
        closeSocket()
    }

    // Same effect as stop(); the coordinator can be started again afterwards.
    fun shutdown() {
        stop()
    }

    // newWebSocket returns at once and connects in the background. The listener callbacks run on
    // OkHttp threads, not the main thread.
    private fun connect() {
        if (!shouldRun || socket != null) return
        val request = Request.Builder()
            .url(DeviceControlUrlBuilder.buildWebSocketUrl(apiBaseUrl, deviceId))
            .build()

        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open restarts backoff at the 2 s base delay.
                reconnectAttempt = 0
                Log.i(TAG, "Remote playlist WS connected")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Provisioning messages are taken out of the stream before any JSON parsing.
                if (DeviceCredentialStore.consumeProvisioningMessage(text)) return
                try {
                    val root = JSONObject(text)
                    // Normalising lets variants match the constants, e.g. "
                    // Device-Runtime.Settings_Updated" becomes "device_runtime_settings_updated".
                    val type = normalizeMessageType(root.optString("type", ""))
                    if (type == MESSAGE_TYPE_PING) {
                        // Echoes the ping's ts, or the current epoch seconds if it has none. The
                        // pong is sent straight from the listener thread.
                        webSocket.send(JSONObject().put("type", "pong").put("ts", root.optLong("ts", System.currentTimeMillis() / 1000L)).toString())
                        return
                    }
                    if (type == MESSAGE_TYPE_SETTINGS || type == STATE_HELLO_TYPE) {
                        // The settings store is updated on the socket thread; only the callback is
                        // moved to the UI thread.
                        val settings = AutoStartLiveSettingsStore.updateFromMessage(activity, root)
                        activity.runOnUiThread {
                            onRuntimeSettingsChanged(settings)
                        }
                        return
                    }
                    // Incoming pongs are dropped here so they never reach the command parsers.
                    if (type == "pong") return
                    // let is inline, so each return leaves onMessage entirely. The order of these
                    // parsers therefore decides which handler gets a message that more than one of
                    // them would accept.
                    FullscreenInsertCommand.parse(root, deviceId)?.let { command ->
                        activity.runOnUiThread { handleFullscreenInsertCommand(command) }
                        return
                    }
                    VerticalBannerCommand.parse(root, deviceId)?.let { command ->
                        activity.runOnUiThread { handleVerticalBannerCommand(command) }
                        return
                    }
                    HorizontalBannerCommand.parse(root, deviceId)?.let { command ->
                        activity.runOnUiThread { handleHorizontalBannerCommand(command) }
                        return
                    }
                    // Messages that no parser accepts are ignored without an ack.
                    val command = PlaylistControlCommand.parse(root) ?: return
                    activity.runOnUiThread { handleCommand(command) }
                } catch (e: Exception) {
                    // Malformed JSON and parser exceptions are only logged; the sender gets no
                    // reply.
                    Log.w(TAG, "Remote playlist message parse error", e)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Identity check so a late callback from an older socket cannot clear a newer one.
                // Posted so that it runs after connect() has stored this socket.
                handler.post {
                    if (socket === webSocket) socket = null
                    scheduleReconnect()
                }
            }

            // Example: if stop() and start() run quickly, the cancelled old socket fails here, the
            // identity check leaves the new socket in place, and scheduleReconnect returns because
            // socket is non-null.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Remote playlist WS failure", t)
                handler.post {
                    if (socket === webSocket) socket = null
                    scheduleReconnect()
                }
            }
        })
    }

    // While ad playback is paused, the insert is reported as INTERRUPTED but still acked "ok", and
    // no player is opened. Otherwise ACCEPTED state and the ack are both sent before the player
    // starts.
    private fun handleFullscreenInsertCommand(command: FullscreenInsertCommand) {
        try {
            if (PlayerAdPlaybackPauseStore.isPaused(activity)) {
                sendFullscreenInsertState(
                    command = command,
                    status = FullscreenInsertStatus.INTERRUPTED,
                    mode = FULLSCREEN_MODE,
                    error = "user_exit_to_menu",
                    source = "main_menu_pause",
                )
                sendFullscreenInsertAck(command, "ok")
                return
            }

            sendFullscreenInsertState(
                command = command,
                status = FullscreenInsertStatus.ACCEPTED,
                mode = FULLSCREEN_MODE,
            )
            sendFullscreenInsertAck(command, "ok")
            openFullscreenInsert(command)
        } catch (e: Exception) {
            // Any exception, including one from startActivity, becomes an ERROR state plus an
            // "error" ack carrying the exception message or a fixed fallback code.
            Log.w(TAG, "Fullscreen insert command failed", e)
            sendFullscreenInsertState(
                command = command,
                status = FullscreenInsertStatus.ERROR,
                mode = FULLSCREEN_MODE,
                error = e.message ?: "fullscreen_insert_failed",
            )
            sendFullscreenInsertAck(command, "error", e.message ?: "fullscreen_insert_failed")
        }
    }

    private fun openFullscreenInsert(command: FullscreenInsertCommand) {
        // SINGLE_TOP hands the intent to an existing PlayerActivity through onNewIntent when it is
        // already on top, instead of stacking a second instance.
        val playerIntent = Intent(activity, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // acceptedAlreadySent is true here because handleFullscreenInsertCommand has already sent
        // the ACCEPTED state.
        FullscreenInsertIntentExtras.putInto(
            intent = playerIntent,
            command = command,
            acceptedAlreadySent = true,
        )
        activity.startActivity(playerIntent)
    }

    private fun handleVerticalBannerCommand(command: VerticalBannerCommand) {
        try {
            // Only PLAY and SHOW_IMAGE display anything. STOP and CANCEL are acked "ok" with no
            // further action in this class.
            when (command.action) {
                VerticalBannerAction.PLAY,
                VerticalBannerAction.SHOW_IMAGE -> {
                    if (PlayerAdPlaybackPauseStore.isPaused(activity)) {
                        sendVerticalBannerState(
                            command = command,
                            status = FullscreenInsertStatus.INTERRUPTED,
                            error = "user_exit_to_menu",
                            source = "main_menu_pause",
                        )
                        sendVerticalBannerAck(command, "ok")
                        return
                    }
                    sendVerticalBannerState(command = command, status = FullscreenInsertStatus.ACCEPTED)
                    sendVerticalBannerAck(command, "ok")
                    openVerticalBanner(command)
                }
                VerticalBannerAction.STOP,
                VerticalBannerAction.CANCEL -> sendVerticalBannerAck(command, "ok")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Vertical banner command failed", e)
            // An ERROR state is sent only for display actions; STOP and CANCEL failures get just
            // the error ack.
            if (command.isDisplayAction) {
                sendVerticalBannerState(
                    command = command,
                    status = FullscreenInsertStatus.ERROR,
                    error = e.message ?: "vertical_banner_failed",
                )
            }
            sendVerticalBannerAck(command, "error", e.message ?: "vertical_banner_failed")
        }
    }

    private fun openVerticalBanner(command: VerticalBannerCommand) {
        val playerIntent = Intent(activity, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        VerticalBannerIntentExtras.putInto(
            intent = playerIntent,
            command = command,
            acceptedAlreadySent = true,
        )
        activity.startActivity(playerIntent)
    }

    private fun handleHorizontalBannerCommand(command: HorizontalBannerCommand) {
        try {
            // Same flow as the vertical banner, with SHOW_IMAGE and SHOW_TEXT as the display
            // actions.
            when (command.action) {
                HorizontalBannerAction.SHOW_IMAGE,
                HorizontalBannerAction.SHOW_TEXT -> {
                    if (PlayerAdPlaybackPauseStore.isPaused(activity)) {
                        sendHorizontalBannerState(
                            command = command,
                            status = FullscreenInsertStatus.INTERRUPTED,
                            error = "user_exit_to_menu",
                            source = "main_menu_pause",
                        )
                        sendHorizontalBannerAck(command, "ok")
                        return
                    }
                    sendHorizontalBannerState(command = command, status = FullscreenInsertStatus.ACCEPTED)
                    sendHorizontalBannerAck(command, "ok")
                    openHorizontalBanner(command)
                }
                HorizontalBannerAction.STOP,
                HorizontalBannerAction.CANCEL -> sendHorizontalBannerAck(command, "ok")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Horizontal banner command failed", e)
            if (command.isDisplayAction) {
                sendHorizontalBannerState(
                    command = command,
                    status = FullscreenInsertStatus.ERROR,
                    error = e.message ?: "horizontal_banner_failed",
                )
            }
            sendHorizontalBannerAck(command, "error", e.message ?: "horizontal_banner_failed")
        }
    }

    private fun openHorizontalBanner(command: HorizontalBannerCommand) {
        val playerIntent = Intent(activity, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        HorizontalBannerIntentExtras.putInto(
            intent = playerIntent,
            command = command,
            acceptedAlreadySent = true,
        )
        activity.startActivity(playerIntent)
    }

    // Shuffle and repeat fields carried by any command are applied before its action. Example:
    // TOGGLE_SHUFFLE with shuffleEnabled=true first sets true, then flips it to false, and the ack
    // reports false.
    private fun handleCommand(command: PlaylistControlCommand) {
        try {
            applyControlState(command)
            when (command.action) {
                PlaylistControlAction.PLAY -> {
                    // handlePlay sends its own ack once playback is resolved
                    handlePlay(command)
                    return
                }
                PlaylistControlAction.LIVE -> openLivePlayer()
                PlaylistControlAction.SET_SHUFFLE -> {
                    // A SET_SHUFFLE without a value keeps the current setting but still writes it
                    // to the store.
                    setShuffleEnabled(command.shuffleEnabled ?: shuffleEnabled)
                }
                PlaylistControlAction.TOGGLE_SHUFFLE -> setShuffleEnabled(!shuffleEnabled)
                // A SET_REPEAT without a mode, or with one outside 0..2, leaves repeat unchanged
                // and is still acked "ok".
                PlaylistControlAction.SET_REPEAT -> command.repeatMode?.let(::setRepeatMode)
                PlaylistControlAction.CYCLE_REPEAT -> setRepeatMode(nextRepeatMode(repeatMode))
                else -> Unit
            }
            sendAck(command, "ok")
        } catch (e: Exception) {
            Log.w(TAG, "Remote playlist command failed", e)
            sendAck(command, "error", e.message ?: "command_failed")
        }
    }

    private fun applyControlState(command: PlaylistControlCommand) {
        command.shuffleEnabled?.let(::setShuffleEnabled)
        command.repeatMode?.let(::setRepeatMode)
    }

    // Merges the command's playlist into local state and picks a target. It then fetches the
    // stream URL on the IO dispatcher and resumes on the main thread to open the player and ack.
    // The ack goes out only after the URL request ends.
    private fun handlePlay(command: PlaylistControlCommand) {
        applyPlaylistPayload(command)
        val targetIndex = resolveTargetIndex(command)
        // Null only when the playlist is still empty after the merge, e.g. a PLAY with neither
        // item ids nor an item id.
        if (targetIndex == null) {
            sendAck(command, "error", "playlist_item_required")
            return
        }

        val targetItemId = playlistItemIds.getOrNull(targetIndex)
        if (targetItemId == null) {
            sendAck(command, "error", "playlist_item_required")
            return
        }

        // The device id is read once, before the coroutine starts.
        val deviceIdValue = deviceId
        // Missing or negative resume positions start playback from 0.
        val resumePositionSec = command.resumePositionSec?.coerceAtLeast(0) ?: 0
        activity.lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    playbackClient.requestPlaybackUrl(targetItemId, deviceIdValue)
                }
                // The index is committed only after the URL resolves, so a failed request leaves
                // the previous selection in place.
                playlistIndex = targetIndex
                openPlayer(url, targetItemId, resumePositionSec)
                sendAck(command, "ok")
            } catch (e: Exception) {
                Log.w(TAG, "Remote playlist play failed", e)
                sendAck(command, "error", e.message ?: "playback_failed")
            }
        }
    }

    private fun openPlayer(url: String, itemId: Long, resumePositionSec: Int) {
        // Falls back to a one-item playlist when none is stored. The index is then the stored
        // index if valid, else the item's position, else 0; e.g. ids [5, 9, 12] with playlistIndex
        // 1 gives index 1.
        val ids = playlistItemIds.takeIf(LongArray::isNotEmpty) ?: longArrayOf(itemId)
        val index = playlistIndex.takeIf { it in ids.indices } ?: ids.indexOf(itemId).takeIf { it >= 0 } ?: 0
        val intent = Intent(activity, PlayerActivity::class.java).apply {
            putExtra("video_url", url)
            putExtra("is_vod", true)
            putExtra("item_id", itemId)
            putExtra("is_playlist_mode", true)
            putExtra("playlist_item_ids", ids)
            putExtra("playlist_index", index)
            putExtra("playlist_shuffle_enabled", shuffleEnabled)
            putExtra("playlist_repeat_mode", repeatMode)
            putExtra("resume_position_sec", resumePositionSec)
        }
        activity.startActivity(intent)
    }

    private fun openLivePlayer() {
        // Commands arriving while the activity is finishing do nothing here but are still acked
        // "ok" by handleCommand.
        if (activity.isFinishing) return
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            mainActivity.openLivePlayback("remote")
        } else {
            // Outside MainActivity, the ad pause is cleared before PlayerActivity is started with
            // no extras.
            PlayerAdPlaybackPauseStore.resume(activity)
            activity.startActivity(Intent(activity, PlayerActivity::class.java))
        }
    }

    // Ids are kept if positive and de-duplicated in order; e.g. [7, 0, 3, 7, -1] becomes [7, 3].
    // For a non-empty list the index is the requested index if in range, else the position of
    // itemId, else the previous index if still valid, else 0.
    private fun applyPlaylistPayload(command: PlaylistControlCommand) {
        val itemIds = command.playlistItemIds.filter { it > 0L }.distinct()
        if (itemIds.isNotEmpty()) {
            playlistItemIds = itemIds.toLongArray()
            val requestedIndex = command.playlistIndex
            if (requestedIndex != null && requestedIndex in playlistItemIds.indices) {
                playlistIndex = requestedIndex
                return
            }
            val targetItemId = command.itemId
            playlistIndex = targetItemId
                ?.let(playlistItemIds::indexOf)
                ?.takeIf { it >= 0 }
                ?: playlistIndex.takeIf { it in playlistItemIds.indices }
                ?: 0
            return
        }

        // Without a usable list, an item already in the playlist is selected in place, and an
        // unknown item replaces the playlist with just itself. With neither list nor item id,
        // nothing changes.
        val targetItemId = command.itemId
        if (targetItemId != null) {
            val targetIndex = playlistItemIds.indexOf(targetItemId)
            if (targetIndex >= 0) {
                playlistIndex = targetIndex
            } else {
                playlistItemIds = longArrayOf(targetItemId)
                playlistIndex = 0
            }
        }
    }

    // Checks the command's explicit index, then its item id, then the current index, then 0.
    // Example: playlistIndex 5 with three items is ignored and a later rule decides.
    private fun resolveTargetIndex(command: PlaylistControlCommand): Int? {
        val requestedIndex = command.playlistIndex
        if (requestedIndex != null && requestedIndex in playlistItemIds.indices) return requestedIndex

        val requestedItemId = command.itemId
        if (requestedItemId != null) {
            val targetIndex = playlistItemIds.indexOf(requestedItemId)
            if (targetIndex >= 0) return targetIndex
        }

        return playlistIndex.takeIf { it in playlistItemIds.indices }
            ?: if (playlistItemIds.isNotEmpty()) 0 else null
    }

    // Every call is persisted, even when the value does not change.
    private fun setShuffleEnabled(enabled: Boolean) {
        shuffleEnabled = enabled
        saveState()
    }

    private fun setRepeatMode(mode: Int) {
        // Out-of-range modes are dropped silently; e.g. 3 keeps the current mode and saves
        // nothing.
        if (mode !in 0..2) return
        repeatMode = mode
        saveState()
    }

    private fun saveState() {
        PlaylistControlStateStore.save(activity, shuffleEnabled, repeatMode)
    }

    // Reports the current index, shuffle and repeat with every ack. playlist_index is -1 before
    // any selection.
    private fun sendAck(
        command: PlaylistControlCommand,
        status: String,
        error: String? = null,
    ) {
        val ack = JSONObject()
            .put("type", "playlist_control_ack")
            .put("status", status)
            .put("device_id", deviceId)
            .put("playlist_index", playlistIndex)
            .put("shuffle_enabled", shuffleEnabled)
            .put("repeat_mode", repeatMode)
        command.commandId?.let { ack.put("command_id", it) }
        error?.let { ack.put("error", it) }
        // If there is no socket at this moment the ack is dropped, and nothing retries it.
        socket?.send(ack.toString())
    }

    private fun sendFullscreenInsertState(
        command: FullscreenInsertCommand,
        status: FullscreenInsertStatus,
        mode: String,
        error: String? = null,
        source: String = "main_ws",
    ) {
        socket?.send(
            FullscreenInsertStateMessage.build(
                deviceId = deviceId,
                command = command,
                status = status,
                mode = mode,
                error = error,
                source = source,
            ).toString()
        )
    }

    private fun sendFullscreenInsertAck(
        command: FullscreenInsertCommand,
        status: String,
        error: String? = null,
    ) {
        // Uses the same ack type as playlist commands. Absent playlist_id and item_id are sent as
        // JSON null rather than left out.
        val ack = JSONObject()
            .put("type", "playlist_control_ack")
            .put("status", status)
            .put("device_id", deviceId)
            .put("playlist_id", command.playlistId ?: JSONObject.NULL)
            .put("item_id", command.itemId ?: JSONObject.NULL)
        command.commandId?.let { ack.put("command_id", it) }
        error?.let { ack.put("error", it) }
        socket?.send(ack.toString())
    }

    private fun sendVerticalBannerState(
        command: VerticalBannerCommand,
        status: FullscreenInsertStatus,
        error: String? = null,
        source: String = "main_ws",
    ) {
        socket?.send(
            VerticalBannerStateMessage.build(
                deviceId = deviceId,
                command = command,
                status = status,
                error = error,
                source = source,
            ).toString()
        )
    }

    private fun sendVerticalBannerAck(
        command: VerticalBannerCommand,
        status: String,
        error: String? = null,
    ) {
        val ack = JSONObject()
            .put("type", "playlist_control_ack")
            .put("status", status)
            .put("device_id", deviceId)
            .put("playlist_id", command.playlistId ?: JSONObject.NULL)
            .put("item_id", command.itemId ?: JSONObject.NULL)
        command.commandId?.let { ack.put("command_id", it) }
        error?.let { ack.put("error", it) }
        socket?.send(ack.toString())
    }

    private fun sendHorizontalBannerState(
        command: HorizontalBannerCommand,
        status: FullscreenInsertStatus,
        error: String? = null,
        source: String = "main_ws",
    ) {
        socket?.send(
            HorizontalBannerStateMessage.build(
                deviceId = deviceId,
                command = command,
                status = status,
                error = error,
                source = source,
            ).toString(),
        )
    }

    private fun sendHorizontalBannerAck(
        command: HorizontalBannerCommand,
        status: String,
        error: String? = null,
    ) {
        val ack = JSONObject()
            .put("type", "playlist_control_ack")
            .put("status", status)
            .put("device_id", deviceId)
            .put("playlist_id", command.playlistId ?: JSONObject.NULL)
            .put("item_id", command.itemId ?: JSONObject.NULL)
            .put("slot_number", command.slotNumber ?: JSONObject.NULL)
        command.commandId?.let { ack.put("command_id", it) }
        error?.let { ack.put("error", it) }
        socket?.send(ack.toString())
    }

    // The delay is 2000 ms times 2^min(attempt, 4), capped at 30000 ms, giving 2 s, 4 s, 8 s, 16
    // s, then 30 s (32 s capped). Clearing the handler first keeps at most one reconnect pending.
    private fun scheduleReconnect() {
        if (!shouldRun || socket != null) return
        val delayMs = minOf(RECONNECT_BASE_MS * (1L shl reconnectAttempt.coerceAtMost(4)), RECONNECT_MAX_MS)
        reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(10)
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ connect() }, delayMs)
    }

    private fun closeSocket() {
        // close() starts a normal 1000 closing handshake and cancel() then drops the connection at
        // once. The socket's own onClosed or onFailure can still arrive later, but shouldRun or
        // the identity check stops it from acting.
        try { socket?.close(1000, "main_activity_stop") } catch (_: Exception) {}
        try { socket?.cancel() } catch (_: Exception) {}
        socket = null
    }

    private fun normalizeMessageType(value: String): String =
        value.trim().lowercase(Locale.ROOT).replace('-', '_').replace('.', '_')

    // Cycles repeat modes 0 -> 1 -> 2 -> 0
    private fun nextRepeatMode(current: Int): Int = when (current) {
        0 -> 1
        1 -> 2
        else -> 0
    }

    // Recomputed on every access from ANDROID_ID through DeviceIdentity.quadroDeviceId.
    private val deviceId: String
        get() = DeviceIdentity.quadroDeviceId(
            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        )

    companion object {
        private const val TAG = "PlaylistRemoteControl"
        // Base and ceiling for the reconnect backoff in scheduleReconnect.
        private const val RECONNECT_BASE_MS = 2000L
        private const val RECONNECT_MAX_MS = 30000L
        // Message types compared after normalizeMessageType; hello is handled the same way as a
        // settings update.
        private const val MESSAGE_TYPE_PING = "ping"
        private const val MESSAGE_TYPE_SETTINGS = "device_runtime_settings_updated"
        private const val STATE_HELLO_TYPE = "hello"
        // Mode value sent in every fullscreen insert state message from this class.
        private const val FULLSCREEN_MODE = "video_insert"
    }
}
