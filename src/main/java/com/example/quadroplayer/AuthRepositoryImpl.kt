/*
 * Grants a session only on an exact PIN match by storing now plus the TTL, which defaults to
 * 43,200,000 ms or 12 hours. Authorization holds while the clock is before that time.
 */
package com.example.quadroplayer

class AuthRepositoryImpl(
    private val prefs: AuthPrefs,
    private val expectedPin: String,
    private val sessionTtlMs: Long = 43_200_000L
) {
    fun isAuthorized(): Boolean = System.currentTimeMillis() < prefs.authUntil

    fun authorizeWithPin(pin: String): AuthResult {
        if (pin == expectedPin) {
            prefs.authUntil = System.currentTimeMillis() + sessionTtlMs
            return AuthResult.Success
        }
        return AuthResult.Error
    }
}
