/*
 * Turns incoming control messages aimed at the horizontal banner into a flat command object, and
 * writes and reads that object's own JSON form. parse accepts a loosely shaped message. It checks
 * the type, the device, the target and the action in that order, then reads each field from a
 * nested "payload" or "data" object before falling back to the top-level object. toJson writes a
 * flat snake_case object with the enum name as the action and leaves out null fields, and fromJson
 * reads back exactly that shape. All readers go through the lenient first* helpers, which skip
 * blanks, literal "null" strings and non-positive numbers, so such values come back as null or as
 * the stated default.
 */
package com.example.quadroplayer

import org.json.JSONObject

/**
 * Each property matches one key written by toJson. The nullable properties are optional in both
 * parsers, while continuousLoop, seamlessTransition, respectExifOrientation and rotateDegrees
 * always get a value, falling back to false, false, true and 0.
 */
data class HorizontalBannerCommand(
    val action: HorizontalBannerAction,
    val commandId: String?,
    val runId: String?,
    val scheduledAt: String?,
    val validUntil: String?,
    val scheduledAtEpochMs: Long?,
    val validUntilEpochMs: Long?,
    val playlistId: Long?,
    val playlistTitle: String?,
    val itemId: Long?,
    val slotNumber: Int?,
    val contentType: String?,
    val durationSeconds: Int?,
    val continuousLoop: Boolean,
    val seamlessTransition: Boolean,
    val title: String?,
    val imageUrl: String?,
    val originalImageUrl: String?,
    val mimeType: String?,
    val fitMode: String?,
    val contentGravity: String?,
    val respectExifOrientation: Boolean,
    val rotateDegrees: Int,
    val text: String?,
    val textTemplate: String?,
    val textAlign: String?,
    val textColor: String?,
    val backgroundColor: String?
) {
    /**
     * True only for SHOW_IMAGE and SHOW_TEXT, so STOP and CANCEL report false.
     */
    val isDisplayAction: Boolean
        get() = action == HorizontalBannerAction.SHOW_IMAGE ||
                action == HorizontalBannerAction.SHOW_TEXT

    /**
     * Writes the action as the enum constant name, because fromJson resolves it with valueOf, and
     * uses the primary key names that fromJson reads. The aliases that parse accepts are not used.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("action", action.name)
        commandId?.let { put("command_id", it) }
        runId?.let { put("run_id", it) }
        scheduledAt?.let { put("scheduled_at", it) }
        validUntil?.let { put("valid_until", it) }
        scheduledAtEpochMs?.let { put("scheduled_at_epoch_ms", it) }
        validUntilEpochMs?.let { put("valid_until_epoch_ms", it) }
        playlistId?.let { put("playlist_id", it) }
        playlistTitle?.let { put("playlist_title", it) }
        itemId?.let { put("item_id", it) }
        slotNumber?.let { put("slot_number", it) }
        contentType?.let { put("content_type", it) }
        durationSeconds?.let { put("duration_seconds", it) }
        // These four values are non-null, so their keys are always present in the output, unlike
        // the optional fields around them.
        put("continuous_loop", continuousLoop)
        put("seamless_transition", seamlessTransition)
        title?.let { put("title", it) }
        imageUrl?.let { put("image_url", it) }
        originalImageUrl?.let { put("original_image_url", it) }
        mimeType?.let { put("mime_type", it) }
        fitMode?.let { put("fit_mode", it) }
        contentGravity?.let { put("content_gravity", it) }
        put("respect_exif_orientation", respectExifOrientation)
        // Written even when it is 0 or negative, but firstInt ignores values at or below 0. As a
        // result, fromJson reads -90 back as the default 0.
        put("rotate_degrees", rotateDegrees)
        text?.let { put("text", it) }
        textTemplate?.let { put("text_template", it) }
        textAlign?.let { put("text_align", it) }
        textColor?.let { put("text_color", it) }
        backgroundColor?.let { put("background_color", it) }
    }

    companion object {
        /**
         * Compared against the normalized message type, so "Playlist-Control" or
         * "playlist.control" also match.
         */
        const val MESSAGE_TYPE = "playlist_control"
        private const val TARGET_HORIZONTAL_BANNER = "horizontal_banner"

        /**
         * Returns null unless the message passes every check in order: type, device, target, then
         * a known action. expectedDeviceId defaults to null, which turns off device filtering.
         */
        fun parse(json: JSONObject, expectedDeviceId: String? = null): HorizontalBannerCommand? {
            // When neither "payload" nor "data" holds an object, payload and root are the same
            // object, and every payload-then-root fallback below reads the same keys twice.
            val payload = json.optJSONObject("payload")
                ?: json.optJSONObject("data")
                ?: json
            val root = json

            // The type is read only from the top level, never from payload. A missing type gives
            // "", which fails the check.
            val type = json.optString("type", "")
            if (normalize(type) != MESSAGE_TYPE) return null

            // The device is checked before the target, so a message for another device is dropped
            // even if it is otherwise valid.
            if (!matchesDevice(json, payload, expectedDeviceId)) return null

            // The target may sit under "target" or "scope", in payload or root. If neither exists,
            // "" fails the comparison.
            val target = firstString(payload, "target", "scope")
                ?: firstString(root, "target", "scope")
                ?: ""
            if (normalize(target) != TARGET_HORIZONTAL_BANNER) return null

            // Without an action or command string, the message is rejected.
            val actionRaw = firstString(payload, "action", "command")
                ?: firstString(root, "action", "command")
                ?: return null

            // The action is normalized first, so "Horizontal-Banner.Show-Text" becomes
            // "horizontal_banner_show_text" and maps to SHOW_TEXT. Any other string rejects the
            // whole message.
            val action = when (normalize(actionRaw)) {
                "horizontal_banner_stop" -> HorizontalBannerAction.STOP
                "horizontal_banner_cancel" -> HorizontalBannerAction.CANCEL
                "horizontal_banner_show_text" -> HorizontalBannerAction.SHOW_TEXT
                "horizontal_banner_show_image" -> HorizontalBannerAction.SHOW_IMAGE
                else -> return null
            }

            // Payload values take precedence over root values, except for the command id.
            return HorizontalBannerCommand(
                action = action,
                commandId = firstString(root, "command_id", "request_id", "event_id")
                    ?: firstString(payload, "command_id", "request_id", "event_id"),
                runId = firstString(payload, "run_id") ?: firstString(root, "run_id"),
                scheduledAt = firstString(payload, "scheduled_at") ?: firstString(root, "scheduled_at"),
                validUntil = firstString(payload, "valid_until") ?: firstString(root, "valid_until"),
                scheduledAtEpochMs = firstLong(payload, "scheduled_at_epoch_ms")
                    ?: firstLong(root, "scheduled_at_epoch_ms"),
                validUntilEpochMs = firstLong(payload, "valid_until_epoch_ms")
                    ?: firstLong(root, "valid_until_epoch_ms"),
                playlistId = firstLong(payload, "playlist_id") ?: firstLong(root, "playlist_id"),
                playlistTitle = firstString(payload, "playlist_title") ?: firstString(root, "playlist_title"),
                itemId = firstLong(payload, "item_id") ?: firstLong(root, "item_id"),
                slotNumber = firstInt(payload, "slot_number", "slot") ?: firstInt(root, "slot_number", "slot"),
                contentType = firstString(payload, "content_type") ?: firstString(root, "content_type"),
                durationSeconds = firstInt(payload, "duration_seconds", "duration_sec")
                    ?: firstInt(root, "duration_seconds", "duration_sec"),
                continuousLoop = firstBoolean(payload, "continuous_loop")
                    ?: firstBoolean(root, "continuous_loop") ?: false,
                seamlessTransition = firstBoolean(payload, "seamless_transition")
                    ?: firstBoolean(root, "seamless_transition") ?: false,
                title = firstString(payload, "title", "name") ?: firstString(root, "title", "name"),
                imageUrl = firstString(payload, "image_url") ?: firstString(root, "image_url"),
                originalImageUrl = firstString(payload, "original_image_url")
                    ?: firstString(root, "original_image_url"),
                mimeType = firstString(payload, "mime_type") ?: firstString(root, "mime_type"),
                fitMode = firstString(payload, "fit_mode") ?: firstString(root, "fit_mode"),
                contentGravity = firstString(payload, "content_gravity")
                    ?: firstString(root, "content_gravity"),
                respectExifOrientation = firstBoolean(payload, "respect_exif_orientation")
                    ?: firstBoolean(root, "respect_exif_orientation") ?: true,
                rotateDegrees = firstInt(payload, "rotate_degrees") ?: firstInt(root, "rotate_degrees") ?: 0,
                text = firstString(payload, "text") ?: firstString(root, "text"),
                textTemplate = firstString(payload, "text_template") ?: firstString(root, "text_template"),
                textAlign = firstString(payload, "text_align") ?: firstString(root, "text_align"),
                textColor = firstString(payload, "text_color") ?: firstString(root, "text_color"),
                backgroundColor = firstString(payload, "background_color")
                    ?: firstString(root, "background_color")
            )
        }

        /**
         * Null or blank input gives null. Malformed JSON, or any exception thrown by the
         * JSONObject overload, is also caught and turned into null.
         */
        fun fromJson(raw: String?): HorizontalBannerCommand? {
            if (raw.isNullOrBlank()) return null
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }

        /**
         * Reads only the flat shape that toJson produces: no nesting, no aliases such as "slot",
         * "duration_sec" or "name", and no type, target or device checks. valueOf is
         * case-sensitive, and a missing action makes optString return "". Either problem makes
         * valueOf throw, and the caught exception becomes null.
         */
        fun fromJson(json: JSONObject): HorizontalBannerCommand? {
            val action = runCatching { HorizontalBannerAction.valueOf(json.optString("action")) }.getOrNull()
                ?: return null
            return HorizontalBannerCommand(
                action = action,
                commandId = firstString(json, "command_id"),
                runId = firstString(json, "run_id"),
                scheduledAt = firstString(json, "scheduled_at"),
                validUntil = firstString(json, "valid_until"),
                scheduledAtEpochMs = firstLong(json, "scheduled_at_epoch_ms"),
                validUntilEpochMs = firstLong(json, "valid_until_epoch_ms"),
                playlistId = firstLong(json, "playlist_id"),
                playlistTitle = firstString(json, "playlist_title"),
                itemId = firstLong(json, "item_id"),
                slotNumber = firstInt(json, "slot_number"),
                contentType = firstString(json, "content_type"),
                durationSeconds = firstInt(json, "duration_seconds"),
                continuousLoop = firstBoolean(json, "continuous_loop") ?: false,
                seamlessTransition = firstBoolean(json, "seamless_transition") ?: false,
                title = firstString(json, "title"),
                imageUrl = firstString(json, "image_url"),
                originalImageUrl = firstString(json, "original_image_url"),
                mimeType = firstString(json, "mime_type"),
                fitMode = firstString(json, "fit_mode"),
                contentGravity = firstString(json, "content_gravity"),
                respectExifOrientation = firstBoolean(json, "respect_exif_orientation") ?: true,
                rotateDegrees = firstInt(json, "rotate_degrees") ?: 0,
                text = firstString(json, "text"),
                textTemplate = firstString(json, "text_template"),
                textAlign = firstString(json, "text_align"),
                textColor = firstString(json, "text_color"),
                backgroundColor = firstString(json, "background_color")
            )
        }

        /**
         * Rejects a message only when both ids are present and differ. It passes when no expected
         * id is given, or when the message carries neither device_id nor target_device_id. The
         * incoming id is trimmed, and the comparison is otherwise exact and case-sensitive.
         */
        private fun matchesDevice(
            root: JSONObject,
            payload: JSONObject,
            expectedDeviceId: String?
        ): Boolean {
            if (expectedDeviceId.isNullOrBlank()) return true
            val incoming = firstString(payload, "device_id", "target_device_id")
                ?: firstString(root, "device_id", "target_device_id")
                ?: return true
            return incoming == expectedDeviceId
        }

        /**
         * Tries the keys in order, so an earlier alias wins. Any non-null value is converted to a
         * string and trimmed, so the number 42 becomes "42". Empty results and the text "null" in
         * any case are skipped in favor of the next key.
         */
        private fun firstString(json: JSONObject, vararg keys: String): String? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                val value = json.opt(key)?.toString()?.trim()
                if (!value.isNullOrEmpty() && !value.equals("null", ignoreCase = true)) return value
            }
            return null
        }

        /**
         * Numbers are truncated, so 12.9 becomes 12. Strings are parsed after trimming. A result
         * of 0, a negative number or unparseable text moves on to the next key, and the method
         * ends with null if no key yields a positive value.
         */
        private fun firstLong(json: JSONObject, vararg keys: String): Long? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                val value = when (val v = json.opt(key)) {
                    is Number -> v.toLong()
                    is String -> v.trim().toLongOrNull()
                    else -> null
                }
                if (value != null && value > 0L) return value
            }
            return null
        }

        /**
         * Same rules as firstLong, narrowed to Int. A numeric string too large for Int makes
         * toIntOrNull return null, so that key is skipped.
         */
        private fun firstInt(json: JSONObject, vararg keys: String): Int? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                val value = when (val v = json.opt(key)) {
                    is Number -> v.toInt()
                    is String -> v.trim().toIntOrNull()
                    else -> null
                }
                if (value != null && value > 0) return value
            }
            return null
        }

        /**
         * Stops at the first key holding a recognized value. A Boolean is used as is. A Number
         * counts as true when its toInt value is nonzero, so 0.5 becomes 0 and gives false. A
         * string is normalized and matched against the listed words, so "YES" gives true. An
         * unrecognized string or any other type moves on to the next key.
         */
        private fun firstBoolean(json: JSONObject, vararg keys: String): Boolean? {
            for (key in keys) {
                if (!json.has(key) || json.isNull(key)) continue
                return when (val v = json.opt(key)) {
                    is Boolean -> v
                    is Number -> v.toInt() != 0
                    is String -> when (normalize(v)) {
                        "enabled", "1", "on", "yes", "true" -> true
                        "0", "no", "off", "false", "disabled" -> false
                        else -> continue
                    }
                    else -> continue
                }
            }
            return null
        }

        /**
         * Trims, lowercases, and turns hyphens and dots into underscores, so " Horizontal-Banner "
         * becomes "horizontal_banner". Both the message fields and the boolean words are compared
         * in this form.
         */
        private fun normalize(value: String): String =
            value.trim().lowercase().replace('-', '_').replace('.', '_')
    }
}
