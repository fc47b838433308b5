/*
 * Builds the URLs the player uses for device control and favorites by appending fixed paths and
 * query parameters to a base URL supplied by the caller. Every method URL-encodes deviceId, while
 * numeric ids and the limit are inserted as they are.
 */
package com.example.quadroplayer

import java.net.URLEncoder

object PlaylistControlEndpoints {
    private const val DEVICE_CONTROL_WS_PATH = "/ws/device-control"
    private const val FAVORITES_PATH = "/catalog/favorites"
    private const val FAVORITES_TOGGLE_PATH = "/catalog/favorites/toggle"

    fun deviceControlWebSocket(apiBaseUrl: String, deviceId: String): String {
        val wsBase =
            when {
                apiBaseUrl.startsWith("https://") -> apiBaseUrl.replaceFirst("https://", "wss://")
                apiBaseUrl.startsWith("http://") -> apiBaseUrl.replaceFirst("http://", "ws://")
                else -> apiBaseUrl
            }
        return "$wsBase$DEVICE_CONTROL_WS_PATH?device_id=${encode(deviceId)}&auth_version=1"
    }

    fun favorites(apiBaseUrl: String, deviceId: String, limit: Int): String =
        "$apiBaseUrl$FAVORITES_PATH?device_id=${encode(deviceId)}&limit=$limit"

    fun favoriteToggle(apiBaseUrl: String, deviceId: String, itemId: Long): String =
        "$apiBaseUrl$FAVORITES_TOGGLE_PATH?device_id=${encode(deviceId)}&item_id=$itemId"

    fun itemPlayback(apiBaseUrl: String, itemId: Long, deviceId: String): String =
        "$apiBaseUrl/catalog/items/$itemId/play?device_id=${encode(deviceId)}"

    /**
     * Uses form encoding, so a space in the device id becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
