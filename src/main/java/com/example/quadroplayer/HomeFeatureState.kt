/*
 * Value holder for state text, plan code and title, expiry, device limit, feature codes.
 */
package com.example.quadroplayer

data class HomeFeatureState(
    val stateRaw: String,
    val currentPlanCode: String?,
    val currentPlanTitle: String?,
    val expiresAtIso: String?,
    val maxDevices: Int?,
    val featureCodes: Set<String>
)
