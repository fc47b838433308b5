/*
 * Builds the JSON state message for a fullscreen insert. It is an envelope with type
 * playlist_playback_state and a payload holding mode, status, device id and command fields. Null
 * command fields are written as explicit JSON null, so those keys are always present. The source
 * and error keys are added only when a non-null value is passed.
 */
package com.example.quadroplayer

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object FullscreenInsertStateMessage {
    const val MESSAGE_TYPE = "playlist_playback_state"
    const val MODE_LIVE = "live"
    const val MODE_VIDEO_INSERT = "video_insert"

    fun build(
        deviceId: String,
        command: FullscreenInsertCommand,
        status: FullscreenInsertStatus,
        mode: String,
        error: String? = null,
        source: String? = null
    ): JSONObject {
        val now = utcNow()
        return JSONObject().apply {
            put("type", MESSAGE_TYPE)
            put("payload", JSONObject().apply {
                put("mode", mode)
                put("status", status.wireValue)
                put("device_id", deviceId)
                put("command_id", command.commandId ?: JSONObject.NULL)
                put("playlist_id", command.playlistId ?: JSONObject.NULL)
                put("item_id", command.itemId ?: JSONObject.NULL)
                put("title", command.title ?: JSONObject.NULL)
                put("source_type", command.sourceType ?: JSONObject.NULL)
                put("duration_sec", command.durationSeconds ?: JSONObject.NULL)
                // The timestamp key follows the status: STARTED writes started_at and ERROR writes
                // error_at, as UTC time to whole seconds.
                put("${status.wireValue}_at", now)

                if (source != null) {
                    put("source", source)
                }
                if (error != null) {
                    put("error", error)
                }
            })
        }
    }

    /**
     * A new formatter is made per call, so no SimpleDateFormat instance is shared between threads;
     * the trailing 'Z' is a literal written after switching the formatter to UTC.
     */
    private fun utcNow(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        formatter.timeZone = TimeZone.getTimeZone("UTC")

        return formatter.format(Date())
    }
}
