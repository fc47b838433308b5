/*
 * Fetches the playback URL for a catalog item by issuing a blocking GET and reading the
 * playback_url field from the JSON reply. The companion functions build the URL and parse the
 * reply, and each can be called on its own.
 */
package com.example.quadroplayer

import okhttp3.Call
import okhttp3.Request

import org.json.JSONObject

class VodPlaybackClient(
    private val apiBaseUrl: String,
    private val callFactory: Call.Factory,
) {
    fun requestPlaybackUrl(itemId: Long, deviceId: String): String {
        val request = Request.Builder()
            .url(buildPlaybackUrl(apiBaseUrl, itemId, deviceId))
            .get()
            .build()
        // execute blocks the calling thread, and use closes the response on every path, including
        // the throw.
        return callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            parsePlaybackUrl(response.body?.string().orEmpty())
        }
    }

    companion object {
        fun buildPlaybackUrl(apiBaseUrl: String, itemId: Long, deviceId: String): String =
            PlaylistControlEndpoints.itemPlayback(apiBaseUrl, itemId, deviceId)

        fun parsePlaybackUrl(body: String): String =
            JSONObject(body).optString("playback_url", "").trim().ifBlank {
                throw IllegalStateException("Empty playback_url")
            }
    }
}
