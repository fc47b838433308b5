/*
 * Holds one profile's id, title, raw feature JSON and overlay items.
 */
package com.example.quadroplayer

import org.json.JSONObject

data class OverlayConfigResponse(
    val profileId: Long,
    val profileTitle: String,
    val features: JSONObject,
    val items: List<OverlayItemDto>
)
