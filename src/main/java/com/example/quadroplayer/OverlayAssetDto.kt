/*
 * Holds one overlay asset's metadata; the nullable fields may be absent.
 */
package com.example.quadroplayer

data class OverlayAssetDto(
    val id: Long,
    val asset_type: String,
    val public_url: String?,
    val mime_type: String?,
    val width: Int?,
    val height: Int?,
    val duration_sec: Int?
)
