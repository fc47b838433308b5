/*
 * Pairs a profile's id and title with item states looked up by string key.
 */
package com.example.quadroplayer

data class OverlayStateResponse(
    val profileId: Long,
    val profileTitle: String,
    val items: Map<String, OverlayStateItemDto>
)
