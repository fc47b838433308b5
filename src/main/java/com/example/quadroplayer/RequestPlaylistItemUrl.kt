/*
 * Passes the playlist item id to requestVodPlaybackUrl unchanged.
 */
package com.example.quadroplayer

internal suspend fun PlayerActivity.requestPlaylistItemUrl(itemId: Long, deviceId: String): String {
    return requestVodPlaybackUrl(itemId, deviceId)
}
