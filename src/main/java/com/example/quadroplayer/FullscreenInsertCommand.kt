/*
 * Turns incoming "playlist_control" messages into a typed fullscreen insert command, and
 * round-trips that command through a flat JSON form. parse accepts loose wire input. It checks the
 * message type, an optional device match and the target, then maps the action string, and reads
 * each field from the nested payload first and the root second. toJson writes a flat object keyed
 * by the enum name, and fromJson reads back only those exact keys, so the two must stay in step.
 * The first* helpers skip blank or "null" strings and non-positive numbers, and normalize folds
 * case, '-' and '.' so names compare equal.
 */
package com.example.quadroplayer

import org.json.JSONObject

data class FullscreenInsertCommand(
    val action: FullscreenInsertAction,
    val commandId: String?,
    val playlistId: Long?,
    val playlistTitle: String?,
    val itemId: Long?,
    val sourceType: String?,
    val catalogItemId: Long?,
    val playbackUrl: String?,
    val imageUrl: String?,
    val mimeType: String?,
    val title: String?,
    val durationSeconds: Int?,
    val hideOverlays: Boolean,
    val resumeLiveAfterFinish: Boolean,
) {
    /**
     * The URL the player should load: the playback URL for video, the image URL for images, and
     * none for stop and cancel. The when has no else branch, so adding an action forces a new
     * branch here.
     */
    val mediaUrl: String?
        get() = when (action) {
            FullscreenInsertAction.VIDEO_PLAY -> playbackUrl
            FullscreenInsertAction.SHOW_IMAGE -> imageUrl
            FullscreenInsertAction.STOP,
            FullscreenInsertAction.CANCEL -> null
        }

    /**
     * Null fields are left out rather than written as JSON null, and both booleans are always
     * written. fromJson reads back exactly this shape.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("action", action.name)
        commandId?.let { put("command_id", it) }
        playlistId?.let { put("playlist_id", it) }
        playlistTitle?.let { put("playlist_title", it) }
        itemId?.let { put("item_id", it) }
        sourceType?.let { put("source_type", it) }
        catalogItemId?.let { put("catalog_item_id", it) }
        playbackUrl?.let { put("playback_url", it) }
        imageUrl?.let { put("image_url", it) }
        mimeType?.let { put("mime_type", it) }
        title?.let { put("title", it) }
        durationSeconds?.let { put("duration_seconds", it) }
        put("hide_overlays", hideOverlays)
        put("resume_live_after_finish", resumeLiveAfterFinish)
    }

    companion object {
        const val MESSAGE_TYPE = "playlist_control"
        private const val TARGET_FULLSCREEN_INSERT = "fullscreen_insert"

        // Fields are read from "payload" (or "data"), falling back to the root object.
        fun parse(json: JSONObject, expectedDeviceId: String? = null): FullscreenInsertCommand? {
            // A nested "payload" object wins, and "data" is used only when "payload" is missing or
            // is not an object. If neither exists, payload is the root itself, so both lookups
            // read the same object.
            val payload = json.optJSONObject("payload")
                ?: json.optJSONObject("data")
                ?: json
            val rootType = json.optString("type", "")
            // For example, "Playlist-Control" normalizes to "playlist_control" and passes. A
            // missing type becomes "" and is rejected.
            if (normalize(rootType) != MESSAGE_TYPE) return null
            if (!matchesDevice(json, payload, expectedDeviceId)) return null

            val target = firstString(payload, "target", "scope")
                ?: firstString(json, "target", "scope")
                ?: ""
            // A missing target falls back to "", which never matches, so the message is rejected.
            if (normalize(target) != TARGET_FULLSCREEN_INSERT) return null

            // A missing action in both places rejects the whole message.
            val rawAction = firstString(payload, "action", "command")
                ?: firstString(json, "action", "command")
                ?: return null
            // After normalize, "video-insert.play" and "VIDEO_INSERT_PLAY" both map to VIDEO_PLAY,
            // and any other name rejects the message.
            val action = when (normalize(rawAction)) {
                "video_insert_play" -> FullscreenInsertAction.VIDEO_PLAY
                "video_insert_show_image" -> FullscreenInsertAction.SHOW_IMAGE
                "video_insert_stop" -> FullscreenInsertAction.STOP
                "video_insert_cancel" -> FullscreenInsertAction.CANCEL
                else -> return null
            }
            // Unlike every other field, the command id is looked up on the root before the
            // payload.
            val commandId = firstString(json, "command_id", "request_id", "event_id")
                ?: firstString(payload, "command_id", "request_id", "event_id")
            // Each field prefers the payload over the root. Both booleans default to true when
            // they are absent or unreadable in both places.
            return FullscreenInsertCommand(
                action = action,
                commandId = commandId,
                playlistId = firstLong(payload, "playlist_id") ?: firstLong(json, "playlist_id"),
                playlistTitle = firstString(payload, "playlist_title") ?: firstString(json, "playlist_title"),
                itemId = firstLong(payload, "item_id") ?: firstLong(json, "item_id"),
                sourceType = firstString(payload, "source_type") ?: firstString(json, "source_type"),
                catalogItemId = firstLong(payload, "catalog_item_id") ?: firstLong(json, "catalog_item_id"),
                playbackUrl = firstString(payload, "playback_url", "video_url")
                    ?: firstString(json, "playback_url", "video_url"),
                imageUrl = firstString(payload, "image_url") ?: firstString(json, "image_url"),
                mimeType = firstString(payload, "mime_type") ?: firstString(json, "mime_type"),
                title = firstString(payload, "title", "name") ?: firstString(json, "title", "name"),
                durationSeconds = firstInt(payload, "duration_seconds", "duration_sec")
                    ?: firstInt(json, "duration_seconds", "duration_sec"),
                hideOverlays = firstBoolean(payload, "hide_overlays")
                    ?: firstBoolean(json, "hide_overlays")
                    ?: true,
                resumeLiveAfterFinish = firstBoolean(payload, "resume_live_after_finish")
                    ?: firstBoolean(json, "resume_live_after_finish")
                    ?: true,
            )
        }

        /**
         * Blank input and malformed JSON both yield null instead of throwing.
         */
        fun fromJson(raw: String?): FullscreenInsertCommand? {
            if (raw.isNullOrBlank()) return null
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }

        fun fromJson(json: JSONObject): FullscreenInsertCommand? {
            // valueOf needs the exact enum name as written by toJson. An empty or unknown string
            // throws, and that becomes null.
            val action = runCatching { FullscreenInsertAction.valueOf(json.optString("action")) }
                .getOrNull()
                ?: return null
            return FullscreenInsertCommand(
                action = action,
                commandId = firstString(json, "command_id"),
                playlistId = firstLong(json, "playlist_id"),
                playlistTitle = firstString(json, "playlist_title"),
                itemId = firstLong(json, "item_id"),
                sourceType = firstString(json, "source_type"),
                catalogItemId = firstLong(json, "catalog_item_id"),
                playbackUrl = firstString(json, "playback_url"),
                imageUrl = firstString(json, "image_url"),
                mimeType = firstString(json, "mime_type"),
                title = firstString(json, "title"),
                durationSeconds = firstInt(json, "duration_seconds"),
                hideOverlays = firstBoolean(json, "hide_overlays") ?: true,
                resumeLiveAfterFinish = firstBoolean(json, "resume_live_after_finish") ?: true,
            )
        }

        /**
         * The check passes when no expected id is given or when the message names no device. Only
         * a named, different device id rejects it, and the comparison is exact, without normalize.
         */
        private fun matchesDevice(root: JSONObject, payload: JSONObject, expectedDeviceId: String?): Boolean {
            if (expectedDeviceId.isNullOrBlank()) return true
            val targetDeviceId = firstString(payload, "device_id", "target_device_id")
                ?: firstString(root, "device_id", "target_device_id")
                ?: return true
            return targetDeviceId == expectedDeviceId
        }

        private fun firstString(json: JSONObject, vararg keys: String): String? {
            for (key in keys) {
                // The has and isNull checks skip absent keys and JSON null. The later filter also
                // drops blank strings and the text "null", so the next key is tried. Non-string
                // values are stringified, for example 42 becomes "42".
                if (json.has(key) && !json.isNull(key)) {
                    json.opt(key)
                        ?.toString()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                        ?.let { return it }
                }
            }
            return null
        }

        private fun firstLong(json: JSONObject, vararg keys: String): Long? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                when (val value = json.opt(key)) {
                    is Number -> {
                        // Fractional numbers truncate, so 3.9 gives 3, while the string "3.9"
                        // fails toLongOrNull. A zero or negative result moves on to the next key.
                        val parsed = value.toLong()
                        if (parsed > 0L) return parsed
                    }
                    is String -> value.trim().toLongOrNull()?.takeIf { it > 0L }?.let { return it }
                }
            }
            return null
        }

        private fun firstInt(json: JSONObject, vararg keys: String): Int? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                when (val value = json.opt(key)) {
                    is Number -> {
                        // Number.toInt truncates, so 12.7 gives 12. A zero or negative result
                        // moves on to the next key.
                        val parsed = value.toInt()
                        if (parsed > 0) return parsed
                    }
                    is String -> value.trim().toIntOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }
            return null
        }

        private fun firstBoolean(json: JSONObject, vararg keys: String): Boolean? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                // A Number counts as true when it is nonzero after toInt, so 0.5 reads as false.
                // Strings outside both word lists fall through to the next key.
                when (val value = json.opt(key)) {
                    is Boolean -> return value
                    is Number -> return value.toInt() != 0
                    is String -> when (normalize(value)) {
                        "enabled", "1", "on", "yes", "true" -> return true
                        "disabled", "0", "off", "no", "false" -> return false
                    }
                }
            }
            return null
        }

        /**
         * For example, " Video-Insert.Play " becomes "video_insert_play".
         */
        private fun normalize(value: String): String =
            value.trim().lowercase().replace('-', '_').replace('.', '_')
    }
}
