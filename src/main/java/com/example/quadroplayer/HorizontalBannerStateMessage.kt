/*
 * Builds the state message for a horizontal banner. It uses the same envelope type and
 * FullscreenInsertStatus values as the fullscreen insert message, but the mode is fixed to
 * horizontal_banner. The payload adds run_id, scheduled_at, slot_number and content_type. Null
 * command fields are written as JSON null so every key is present, while source and error are
 * added only when non-null.
 */
package com.example.quadroplayer

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HorizontalBannerStateMessage {
    const val MESSAGE_TYPE = "playlist_playback_state"
    const val MODE_HORIZONTAL_BANNER = "horizontal_banner"

    fun build(
        deviceId: String,
        command: HorizontalBannerCommand,
        status: FullscreenInsertStatus,
        error: String? = null,
        source: String? = null
    ): JSONObject {
        val now = utcNow()

        return JSONObject().apply {
            put("type", MESSAGE_TYPE)
            put("payload", JSONObject().apply {
                put("mode", MODE_HORIZONTAL_BANNER)
                put("status", status.wireValue)
                put("device_id", deviceId)
                put("command_id", command.commandId ?: JSONObject.NULL)
                put("run_id", command.runId ?: JSONObject.NULL)
                put("scheduled_at", command.scheduledAt ?: JSONObject.NULL)
                put("playlist_id", command.playlistId ?: JSONObject.NULL)
                put("item_id", command.itemId ?: JSONObject.NULL)
                put("slot_number", command.slotNumber ?: JSONObject.NULL)
                put("content_type", command.contentType ?: JSONObject.NULL)
                put("duration_sec", command.durationSeconds ?: JSONObject.NULL)
                // The key comes from the status, for example FINISHED writes finished_at, holding
                // UTC time to whole seconds.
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
     * A fresh formatter per call avoids sharing a SimpleDateFormat between threads; 'Z' is a
     * literal suffix after switching the formatter to UTC.
     */
    private fun utcNow(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        formatter.timeZone = TimeZone.getTimeZone("UTC")

        return formatter.format(Date())
    }
}
