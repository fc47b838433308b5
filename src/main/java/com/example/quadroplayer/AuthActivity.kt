/*
 * Signs a TV device into an account using two routes at once: a QR or pair-code session that is
 * polled on a timer, and a phone number plus SMS code form. onCreate binds the views and installs
 * the phone mask and the Enter/Done handlers, then creates a QR session straight away. A
 * successful create starts a poll loop on the main-thread handler, sending one status GET at a
 * time and rescheduling after each reply until approval, expiry (which creates a new session) or a
 * device limit. postJson and getText run each request on a short-lived worker thread and call back
 * on that thread, so every callback moves UI work over with runOnUiThread. Either route ends in
 * finishAuthorized, and device-limit errors from either route open one shared dialog.
 */
package com.example.quadroplayer

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Callers get RESULT_OK with EXTRA_OPEN_PROFILE only through finishAuthorized; a back press
 * finishes without setting a result, which Android reports as RESULT_CANCELED.
 */
class AuthActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of a boolean extra that is always true when present; it is only put into the result
         * intent on success.
         */
        const val EXTRA_OPEN_PROFILE = "open_profile"
    }

    /**
     * detectLoginType only ever returns PHONE or null, and both submit paths treat null as invalid
     * input.
     */
    private enum class LoginType { PHONE, EMAIL }

    /**
     * Set once in onCreate and sent as device_id in the create-session, send-code and verify
     * requests; also shown on screen.
     */
    private lateinit var deviceId: String
    private lateinit var chooserScreen: LinearLayout
    private lateinit var manualFormScreen: LinearLayout
    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var sendBtn: Button
    private lateinit var verifyBtn: Button
    private lateinit var btnOpenManualAuth: Button
    private lateinit var statusText: TextView
    private lateinit var stepTitle: TextView
    private lateinit var stepHint: TextView
    private lateinit var phoneCard: LinearLayout
    private lateinit var codeCard: LinearLayout
    private lateinit var deviceText: TextView
    private lateinit var qrImage: ImageView
    private lateinit var qrLoadingText: TextView
    private lateinit var qrFallbackCodeText: TextView
    private lateinit var qrFallbackSiteText: TextView

    /**
     * One client shared by every request of this activity and used from the worker threads started
     * in postJson and getText.
     */
    private val http = DeviceHttpClient.create()

    /**
     * Each endpoint URL is API_BASE followed by one of the paths below; the status path also gets
     * session_id appended as a query parameter.
     */
    private val API_BASE = API_BASE_URL
    private val SEND_CODE_PATH = "/auth/send-code"
    private val VERIFY_CODE_PATH = "/auth/verify"
    private val TV_AUTH_CREATE_PATH = "/tv-auth/session/create"
    private val TV_AUTH_STATUS_PATH = "/tv-auth/session/status"

    /**
     * Bound to the main looper, so the poll runnable and the delayed session recreation run on the
     * UI thread and may touch views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the dialog while it is shown, so that a second device-limit error does not open
     * another one and so that onDestroy can dismiss it; the dismiss listener clears it.
     */
    private var deviceLimitDialog: AlertDialog? = null
    // Guards the phone watcher against reacting to its own setText calls
    private var formattingPhone = false

    /**
     * Written on a worker thread from a successful create response, before the UI runnable that
     * starts polling is posted; the poll runnable does nothing while it is null.
     */
    private var qrSessionId: String? = null
    private var qrPairCode: String? = null
    private var qrUrl: String? = null
    /**
     * Seconds between a status reply and the next request, taken from poll_interval_sec and
     * clamped to 1..10; it stays 2 until a create response sets it.
     */
    private var qrPollIntervalSec: Long = 2L
    /**
     * True while the poll loop is live; clearing it makes any poll that is already posted or in
     * flight stop instead of rescheduling.
     */
    private var qrPolling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // Must be read before any request is built, since every request body carries it.
        deviceId = getQuadroDeviceId()

        chooserScreen = findViewById(R.id.chooserScreen)
        manualFormScreen = findViewById(R.id.manualFormScreen)
        btnOpenManualAuth = findViewById(R.id.btnOpenManualAuth)

        phoneInput = findViewById(R.id.phoneInput)
        codeInput = findViewById(R.id.codeInput)
        sendBtn = findViewById(R.id.sendBtn)
        verifyBtn = findViewById(R.id.verifyBtn)
        statusText = findViewById(R.id.statusText)
        stepTitle = findViewById(R.id.stepTitle)
        stepHint = findViewById(R.id.stepHint)
        phoneCard = findViewById(R.id.phoneCard)
        codeCard = findViewById(R.id.codeCard)
        deviceText = findViewById(R.id.deviceText)

        qrImage = findViewById(R.id.qrImage)
        qrLoadingText = findViewById(R.id.qrLoadingText)
        qrFallbackCodeText = findViewById(R.id.qrFallbackCodeText)
        qrFallbackSiteText = findViewById(R.id.qrFallbackSiteText)

        deviceText.text = "ID устройства: $deviceId"
        qrFallbackSiteText.text = "Откройте приложение STREAMBOX или страницу: account.tvservice.example/tv-login"
        qrFallbackCodeText.text = "ИЛИ введите код доступа: —"

        btnOpenManualAuth.setOnClickListener {
            phoneInput.requestFocus()
        }

        // The mask seeds an empty field with "+7 " before its watcher is attached, so that initial
        // text is left as it is until the user edits it.
        setupPhoneMask()

        sendBtn.setOnClickListener { submitLogin() }
        verifyBtn.setOnClickListener { submitCode() }

        // Either the IME Done action or a hardware or remote Enter key-down submits; returning
        // true consumes the event, and false lets other keys through.
        phoneInput.setOnEditorActionListener { _, actionId, event ->
            val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_DONE || isEnter) {
                submitLogin()
                true
            } else false
        }

        // Same Enter/Done handling as the phone field, submitting the code instead.
        codeInput.setOnEditorActionListener { _, actionId, event ->
            val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_DONE || isEnter) {
                submitCode()
                true
            } else false
        }

        // Both cards are shown, the manual form is hidden, the status is cleared and the QR area
        // shows a placeholder before the create request goes out, so the placeholder stays until
        // the first response arrives.
        resetManualStep()
        showChooserScreen()
        renderQrState(ready = false, loadingText = "Подготавливаем QR...")
        createQrSession()
    }

    override fun onDestroy() {
        // Removing the pending poll runnable stops the loop from starting new status requests; the
        // dialog is dismissed so it is not left on a destroyed window.
        stopQrPolling()
        deviceLimitDialog?.dismiss()
        deviceLimitDialog = null
        super.onDestroy()
    }

    /**
     * Returns PHONE only when normalizeRussianPhone accepts the trimmed value; any other input,
     * the empty string included, gives null.
     */
    private fun detectLoginType(value: String): LoginType? {
        val trimmed = value.trim()
        return if (isPhone(trimmed)) LoginType.PHONE else null
    }

    private fun isPhone(value: String): Boolean = normalizeRussianPhone(value) != null

    /**
     * Returns the canonical "+7XXXXXXXXXX" form, or an empty string when the number is not valid;
     * for example "8 (912) 345-67-89" has the digits 89123456789 and becomes "+79123456789".
     */
    private fun normalizeLogin(value: String): String {
        return normalizeRussianPhone(value).orEmpty()
    }

    private fun setupPhoneMask() {
        if (phoneInput.text.isNullOrBlank()) {
            phoneInput.setText("+7 ")
            phoneInput.setSelection(phoneInput.text.length)
        }

        phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // The setText below fires this watcher again; the flag makes that nested call
                // return at once instead of reformatting recursively.
                if (formattingPhone) return
                val current = s?.toString().orEmpty()
                val formatted = formatRussianPhoneForInput(current)
                // Returning when the text already matches the formatted form ends the cycle;
                // without this check every change would trigger another setText.
                if (formatted == current) return

                formattingPhone = true
                phoneInput.setText(formatted)
                // The caret is always moved to the end, so after an edit in the middle of the
                // number the caret ends up at the end.
                phoneInput.setSelection(phoneInput.text.length)
                formattingPhone = false
            }
        })
    }

    /**
     * Only ten or eleven digits are accepted once everything else is stripped: eleven digits
     * starting with 8 get the 8 replaced by 7, eleven starting with 7 are kept, and ten get a 7
     * prefixed. For example "9123456789" gives "+79123456789", while twelve digits, or eleven
     * starting with 5, give null.
     */
    private fun normalizeRussianPhone(value: String): String? {
        val digits = value.filter { it.isDigit() }
        val digitsWithCountryCode = when {
            digits.length == 11 && digits.startsWith("8") -> "7" + digits.drop(1)
            digits.length == 11 && digits.startsWith("7") -> digits
            digits.length == 10 -> "7$digits"
            else -> null
        }

        // The when above already ensures eleven digits with a leading 7, so the result is either
        // "+" plus eleven digits or null.
        return if (digitsWithCountryCode != null && digitsWithCountryCode.length == 11 && digitsWithCountryCode.startsWith("7")) {
            "+$digitsWithCountryCode"
        } else null
    }

    /**
     * Unlike normalizeRussianPhone, this never rejects input: empty input becomes "7", a leading 8
     * becomes 7, any other leading digit gets a 7 prefixed, and the result is cut to eleven
     * digits. For example "912" becomes "7912".
     */
    private fun formatRussianPhoneForInput(value: String): String {
        val digits = value.filter { it.isDigit() }
        val normalized = when {
            digits.isBlank() -> "7"
            digits.startsWith("8") -> "7" + digits.drop(1)
            !digits.startsWith("7") -> "7$digits"
            else -> digits
        }.take(11)

        // Groups the ten local digits as "+7 XXX XXX XX XX"
        val rest = normalized.drop(1)
        // A space is added only once the next group has begun, so partial input has no trailing
        // space: "7" gives "+7", "7912" gives "+7 912", "79123" gives "+7 912 3" and "79123456789"
        // gives "+7 912 345 67 89".
        return buildString {
            append("+7")
            if (rest.isNotEmpty()) append(" ")
            append(rest.take(3))
            if (rest.length > 3) append(" ")
            append(rest.drop(3).take(3))
            if (rest.length > 6) append(" ")
            append(rest.drop(6).take(2))
            if (rest.length > 8) append(" ")
            append(rest.drop(8).take(2))
        }
    }

    private fun showChooserScreen() {
        chooserScreen.visibility = View.VISIBLE
        manualFormScreen.visibility = View.GONE
        // A blank status never produces a toast (see setStatus).
        setStatus("", false)
        phoneInput.requestFocus()
    }

    private fun showManualFormScreen() {
        chooserScreen.visibility = View.GONE
        manualFormScreen.visibility = View.VISIBLE
        if (codeCard.visibility == View.VISIBLE) {
            codeInput.requestFocus()
        } else {
            phoneInput.requestFocus()
        }
    }

    /**
     * The phone and code cards are both made visible here; switchToCodeStep later changes only the
     * heading, the hint and the focus.
     */
    private fun resetManualStep() {
        phoneCard.visibility = View.VISIBLE
        codeCard.visibility = View.VISIBLE

        stepTitle.text = "Телефон"
        stepHint.text = "Введите номер телефона"
    }

    /**
     * The normalized number is sent, not the formatted text; input that does not normalize is
     * rejected locally and no request is made.
     */
    private fun submitLogin() {
        val login = normalizeLogin(phoneInput.text.toString())
        val type = detectLoginType(login)

        if (type == null) {
            setStatus("Введите корректный номер телефона", true)
            return
        }

        setStatus("Отправляем код по SMS...", false)
        // The button stays disabled until the request ends either way, so repeated presses cannot
        // queue several send-code requests; both callbacks enable it again.
        sendBtn.isEnabled = false

        val url = API_BASE + SEND_CODE_PATH
        val json = JSONObject()
            .put("login", login)
            .put("device_id", deviceId)

        postJson(
            url = url,
            json = json,
            onOk = {
                runOnUiThread {
                    sendBtn.isEnabled = true
                    setStatus("Код отправлен по SMS", false)
                    switchToCodeStep()
                }
            },
            onErr = { err ->
                runOnUiThread {
                    sendBtn.isEnabled = true
                    setStatus("Ошибка отправки:\n$err", true)
                }
            }
        )
    }

    /**
     * The phone field is read and validated again instead of reusing the number given to
     * send-code, so verify uses whatever the field holds now.
     */
    private fun submitCode() {
        val login = normalizeLogin(phoneInput.text.toString())
        val type = detectLoginType(login)
        val code = codeInput.text.toString().trim()

        if (type == null) {
            setStatus("Введите корректный номер телефона", true)
            return
        }

        // A code shorter than three characters after trimming is rejected without a request; this
        // method checks neither an upper bound nor that the code is digits only.
        if (code.length < 3) {
            setStatus("Введите код из SMS", true)
            return
        }

        setStatus("Проверяем код...", false)
        verifyBtn.isEnabled = false

        val url = API_BASE + VERIFY_CODE_PATH
        val json = JSONObject()
            .put("login", login)
            .put("code", code)
            .put("device_id", deviceId)

        postJson(
            url = url,
            json = json,
            onOk = {
                runOnUiThread {
                    verifyBtn.isEnabled = true
                    finishAuthorized()
                }
            },
            onErr = { err ->
                runOnUiThread {
                    verifyBtn.isEnabled = true
                    // Order matters: a device-limit body is checked first, then the invalid-code
                    // text, and any other error is mapped by formatAuthorizationError.
                    val deviceLimitInfo = parseDeviceLimitInfo(err)
                    if (deviceLimitInfo != null) {
                        setStatus("Лимит устройств исчерпан", true)
                        // A parsed limit of 0 becomes null through takeIf, which selects the
                        // dialog message without a number.
                        showDeviceLimitDialog(deviceLimitInfo.takeIf { it > 0 }, retryQrAfterDismiss = true)
                    } else if (isInvalidSmsCodeError(err)) {
                        setStatus("Ошибка, неверно введен код", true)
                    } else {
                        setStatus(formatAuthorizationError(err), true)
                    }
                }
            }
        )
    }

    private fun switchToCodeStep() {
        codeCard.visibility = View.VISIBLE

        stepTitle.text = "Код отправлен"
        stepHint.text = "Введите код из SMS и нажмите Войти"

        // Focus is requested 200 ms later rather than immediately; postDelayed on the view runs it
        // on the UI thread.
        codeInput.postDelayed({ codeInput.requestFocus() }, 200)
    }

    /**
     * Also called again after a session expires and after the device-limit dialog closes; each
     * success replaces the stored session id, pair code, URL and interval.
     */
    private fun createQrSession() {
        val url = API_BASE + TV_AUTH_CREATE_PATH
        val json = JSONObject().put("device_id", deviceId)

        postJson(
            url = url,
            json = json,
            onOk = { body ->
                try {
                    val root = JSONObject(body)
                    val sessionId = root.optString("session_id").trim()
                    // Without a session id there is nothing to poll, so the QR area shows the
                    // unavailable text and polling is not started.
                    if (sessionId.isBlank()) {
                        runOnUiThread {
                            renderQrState(ready = false, loadingText = "Вход через приложение временно недоступен")
                        }
                        // return@postJson leaves only this callback lambda.
                        return@postJson
                    }

                    qrSessionId = sessionId
                    // A blank pair_code or qr_url is stored as null; renderQrState then shows "—"
                    // for the code and an error text in place of the image.
                    qrPairCode = root.optString("pair_code").trim().ifBlank { null }
                    qrUrl = root.optString("qr_url").trim().ifBlank { null }
                    // For example poll_interval_sec 0 becomes 1, 30 becomes 10, and a missing
                    // value gives 2.
                    qrPollIntervalSec = root.optLong("poll_interval_sec", 2L).coerceIn(1L, 10L)

                    runOnUiThread {
                        renderQrState(ready = true)
                        startQrPolling()
                    }
                } catch (e: Exception) {
                    Log.e("AUTH", "QR create parse failed", e)
                    runOnUiThread {
                        renderQrState(ready = false, loadingText = "Не удалось подготовить QR")
                    }
                }
            },
            onErr = { err ->
                Log.w("AUTH", "QR create failed: $err")
                runOnUiThread {
                    renderQrState(ready = false, loadingText = "Вход через приложение временно недоступен")
                }
            }
        )
    }

    /**
     * Runs on the UI thread only. The not-ready branch clears the image and the pair code, so a QR
     * from an earlier session is not left on screen while a new one loads.
     */
    private fun renderQrState(ready: Boolean, loadingText: String = "Подготавливаем QR...") {
        deviceText.text = "ID устройства: $deviceId"
        qrFallbackSiteText.text = "Откройте приложение STREAMBOX или страницу: account.tvservice.example/tv-login"

        if (!ready) {
            qrLoadingText.visibility = View.VISIBLE
            qrLoadingText.text = loadingText
            qrImage.setImageDrawable(null)
            qrFallbackCodeText.text = "ИЛИ введите код доступа: —"
            return
        }

        // The pair code is shown before the image is attempted, so it stays visible even if the QR
        // cannot be drawn.
        val code = qrPairCode ?: "—"
        qrFallbackCodeText.text = "ИЛИ введите код доступа: $code"

        val qrContent = qrUrl.orEmpty()
        if (qrContent.isBlank()) {
            qrImage.setImageDrawable(null)
            qrLoadingText.visibility = View.VISIBLE
            qrLoadingText.text = "Не удалось подготовить QR"
            return
        }

        // The encoder can throw for content it cannot encode; runCatching turns that into the
        // "cannot show" text instead of crashing the activity.
        runCatching {
            generateQrBitmap(qrContent)
        }.onSuccess { bitmap ->
            qrImage.setImageBitmap(bitmap)
            qrLoadingText.visibility = View.GONE
        }.onFailure {
            Log.e("AUTH", "QR bitmap generation failed", it)
            qrImage.setImageDrawable(null)
            qrLoadingText.visibility = View.VISIBLE
            qrLoadingText.text = "Не удалось показать QR"
        }
    }

    /**
     * A second call while polling is ignored. The first status request is posted at once rather
     * than after the interval, and removeCallbacks leaves a single pending runnable.
     */
    private fun startQrPolling() {
        if (qrPolling) return
        qrPolling = true
        mainHandler.removeCallbacks(qrPollRunnable)
        mainHandler.post(qrPollRunnable)
    }

    /**
     * Because scheduleNextQrPoll checks the flag when a reply arrives, clearing it also stops a
     * poll that is already in flight from scheduling another.
     */
    private fun stopQrPolling() {
        qrPolling = false
        mainHandler.removeCallbacks(qrPollRunnable)
    }

    /**
     * A single instance is kept so removeCallbacks can find exactly this runnable. Each run sends
     * one status request, and the next run is scheduled only from that request's reply, so at most
     * one poll is in flight at a time.
     */
    private val qrPollRunnable = object : Runnable {
        override fun run() {
            // Checked when the runnable fires, because it may have been posted before polling
            // stopped or before the activity began finishing.
            if (!qrPolling || isFinishing || isDestroyed) return
            val sessionId = qrSessionId ?: return
            pollQrStatus(sessionId)
        }
    }

    /**
     * The delay counts from the reply, not from the request: with a 2 s interval and a 1 s
     * response, requests start about 3 s apart.
     */
    private fun scheduleNextQrPoll() {
        if (!qrPolling) return
        mainHandler.removeCallbacks(qrPollRunnable)
        mainHandler.postDelayed(qrPollRunnable, qrPollIntervalSec * 1000L)
    }

    private fun pollQrStatus(sessionId: String) {
        val url = API_BASE + TV_AUTH_STATUS_PATH + "?session_id=$sessionId"
        getText(
            url = url,
            onOk = { body ->
                try {
                    val root = JSONObject(body)
                    // A missing status defaults to pending, which falls through to the next
                    // scheduled poll.
                    val status = root.optString("status", "pending")
                    val authorized = root.optBoolean("authorized", false)

                    runOnUiThread {
                        // Either signal is enough; finishAuthorized stops polling itself.
                        if (authorized || status.equals("approved", ignoreCase = true)) {
                            finishAuthorized()
                            return@runOnUiThread
                        }

                        if (status.equals("limit_reached", ignoreCase = true)) {
                            stopQrPolling()
                            // A missing or non-positive max_devices gives null, which selects the
                            // message without a number.
                            val maxDevices = root.optInt("max_devices").takeIf { it > 0 }
                            showDeviceLimitDialog(maxDevices, retryQrAfterDismiss = true)
                            return@runOnUiThread
                        }

                        // An expired session is replaced: polling stops, the QR area shows a
                        // refresh text, and a new session is requested 300 ms later unless the
                        // activity is going away; its success restarts polling, because qrPolling
                        // is now false.
                        if (status.equals("expired", ignoreCase = true)) {
                            stopQrPolling()
                            renderQrState(ready = false, loadingText = "QR-код обновляется...")
                            mainHandler.postDelayed({
                                if (!isFinishing && !isDestroyed) {
                                    createQrSession()
                                }
                            }, 300L)
                            return@runOnUiThread
                        }

                        // Any other status, pending and unknown values included, keeps the loop
                        // going with the same session.
                        scheduleNextQrPoll()
                    }
                } catch (e: Exception) {
                    Log.e("AUTH", "QR status parse failed", e)
                    runOnUiThread {
                        scheduleNextQrPoll()
                    }
                }
            },
            onErr = { err ->
                Log.w("AUTH", "QR status failed: $err")
                runOnUiThread {
                    scheduleNextQrPoll()
                }
            }
        )
    }

    /**
     * Both login routes end here; setResult is called before finish so the result reaches the
     * caller.
     */
    private fun finishAuthorized() {
        stopQrPolling()
        setStatus("Авторизация успешна", false)
        val resultIntent = Intent().apply {
            putExtra(EXTRA_OPEN_PROFILE, true)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    // Error text is "HTTP <code>\n<body>"; the JSON body may wrap the payload in "detail"
    private fun parseDeviceLimitInfo(raw: String): Int? {
        val normalized = raw.trim()
        // Text without the marker is rejected before any JSON parsing is tried.
        if (!normalized.contains("device_limit_reached")) return null

        // If there is no newline, such as an exception message, the whole text is parsed. For
        // example "HTTP 409\n{\"detail\":{\"code\":\"device_limit_reached\",\"max_devices\":3}}"
        // yields the body, the detail object and then 3.
        val jsonPart = normalized.substringAfter('\n', normalized).trim()
        // A body that is not JSON yields null, so the caller goes on to its other error checks.
        val root = runCatching { JSONObject(jsonPart) }.getOrNull() ?: return null
        val detail = root.optJSONObject("detail") ?: root
        // The marker has to be the code field itself, not just text found somewhere in the error.
        if (!detail.optString("code").equals("device_limit_reached", ignoreCase = true)) return null

        // A missing, zero or negative max_devices gives 0, and the dialog then shows the
        // message without a number.
        return detail.optInt("max_devices").coerceAtLeast(0)
    }

    private fun isInvalidSmsCodeError(raw: String): Boolean {
        // Case-insensitive substring test over the whole error text, status line and body
        // included.
        return raw.contains("invalid code", ignoreCase = true)
    }

    private fun formatAuthorizationError(raw: String): String {
        // The first match wins: subscription_required is checked before the status, so a 403
        // carrying it gets the subscription text. "HTTP 5" matches any 5xx status line, and
        // exception texts and other statuses fall through to the generic connection message.
        return when {
            raw.contains("subscription_required", ignoreCase = true) ->
                "Вход временно недоступен: для этого устройства требуется активная подписка. " +
                    "Оформите тариф в приложении STREAMBOX Remote и повторите вход."

            raw.contains("HTTP 403", ignoreCase = true) ->
                "Доступ временно ограничен. Проверьте данные и повторите вход."

            raw.contains("HTTP 5", ignoreCase = true) ->
                "Сервис авторизации временно недоступен. Повторите попытку позже."

            else ->
                "Не удалось выполнить вход. Проверьте подключение к интернету и повторите попытку."
        }
    }

    /**
     * Returns without doing anything while the activity is going away or a limit dialog is already
     * shown, so repeated errors do not stack dialogs; polling is stopped while the dialog is open.
     */
    private fun showDeviceLimitDialog(maxDevices: Int?, retryQrAfterDismiss: Boolean = false) {
        if (isFinishing || isDestroyed) return
        if (deviceLimitDialog?.isShowing == true) return
        stopQrPolling()

        // Reuses a two-button layout: only the stay button is used, relabeled, and the exit button
        // is hidden.
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_confirm, null)
        val title = dialogView.findViewById<TextView>(R.id.exitTitle)
        val subtitle = dialogView.findViewById<TextView>(R.id.exitSubtitle)
        val btnStay = dialogView.findViewById<TextView>(R.id.btnStayInApp)
        val btnExit = dialogView.findViewById<TextView>(R.id.btnExitApp)

        title.text = "Лимит устройств исчерпан"
        subtitle.text = buildDeviceLimitMessage(maxDevices)
        btnStay.text = "Понятно"
        // Pointing left and right focus at the button itself keeps D-pad presses from moving focus
        // off the only button.
        btnStay.nextFocusLeftId = btnStay.id
        btnStay.nextFocusRightId = btnStay.id
        enableDialogButtonFocus(btnStay)
        btnExit.visibility = View.GONE

        btnStay.setOnClickListener {
            deviceLimitDialog?.dismiss()
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back can close the dialog but a touch outside cannot; closing it either way runs the
        // dismiss listener below.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        dialog.setOnShowListener {
            btnStay.requestFocus()
        }
        // The reference is cleared first so that a later error can open a new dialog; the QR
        // session is created again only when requested, while the chooser screen is visible and
        // the activity is still alive.
        dialog.setOnDismissListener {
            deviceLimitDialog = null
            if (retryQrAfterDismiss && chooserScreen.visibility == View.VISIBLE && !isFinishing && !isDestroyed) {
                renderQrState(ready = false)
                createQrSession()
            }
        }
        deviceLimitDialog = dialog

        dialog.show()
    }

    /**
     * null selects the wording without a number; callers turn zero and negative limits into null.
     */
    private fun buildDeviceLimitMessage(maxDevices: Int?): String {
        return if (maxDevices != null) {
            "По вашему тарифу можно подключить до $maxDevices устройств. " +
                "Этот лимит уже исчерпан. Чтобы добавить новое устройство, " +
                "обновите тарифный план или удалите одно из ранее привязанных устройств в профиле аккаунта."
        } else {
            "Для вашего аккаунта уже исчерпан лимит подключённых устройств. " +
                "Чтобы добавить новое устройство, обновите тарифный план или удалите " +
                "одно из ранее привязанных устройств в профиле аккаунта."
        }
    }

    /**
     * The pivot is set to the centre on each focus change so the scale grows around the middle;
     * gaining focus sets full alpha and animates to 1.004 scale over 120 ms, and losing focus
     * reverses this.
     */
    private fun enableDialogButtonFocus(view: View) {
        view.setOnFocusChangeListener { focusedView, hasFocus ->
            focusedView.pivotX = focusedView.width / 2f
            focusedView.pivotY = focusedView.height / 2f
            val textView = focusedView as? TextView
            if (hasFocus) {
                focusedView.setBackgroundResource(R.drawable.bg_focus_soft)
                textView?.setTextColor(0xFFFDDD00.toInt())
                focusedView.alpha = 1f
                focusedView.animate().scaleX(1.004f).scaleY(1.004f).setDuration(120).start()
            } else {
                focusedView.setBackgroundResource(R.drawable.bg_dialog_button_rest)
                textView?.setTextColor(0xFFF4F7FB.toInt())
                focusedView.alpha = 0.96f
                focusedView.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
        }
    }

    /**
     * The label is always updated; a toast is added only while the manual form screen is visible
     * and the text is not blank, with line breaks replaced by spaces.
     */
    private fun setStatus(text: String, isError: Boolean) {
        statusText.text = text
        statusText.setTextColor(if (isError) 0xFFFFB4B4.toInt() else 0xFFDCE6F2.toInt())
        if (manualFormScreen.visibility == View.VISIBLE && text.isNotBlank()) {
            Toast.makeText(this, text.replace("\n", " "), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each call starts a new thread that blocks on execute, and both callbacks run on that thread,
     * never the main one. A non-2xx response is reported as "HTTP <code>\n<body>" and an exception
     * as its toString, the formats that parseDeviceLimitInfo and formatAuthorizationError read.
     */
    private fun postJson(
        url: String,
        json: JSONObject,
        onOk: (String) -> Unit,
        onErr: (String) -> Unit
    ) {
        thread {
            try {
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                Log.i("AUTH", "POST $url")
                val req = Request.Builder().url(url).post(body).build()

                // The body is read before the status check so that error bodies reach onErr; use
                // closes the response afterwards.
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        onErr("HTTP ${resp.code}\n$text")
                    } else {
                        onOk(text)
                    }
                }
            } catch (e: Exception) {
                onErr(e.toString())
            }
        }
    }

    /**
     * Same threading and error-string rules as postJson, for GET requests.
     */
    private fun getText(url: String, onOk: (String) -> Unit, onErr: (String) -> Unit) {
        thread {
            try {
                val req = Request.Builder().url(url).get().build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        onErr("HTTP ${resp.code}\n$text")
                    } else {
                        onOk(text)
                    }
                }
            } catch (e: Exception) {
                onErr(e.toString())
            }
        }
    }

    /**
     * The encoder is asked for a size-by-size matrix with a one-module quiet zone; each set cell
     * becomes a black pixel and every other cell a white one. The default of 900 means 810,000
     * setPixel calls, made on the UI thread through renderQrState.
     */
    private fun generateQrBitmap(content: String, size: Int = 900): Bitmap {
        val hints = hashMapOf<EncodeHintType, Any>(
            EncodeHintType.MARGIN to 1
        )
        val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) {
            for (y in 0 until size) {
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        return bitmap
    }

    /**
     * Prefixes "tv-" to the platform ANDROID_ID; the result is the device_id sent with every
     * request and shown on screen.
     */
    private fun getQuadroDeviceId(): String {
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return "tv-$androidId"
    }
}
