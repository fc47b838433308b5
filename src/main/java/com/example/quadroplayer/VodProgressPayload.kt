/*
 * Holds the device, the item and the position and duration in seconds that VodProgressClient.save
 * sends.
 */
package com.example.quadroplayer

data class VodProgressPayload(
    val deviceId: String,
    val itemId: Long,
    val positionSec: Int,
    val durationSec: Int,
)
