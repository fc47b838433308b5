/*
 * Creates a new PlaybackApi for API_BASE_URL on each call, then fetches a playback token.
 */
package com.example.quadroplayer

internal suspend fun PlayerActivity.requestLiveSession(deviceId: String): PlaybackSession {
    return PlaybackApi(API_BASE_URL).playbackToken(deviceId)
}
