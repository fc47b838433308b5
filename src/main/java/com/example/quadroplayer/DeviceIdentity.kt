/*
 * Builds device identity strings: the id puts tv- before the Android ID, and the name avoids
 * repeating the maker.
 */
package com.example.quadroplayer

object DeviceIdentity {
    fun quadroDeviceId(androidId: String?): String {
        return "tv-$androidId"
    }

    fun readableDeviceName(manufacturer: String?, model: String?): String {
        val cleanManufacturer = manufacturer.orEmpty().trim()
        val cleanModel = model.orEmpty().trim()
        return when {
            cleanManufacturer.isBlank() -> cleanModel.ifBlank { "Android TV" }
            cleanModel.isBlank() -> cleanManufacturer
            // For example, Xiaomi with MiBox gives Xiaomi MiBox, but Xiaomi with xiaomi mibox
            // gives only xiaomi mibox.
            cleanModel.startsWith(cleanManufacturer, ignoreCase = true) -> cleanModel
            else -> "$cleanManufacturer $cleanModel"
        }
    }
}
