/*
 * Persists one expiry timestamp in SharedPreferences. A missing key reads as 0, which means
 * already expired, and clear wipes the whole preferences file.
 */
package com.example.quadroplayer

import android.content.SharedPreferences

class AuthPrefs(private val sp: SharedPreferences) {
    private companion object { const val KEY_AUTH_UNTIL = "auth_until" }

    var authUntil: Long
        get() = sp.getLong(KEY_AUTH_UNTIL, 0L)
        set(value) { sp.edit().putLong(KEY_AUTH_UNTIL, value).apply() }

    fun clear() { sp.edit().clear().apply() }
}
