/*
 * Returns the player to live after a configurable timeout. Once started, it posts a warning
 * callback and a launch callback on the main looper, with the warning due 30 s before the launch.
 * Every reschedule first cancels both callbacks and dismisses any open warning, so at most one
 * countdown is pending. Both callbacks recheck the started flag, the settings and the activity
 * state, so after stop or disabling they do nothing.
 */
package com.example.quadroplayer

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class AutoStartLiveController(
    private val activity: AppCompatActivity,
    private val onAutoStart: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var settings: AutoStartLiveSettings = AutoStartLiveSettingsStore.load(activity)
    private var started = false

    private var warningDialog: AlertDialog? = null

    private val warningRunnable = Runnable {
        showWarning()
    }

    private val launchRunnable = Runnable {
        if (!started) return@Runnable
        if (!settings.enabled) return@Runnable
        if (activity.isFinishing || activity.isDestroyed) return@Runnable

        warningDialog?.dismiss()
        warningDialog = null
        onAutoStart()
    }

    /**
     * Reloads settings so that values stored while stopped take effect.
     */
    fun start() {
        started = true
        settings = AutoStartLiveSettingsStore.load(activity)
        schedule()
    }

    fun stop() {
        started = false
        cancelCallbacks()

        warningDialog?.dismiss()
        warningDialog = null
    }

    /**
     * Data-class equality decides whether anything changed, so identical settings keep the running
     * countdown. This class does not range-check the values it is given.
     */
    fun updateSettings(next: AutoStartLiveSettings) {
        val changed = next != settings
        settings = next

        if (started && changed) {
            schedule()
        }
    }

    fun restartCountdown() {
        if (!started) return
        schedule()
    }

    private fun schedule() {
        cancelCallbacks()

        warningDialog?.dismiss()
        warningDialog = null

        if (!started) return
        if (!settings.enabled) return

        // Uses Long arithmetic. For 600 s the launch comes at 600,000 ms and the warning at
        // 570,000 ms, and a timeout under 30 s posts the warning at once.
        val launchDelayMs = settings.timeoutSeconds * 1000L
        val warningDelayMs = (launchDelayMs - WARNING_BEFORE_START_MS).coerceAtLeast(0L)

        handler.postDelayed(warningRunnable, warningDelayMs)
        handler.postDelayed(launchRunnable, launchDelayMs)
    }

    private fun cancelCallbacks() {
        handler.removeCallbacks(warningRunnable)
        handler.removeCallbacks(launchRunnable)
    }

    private fun showWarning() {
        if (!started) return
        if (!settings.enabled) return
        if (activity.isFinishing || activity.isDestroyed) return

        warningDialog?.dismiss()

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Автозапуск эфира")
            .setMessage("Плеер автоматически вернётся в эфир через 30 секунд.")
            .setNegativeButton("Вернуться сейчас") { _, _ ->
                cancelCallbacks()
                // Cancels both callbacks first so the pending launch cannot fire a second time.
                // The started flag stays true.
                onAutoStart()
            }
            .setPositiveButton("Остаться в меню") { _, _ ->
                restartCountdown()
            }
            .setOnCancelListener {
                // Backing out of the dialog, like choosing to stay, restarts the full timeout from
                // zero.
                restartCountdown()
            }
            .create()

        dialog.show()
        warningDialog = dialog
    }

    companion object {
        private const val WARNING_BEFORE_START_MS = 30_000L
    }
}
