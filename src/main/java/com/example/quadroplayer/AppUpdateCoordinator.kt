/*
 * Checks a remote service for a newer app build, shows an update prompt, downloads and verifies
 * the APK, and hands it to the system package installer, reporting each step to the service as an
 * event. start runs once per instance on a background thread. It first reports a finished install,
 * then sends a heartbeat and fetches the update check. It drops duplicate and recently skipped
 * optional versions, then posts the dialog to the UI thread. Accepting calls beginDownload, which
 * streams the APK to the cache on another thread, checks its size and SHA-256, records the pending
 * release and target in shared preferences, and launches the installer. Those preferences also
 * hold the skipped version and the time it was skipped, which mute optional prompts for a day.
 */
package com.example.quadroplayer

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Every dialog is built against this activity, and network work runs on plain threads from
 * kotlin.concurrent.thread, with UI changes posted back through runOnUiThread.
 */
class AppUpdateCoordinator(
    private val activity: AppCompatActivity
) {
    /**
     * One client is reused for the heartbeat, the update check, events and the APK download.
     */
    private val http: OkHttpClient = DeviceHttpClient.create()
    /**
     * This private preferences file holds the pending-install and skipped-version keys; every
     * write uses apply, so it reaches disk asynchronously.
     */
    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * This main-looper handler is used only to delay closing the progress dialog after a failure.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * compareAndSet flips false to true at most once, so a second start on the same instance
     * returns at once, even from another thread.
     */
    private val started = AtomicBoolean(false)

    fun start() {
        if (!started.compareAndSet(false, true)) return

        // Every call in this block blocks on the network, so the block must stay off the main
        // thread.
        thread {
            val runtime = AppRuntimeInfoProvider.from(activity)
            // This runs before the update check, so an install completed since the last run is
            // reported with its stored release id before a new download can overwrite that state.
            reportInstalledIfNeeded(runtime)
            sendHeartbeat(runtime)

            // A null result comes from a network error, a blank body or a non-2xx status, and it
            // ends the flow with no prompt.
            val updateCheck = fetchUpdate(runtime.deviceId) ?: return@thread
            if (!updateCheck.updateAvailable) return@thread
            // A latest code that is not above the installed one is ignored even when the server
            // flags an update; for example, installed 42 and latest 42 logs and returns.
            if (updateCheck.latestVersionCode <= runtime.versionCode) {
                Log.i(
                    LOG_TAG,
                    "Skipping duplicate update prompt. installed=${runtime.versionCode}, latest=${updateCheck.latestVersionCode}"
                )
                return@thread
            }
            if (!shouldShowPrompt(updateCheck)) return@thread

            // The shown event is sent here, before the UI thread gets the chance to check the
            // activity state.
            sendEvent(
                runtime = runtime,
                releaseId = updateCheck.releaseId,
                eventType = "shown",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = updateCheck.latestVersionCode
            )

            // The dialog must be built on the UI thread, and the check avoids showing it for an
            // activity that is going away.
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                showUpdateDialog(runtime, updateCheck)
            }
        }
    }

    /**
     * Required updates are always shown. An optional one is hidden only when its code equals the
     * skipped code and less than SKIP_SUPPRESS_MS has passed since the skip. Example: version 50
     * skipped at time T is muted at T+2h, while latest 51 at T+2h, or 50 at T+25h, is shown.
     */
    private fun shouldShowPrompt(update: UpdateCheckResult): Boolean {
        if (update.required) return true
        val skippedVersionCode = prefs.getLong(KEY_SKIPPED_VERSION_CODE, -1L)
        val skippedAtMs = prefs.getLong(KEY_SKIPPED_AT_MS, 0L)
        val isStillMuted = (System.currentTimeMillis() - skippedAtMs) < SKIP_SUPPRESS_MS
        return !(skippedVersionCode == update.latestVersionCode && isStillMuted)
    }

    /**
     * Fills the inflated layout from the update result, sets up D-pad focus depending on whether
     * the update is required, and wires each button to report its event.
     */
    private fun showUpdateDialog(runtime: AppRuntimeInfo, update: UpdateCheckResult) {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        val titleView = contentView.findViewById<TextView>(R.id.updateDialogTitle)
        val versionView = contentView.findViewById<TextView>(R.id.updateDialogVersion)
        val messageView = contentView.findViewById<TextView>(R.id.updateDialogMessage)
        val changelogView = contentView.findViewById<TextView>(R.id.updateDialogChangelog)
        val updateNow = contentView.findViewById<Button>(R.id.updateNowButton)
        val later = contentView.findViewById<Button>(R.id.updateLaterButton)

        titleView.text = "Доступно обновление"
        // When versionName is null, the numeric latest version code is shown instead.
        versionView.text = "Версия ${update.versionName ?: update.latestVersionCode.toString()}"
        messageView.text = update.message
            ?: "Доступна новая версия QUADRO Player"
        // The changelog view is always hidden and emptied here, whatever the update result holds.
        changelogView.visibility = View.GONE
        changelogView.text = ""

        // For a required update, the later button is removed and made unfocusable, and left and
        // right from updateNow point back at updateNow, so D-pad focus cannot leave it.
        if (update.required) {
            later.visibility = View.GONE
            later.isEnabled = false
            later.isFocusable = false
            updateNow.nextFocusLeftId = updateNow.id
            updateNow.nextFocusRightId = updateNow.id
            applyDialogButtonFocusStyle(updateNow, primary = true)
        } else {
            later.visibility = View.VISIBLE
            later.isEnabled = true
            later.isClickable = true
            later.isFocusable = true
            later.isFocusableInTouchMode = true
            updateNow.isFocusable = true
            updateNow.isFocusableInTouchMode = true
            updateNow.nextFocusLeftId = later.id
            updateNow.nextFocusRightId = later.id
            later.nextFocusLeftId = updateNow.id
            later.nextFocusRightId = updateNow.id
            wireOptionalButtonFocus(updateNow, later)
            applyDialogButtonFocusStyle(updateNow, primary = true)
            applyDialogButtonFocusStyle(later, primary = false)
        }

        // Only optional prompts are cancelable, so back or an outside touch cannot close a
        // required one.
        val dialog = AlertDialog.Builder(activity)
            .setView(contentView)
            .setCancelable(!update.required)
            .create()

        // This fires only on cancel, not on the dismiss calls in the button handlers. Unlike the
        // later button, it records no skip, so the prompt returns on the next start.
        dialog.setOnCancelListener {
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "declined",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode,
                errorMessage = "dialog_cancelled"
            )
        }
        // A transparent window background lets the layout's own background show, and the initial
        // focus goes to updateNow for D-pad use.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            updateNow.requestFocus()
        }

        updateNow.setOnClickListener {
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "accepted",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode
            )
            // The prompt is dismissed before beginDownload, so the progress dialog takes its
            // place.
            dialog.dismiss()
            beginDownload(runtime, update)
        }

        later.setOnClickListener {
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "declined",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode
            )
            // Only optional updates start the mute period for this version code.
            if (!update.required) {
                suppressOptionalUpdate(update.latestVersionCode)
            }
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * These key listeners act only on ACTION_DOWN of the matching arrow. Every other key returns
     * false, so default handling, including clicks from the center key, continues.
     */
    private fun wireOptionalButtonFocus(updateNow: Button, later: Button) {
        updateNow.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                later.requestFocus()
                true
            } else {
                false
            }
        }
        later.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                updateNow.requestFocus()
                true
            } else {
                false
            }
        }
    }

    /**
     * Each focus change animates the scale to 1.04, or back to 1, over 110 ms and swaps the
     * background drawable and text color. The primary flag picks the color pair, and the look
     * before the first focus change comes from the layout.
     */
    private fun applyDialogButtonFocusStyle(button: Button, primary: Boolean) {
        val focusedTextColor = if (primary) 0xFFFDDD00.toInt() else 0xFFF4F7FB.toInt()
        val restTextColor = if (primary) 0xFFD6DEE8.toInt() else 0xFFB8C2D0.toInt()
        button.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.04f).scaleY(1.04f).setDuration(110L).start()
                button.setBackgroundResource(R.drawable.bg_focus_soft)
                button.setTextColor(focusedTextColor)
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(110L).start()
                button.setBackgroundResource(R.drawable.bg_dialog_button_rest)
                button.setTextColor(restTextColor)
            }
        }
    }

    private fun beginDownload(
        runtime: AppRuntimeInfo,
        update: UpdateCheckResult
    ) {
        // The progress views are looked up after show(), once the dialog content is in place; both
        // may be null and are used through safe calls.
        val progressDialog = createProgressDialog()
        progressDialog.show()
        val statusView = progressDialog.findViewById<TextView>(R.id.updateProgressStatus)
        val progressBar = progressDialog.findViewById<ProgressBar>(R.id.updateProgressBar)

        // Download and verification block on network and disk, so they run on a new thread and
        // touch views only through runOnUiThread.
        thread {
            try {
                val apkFile = downloadApk(update, statusView, progressBar)
                sendEvent(
                    runtime = runtime,
                    releaseId = update.releaseId,
                    eventType = "downloaded",
                    currentVersionCode = runtime.versionCode,
                    targetVersionCode = update.latestVersionCode
                )
                // The pending release and target are stored after a verified download and before
                // the installer starts, so the next start can report installed. A null release id
                // is stored as -1, and reportInstalledIfNeeded later omits it.
                prefs.edit()
                    .putLong(KEY_PENDING_RELEASE_ID, update.releaseId ?: -1L)
                    .putLong(KEY_PENDING_TARGET_VERSION_CODE, update.latestVersionCode)
                    .apply()

                activity.runOnUiThread {
                    progressDialog.dismiss()
                    launchInstaller(runtime, update, apkFile)
                }
            } catch (error: Throwable) {
                // This catch takes every Throwable, including the verification failures. The
                // message is mapped to user-facing text and is also sent as error_message.
                Log.e(LOG_TAG, "Failed to prepare app update", error)
                val bodyMessage = toUserFacingErrorMessage(error)
                sendEvent(
                    runtime = runtime,
                    releaseId = update.releaseId,
                    eventType = "failed",
                    currentVersionCode = runtime.versionCode,
                    targetVersionCode = update.latestVersionCode,
                    errorMessage = error.message ?: "download_failed"
                )
                activity.runOnUiThread {
                    progressBar?.isIndeterminate = false
                    progressBar?.progress = 0
                    statusView?.text = bodyMessage
                    // The error text stays visible for 1.8 seconds before the dialog is dismissed.
                    mainHandler.postDelayed({
                        progressDialog.dismiss()
                    }, 1800L)
                }
            }
        }
    }

    /**
     * The dialog is not cancelable, so back cannot close it. The OK button, found with a null-safe
     * lookup, dismisses it and gets focus when the dialog appears.
     */
    private fun createProgressDialog(): AlertDialog {
        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_app_update_progress, null)

        val dialog = AlertDialog.Builder(activity)
            .setView(contentView)
            .setCancelable(false)
            .create()

        dialog.setOnShowListener {
            dialog.findViewById<Button>(R.id.updateProgressOkButton)?.requestFocus()
        }
        contentView.findViewById<Button>(R.id.updateProgressOkButton)?.setOnClickListener {
            dialog.dismiss()
        }
        return dialog
    }

    /**
     * Streams the APK to a cache file named by the target version code, so a retry for the same
     * version overwrites the earlier file. Every failure throws IllegalStateException carrying a
     * code string that toUserFacingErrorMessage maps.
     */
    private fun downloadApk(
        update: UpdateCheckResult,
        statusView: TextView?,
        progressBar: ProgressBar?
    ): File {
        val request = Request.Builder()
            .url(update.apkUrl ?: throw IllegalStateException("apk_url is missing"))
            .get()
            .build()

        // The mkdirs result is ignored, because the directory may already exist.
        val outputDir = File(activity.cacheDir, "app-updates").apply { mkdirs() }
        val outputFile = File(outputDir, "quadro-update-${update.latestVersionCode}.apk")
        val expectedSize = update.apkSizeBytes

        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e(LOG_TAG, "Update APK is unavailable. HTTP ${response.code}")
                throw IllegalStateException("update_file_unavailable")
            }

            val body = response.body ?: run {
                Log.e(LOG_TAG, "Update APK response body is empty")
                throw IllegalStateException("update_file_unavailable")
            }

            // The progress total prefers the server-declared size over Content-Length;
            // contentLength is -1 when unknown, which selects indeterminate mode below.
            val totalBytes = when {
                expectedSize > 0L -> expectedSize
                else -> body.contentLength()
            }

            // The hash is updated chunk by chunk while streaming, so the file never has to be read
            // again.
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesCopied = 0L
            var lastPercent = -1

            body.byteStream().use { input ->
                FileOutputStream(outputFile).use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream, and a return of 0 also ends the loop.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytesCopied += read

                        if (totalBytes > 0L) {
                            // Example: 3,500,000 of 10,000,000 bytes gives 35. coerceIn caps the
                            // value at 100 if more bytes arrive than declared, and the UI is
                            // posted only when the whole percent changes.
                            val percent = ((bytesCopied * 100L) / totalBytes).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                activity.runOnUiThread {
                                    progressBar?.isIndeterminate = false
                                    progressBar?.progress = percent
                                    statusView?.text = "Скачиваем обновление... $percent%"
                                }
                            }
                        } else {
                            // When no total is known, every chunk posts an indeterminate state.
                            activity.runOnUiThread {
                                progressBar?.isIndeterminate = true
                                statusView?.text = "Скачиваем обновление..."
                            }
                        }
                    }
                    output.flush()
                }
            }

            // The size is checked only when the server gave one, and a mismatched file is deleted
            // before throwing.
            if (expectedSize > 0L && bytesCopied != expectedSize) {
                outputFile.delete()
                Log.e(LOG_TAG, "APK size mismatch. expected=${update.apkSizeBytes}, actual=$bytesCopied")
                throw IllegalStateException("apk_size_mismatch")
            }

            // A missing expected checksum rejects the download just like a mismatching one.
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // The %02x format yields lowercase hex, so the expected value is lowercased with
            // Locale.US before the exact comparison, and a null value becomes empty.
            val expectedSha256 = update.apkSha256?.lowercase(Locale.US).orEmpty()
            if (expectedSha256.isBlank() || actualSha256 != expectedSha256) {
                outputFile.delete()
                Log.e(LOG_TAG, "APK checksum mismatch. expected=$expectedSha256, actual=$actualSha256")
                throw IllegalStateException("apk_checksum_mismatch")
            }

            return outputFile
        }
    }

    /**
     * Runs on the UI thread. It turns the cached file into a content URI under the authority
     * packageName plus .fileprovider, which needs a matching manifest provider covering that cache
     * path. If that fails, a failed event is sent and no installer starts.
     */
    private fun launchInstaller(
        runtime: AppRuntimeInfo,
        update: UpdateCheckResult,
        apkFile: File
    ) {
        val apkUri = try {
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
        } catch (error: Throwable) {
            Log.e(LOG_TAG, "Failed to build FileProvider URI for update APK", error)
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "failed",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode,
                errorMessage = "file_provider_error"
            )
            return
        }

        // ACTION_VIEW with the APK MIME type asks the package installer to open the file. The read
        // grant lets it open the content URI, and NEW_TASK starts it in its own task.
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // install_started is sent before startActivity, so a launch failure produces that
            // event followed by a failed event.
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "install_started",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode
            )
            activity.startActivity(installIntent)
        } catch (error: ActivityNotFoundException) {
            Log.e(LOG_TAG, "Package installer activity was not found")
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "failed",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode,
                errorMessage = "package_installer_not_found"
            )
        } catch (error: Throwable) {
            Log.e(LOG_TAG, "Unexpected installer launch failure", error)
            sendEvent(
                runtime = runtime,
                releaseId = update.releaseId,
                eventType = "failed",
                currentVersionCode = runtime.versionCode,
                targetVersionCode = update.latestVersionCode,
                errorMessage = error.message ?: "install_launch_failed"
            )
        }
    }

    /**
     * With a stored target of 57, a running code of 56 returns and keeps the keys. A running code
     * of 57 or more sends installed and then clears both keys, so each install is reported once. A
     * stored release id of 0 or less is sent as null and omitted.
     */
    private fun reportInstalledIfNeeded(runtime: AppRuntimeInfo) {
        val pendingTargetVersionCode = prefs.getLong(KEY_PENDING_TARGET_VERSION_CODE, -1L)
        if (pendingTargetVersionCode <= 0L) return
        if (runtime.versionCode < pendingTargetVersionCode) return

        val pendingReleaseId = prefs.getLong(KEY_PENDING_RELEASE_ID, -1L)
        sendEvent(
            runtime = runtime,
            releaseId = pendingReleaseId.takeIf { it > 0L },
            eventType = "installed",
            currentVersionCode = runtime.versionCode,
            targetVersionCode = pendingTargetVersionCode
        )
        prefs.edit()
            .remove(KEY_PENDING_TARGET_VERSION_CODE)
            .remove(KEY_PENDING_RELEASE_ID)
            .apply()
    }

    /**
     * This blocks on the caller's thread, and failures are only logged, so the update check goes
     * on regardless.
     */
    private fun sendHeartbeat(runtime: AppRuntimeInfo) {
        val payload = JSONObject().apply {
            put("device_id", runtime.deviceId)
            put("package_name", runtime.packageName)
            put("version_name", runtime.versionName)
            put("version_code", runtime.versionCode)
            put("platform", runtime.platform)
            put("build_type", runtime.buildType)
        }
        runCatching {
            val request = Request.Builder()
                .url("$API_BASE_URL/client/app/heartbeat")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(LOG_TAG, "Heartbeat failed with HTTP ${response.code}")
                }
            }
        }.onFailure { error ->
            Log.w(LOG_TAG, "Heartbeat failed before update check", error)
        }
    }

    /**
     * The body is read before the status check. The blank-body return exits the whole function
     * while use still closes the response, and any exception also yields null.
     */
    private fun fetchUpdate(deviceId: String): UpdateCheckResult? {
        val request = Request.Builder()
            .url("$API_BASE_URL/client/app/update-check?device_id=$deviceId")
            .get()
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty().ifBlank { return null }
                if (!response.isSuccessful) return null
                UpdateCheckResult.from(JSONObject(body))
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Leaves out release_id unless positive, target_version_code when null and error_message when
     * null or blank, then hands the payload to postJson without waiting.
     */
    private fun sendEvent(
        runtime: AppRuntimeInfo,
        releaseId: Long?,
        eventType: String,
        currentVersionCode: Long,
        targetVersionCode: Long?,
        errorMessage: String? = null
    ) {
        val payload = JSONObject().apply {
            put("device_id", runtime.deviceId)
            if (releaseId != null && releaseId > 0L) put("release_id", releaseId)
            put("event_type", eventType)
            put("current_version_code", currentVersionCode)
            if (targetVersionCode != null) put("target_version_code", targetVersionCode)
            if (!errorMessage.isNullOrBlank()) put("error_message", errorMessage)
        }
        postJson("$API_BASE_URL/client/app/update-event", payload)
    }

    /**
     * Each call spawns its own thread, closes the response unread and swallows every exception, so
     * events from one flow may reach the server in any order.
     */
    private fun postJson(url: String, payload: JSONObject) {
        thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                http.newCall(request).execute().use { }
            } catch (error: Exception) {
            }
        }
    }

    /**
     * Matching is exact on the message string, and any other message, including null, gets the
     * generic text.
     */
    private fun toUserFacingErrorMessage(error: Throwable): String {
        return when (error.message) {
            "apk_checksum_mismatch" -> "Контрольная сумма не совпала"
            "update_file_unavailable" -> "Файл обновления недоступен"
            "package_installer_not_found" -> "Не найден установщик приложений"
            "apk_size_mismatch" -> "Размер APK не совпал"
            "file_provider_error" -> "Не удалось открыть файл обновления"
            else -> "Не удалось подготовить обновление"
        }
    }

    /**
     * Stores the version code with the current time, which shouldShowPrompt compares against
     * SKIP_SUPPRESS_MS.
     */
    private fun suppressOptionalUpdate(versionCode: Long) {
        prefs.edit()
            .putLong(KEY_SKIPPED_VERSION_CODE, versionCode)
            .putLong(KEY_SKIPPED_AT_MS, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val LOG_TAG = "QuadroUpdate"
        private const val PREFS_NAME = "quadro_app_updates"
        private const val KEY_PENDING_RELEASE_ID = "pending_release_id"
        private const val KEY_PENDING_TARGET_VERSION_CODE = "pending_target_version_code"
        private const val KEY_SKIPPED_VERSION_CODE = "skipped_version_code"
        private const val KEY_SKIPPED_AT_MS = "skipped_at_ms"
        /**
         * 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day.
         */
        private const val SKIP_SUPPRESS_MS = 24L * 60L * 60L * 1000L
    }
}
