/*
 * Keeps one boolean flag in private shared preferences: isPaused reads it, while pause and resume
 * write it.
 */
package com.example.quadroplayer

import android.content.Context

object PlayerAdPlaybackPauseStore {
    private const val PREFS_NAME = "quadro_player_prefs"
    private const val KEY_AD_PLAYBACK_PAUSED_IN_MENU = "ad_playback_paused_in_menu"

    /**
     * When the key has never been written, the flag reads as false.
     */
    fun isPaused(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AD_PLAYBACK_PAUSED_IN_MENU, false)
    }

    fun pause(context: Context) = setPaused(context, true)

    fun resume(context: Context) = setPaused(context, false)

    private fun setPaused(
        context: Context,
        paused: Boolean
    ) {
        // apply() writes to disk in the background, but the in-memory value, and so isPaused,
        // updates immediately.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AD_PLAYBACK_PAUSED_IN_MENU, paused)
            .apply()
    }
}
