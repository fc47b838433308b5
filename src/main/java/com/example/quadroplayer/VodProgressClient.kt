/*
 * Saves a watch position for a catalog item by posting a JSON body built from VodProgressPayload
 * and returning the HTTP outcome as VodProgressSaveResult.
 */
package com.example.quadroplayer

import java.io.IOException

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class VodProgressClient(
    private val apiBaseUrl: String,
    private val callFactory: Call.Factory,
) {
    @Throws(IOException::class)
    fun save(payload: VodProgressPayload): VodProgressSaveResult {
        val body = buildJson(payload)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(buildProgressSaveUrl(apiBaseUrl))
            .post(body)
            .build()
        // An HTTP error status is returned in the result rather than thrown; only transport
        // failures surface, as IOException, and use closes the response.
        return callFactory.newCall(request).execute().use { response ->
            VodProgressSaveResult(isSuccessful = response.isSuccessful, responseCode = response.code)
        }
    }

    companion object {
        /**
         * Plain concatenation: a base ending in /api yields /api/catalog/progress/save, and a
         * trailing slash on the base gives a double slash.
         */
        fun buildProgressSaveUrl(apiBaseUrl: String): String = "$apiBaseUrl/catalog/progress/save"

        fun buildJson(payload: VodProgressPayload): JSONObject =
            JSONObject().apply {
                put("device_id", payload.deviceId)
                put("item_id", payload.itemId)
                put("position_sec", payload.positionSec)
                put("duration_sec", payload.durationSec)
            }
    }
}
