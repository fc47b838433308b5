/*
 * Robolectric tests, on a TV-sized landscape configuration, of how the app talks to the backend:
 * the device token on home requests, device info sync and activation codes.
 */
package com.example.quadroplayer

import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BackendSettingTest : StandInTest() {

    @Test
    fun shellHomeGoesToTheApiBaseWithTheProvisionedDeviceToken() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first home request and the device socket both happen during start-up, before any
        // token exists.
        waitUntil { backend.requests("/home").isNotEmpty() && backend.openSocketCount(deviceId) > 0 }
        val status = activity.findViewById<TextView>(R.id.subscriptionStatus)
        waitUntil { status.text.toString() == "Подписка не активна" }
        // Until a token is provisioned, no home request carries the token header.
        assertTrue(backend.requests("/home").all { it.headers["X-Quadro-Device-Token"] == null })

        val token = "t".repeat(40)
        // The token arrives as a device_auth message pushed over the open socket, and
        // DeviceCredentialStore picks it up.
        backend.sendToDevice(JSONObject().put("type", "device_auth").put("token", token), deviceId)
        waitUntil { DeviceCredentialStore.token == token }
        // Counting first lets the check below wait for a request made after the forced refresh.
        val before = backend.requests("/home").size
        (activity.supportFragmentManager.fragments.first() as MainShellFragment).refreshShellStateNow()
        waitUntil { backend.requests("/home").size > before }
        assertEquals(token, backend.requests("/home").last().headers["X-Quadro-Device-Token"])
    }

    @Test
    fun deviceInfoSyncReachesTheBackend() {
        val payload = DeviceInfoPayload(deviceId, "Гостиная", "X1", "Acme", "tv", "android")
        val result = DeviceInfoClient(API_BASE_URL, DeviceHttpClient.create()).sync(payload)
        assertTrue(result.isSuccessful)
        assertEquals("Гостиная", JSONObject(backend.requests("/device/info").single().body).getString("device_name"))
    }

    @Test
    fun activateGivesThePlanOfAnIssuedCodeAndRefusesOthers() {
        val code = backend.issueActivationCode("prem_m")
        val api = PlaybackApi(API_BASE_URL)
        assertEquals(ActivateResult(status = "activated", plan = "prem_m"), api.activate(code, deviceId))
        // Codes are single-use: a second activation of the same code fails with an ApiException
        // whose message names HTTP 404.
        val refused = runCatching { api.activate(code, deviceId) }.exceptionOrNull()
        assertTrue(refused is ApiException && refused.message!!.contains("http=404"))
    }
}
