/*
 * Turns a loosely shaped JSON message into a typed playlist control command, or null when the
 * message is not one. parse picks the object that holds the fields ("payload", then "data", then
 * the root) and checks that the root type or a target marks the message as playlist control. It
 * then resolves the action, shuffle flag and repeat mode, and maps the action text onto a
 * PlaylistControlAction. Every lookup goes through firstValue, which skips absent and JSON-null
 * keys, and most fields are read from the payload before the root. Key values are normalized, so
 * case, outer spaces, dashes and dots do not matter.
 */
package com.example.quadroplayer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Optional fields are null when no key yields a usable value, while playlistItemIds falls back to
 * an empty list.
 */
data class PlaylistControlCommand(
    val action: PlaylistControlAction,
    val commandId: String?,
    val itemId: Long?,
    val playlistItemIds: List<Long>,
    val playlistIndex: Int?,
    val shuffleEnabled: Boolean?,
    val repeatMode: Int?,
    val resumePositionSec: Int?
) {
    companion object {
        const val MESSAGE_TYPE = "playlist_control"
        const val ACK_MESSAGE_TYPE = "playlist_control_ack"

        /**
         * Returns null if the gate check fails, if no action can be found, or if the action
         * matches no known name.
         */
        fun parse(json: JSONObject): PlaylistControlCommand? {
            // Fields may sit in "payload", in "data", or directly on the root object.
            val payload = json.optJSONObject("payload") ?: json.optJSONObject("data") ?: json
            if (!looksLikePlaylistControl(json, payload)) return null
            // With no action key, the root type supplies it: type "Playlist-Next" normalizes to
            // "playlist_next", which gives "next".
            val rawAction =
                firstString(payload, "action", "command", "button")
                    ?: firstString(json, "action", "command", "button")
                    ?: actionFromType(json.optString("type", ""))
                    ?: return null
            val normalizedAction = normalize(rawAction)
            // Shuffle is resolved before the action mapping because its presence decides between
            // TOGGLE_SHUFFLE and SET_SHUFFLE; the generic "enabled" key also counts as a shuffle
            // flag.
            val shuffleEnabled =
                firstBoolean(payload, "shuffle_enabled", "shuffle", "enabled")
                    ?: firstBoolean(json, "shuffle_enabled", "shuffle", "enabled")
            // An explicit repeat key wins over the mode implied by the action name, so action
            // "repeat_all" with "repeat_mode": 0 yields SET_REPEAT with mode 0.
            val repeatMode =
                firstRepeatMode(payload)
                    ?: firstRepeatMode(json)
                    ?: repeatModeFromAction(normalizedAction)
            // A plain "repeat" becomes SET_REPEAT when a mode was resolved and CYCLE_REPEAT
            // otherwise.
            val action =
                when (normalizedAction) {
                    "toggle", "toggle_play", "play_pause", "playpause" -> PlaylistControlAction.TOGGLE_PLAY
                    "play", "resume", "start" -> PlaylistControlAction.PLAY
                    "pause", "stop" -> PlaylistControlAction.PAUSE
                    "next", "skip_next" -> PlaylistControlAction.NEXT
                    "previous", "prev", "back", "skip_previous" -> PlaylistControlAction.PREVIOUS
                    "shuffle", "toggle_shuffle" -> if (shuffleEnabled == null) PlaylistControlAction.TOGGLE_SHUFFLE else PlaylistControlAction.SET_SHUFFLE
                    "set_shuffle" -> PlaylistControlAction.SET_SHUFFLE
                    "repeat", "loop", "cycle_repeat" -> if (repeatMode == null) PlaylistControlAction.CYCLE_REPEAT else PlaylistControlAction.SET_REPEAT
                    "set_repeat", "repeat_off", "repeat_all", "repeat_one", "loop_off", "loop_all", "loop_one" -> PlaylistControlAction.SET_REPEAT
                    "live" -> PlaylistControlAction.LIVE
                    else -> return null
                }
            // commandId is read from the root first and then the payload, which is the reverse of
            // the other fields.
            return PlaylistControlCommand(
                action = action,
                commandId =
                    firstString(json, "command_id", "request_id", "event_id")
                        ?: firstString(payload, "command_id", "request_id", "event_id"),
                itemId = firstLong(payload, "item_id", "vod_item_id", "current_item_id") ?: firstLong(json, "item_id", "vod_item_id", "current_item_id"),
                playlistItemIds = firstLongList(payload, "playlist_item_ids", "item_ids", "ids", "items") ?: firstLongList(json, "playlist_item_ids", "item_ids", "ids", "items") ?: emptyList(),
                playlistIndex = firstInt(payload, "playlist_index", "index") ?: firstInt(json, "playlist_index", "index"),
                shuffleEnabled = shuffleEnabled,
                repeatMode = repeatMode,
                resumePositionSec = firstInt(payload, "resume_position_sec", "position_sec") ?: firstInt(json, "resume_position_sec", "position_sec")
            )
        }

        /**
         * The message counts as playlist control if the root type is in the list below, or
         * otherwise if a target or scope names a playlist-like destination.
         */
        private fun looksLikePlaylistControl(root: JSONObject, payload: JSONObject): Boolean {
            val rootType = normalize(root.optString("type", ""))
            if (rootType in setOf(
                    MESSAGE_TYPE,
                    "favorite_playlist_control",
                    "favorites_playlist_control",
                    "playlist_command",
                    "playlist_play",
                    "playlist_pause",
                    "playlist_next",
                    "playlist_previous",
                    "playlist_prev",
                    "playlist_shuffle",
                    "playlist_repeat"
                )
            ) return true
            // A missing target normalizes to an empty string, which is not in the set, so the
            // check fails.
            val target = normalize(firstString(payload, "target", "scope") ?: firstString(root, "target", "scope") ?: "")
            return target in setOf("live", "playlist", "favorite_playlist", "favorites_playlist", "favorites", "vod_playlist")
        }

        /**
         * Maps the shorthand message types to the action words that the when in parse understands.
         */
        private fun actionFromType(type: String): String? =
            when (normalize(type)) {
                "playlist_play" -> "play"
                "playlist_pause" -> "pause"
                "playlist_next" -> "next"
                "playlist_previous", "playlist_prev" -> "previous"
                "playlist_shuffle" -> "shuffle"
                "playlist_repeat" -> "repeat"
                else -> null
            }

        /**
         * Receives the already normalized action, so "Repeat-All" arrives as "repeat_all" and
         * gives 1.
         */
        private fun repeatModeFromAction(action: String): Int? =
            when (action) {
                "repeat_off", "loop_off" -> 0
                "repeat_all", "loop_all" -> 1
                "repeat_one", "loop_one" -> 2
                else -> null
            }

        /**
         * Numbers outside 0..2, such as 3, give null, so parse falls back to the root and then to
         * the action name.
         */
        private fun firstRepeatMode(json: JSONObject): Int? =
            firstValue(json, "repeat_mode", "repeat", "loop_mode")?.let(::parseRepeatMode)

        // 0 = off, 1 = repeat all, 2 = repeat one
        private fun parseRepeatMode(raw: Any): Int? =
            when (raw) {
                is Number -> raw.toInt().takeIf { it in 0..2 }
                is String ->
                    when (normalize(raw)) {
                        "0", "off", "none", "false", "disabled" -> 0
                        "1", "all", "list", "repeat_all", "loop_all", "enabled" -> 1
                        "2", "one", "single", "item", "repeat_one", "loop_one" -> 2
                        else -> null
                    }
                else -> null
            }

        /**
         * Any non-null value is stringified, so 42 becomes "42"; blank text counts as missing and
         * the next key is tried.
         */
        private fun firstString(json: JSONObject, vararg keys: String): String? =
            keys.firstNotNullOfOrNull { key -> firstValue(json, key)?.toString()?.trim()?.takeIf { it.isNotEmpty() } }

        /**
         * Numbers are truncated before the test, so 2.5 is true and 0.5 is false; an unknown
         * string such as "maybe" moves on to the next key.
         */
        private fun firstBoolean(json: JSONObject, vararg keys: String): Boolean? =
            keys.firstNotNullOfOrNull { key ->
                when (val raw = firstValue(json, key) ?: return@firstNotNullOfOrNull null) {
                    is Boolean -> raw
                    is Number -> raw.toInt() != 0
                    is String ->
                        when (normalize(raw)) {
                            "1", "true", "yes", "on", "enabled" -> true
                            "0", "false", "no", "off", "disabled" -> false
                            else -> null
                        }
                    else -> null
                }
            }

        private fun firstLong(json: JSONObject, vararg keys: String): Long? =
            keys.firstNotNullOfOrNull { key -> firstValue(json, key)?.let(::parseLong) }

        /**
         * Doubles are truncated (12.9 gives 12), but the string "12.9" gives null; unlike
         * parseLong, zero and negative values are kept.
         */
        private fun firstInt(json: JSONObject, vararg keys: String): Int? =
            keys.firstNotNullOfOrNull { key ->
                when (val raw = firstValue(json, key) ?: return@firstNotNullOfOrNull null) {
                    is Number -> raw.toInt()
                    is String -> raw.trim().toIntOrNull()
                    else -> null
                }
            }

        /**
         * A list that is empty after filtering counts as missing, so the next key, and then the
         * root, is tried.
         */
        private fun firstLongList(json: JSONObject, vararg keys: String): List<Long>? =
            keys.firstNotNullOfOrNull { key ->
                val array = firstValue(json, key) as? JSONArray ?: return@firstNotNullOfOrNull null
                array.toLongList().takeIf { it.isNotEmpty() }
            }

        /**
         * Elements may be bare ids or objects carrying an id; for example [5, "0", {"id": 7}, "x"]
         * gives [5, 7].
         */
        private fun JSONArray.toLongList(): List<Long> {
            val out = mutableListOf<Long>()
            for (index in 0 until length()) {
                val value = opt(index) ?: continue
                val id =
                    when (value) {
                        is JSONObject -> firstLong(value, "id", "item_id", "vod_item_id")
                        else -> parseLong(value)
                    }
                if (id != null && id > 0L) out += id
            }
            return out
        }

        /**
         * Only positive results survive, and numbers are truncated, so 3.7 gives 3 and -1 gives
         * null.
         */
        private fun parseLong(value: Any): Long? =
            when (value) {
                is Number -> value.toLong()
                is String -> value.trim().toLongOrNull()
                else -> null
            }?.takeIf { it > 0L }

        /**
         * The has and isNull checks make an explicit JSON null behave like an absent key.
         */
        private fun firstValue(json: JSONObject, vararg keys: String): Any? =
            keys.firstNotNullOfOrNull { key ->
                if (!json.has(key) || json.isNull(key)) null else json.opt(key)
            }

        /**
         * For example, " Skip-Next " becomes "skip_next".
         */
        private fun normalize(value: String): String =
            value.trim().lowercase().replace('-', '_').replace('.', '_')
    }
}
