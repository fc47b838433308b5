/*
 * Runs between two loads of the overlay config. When the new config's weather informer has no
 * "payload" in its settings, the previous one had one, and both point to the same location, it
 * copies the old payload into the new item. It changes next in place and returns whether it did
 * so. Locations match when a signature built from city, coordinates rounded to four places, and
 * timezone is equal.
 */
package com.example.quadroplayer

import java.util.Locale
import org.json.JSONObject

internal object OverlayConfigRefreshGuard {
    // Carries the previous weather payload over when the new config has none and the location is unchanged.
    fun preservePreviousWeatherPayload(
        next: OverlayConfigResponse,
        previous: OverlayConfigResponse?
    ): Boolean {
        if (previous == null) {
            return false
        }

        // Only the first informer item whose informer_type is "weather" (case-insensitive) is
        // considered, in both configs.
        val nextWeather = findWeatherItem(next) ?: return false
        if (nextWeather.settings.optJSONObject("payload") != null) {
            return false
        }

        val previousWeather = findWeatherItem(previous) ?: return false
        val previousPayload = previousWeather.settings.optJSONObject("payload") ?: return false
        if (weatherLocationSignature(nextWeather) != weatherLocationSignature(previousWeather)) {
            return false
        }

        // Round-tripping through a string makes a deep copy, so next and previous do not share one
        // mutable payload.
        nextWeather.settings.put("payload", JSONObject(previousPayload.toString()))
        return true
    }

    private fun findWeatherItem(config: OverlayConfigResponse): OverlayItemDto? {
        return config.items.firstOrNull { item ->
            item.item_type.equals("informer", ignoreCase = true) &&
                item.settings.optString("informer_type", "").equals("weather", ignoreCase = true)
        }
    }

    private fun weatherLocationSignature(item: OverlayItemDto): String {
        val settings = item.settings
        // For example, city " Paris ", 48.85661, 2.35222 and "Europe/Paris" give
        // "paris|48.8566|2.3522|europe/paris". Case, surrounding spaces and tiny coordinate drift
        // therefore do not break the match.
        val cityLabel = settings.optString("city", "").trim().lowercase(Locale.ROOT)
        val latitude = normalizedNumber(settings, "latitude")
        val longitude = normalizedNumber(settings, "longitude")
        val timezone = settings.optString("timezone", "").trim().lowercase(Locale.ROOT)
        return listOf(cityLabel, latitude, longitude, timezone).joinToString("|")
    }

    private fun normalizedNumber(settings: JSONObject, key: String): String {
        if (!settings.has(key) || settings.isNull(key)) {
            return ""
        }
        // getDouble also accepts numeric strings. A non-numeric value throws and falls back to its
        // trimmed raw text. Locale.US keeps the decimal point a dot on every device.
        return runCatching { "%.4f".format(Locale.US, settings.getDouble(key)) }
            .getOrElse { settings.optString(key, "").trim() }
    }
}
