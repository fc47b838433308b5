/*
 * Builds a per-device snapshot of player feature toggles by combining the `/home` response (plan
 * and enabled feature codes) with overlay config and overlay state fetched through a lazily
 * created OverlayConfigClient. A failed fetch becomes null rather than aborting the snapshot. 4K
 * availability comes from feature codes, SubscriptionManager or a plan allowlist, and overlay
 * availability comes from the config's features map or SubscriptionManager. The same client
 * forwards overlay toggling, weather city search and informer saving. It rebuilds a
 * WeatherInformerConfig from a loaded snapshot, using the same defaults that
 * defaultWeatherInformerConfig returns.
 */
package com.example.quadroplayer

import java.net.URLEncoder
import java.util.Locale
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class PlayerFeatureSettingsClient(
    private val apiBaseUrl: String,
    private val callFactory: Call.Factory
) {
    /**
     * Created on first use and shares this client's base URL and call factory, so home and overlay
     * requests go through the same transport.
     */
    private val overlayClient by lazy {
        OverlayConfigClient(
            apiBaseUrl = apiBaseUrl,
            callFactory = callFactory
        )
    }

    fun loadSnapshot(
        deviceId: String,
        currentPlanState: String?,
        stream4kEnabled: Boolean
    ): PlayerFeatureSettingsSnapshot {
        // Each fetch is wrapped in runCatching, so a network error or a JSONException yields null
        // for that part while the other parts are still used.
        val homeState = runCatching { loadHomeFeatureState(deviceId) }.getOrNull()
        val overlayConfig = runCatching { overlayClient.load(deviceId) }.getOrNull()
        val overlayState = runCatching { overlayClient.loadState(deviceId) }.getOrNull()
        // Plan priority is current_plan_code, then state, then the caller's value. Because
        // stateRaw falls back to "expired", a loaded home response with neither field resolves to
        // "expired" and currentPlanState is ignored. The caller's value is used only when home
        // failed.
        val resolvedPlanState = homeState?.currentPlanCode ?: homeState?.stateRaw ?: currentPlanState
        // Without a home response the set is empty, so 4K depends only on SubscriptionManager or
        // the plan allowlist.
        val resolvedFeatureCodes = homeState?.featureCodes.orEmpty()
        val stream4kAvailable = canUse4k(
            planState = resolvedPlanState,
            featureCodes = resolvedFeatureCodes
        )
        // The linked map keeps insertion order: 4K first, then overlay features in enum
        // declaration order.
        val features = linkedMapOf<PlayerFeatureToggle, PlayerFeatureState>()
        // The user's 4K preference only counts when the plan allows it. The lock reason is set
        // only when 4K is unavailable.
        features[PlayerFeatureToggle.STREAM_4K] = PlayerFeatureState(
            feature = PlayerFeatureToggle.STREAM_4K,
            enabled = stream4kAvailable && stream4kEnabled,
            available = stream4kAvailable,
            reason = if (stream4kAvailable) null else TARIFF_LOCK_TEXT
        )
        PlayerFeatureToggle.entries
            .filter { it.isOverlay }
            .forEach { feature ->
                features[feature] = buildOverlayFeatureState(
                    feature = feature,
                    overlayConfig = overlayConfig,
                    overlayState = overlayState
                )
            }
        return PlayerFeatureSettingsSnapshot(
            states = features,
            homeState = homeState,
            overlayConfig = overlayConfig,
            overlayState = overlayState
        )
    }

    fun setOverlayEnabled(
        deviceId: String,
        currentState: PlayerFeatureState,
        enabled: Boolean
    ): OverlayItemToggleResult {
        // A feature with no overlay item type returns a failed result carrying the current item
        // id, and no request is sent.
        val overlayItemType = currentState.feature.overlayItemType
            ?: return OverlayItemToggleResult(false, 0, currentState.itemId)
        return overlayClient.setItemEnabled(
            deviceId = deviceId,
            itemId = currentState.itemId,
            itemType = overlayItemType,
            enabled = enabled
        )
    }

    fun searchWeatherCities(
        deviceId: String,
        query: String,
        limit: Int = 30
    ): List<WeatherCityOption> {
        return overlayClient.searchWeatherCities(
            deviceId = deviceId,
            query = query,
            limit = limit
        )
    }

    fun setWeatherInformer(
        deviceId: String,
        config: WeatherInformerConfig
    ): Boolean {
        return overlayClient.setWeatherInformer(
            deviceId = deviceId,
            config = config
        )
    }

    fun findWeatherInformerConfig(snapshot: PlayerFeatureSettingsSnapshot): WeatherInformerConfig? {
        val overlayConfig = snapshot.overlayConfig ?: return null
        // Takes the first item whose type is "informer", ignoring case. An item with no
        // informer_type counts as a weather informer.
        val informerItem = overlayConfig.items
            ?.firstOrNull { item ->
                item.item_type.equals("informer", ignoreCase = true) &&
                    item.settings.optString("informer_type", "weather")
                        .equals("weather", ignoreCase = true)
            } ?: return null
        val settings = informerItem.settings
        val weatherFeature = snapshot.state(PlayerFeatureToggle.WEATHER)
        // Missing settings fall back to the values in defaultWeatherInformerConfig. Timezone,
        // colours and style also replace blank strings, while tempPrefix may stay empty. isEnabled
        // comes from the snapshot's weather state, not from the settings.
        return WeatherInformerConfig(
            city = settings.optString("city", "").trim().takeIf { it.isNotEmpty() },
            latitude = settings.optDoubleOrDefault("latitude", 55.751244),
            longitude = settings.optDoubleOrDefault("longitude", 37.618423),
            timezone = settings.optString("timezone", "Europe/Moscow").ifBlank { "Europe/Moscow" },
            widthDp = settings.optInt("width_dp", 180),
            renderPosition = settings
                .optString("render_position")
                .trim()
                .takeIf { it.isNotEmpty() }
                ?: informerItem.position_preset
                ?: "bottom_left",
            marginLeftDp = settings.optInt("margin_left_dp", 24),
            marginRightDp = settings.optInt("margin_right_dp", 24),
            marginTopDp = settings.optInt("margin_top_dp", 24),
            marginBottomDp = settings.optInt("margin_bottom_dp", 200),
            cornerRadiusDp = settings.optInt("corner_radius_dp", 8),
            background = settings.optString("background", "#11000000").ifBlank { "#11000000" },
            textColor = settings.optString("text_color", "#FFFFFFFF").ifBlank { "#FFFFFFFF" },
            accentColor = settings.optString("accent_color", "#7FDBFF").ifBlank { "#7FDBFF" },
            showCity = settings.optBoolean("show_city", false),
            showConditionIcon = settings.optBoolean("show_condition_icon", true),
            showConditionText = settings.optBoolean("show_condition_text", false),
            tempPrefix = settings.optString("temp_prefix", ""),
            showWind = settings.optBoolean("show_wind", true),
            showUpdatedAt = settings.optBoolean("show_updated_at", true),
            style = settings.optString("style", "compact").ifBlank { "compact" },
            isEnabled = weatherFeature.available && weatherFeature.enabled
        )
    }

    fun defaultWeatherInformerConfig(enabled: Boolean): WeatherInformerConfig {
        return WeatherInformerConfig(
            city = null,
            latitude = 55.751244,
            longitude = 37.618423,
            timezone = "Europe/Moscow",
            widthDp = 180,
            renderPosition = "bottom_left",
            marginLeftDp = 24,
            marginRightDp = 24,
            marginTopDp = 24,
            marginBottomDp = 200,
            cornerRadiusDp = 8,
            background = "#11000000",
            textColor = "#FFFFFFFF",
            accentColor = "#7FDBFF",
            showCity = false,
            showConditionIcon = true,
            showConditionText = false,
            tempPrefix = "",
            showWind = true,
            showUpdatedAt = true,
            style = "compact",
            isEnabled = enabled
        )
    }

    /**
     * Performs a blocking GET. A non-success status or a blank body returns null, and malformed
     * JSON throws from the JSONObject constructor.
     */
    fun loadHomeFeatureState(deviceId: String): HomeFeatureState? {
        val request = Request.Builder()
            .url(buildHomeUrl(apiBaseUrl, deviceId))
            .get()
            .build()
        // use closes the response on every return path, including the early nulls.
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val raw = response.body?.string().orEmpty()
            if (raw.isBlank()) return null
            val root = JSONObject(raw)
            return HomeFeatureState(
                stateRaw = root.optString("state", "expired").ifBlank { "expired" },
                currentPlanCode = root.optString("current_plan_code", "").trim().takeIf { it.isNotEmpty() },
                currentPlanTitle = root.optString("current_plan_title", "").trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) },
                expiresAtIso = root.optString("expires_at", "").trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) },
                maxDevices = root.optInt("max_devices").takeIf { it > 0 },
                featureCodes = parseEnabledFeatureCodes(root.optJSONArray("features"))
            )
        }
    }

    /**
     * Availability holds when the feature needs no code. Otherwise the config's features map
     * decides, and SubscriptionManager is used only when config or its features map is null. If
     * available, enabled follows an existing item state; otherwise it is true only when the config
     * contains an item of that type. Example: available, no state entry, config has a matching
     * item, so enabled is true.
     */
    private fun buildOverlayFeatureState(
        feature: PlayerFeatureToggle,
        overlayConfig: OverlayConfigResponse?,
        overlayState: OverlayStateResponse?
    ): PlayerFeatureState {
        val overlayItemType = feature.overlayItemType.orEmpty()
        val itemState = overlayState?.items?.get(overlayItemType)
        val hasConfiguredItem = overlayConfig?.items
            ?.any { item -> item.item_type.equals(overlayItemType, ignoreCase = true) } == true
        val availableByFeature = feature.requiredFeatureCode
            ?.let { code -> overlayConfig?.features?.optBoolean(code, false) ?: SubscriptionManager.hasFeature(code) }
            ?: true
        val enabled = if (!availableByFeature) {
            false
        } else {
            itemState?.takeIf { it.exists }?.enabled ?: hasConfiguredItem
        }
        return PlayerFeatureState(
            feature = feature,
            enabled = enabled,
            available = availableByFeature,
            itemId = itemState?.itemId,
            reason = if (availableByFeature) null else TARIFF_LOCK_TEXT
        )
    }

    /**
     * The uhd_4k feature code or SubscriptionManager grants 4K directly. Otherwise the plan must
     * match the allowlist.
     */
    private fun canUse4k(planState: String?, featureCodes: Set<String>): Boolean {
        if (featureCodes.contains("uhd_4k") || SubscriptionManager.canUse4k()) {
            return true
        }
        val normalizedPlanState = planState?.trim()?.lowercase(Locale.ROOT)
        // Comparison uses the trimmed, lower-cased plan, so " Premium " matches "premium". A null
        // plan never matches.
        return normalizedPlanState in setOf("business", "prem_m", "prem_y", "premium", "biz_m")
    }

    // A missing or non-numeric value yields NaN, which falls back to the default.
    private fun JSONObject.optDoubleOrDefault(name: String, defaultValue: Double): Double {
        val value = optDouble(name, Double.NaN)
        return if (!value.isNaN()) value else defaultValue
    }

    companion object {
        /**
         * Shown as the reason on any feature locked by the tariff.
         */
        const val TARIFF_LOCK_TEXT = "Недоступно на данном тарифе"

        /**
         * A fixed display order of the five toggles, kept apart from the order of the snapshot
         * map.
         */
        val ORDER: List<PlayerFeatureToggle> = listOf(
            PlayerFeatureToggle.STREAM_4K,
            PlayerFeatureToggle.LOGO,
            PlayerFeatureToggle.TICKER,
            PlayerFeatureToggle.CLOCK,
            PlayerFeatureToggle.WEATHER
        )

        fun buildHomeUrl(apiBaseUrl: String, deviceId: String): String {
            // The device id is form-encoded in UTF-8, so a space becomes "+". The base URL is used
            // as given.
            return "$apiBaseUrl/home?device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
        }

        /**
         * Null input gives an empty set. Non-object entries are skipped, and a code is kept only
         * when enabled is true and the trimmed code is non-empty. Duplicates collapse and
         * first-seen order is kept.
         */
        fun parseEnabledFeatureCodes(features: JSONArray?): Set<String> {
            val result = linkedSetOf<String>()
            if (features == null) return result
            for (index in 0 until features.length()) {
                val entry = features.optJSONObject(index) ?: continue
                val code = entry.optString("code", "").trim()
                if (entry.optBoolean("enabled", false) && code.isNotEmpty()) {
                    result += code
                }
            }
            return result
        }
    }
}
