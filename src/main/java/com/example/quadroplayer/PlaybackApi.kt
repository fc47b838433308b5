/*
 * Calls two backend device endpoints with empty POST bodies, sending the device id and any code as
 * URL-encoded query parameters: one activates the device, the other fetches a playback token. Each
 * call runs synchronously on the caller's thread and reads the whole response body as text. A
 * non-2xx status becomes an ApiException carrying the status code and body. The token response is
 * turned into a PlaybackSession.
 */
package com.example.quadroplayer

import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PlaybackApi(
    private val baseUrl: String,
    private val client: OkHttpClient = DeviceHttpClient.create()
) {
    fun activate(code: String, deviceId: String): ActivateResult {
        val url = "$baseUrl/tv/activate?device_id=${URLEncoder.encode(deviceId, "UTF-8")}" +
            "&code=${URLEncoder.encode(code, "UTF-8")}"

        // OkHttp's post needs a body, so an empty one is sent; all the data travels in the query
        // string.
        val requestBody = ByteArray(0).toRequestBody()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException("activate failed: http=${response.code} body=$body")
            }

            // A blank 2xx body becomes an empty object, so status and plan both take the fallback
            // values below.
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            val status = json.optString("status", "activated")
            val plan = json.optString("plan", "trial")

            return ActivateResult(
                status = status,
                plan = plan
            )
        }
    }

    fun playbackToken(deviceId: String): PlaybackSession {
        val url = "$baseUrl/playback/token?device_id=${URLEncoder.encode(deviceId, "UTF-8")}"

        val requestBody = ByteArray(0).toRequestBody()
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException("playback/token failed: http=${response.code} body=$body")
            }

            // Unlike activate, every field is required here: a blank body or a missing key makes
            // JSONObject throw JSONException rather than ApiException.
            val json = JSONObject(body)
            return PlaybackSession(
                token = json.getString("token"),
                plan = json.getString("plan"),
                entitlementExpiresAt = json.getLong("entitlement_expires_at"),
                serverTime = json.getLong("server_time")
            )
        }
    }
}
