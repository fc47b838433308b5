/*
 * Holds one loaded set of player feature states plus optional home and overlay data, and answers
 * lookups for each feature without ever returning null.
 */
package com.example.quadroplayer

data class PlayerFeatureSettingsSnapshot(
    val states: Map<PlayerFeatureToggle, PlayerFeatureState>,
    val homeState: HomeFeatureState?,
    val overlayConfig: OverlayConfigResponse?,
    val overlayState: OverlayStateResponse?
) {
    /**
     * A toggle missing from the map yields a state that is both disabled and unavailable, with the
     * same fallback reason text that PlayerFeatureState.subtitle uses.
     */
    fun state(feature: PlayerFeatureToggle): PlayerFeatureState {
        return states[feature] ?: PlayerFeatureState(
            feature = feature,
            enabled = false,
            available = false,
            itemId = null,
            reason = "Недоступно на данном тарифе"
        )
    }
}
