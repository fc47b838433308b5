/*
 * Holds process-wide subscription status as a singleton: updateFromHome normalizes raw fields into
 * plan, expiry, device limit, a feature set and a SubscriptionState. Feature checks read only the
 * feature set, while activity checks read rawState, so the two can disagree. Everything is plain
 * mutable properties with no synchronization.
 */
package com.example.quadroplayer

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object SubscriptionManager {
    private val enabledFeatures = mutableSetOf<String>()

    var state: SubscriptionState = SubscriptionState.EXPIRED
    var expiresAt: Long = 0L
    var currentPlanCode: String? = null
    var currentPlanTitle: String? = null
    var expiresAtIso: String? = null
    var maxDevices: Int = 1
    var rawState: String = "expired"

    fun updateFromHome(
        stateRaw: String,
        currentPlanCodeRaw: String?,
        featureCodes: Set<String>,
        currentPlanTitleRaw: String? = null,
        expiresAtIsoRaw: String? = null,
        maxDevicesRaw: Int? = null
    ) {
        // A blank or whitespace-only state falls back to "expired".
        rawState = stateRaw.trim().ifEmpty { "expired" }
        currentPlanCode = currentPlanCodeRaw?.trim()?.takeIf { it.isNotEmpty() }
        // Literal "null" text, in any case, is treated as absent, as is empty text.
        currentPlanTitle = currentPlanTitleRaw?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        expiresAtIso = expiresAtIsoRaw?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        expiresAt = parseIsoMillis(expiresAtIso)
        // A null argument keeps the previous limit, and values below 1 are raised to 1, so 0 gives
        // 1.
        maxDevices = (maxDevicesRaw ?: maxDevices).coerceAtLeast(1)

        enabledFeatures.clear()
        enabledFeatures.addAll(featureCodes)

        // These matches are case-sensitive; any other non-blank value that is not "expired" or
        // "device_limit_reached" becomes PREMIUM, so "premium" reaches else and maps to PREMIUM.
        state = when (rawState) {
            "trial" -> SubscriptionState.TRIAL
            "lite", "lite_m" -> SubscriptionState.LITE
            "device_limit_reached" -> SubscriptionState.DEVICE_LIMIT_REACHED
            "expired" -> SubscriptionState.EXPIRED
            else -> if (isSubscriptionActiveState(rawState)) SubscriptionState.PREMIUM else SubscriptionState.EXPIRED
        }
    }

    /**
     * Swaps only the features; state, plan, expiry and device limit stay as they were.
     */
    fun replaceFeatures(featureCodes: Set<String>) {
        enabledFeatures.clear()
        enabledFeatures.addAll(featureCodes)
    }

    fun hasFeature(code: String): Boolean = enabledFeatures.contains(code)
    /**
     * Returns a copy, so callers cannot change the internal set through it.
     */
    fun featureCodes(): Set<String> = enabledFeatures.toSet()

    val isSubscriptionActive: Boolean
        get() = isSubscriptionActiveState(rawState)

    val isActive: Boolean
        get() = isSubscriptionActive

    val isDeviceLimitReached: Boolean
        get() = rawState.equals("device_limit_reached", ignoreCase = true)

    /**
     * True if either feature is present, whatever the state is.
     */
    val isPremium: Boolean
        get() = hasFeature("vod") || hasFeature("uhd_4k")

    fun canUseVod(): Boolean = hasFeature("vod")
    fun canUseFavorites(): Boolean = hasFeature("favorites")
    fun canUse4k(): Boolean = hasFeature("uhd_4k")

    fun isSubscriptionActiveState(stateRaw: String): Boolean {
        val normalized = stateRaw.trim().lowercase()
        return normalized.isNotBlank() && normalized != "expired" && normalized != "device_limit_reached"
    }

    fun planTitle(): String {
        // A stored title is used only while the subscription is active; otherwise the title comes
        // from the plan code, or from rawState when no code is set.
        if (isSubscriptionActive && currentPlanTitle != null) return currentPlanTitle!!
        return when (currentPlanCode ?: rawState) {
            "trial" -> "Пробный период"
            "lite", "lite_m" -> "Комфорт"
            "premium", "prem_m" -> "Комфорт+"
            "prem_y" -> "Комфорт+ Год"
            "biz_m" -> "Бизнес"
            "device_limit_reached" -> "Превышен лимит устройств"
            else -> if (isSubscriptionActive) "Подписка активна" else "Подписка не активна"
        }
    }

    private fun parseIsoMillis(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        return runCatching {
            // Drops everything from the first dot and a trailing Z before parsing as UTC; any
            // parse failure yields 0.
            val normalized = value.substringBefore(".").removeSuffix("Z")
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            formatter.parse(normalized)?.time ?: 0L
        }.getOrDefault(0L)
    }
}
