/*
 * Wraps the overlay API's HTTP endpoints under apiBaseUrl: each method builds an OkHttp request
 * from the companion object's URL and JSON builders, runs it synchronously through the injected
 * Call.Factory, and maps the response to a result. The two reads return null on a non-2xx status
 * or a blank body, and otherwise pass the decoded JSON to OverlayConfigParser. The city search
 * throws on a failed status instead. The item toggle and weather write report success in their
 * return value. Every call blocks the calling thread, and IOException from execute or
 * JSONException from a malformed body reaches the caller unless a method catches it.
 */
package com.example.quadroplayer

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state beyond the base URL and the factory, so one instance can serve repeated calls.
 * apiBaseUrl is joined to each path as-is, so a trailing slash on it yields a double slash in
 * every URL.
 */
class OverlayConfigClient(
    private val apiBaseUrl: String,
    private val callFactory: Call.Factory
) {
    /**
     * Returns null for a non-success status or a blank body. A body that is not a JSON object is
     * not caught, so the JSONObject constructor throws to the caller.
     */
    fun load(deviceId: String): OverlayConfigResponse? {
        val request = Request.Builder()
            .url(buildOverlayConfigUrl(apiBaseUrl, deviceId))
            .get()
            .build()

        // use closes the response and its body on every exit, including the early returns inside
        // the block.
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return null
            }

            // A missing body becomes an empty string here, which the blank check below then turns
            // into null.
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) {
                return null
            }

            return OverlayConfigParser.parse(JSONObject(body))
        }
    }

    /**
     * Follows the same steps as load, but against the state endpoint and with parseState.
     */
    fun loadState(deviceId: String): OverlayStateResponse? {
        val request = Request.Builder()
            .url(buildOverlayStateUrl(apiBaseUrl, deviceId))
            .get()
            .build()

        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return null
            }

            val body = response.body?.string().orEmpty()
            if (body.isBlank()) {
                return null
            }

            return OverlayConfigParser.parseState(JSONObject(body))
        }
    }

    /**
     * A positive itemId sends PATCH to that item, while null, zero or a negative id sends POST to
     * the collection. For example, 42 gives PATCH …/client/overlay/items/42, and 0 gives POST
     * …/client/overlay/items.
     */
    fun setItemEnabled(
        deviceId: String,
        itemId: Long?,
        itemType: String,
        enabled: Boolean
    ): OverlayItemToggleResult {
        val jsonBody = buildItemToggleJson(deviceId, itemType, enabled).toString()
        // Existing items are patched, new ones are created.
        val request = if (itemId != null && itemId > 0L) {
            Request.Builder()
                .url(buildOverlayItemUrl(apiBaseUrl, itemId))
                .patch(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } else {
            Request.Builder()
                .url(buildOverlayItemsUrl(apiBaseUrl))
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        }

        callFactory.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // On failure the body is read but ignored, and the caller's itemId is echoed back with
            // success false and the HTTP code.
            if (!response.isSuccessful) {
                return OverlayItemToggleResult(
                    false,
                    response.code,
                    itemId = itemId
                )
            }

            // The id is taken from the response's "id" field, or else from the passed itemId or 0.
            // A body that is not JSON, such as an empty one, makes the JSONObject constructor
            // throw, and runCatching falls back to the same value.
            val parsedItemId = runCatching { JSONObject(body).optLong("id", itemId ?: 0L) }
                .getOrDefault(itemId ?: 0L)
            // takeIf turns 0 or a negative id into null. For example, a POST answered with
            // {"id":17} gives 17, while a POST answered with an empty body gives null.
            return OverlayItemToggleResult(
                true,
                response.code,
                itemId = parsedItemId.takeIf { it > 0L }
            )
        }
    }

    /**
     * Unlike load, a failed status throws IOException here rather than returning a sentinel. A
     * blank body gives an empty list.
     */
    fun searchWeatherCities(
        deviceId: String,
        query: String,
        limit: Int = 30
    ): List<WeatherCityOption> {
        val request = Request.Builder()
            .url(buildWeatherCitySearchUrl(apiBaseUrl, deviceId, query, limit))
            .get()
            .build()

        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Weather city search failed: ${response.code}")
            }
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) {
                return emptyList()
            }
            val root = JSONObject(body)
            // A missing "items" array yields an empty list, and entries that are not objects are
            // skipped below.
            val items = root.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    // Missing string fields become "" and missing coordinates become NaN through
                    // org.json's defaults. The timezone alone falls back to "auto".
                    add(
                        WeatherCityOption(
                            id = item.optString("id"),
                            name = item.optString("name"),
                            region = item.optString("region"),
                            country = item.optString("country"),
                            latitude = item.optDouble("latitude"),
                            longitude = item.optDouble("longitude"),
                            timezone = item.optString("timezone", "auto"),
                            label = item.optString("label")
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns true only for a 2xx status. The response body is never read.
     */
    fun setWeatherInformer(
        deviceId: String,
        config: WeatherInformerConfig
    ): Boolean {
        val jsonBody = buildWeatherInformerJson(deviceId, config).toString()
        val request = Request.Builder()
            .url(buildWeatherInformerSetUrl(apiBaseUrl))
            .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        callFactory.newCall(request).execute().use { response ->
            return response.isSuccessful
        }
    }

    companion object {
        /**
         * URLEncoder applies form encoding, so a space in deviceId becomes "+".
         */
        fun buildOverlayConfigUrl(apiBaseUrl: String, deviceId: String): String {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            return "$apiBaseUrl/client/overlay-config?device_id=$encodedDeviceId"
        }

        fun buildOverlayStateUrl(apiBaseUrl: String, deviceId: String): String {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            return "$apiBaseUrl/client/overlay/state?device_id=$encodedDeviceId"
        }

        fun buildOverlayItemsUrl(apiBaseUrl: String): String {
            return "$apiBaseUrl/client/overlay/items"
        }

        /**
         * itemId is a Long, so it is placed in the path without encoding.
         */
        fun buildOverlayItemUrl(apiBaseUrl: String, itemId: Long): String {
            return "$apiBaseUrl/client/overlay/items/$itemId"
        }

        fun buildWeatherCitySearchUrl(
            apiBaseUrl: String,
            deviceId: String,
            query: String,
            limit: Int
        ): String {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            // Clamps the limit: 0 becomes 1, 100 becomes 60, and the default of 30 is unchanged.
            val safeLimit = limit.coerceIn(1, 60)
            return "$apiBaseUrl/client/overlay/weather/cities?device_id=$encodedDeviceId&q=$encodedQuery&limit=$safeLimit"
        }

        fun buildWeatherInformerSetUrl(apiBaseUrl: String): String {
            return "$apiBaseUrl/client/overlay/informer/weather/set"
        }

        /**
         * The body carries no item id. For PATCH the id travels only in the URL.
         */
        fun buildItemToggleJson(deviceId: String, itemType: String, enabled: Boolean): JSONObject {
            return JSONObject().apply {
                put("device_id", deviceId)
                put("item_type", itemType)
                put("is_enabled", enabled)
            }
        }

        /**
         * Copies each config field under its snake_case key. org.json's put removes a key when
         * given null, so any null field is absent from the body.
         */
        fun buildWeatherInformerJson(deviceId: String, config: WeatherInformerConfig): JSONObject {
            return JSONObject().apply {
                put("device_id", deviceId)
                put("city", config.cityOrDefault())
                put("latitude", config.latitude)
                put("longitude", config.longitude)
                put("timezone", config.timezone)
                put("width_dp", config.widthDp)
                put("render_position", config.renderPosition)
                put("margin_left_dp", config.marginLeftDp)
                put("margin_right_dp", config.marginRightDp)
                put("margin_top_dp", config.marginTopDp)
                put("margin_bottom_dp", config.marginBottomDp)
                put("corner_radius_dp", config.cornerRadiusDp)
                put("background", config.background)
                put("text_color", config.textColor)
                put("accent_color", config.accentColor)
                put("show_city", config.showCity)
                put("show_condition_icon", config.showConditionIcon)
                put("show_condition_text", config.showConditionText)
                put("temp_prefix", config.tempPrefix)
                put("show_wind", config.showWind)
                put("show_updated_at", config.showUpdatedAt)
                put("style", config.style)
                put("is_enabled", config.isEnabled)
            }
        }
    }
}
