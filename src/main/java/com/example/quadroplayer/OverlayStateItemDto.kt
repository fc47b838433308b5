/*
 * Records whether an item exists, whether it is enabled, and its nullable id.
 */
package com.example.quadroplayer

data class OverlayStateItemDto(
    val exists: Boolean,
    val enabled: Boolean,
    val itemId: Long?
)
