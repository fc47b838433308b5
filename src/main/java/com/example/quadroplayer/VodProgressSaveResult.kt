/*
 * Holds the outcome of a progress save: whether the status was 2xx, plus the status code.
 */
package com.example.quadroplayer

data class VodProgressSaveResult(
    val isSuccessful: Boolean,
    val responseCode: Int,
)
