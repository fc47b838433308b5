/*
 * Persists the shuffle flag and repeat mode in a private SharedPreferences file. save writes both
 * values through one editor, and load reads them back. Either call may come first, because load
 * falls back to defaults.
 */
package com.example.quadroplayer

import android.content.Context

/**
 * Keeps the playlist's shuffle flag and repeat mode (0 off, 1 all, 2 one) across launches.
 */
object PlaylistControlStateStore {
    private const val PREFERENCES_NAME = "playlist_control_state"
    private const val KEY_SHUFFLE_ENABLED = "shuffle_enabled"
    private const val KEY_REPEAT_MODE = "repeat_mode"

    data class State(
        val shuffleEnabled: Boolean,
        val repeatMode: Int,
    )

    fun load(context: Context): State {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        /**
         * Before any save, both keys are absent, so load returns shuffle off and repeat mode 0.
         */
        return State(
            shuffleEnabled = preferences.getBoolean(KEY_SHUFFLE_ENABLED, false),
            repeatMode = preferences.getInt(KEY_REPEAT_MODE, 0),
        )
    }

    fun save(context: Context, shuffleEnabled: Boolean, repeatMode: Int) {
        // apply returns at once and writes to disk in the background. The in-memory preferences
        // already hold the new values for a following load.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHUFFLE_ENABLED, shuffleEnabled)
            .putInt(KEY_REPEAT_MODE, repeatMode)
            .apply()
    }
}
