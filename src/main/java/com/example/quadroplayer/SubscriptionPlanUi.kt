/*
 * Immutable display model for one subscription plan, with prices as text and amountKop as a whole
 * number.
 */
package com.example.quadroplayer

data class SubscriptionPlanUi(
    val code: String,
    val title: String,
    val description: String,
    val priceShort: String,
    val priceFull: String,
    val badgeText: String?,
    val accentColor: Int?,
    val isRecommended: Boolean,
    val sortOrder: Int,
    val amountKop: Long,
    val maxDevices: Int
)
