/*
 * Reports device details by POSTing a JSON body to apiBaseUrl plus /device/info through the given
 * Call.Factory. The call is synchronous, so sync blocks its caller and throws IOException on
 * network failure. HTTP error codes do not throw; they come back as the success flag and status
 * code. The companion helpers are pure and build the URL and the snake_case JSON.
 */
package com.example.quadroplayer

import java.io.IOException
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DeviceInfoClient(
    private val apiBaseUrl: String,
    private val callFactory: Call.Factory,
) {
    @Throws(IOException::class)
    fun sync(payload: DeviceInfoPayload): DeviceInfoSyncResult {
        val request = Request.Builder()
            .url(buildDeviceInfoUrl(apiBaseUrl))
            .post(
                buildJson(payload).toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaType(),
                ),
            )
            .build()

        // use closes the response even though the block returns from inside it.
        callFactory.newCall(request).execute().use { response ->
            return DeviceInfoSyncResult(
                response.isSuccessful,
                response.code,
            )
        }
    }

    companion object {
        fun buildDeviceInfoUrl(apiBaseUrl: String): String {
            return "$apiBaseUrl/device/info"
        }

        fun buildJson(payload: DeviceInfoPayload): JSONObject {
            return JSONObject().apply {
                put("device_id", payload.deviceId)
                put("device_name", payload.deviceName)
                put("device_model", payload.deviceModel)
                put("device_brand", payload.deviceBrand)
                put("device_type", payload.deviceType)
                put("device_platform", payload.devicePlatform)
            }
        }
    }
}
