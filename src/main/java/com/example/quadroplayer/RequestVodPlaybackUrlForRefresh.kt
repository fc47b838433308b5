/*
 * Requests the URL again for the item in the activity's current vodItemId.
 */
package com.example.quadroplayer

internal suspend fun PlayerActivity.requestVodPlaybackUrlForRefresh(deviceId: String): String {
    return requestVodPlaybackUrl(itemId = vodItemId, deviceId = deviceId)
}
