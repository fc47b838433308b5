/*
 * Describes one toggle's on/off value and whether it is available, and derives the display label
 * and subtitle from these.
 */
package com.example.quadroplayer

data class PlayerFeatureState(
    val feature: PlayerFeatureToggle,
    val enabled: Boolean,
    val available: Boolean,
    val itemId: Long? = null,
    val reason: String? = null
) {
    val stateLabel: String
        get() = if (enabled) "ВКЛ" else "ВЫКЛ"

    val subtitle: String
        get() = when {
            // Availability is checked first: an unavailable feature shows its reason, or the
            // fallback text when the reason is null, even if enabled is true.
            !available -> reason ?: "Недоступно на данном тарифе"
            enabled -> feature.enabledSubtitle
            else -> feature.disabledSubtitle
        }
}
