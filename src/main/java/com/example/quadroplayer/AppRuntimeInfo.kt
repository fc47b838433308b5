/*
 * Immutable holder of device, package, version, platform and build values.
 */
package com.example.quadroplayer

data class AppRuntimeInfo(
    val deviceId: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val platform: String,
    val buildType: String,
)
