/*
 * Keeps auto-start settings in a private preferences file and merges partial JSON messages into
 * them, using the same key names in JSON and in preferences. load fills missing keys with defaults
 * and clamps the timeout.
 */
package com.example.quadroplayer

import android.content.Context
import org.json.JSONObject

object AutoStartLiveSettingsStore {
    private const val PREFS_NAME = "quadro_player_runtime_settings"
    private const val KEY_ENABLED = "auto_start_live_enabled"
    private const val KEY_TIMEOUT_SECONDS = "auto_start_live_timeout_seconds"

    fun load(context: Context): AutoStartLiveSettings {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        return AutoStartLiveSettings(
            enabled = sp.getBoolean(KEY_ENABLED, true),
            timeoutSeconds = normalizeTimeout(
                sp.getInt(KEY_TIMEOUT_SECONDS, AutoStartLiveSettings.DEFAULT_TIMEOUT_SECONDS)
            )
        )
    }

    /**
     * Only keys present in the message override stored values, and a present but unparsable value
     * falls back to the current one through opt*. Both keys of the merged result are always
     * written back, and the result is returned.
     */
    fun updateFromMessage(
        context: Context,
        message: JSONObject
    ): AutoStartLiveSettings {
        val current = load(context)

        val next = AutoStartLiveSettings(
            enabled = if (message.has(KEY_ENABLED)) {
                message.optBoolean(KEY_ENABLED, current.enabled)
            } else {
                current.enabled
            },
            timeoutSeconds = if (message.has(KEY_TIMEOUT_SECONDS)) {
                normalizeTimeout(
                    message.optInt(KEY_TIMEOUT_SECONDS, current.timeoutSeconds)
                )
            } else {
                current.timeoutSeconds
            }
        )

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, next.enabled)
            .putInt(KEY_TIMEOUT_SECONDS, next.timeoutSeconds)
            .apply()

        return next
    }

    /**
     * Clamps the value to 60..86,400 seconds, so 30 becomes 60 and 100,000 becomes 86,400.
     */
    private fun normalizeTimeout(value: Int): Int {
        return value.coerceIn(
            AutoStartLiveSettings.MIN_TIMEOUT_SECONDS,
            AutoStartLiveSettings.MAX_TIMEOUT_SECONDS
        )
    }
}
