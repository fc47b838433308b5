/*
 * Describes one overlay item: type, title, optional position preset, raw settings JSON, optional
 * asset.
 */
package com.example.quadroplayer

import org.json.JSONObject

data class OverlayItemDto(
    val id: Long,
    val item_type: String,
    val title: String,
    val position_preset: String?,
    val settings: JSONObject,
    val asset: OverlayAssetDto?
)
