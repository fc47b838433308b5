/*
 * Holds the auto-start switch and the timeout in seconds. The min and max bounds are applied by
 * the settings store, not by this constructor.
 */
package com.example.quadroplayer

data class AutoStartLiveSettings(
    val enabled: Boolean = true,
    val timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS
) {
    companion object {
        const val DEFAULT_TIMEOUT_SECONDS = 600
        const val MIN_TIMEOUT_SECONDS = 60
        const val MAX_TIMEOUT_SECONDS = 86_400
    }
}
