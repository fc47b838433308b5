/*
 * Hosts the main shell fragment and ties app-wide services to the activity lifecycle. Each
 * creation bumps a UI session counter in shared preferences. The remote-control, auto-start and
 * network monitors start in onStart and stop in onStop. Network callbacks are debounced through a
 * main-looper handler into one check, which shows a blocking dialog while offline and refreshes
 * the shell pages once the connection returns. The Back key is tracked by hand so a short press
 * navigates back and a long press asks to exit.
 */
package com.example.quadroplayer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Set by a long Back press so that the key-up which follows is swallowed instead of also
     * navigating back.
     */
    private var backLongPressHandled = false
    private lateinit var appUpdateCoordinator: AppUpdateCoordinator
    private lateinit var autoStartLiveController: AutoStartLiveController
    /**
     * Only a good check that follows a failed one dismisses the dialog and refreshes pages, so a
     * start that is online from the first check does no refresh.
     */
    private var networkWasUnavailable = false
    private var networkStatusDialog: AlertDialog? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Prevents a second registration if onStart runs again, and stops unregistering a callback
     * that was never registered.
     */
    private var networkCallbackRegistered = false
    /**
     * Bound to the main looper so checks that network callbacks schedule run on the UI thread,
     * where the dialog and fragments can be touched.
     */
    private val networkHandler = Handler(Looper.getMainLooper())
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var playlistRemoteControlCoordinator: PlaylistRemoteControlCoordinator

    companion object {
        private const val PREFS_NAME = "quadro_player_prefs"
        private const val KEY_APP_UI_SESSION_ID = "app_ui_session_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SoundManager.init(this)
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The counter grows on every onCreate, including recreation: with no stored value it
        // becomes 0 + 1 = 1, then 2, and so on.
        val nextSessionId = prefs.getLong(KEY_APP_UI_SESSION_ID, 0L) + 1L
        prefs.edit().putLong(KEY_APP_UI_SESSION_ID, nextSessionId).apply()

        setContentView(R.layout.activity_main)
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        appUpdateCoordinator = AppUpdateCoordinator(this)
        // When the countdown ends, live playback opens only with an active subscription; otherwise
        // the countdown restarts to try again.
        autoStartLiveController = AutoStartLiveController(this) {
            if (SubscriptionManager.isActive) {
                openLivePlayback(source = "autostart")
            } else {
                autoStartLiveController.restartCountdown()
            }
        }
        // Settings received by the remote-control coordinator are passed straight to the
        // auto-start controller.
        playlistRemoteControlCoordinator = PlaylistRemoteControlCoordinator(this, API_BASE_URL) { settings ->
            autoStartLiveController.updateSettings(settings)
        }

        // On recreation the fragment manager restores the existing shell fragment, so it is added
        // only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, MainShellFragment())
                .commit()
        }

        // Posted so the update coordinator starts in a later main-thread message, after onCreate
        // returns.
        window.decorView.post {
            appUpdateCoordinator.start()
        }
    }

    override fun onStart() {
        super.onStart()
        registerNetworkMonitor()
        // Ad playback is paused while this screen is shown; openLivePlayback resumes it before
        // starting the player.
        PlayerAdPlaybackPauseStore.pause(this)
        autoStartLiveController.start()
        playlistRemoteControlCoordinator.start()
    }

    override fun onStop() {
        unregisterNetworkMonitor()
        playlistRemoteControlCoordinator.stop()
        autoStartLiveController.stop()
        super.onStop()
    }

    override fun onDestroy() {
        networkStatusDialog?.dismiss()
        networkStatusDialog = null
        playlistRemoteControlCoordinator.shutdown()
        super.onDestroy()
    }

    private fun registerNetworkMonitor() {
        if (networkCallbackRegistered) return
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleNetworkStateCheck()
            }

            override fun onLost(network: Network) {
                scheduleNetworkStateCheck()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                scheduleNetworkStateCheck()
            }
        }
        // All three callbacks lead to the same debounced check, which then reads the state afresh.
        connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        networkCallbackRegistered = true
        // Checks at once, because with no network at registration no callback may fire to report
        // the offline state.
        scheduleNetworkStateCheck(delayMs = 0L)
    }

    private fun unregisterNetworkMonitor() {
        if (!networkCallbackRegistered) return
        networkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
        }
        networkCallback = null
        networkCallbackRegistered = false
        // Drops any pending check so none runs while the activity is stopped.
        networkHandler.removeCallbacksAndMessages(null)
    }

    private fun scheduleNetworkStateCheck(delayMs: Long = 500L) {
        // Clearing pending messages first debounces bursts: callbacks at 0, 200 and 400 ms lead to
        // a single check at 900 ms.
        networkHandler.removeCallbacksAndMessages(null)
        networkHandler.postDelayed({ updateNetworkState() }, delayMs)
    }

    private fun updateNetworkState() {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
        // A network counts as online only when it has internet capability and has also been
        // validated; a network that is not validated counts as offline.
        val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        if (!hasInternet) {
            networkWasUnavailable = true
            showNetworkUnavailableState()
        } else if (networkWasUnavailable) {
            // Connection came back: close the dialog and reload the shell pages
            networkWasUnavailable = false
            networkStatusDialog?.dismiss()
            networkStatusDialog = null
            val shell = supportFragmentManager.findFragmentById(R.id.container) as? MainShellFragment
            shell?.refreshAllShellPages()
        }
    }

    private fun showNetworkUnavailableState() {
        // Repeated offline checks do nothing while the dialog is still showing, so dialogs never
        // stack.
        if (isFinishing || isDestroyed || networkStatusDialog?.isShowing == true) return
        val dialog = AlertDialog.Builder(this)
            .setTitle("Нет подключения к интернету")
            .setMessage("Ожидаем восстановления сети. Данные и разделы приложения обновятся автоматически.")
            .setPositiveButton("Проверить") { _, _ ->
                scheduleNetworkStateCheck(delayMs = 0L)
            }
            .create()

        // Tapping "Проверить" closes the dialog and checks at once; if still offline, a new dialog
        // is shown.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        networkStatusDialog = dialog
    }

    // Back is tracked so that a long press asks to exit and a short press acts as normal Back
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first down event starts tracking, which lets the system deliver onKeyLongPress;
        // consuming it keeps Back from acting on key-down.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) {
            event.startTracking()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backLongPressHandled = true
            showExitConfirmation()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long press or a canceled key-up ends here without navigating, and the flag is
            // reset for the next press.
            if (backLongPressHandled || event?.isCanceled == true) {
                backLongPressHandled = false
                return true
            }
            // Sent through the dispatcher so registered back callbacks, such as those of
            // fragments, handle it.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun showExitConfirmation() {
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("Выйти из приложения?")
            .setMessage("Воспроизведение и управление будут остановлены.")
            .setNegativeButton("Нет", null)
            .setPositiveButton("Выйти") { _, _ ->
                finishAffinity()
            }
            .show()
    }

    /**
     * Called by the auto-start callback with the source "autostart", which PlayerActivity receives
     * in the "live_open_source" extra.
     */
    fun openLivePlayback(source: String) {
        if (isFinishing || isDestroyed) return
        PlayerAdPlaybackPauseStore.resume(this)
        startActivity(
            Intent(this, PlayerActivity::class.java).putExtra(
                "live_open_source",
                source
            )
        )
    }
}
