/*
 * Builds the JSON status report for a vertical banner command: build copies the command's
 * identifiers and metadata into a payload, tags it with the status and stamps it with the current
 * UTC time from utcNow. Each call returns a new object wrapped in a fixed type and mode.
 */
package com.example.quadroplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object VerticalBannerStateMessage {
    const val MESSAGE_TYPE = "playlist_playback_state"
    const val MODE_VERTICAL_BANNER = "vertical_banner"

    fun build(
        deviceId: String,
        command: VerticalBannerCommand,
        status: FullscreenInsertStatus,
        error: String? = null,
        source: String? = null,
    ): JSONObject {
        val now = utcNow()
        return JSONObject().apply {
            put("type", MESSAGE_TYPE)
            put("payload", JSONObject().apply {
                put("mode", MODE_VERTICAL_BANNER)
                put("status", status.wireValue)
                put("device_id", deviceId)
                // JSONObject.NULL keeps a missing command field present as JSON null; putting a
                // Kotlin null would drop the key instead.
                put("command_id", command.commandId ?: JSONObject.NULL)
                put("run_id", command.runId ?: JSONObject.NULL)
                put("scheduled_at", command.scheduledAt ?: JSONObject.NULL)
                put("playlist_id", command.playlistId ?: JSONObject.NULL)
                put("item_id", command.itemId ?: JSONObject.NULL)
                put("title", command.title ?: JSONObject.NULL)
                put("source_type", command.sourceType ?: JSONObject.NULL)
                put("duration_sec", command.durationSeconds ?: JSONObject.NULL)
                // Timestamp key is named after the reported status, e.g. "started_at".
                put("${status.wireValue}_at", now)
                // Unlike the command fields, source and error are left out entirely when null.
                source?.let { put("source", it) }
                error?.let { put("error", it) }
            })
        }
    }

    private fun utcNow(): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // output has second precision and a literal Z suffix.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
