/*
 * Holds the token, plan and two timestamps returned by the playback token call.
 */
package com.example.quadroplayer

data class PlaybackSession(
    val token: String,
    val plan: String,
    val entitlementExpiresAt: Long,
    val serverTime: Long
)
