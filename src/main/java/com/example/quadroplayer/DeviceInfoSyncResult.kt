/*
 * Pairs a success flag with an integer response code.
 */
package com.example.quadroplayer

data class DeviceInfoSyncResult(
    val isSuccessful: Boolean,
    val responseCode: Int
) {
}
