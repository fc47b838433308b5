/*
 * Uses the caller's PlaybackApi, whereas requestLiveSession builds its own for each call.
 */
package com.example.quadroplayer

internal suspend fun requestPlaybackSession(api: PlaybackApi, deviceId: String): PlaybackSession {
    return api.playbackToken(deviceId)
}
