/*
 * Holds a device's identifying details; type and platform default to "tv" and "android_tv".
 */
package com.example.quadroplayer

data class DeviceInfoPayload(
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val deviceBrand: String,
    val deviceType: String = "tv",
    val devicePlatform: String = "android_tv"
) {
}
