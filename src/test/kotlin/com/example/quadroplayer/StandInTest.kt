/*
 * Gives each test a fresh backend, a fixed device, a network that reports online, and helpers to
 * launch, navigate and wait. Before every test it starts a new backend and points API_BASE_URL at
 * it. It also resets SubscriptionManager, sets ANDROID_ID and marks the active network as
 * validated. After every test it closes the backend. The wait helpers mix main-looper idling with
 * real sleeps, so the app's own threads can do their network work. waitAdvancing also moves the
 * looper clock for timer-driven steps.
 */
package com.example.quadroplayer

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Before
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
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
        // Runs in @Before, ahead of any activity, so every request of the test goes to this
        // backend.
        API_BASE_URL = backend.baseUrl
        // Objects outlive a test in Robolectric's sandbox: start each one signed out and unpaid.
        SubscriptionManager.updateFromHome("expired", null, emptySet(), maxDevicesRaw = 1)
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID,
            ANDROID_ID,
        )
        // The host's network is up: internet reachable and validated.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The same capabilities object is used to mark the network offline and online again in the
        // network test.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    @After
    fun stopBackend() {
        backend.close()
    }

    /** Starts the app from its launcher activity and waits for the shell's first /home. */
    protected fun launchMain(): MainActivity {
        // windowFocusChanged(true) gives the window focus, so focus requests act as they would on
        // a device.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        // Robolectric keeps Activity.getCurrentFocus apart from the views' focus; follow it here.
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
            shadowOf(activity).setCurrentFocus(focused)
        }
        // The shell and Home both ask for /home at start; wait until their answers are in and
        // no further one is on its way, so a late answer cannot undo what a test does next.
        var seen = -1
        waitUntil {
            val now = backend.requests("/home").size
            val settled = now >= 2 && now == seen
            seen = now
            Thread.sleep(150)
            settled
        }
        // A final idle runs whatever the last answer posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * The cast fails if the container holds anything other than the shell.
     */
    protected fun shell(activity: MainActivity): MainShellFragment =
        activity.supportFragmentManager.findFragmentById(R.id.container) as MainShellFragment

    /** The shell page on screen. */
    protected fun visiblePage(activity: MainActivity): Fragment? =
        shell(activity).childFragmentManager.fragments.firstOrNull { it.isVisible }

    /** Opens a page as a remote does: focus on the menu item, then OK. */
    protected fun pressMenu(activity: MainActivity, menuId: Int) {
        val item = activity.findViewById<android.view.View>(menuId)
        item.requestFocus()
        item.performClick()
        // getValue throws for a menu id that is not in the map, so only these six items can be
        // pressed.
        val page = mapOf(
            R.id.menuHome to ShellPage.HOME, R.id.menuCatalog to ShellPage.CATALOG, R.id.menuFavorites to ShellPage.FAVORITES,
            R.id.menuSubscriptions to ShellPage.SUBSCRIPTIONS, R.id.menuProfile to ShellPage.PROFILE, R.id.menuSettings to ShellPage.SETTINGS,
        ).getValue(menuId)
        // Returns once the page fragment with that ShellPage tag is visible.
        waitUntil { shell(activity).childFragmentManager.findFragmentByTag(page.name)?.isVisible == true }
    }

    /** Signs this device in at the stand-in, with [plan] set when given. */
    protected fun signIn(plan: String? = null) {
        // Adds this device to the backend's authorized list. Without a plan the account is signed
        // in but unpaid.
        backend.authorizeDevice(deviceId)
        if (plan != null) backend.setPlan(plan)
    }

    /** Runs the main looper until [condition] holds, letting the app's own threads work meanwhile. */
    protected fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        // The deadline uses wall-clock time, not the looper's clock, which idle does not move.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException with the timeout in its message when time runs out.
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Like [waitUntil], moving the clock on by [stepMs] each round, for work that waits on timers.
     * After the last round the clock stays and the app's own threads get the time [waitUntil] gives.
     */
    protected fun waitAdvancing(stepMs: Long = 1_000, rounds: Int = 30, condition: () -> Boolean) {
        // With the defaults, 30 rounds move the looper clock by 30 s in total before falling back
        // to waitUntil's 5 s of wall-clock time.
        repeat(rounds) {
            advance(stepMs)
            // The short real sleep lets background threads answer before the main looper runs
            // their callbacks.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
        }
        waitUntil(condition = condition)
    }

    /** Moves the app's clock on, running what was scheduled on the main looper meanwhile. */
    protected fun advance(millis: Long) {
        // Moves the paused main looper's clock by millis and runs every task that falls due on the
        // way.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        /**
         * It makes deviceId "tv-robotv01".
         */
        const val ANDROID_ID = "robotv01"
    }
}
