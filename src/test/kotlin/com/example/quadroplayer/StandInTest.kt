package com.example.quadroplayer

import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.QuadroStandIn

/**
 * Base of the tests that run the app against the stand-in backend: the API base points at it
 * before anything starts, and the device has a fixed ANDROID_ID.
 */
abstract class StandInTest {
    protected lateinit var backend: QuadroStandIn
    protected val deviceId = "tv-$ANDROID_ID"

    @Before
    fun startBackend() {
        backend = QuadroStandIn()
        API_BASE_URL = backend.baseUrl
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID,
            ANDROID_ID,
        )
    }

    @After
    fun stopBackend() {
        backend.close()
    }

    /** Runs the main looper until [condition] holds, letting the app's own threads work meanwhile. */
    protected fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Moves the app's clock on, running what was scheduled on the main looper meanwhile. */
    protected fun advance(millis: Long) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        const val ANDROID_ID = "robotv01"
    }
}
