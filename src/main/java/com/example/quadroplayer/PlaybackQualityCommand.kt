/*
 * Parses an incoming JSON message into a quality command, or returns null when the message is not
 * one. parse uses the nested payload or data object, falling back to the root. It checks for a
 * type or target marker, then reads the 4K flag, command id and restart flag. Each of these is
 * looked up by trying several alias keys in the payload and the root in turn. All string matching
 * goes through normalize, so case, spaces, dots and hyphens don't matter.
 */
package com.example.quadroplayer

import org.json.JSONObject

data class PlaybackQualityCommand(
    val commandId: String?,
    val stream4kEnabled: Boolean,
    val restartLive: Boolean
) {
    companion object {
        const val MESSAGE_TYPE = "playback_quality_control"
        const val ACK_MESSAGE_TYPE = "playback_quality_ack"

        fun parse(json: JSONObject): PlaybackQualityCommand? {
            val payload = json.optJSONObject("payload")
                ?: json.optJSONObject("data")
                ?: json
            val looksLikeQualityControl = looksLikeQualityControl(json, payload)
            if (!looksLikeQualityControl) return null

            // Explicit boolean keys win over a quality name; if none is usable, parse returns
            // null. For example, {"type":"Quality-Control","payload":{"quality":"4K"}} passes the
            // type check as quality_control, finds no boolean key, and maps "4k" to true.
            val stream4kEnabled = firstBoolean(
                payload,
                "stream_4k_enabled",
                "use_4k",
                "uhd_enabled",
                "is_4k",
                "enabled"
            ) ?: firstBoolean(
                json,
                "stream_4k_enabled",
                "use_4k",
                "uhd_enabled",
                "is_4k",
                "enabled"
            ) ?: qualityTo4k(
                firstString(payload, "quality", "mode") ?: firstString(json, "quality", "mode")
            ) ?: return null

            // The command id is read from the root before the payload, the reverse of the other
            // lookups; it may stay null.
            val commandId = firstString(json, "command_id", "request_id", "event_id")
                ?: firstString(payload, "command_id", "request_id", "event_id")
            // Without either key, the command restarts live playback.
            val restartLive = firstBoolean(
                payload,
                "restart_live",
                "restart"
            ) ?: firstBoolean(
                json,
                "restart_live",
                "restart"
            ) ?: true

            return PlaybackQualityCommand(
                commandId = commandId,
                stream4kEnabled = stream4kEnabled,
                restartLive = restartLive
            )
        }

        private fun looksLikeQualityControl(root: JSONObject, payload: JSONObject): Boolean {
            val type = normalize(root.optString("type", ""))
            if (type in setOf("playback_quality_control", "stream_quality_control", "quality_control")) {
                return true
            }
            val target = normalize(firstString(payload, "target", "scope") ?: firstString(root, "target", "scope") ?: "")
            return target in setOf("playback_quality", "stream_quality", "quality")
        }

        private fun qualityTo4k(value: String?): Boolean? {
            return when (normalize(value.orEmpty())) {
                "ultra_hd", "4k", "uhd", "hevc" -> true
                "full_hd", "hd", "avc", "fhd", "1080p" -> false
                else -> null
            }
        }

        private fun firstString(json: JSONObject, vararg keys: String): String? {
            for (key in keys) {
                val value = firstValue(json, key)
                if (value != null) {
                    // Any value type is turned into text, so numbers qualify; blank strings are
                    // passed over.
                    val text = value.toString().trim()
                    if (text.isNotEmpty()) return text
                }
            }
            return null
        }

        /**
         * A key whose value cannot be read as a boolean is skipped rather than treated as an
         * error, so the next alias is tried. Numbers count as true when nonzero after truncation,
         * so 0.5 is false.
         */
        private fun firstBoolean(json: JSONObject, vararg keys: String): Boolean? {
            for (key in keys) {
                val value = firstValue(json, key) ?: continue
                return when (value) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> when (normalize(value)) {
                        "true", "1", "yes", "on", "enabled", "4k", "uhd", "hevc" -> true
                        "false", "0", "no", "off", "disabled", "fhd", "avc" -> false
                        else -> null
                    }
                    else -> null
                } ?: continue
            }
            return null
        }

        private fun firstValue(json: JSONObject, vararg keys: String): Any? {
            for (key in keys) {
                // The has plus isNull check skips keys holding JSON null, so they fall through to
                // the next alias.
                if (json.has(key) && !json.isNull(key)) {
                    return json.opt(key)
                }
            }
            return null
        }

        private fun normalize(value: String): String {
            return value.trim().lowercase().replace('-', '_').replace('.', '_').replace(' ', '_')
        }
    }
}
