/*
 * Entry point that delegates to PlaylistControlEndpoints for the device-control WebSocket URL.
 */
package com.example.quadroplayer

object DeviceControlUrlBuilder {
    fun buildWebSocketUrl(apiBaseUrl: String, deviceId: String): String {
        return PlaylistControlEndpoints.deviceControlWebSocket(apiBaseUrl, deviceId)
    }
}
