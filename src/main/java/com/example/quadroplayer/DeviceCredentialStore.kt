/*
 * Persists the device token in private SharedPreferences. The token comes either from a direct
 * save or from a JSON message whose type is device_auth, matched case-insensitively. Tokens
 * shorter than 32 characters after trimming are dropped without error.
 */
package com.example.quadroplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

object DeviceCredentialStore {
    private const val PREFERENCES_NAME = "quadro_device_auth"
    private const val TOKEN_KEY = "device_token"

    val token: String
        get() = preferences().getString(TOKEN_KEY, "")
            .orEmpty()
            .trim()

    fun saveToken(token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.length < 32) {
            return
        }
        preferences().edit { putString(TOKEN_KEY, normalizedToken) }
    }

    fun consumeProvisioningMessage(rawMessage: String): Boolean {
        // Malformed JSON throws inside runCatching and yields false; the early returns leave the
        // function directly because runCatching is inline.
        return runCatching {
            val root = JSONObject(rawMessage)
            if (!root.optString("type").equals("device_auth", ignoreCase = true)) {
                return false
            }
            val token = root.optString("token").trim()
            if (token.length < 32) {
                return false
            }
            saveToken(token)
            true
        }.getOrDefault(false)
    }

    private fun preferences(): SharedPreferences {
        return QuadroApplication.appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
