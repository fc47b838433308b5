/*
 * Bundles a success flag, an integer response code and a nullable item id.
 */
package com.example.quadroplayer

data class OverlayItemToggleResult(
    val isSuccessful: Boolean,
    val responseCode: Int,
    val itemId: Long?
)
