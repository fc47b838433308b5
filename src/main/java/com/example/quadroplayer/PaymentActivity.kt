/*
 * Runs the checkout screen for one subscription plan. It reads the plan and the current
 * subscription from the launching intent and lets the user pick a device count from 1 to 50. From
 * there it either confirms a plan or device change with the billing server, or creates a payment
 * order and opens the returned URL in an embedded WebView. Network calls run on background threads
 * and post results back to the UI thread, where a request sequence number drops replies from older
 * requests. The WebView catches navigation to the success and fail callback URLs, then either
 * finishes with RESULT_OK or returns to the plan details.
 */
package com.example.quadroplayer

import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The click handler picks its action from state flags in order: a request is running, a change is
 * already scheduled, a change still needs confirmation, or a payment URL is ready or must be
 * created.
 */
class PaymentActivity : AppCompatActivity() {
    /**
     * Intent extra keys and scenario values shared with the callers that launch this screen.
     */
    companion object {
        const val EXTRA_PLAN_CODE = "plan_code"
        const val EXTRA_PLAN_TITLE = "plan_title"
        const val EXTRA_PLAN_PRICE = "plan_price"
        const val EXTRA_PLAN_DESC = "plan_desc"
        const val EXTRA_PAYMENT_SCENARIO = "payment_scenario"
        const val EXTRA_CURRENT_PLAN_CODE = "current_plan_code"
        const val EXTRA_CURRENT_PLAN_TITLE = "current_plan_title"
        const val EXTRA_CURRENT_EXPIRES_AT = "current_expires_at"
        /**
         * Per-device monthly price in kopecks for the target plan. Zero or less means unknown, so
         * the screen shows the plain price text instead.
         */
        const val EXTRA_TARGET_AMOUNT_KOP = "target_amount_kop"
        /**
         * Monthly total in kopecks for the current subscription across its initial device count.
         * It is split per device when checking for a downgrade.
         */
        const val EXTRA_CURRENT_MONTHLY_AMOUNT_KOP = "current_monthly_amount_kop"
        const val EXTRA_CURRENT_DEVICE_COUNT = "current_device_count"

        /**
         * Any other non-blank scenario value falls through to the active-paid message branch. Only
         * SCENARIO_ACTIVE_PAID can require a confirmed change.
         */
        const val SCENARIO_NEW = "new"
        const val SCENARIO_TRIAL = "trial"
        const val SCENARIO_ACTIVE_PAID = "active_paid"
        const val SCENARIO_CHANGE_CONFIRMED = "change_confirmed"
    }

    private val http = DeviceHttpClient.create()

    private lateinit var loadingView: View
    private lateinit var contentView: View
    private lateinit var paymentWebView: WebView
    private lateinit var paymentProgress: ProgressBar
    private lateinit var paymentWebContainer: View
    private lateinit var titleText: TextView
    private lateinit var priceText: TextView
    private lateinit var descText: TextView
    private lateinit var scenarioMessageText: TextView
    private lateinit var qrContainer: View
    private lateinit var qrImage: ImageView
    private lateinit var btnCardPayment: TextView
    private lateinit var btnBackPayment: TextView
    private lateinit var btnDeviceMinus: TextView
    private lateinit var btnDevicePlus: TextView
    private lateinit var deviceCountText: TextView

    /**
     * Holds the order URL from the last create-payment call. It is cleared whenever the device
     * count or confirmed change makes that order outdated, so the next click creates a fresh one.
     */
    private var paymentUrl: String? = null
    private var inWebMode = false
    /**
     * While true, the action and device buttons ignore clicks, and the action text keeps its
     * in-progress label.
     */
    private var requestInProgress = false
    private var planCode = ""
    private var planTitle = ""
    private var planPrice = ""
    private var planDesc = ""
    private var currentPlanCode: String? = null
    private var currentPlanTitle: String? = null
    private var currentExpiresAtIso: String? = null
    private var paymentScenario = SCENARIO_NEW
    private var targetAmountKop = 0L
    private var currentMonthlyAmountKop = 0L
    /**
     * The device count the user is choosing; the plus and minus handlers keep it between 1 and 50.
     */
    private var selectedDeviceCount = 1
    /**
     * Baseline count from the intent. Any difference from it counts as a device change that must
     * be confirmed.
     */
    private var initialDeviceCount = 1
    /**
     * Set when the server answers mode "applied_now"; set together with the next flag when it
     * answers "scheduled". Either one locks the device chooser.
     */
    private var changeConfirmed = false
    private var scheduledChangeConfirmed = false
    /**
     * Each request increments this and captures the value. A callback whose captured value no
     * longer matches is discarded, so only the latest request updates the UI.
     */
    private var paymentRequestSeq = 0

    /**
     * Callback URLs are matched only by scheme, host and path, so any query the payment page
     * appends still matches.
     */
    private val successUrl = "https://tvservice.example/success"
    private val failUrl = "https://tvservice.example/fail"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        bindViews()

        // A blank plan code ends the screen before any other setup. The views are already bound,
        // but nothing else has run yet.
        planCode = intent.getStringExtra("plan_code") ?: ""
        if (planCode.isBlank()) {
            toast("Не выбран тариф")
            finish()
            return
        }

        planTitle = intent.getStringExtra("plan_title")?.takeIf { it.isNotBlank() } ?: "Тариф QUADRO"
        planPrice = intent.getStringExtra("plan_price")?.takeIf { it.isNotBlank() } ?: "Стоимость уточняется"
        planDesc = intent.getStringExtra("plan_desc")?.takeIf { it.isNotBlank() } ?: "Доступ к сервисам QUADRO."
        paymentScenario = intent.getStringExtra(EXTRA_PAYMENT_SCENARIO)?.takeIf { it.isNotBlank() } ?: SCENARIO_NEW
        currentPlanCode = intent.getStringExtra(EXTRA_CURRENT_PLAN_CODE)?.takeIf { it.isNotBlank() }
        currentPlanTitle = intent.getStringExtra(EXTRA_CURRENT_PLAN_TITLE)?.takeIf { it.isNotBlank() }
        currentExpiresAtIso = intent.getStringExtra(EXTRA_CURRENT_EXPIRES_AT)?.takeIf { it.isNotBlank() }
        targetAmountKop = intent.getLongExtra(EXTRA_TARGET_AMOUNT_KOP, 0L)
        currentMonthlyAmountKop = intent.getLongExtra(EXTRA_CURRENT_MONTHLY_AMOUNT_KOP, 0L)
        // Clamped so the chooser starts in range, e.g. an extra of 0 becomes 1 and 80 becomes 50.
        // A missing extra gives 1.
        selectedDeviceCount = intent.getIntExtra(EXTRA_CURRENT_DEVICE_COUNT, 1).coerceIn(1, 50)
        // Captured after clamping, so an out-of-range extra does not count as a user change.
        initialDeviceCount = selectedDeviceCount

        titleText.text = planTitle
        updatePlanPriceUi()
        descText.text = planDesc

        // Content stays hidden until showPaymentScreen at the end makes it visible and gives the
        // action button focus.
        contentView.visibility = View.GONE

        setupWebView()
        setupClicks()
        setupFocusEffects()
        setupBackHandling()
        // Runs after all fields are read, because the price, scenario message and button text all
        // come from them.
        updateDeviceCountUi()
        showPaymentScreen(animate = false)
    }

    private fun bindViews() {
        loadingView = findViewById(R.id.loadingView)
        contentView = findViewById(R.id.contentView)
        paymentWebView = findViewById(R.id.paymentWebView)
        paymentProgress = findViewById(R.id.paymentProgress)
        paymentWebContainer = findViewById(R.id.paymentWebContainer)
        titleText = findViewById(R.id.paymentPlanTitle)
        priceText = findViewById(R.id.paymentPlanPrice)
        descText = findViewById(R.id.paymentPlanDesc)
        scenarioMessageText = findViewById(R.id.paymentScenarioMessage)
        qrContainer = findViewById(R.id.qrContainer)
        qrImage = findViewById(R.id.qrImage)
        btnCardPayment = findViewById(R.id.btnCardPayment)
        btnBackPayment = findViewById(R.id.btnBackPayment)
        btnDeviceMinus = findViewById(R.id.btnDeviceMinus)
        btnDevicePlus = findViewById(R.id.btnDevicePlus)
        deviceCountText = findViewById(R.id.deviceCountText)
    }

    /**
     * JavaScript and DOM storage are enabled for the payment page, while file/content access,
     * popup windows and mixed content are turned off.
     */
    private fun setupWebView() {
        paymentWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        paymentWebView.webChromeClient = WebChromeClient()

        paymentWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL is consumed, so nothing loads.
                val url = request?.url ?: return true

                // The callback checks come before the https check, so a matching callback is
                // always handled here and never loaded. Returning true stops the WebView from
                // navigating.
                if (isCallbackUri(url, successUrl)) {
                    runOnUiThread {
                        toast("Оплата прошла успешно")
                        setResult(RESULT_OK)
                        finish()
                    }
                    return true
                }

                if (isCallbackUri(url, failUrl)) {
                    runOnUiThread {
                        toast("Оплата отменена")
                        // Returns to the plan details and keeps paymentUrl, so pressing the action
                        // button again reopens the same order.
                        exitWebMode()
                    }
                    return true
                }

                // Any non-https or hostless link is blocked with a toast. Returning false lets the
                // WebView load everything else itself.
                if (!isAllowedPaymentUri(url)) {
                    runOnUiThread {
                        toast("Небезопасная ссылка оплаты заблокирована")
                    }
                    return true
                }

                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Fires for every finished page, so the spinner disappears after the first load
                // completes.
                paymentProgress.visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }
    }

    private fun setupClicks() {
        btnCardPayment.setOnClickListener {
            // Clicks during a request are ignored. After a scheduled change, the button only
            // closes the screen.
            if (requestInProgress) return@setOnClickListener
            if (scheduledChangeConfirmed) {
                finish()
                return@setOnClickListener
            }
            if (requiresConfirmedChange()) {
                confirmSubscriptionChange()
                return@setOnClickListener
            }

            // A cached order URL is reopened directly. Otherwise a new order is created and opened
            // as soon as it arrives.
            val existingPaymentUrl = paymentUrl
            if (existingPaymentUrl.isNullOrBlank()) {
                createPayment(planCode, openWhenReady = true)
            } else {
                openCardPayment(existingPaymentUrl)
            }
        }

        btnBackPayment.setOnClickListener {
            if (inWebMode) exitWebMode() else finish()
        }

        // Every count change clears the cached order, because that order was created for the
        // previous count.
        btnDeviceMinus.setOnClickListener {
            if (requestInProgress || changeConfirmed || scheduledChangeConfirmed) return@setOnClickListener
            if (selectedDeviceCount > 1) {
                selectedDeviceCount -= 1
                resetPreparedPayment()
                updateDeviceCountUi()
            }
        }

        btnDevicePlus.setOnClickListener {
            if (requestInProgress || changeConfirmed || scheduledChangeConfirmed) return@setOnClickListener
            if (selectedDeviceCount < 50) {
                selectedDeviceCount += 1
                resetPreparedPayment()
                updateDeviceCountUi()
            }
        }
    }

    /**
     * Focus navigation feedback: the focused button scales to 1.03 with raised elevation, and
     * unfocused buttons drop to 0.96 alpha.
     */
    private fun setupFocusEffects() {
        listOf(btnCardPayment, btnBackPayment, btnDeviceMinus, btnDevicePlus).forEach { view ->
            view.setOnFocusChangeListener { v, hasFocus ->
                v.animate()
                    .scaleX(if (hasFocus) 1.03f else 1.0f)
                    .scaleY(if (hasFocus) 1.03f else 1.0f)
                    .translationZ(if (hasFocus) 8f else 0f)
                    .setDuration(140)
                    .start()

                v.alpha = if (hasFocus) 1f else 0.96f
            }
        }
    }

    /**
     * In web mode, Back walks the WebView history first and leaves web mode only when no history
     * remains. Outside web mode it closes the screen.
     */
    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (inWebMode) {
                        if (paymentWebView.canGoBack()) {
                            paymentWebView.goBack()
                        } else {
                            exitWebMode()
                        }
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Sends an empty-body POST with the device id, plan code and selected count in the query
     * string. The server's mode reply decides whether the change applied now or was scheduled.
     */
    private fun confirmSubscriptionChange() {
        val quadroDeviceId = getQuadroDeviceId()
        val requestSeq = ++paymentRequestSeq
        val url =
            "$API_BASE_URL/billing/subscription/change-device" +
                "?device_id=${encode(quadroDeviceId)}" +
                "&plan_code=${encode(planCode)}" +
                "&device_count=$selectedDeviceCount"

        setRequestInProgress(true, "Подтверждаем...")
        thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(ByteArray(0).toRequestBody())
                    .build()

                val response = http.newCall(request).execute()
                val body = response.body?.string().orEmpty()

                // A non-2xx reply shows the server's detail text if present. Otherwise it shows
                // the HTTP status code.
                if (!response.isSuccessful) {
                    runOnUiThread {
                        if (requestSeq != paymentRequestSeq) return@runOnUiThread
                        setRequestInProgress(false)
                        toast(extractServerError(body).ifBlank {
                            "Не удалось подтвердить переход: ${response.code}"
                        })
                    }
                    return@thread
                }

                // A non-JSON body throws here and ends up in the catch below, which shows the
                // exception message.
                val json = JSONObject(body)
                val mode = json.optString("mode")
                val newExpiresAt = json.optString("new_expires_at", "").takeIf { it.isNotBlank() }
                val changeAt = json.optString("change_at", "").takeIf { it.isNotBlank() }

                runOnUiThread {
                    if (requestSeq != paymentRequestSeq) return@runOnUiThread
                    // Only the exact modes "applied_now" and "scheduled" set a flag. Any other
                    // mode still switches the scenario to confirmed.
                    changeConfirmed = mode == "applied_now"
                    scheduledChangeConfirmed = mode == "scheduled"
                    paymentScenario = SCENARIO_CHANGE_CONFIRMED
                    // Prefers the new expiry, then the scheduled change date, and keeps the old
                    // value if both are blank.
                    currentExpiresAtIso = newExpiresAt ?: changeAt ?: currentExpiresAtIso
                    resetPreparedPayment()
                    // Both this call and setRequestInProgress rewrite the message and button text.
                    // The mode-specific text below must come after them, or it would be
                    // overwritten.
                    updateDeviceCountUi()
                    setRequestInProgress(false)
                    scenarioMessageText.text = buildConfirmedMessage(mode, newExpiresAt, changeAt)
                    btnCardPayment.text = if (scheduledChangeConfirmed) {
                        "Вернуться к тарифам"
                    } else {
                        "Оплатить продление"
                    }
                    btnCardPayment.post { btnCardPayment.requestFocus() }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (requestSeq != paymentRequestSeq) return@runOnUiThread
                    setRequestInProgress(false)
                    toast("Не удалось подтвердить переход: ${e.message}")
                }
            }
        }
    }

    /**
     * Creates an order for the selected count and stores its payment URL. Server plan details
     * refresh the title, description and, when no kopeck price is known, the price text.
     */
    private fun createPayment(planCode: String, openWhenReady: Boolean) {
        val quadroDeviceId = getQuadroDeviceId()
        val requestSeq = ++paymentRequestSeq
        // Captured on the UI thread so the request uses the count shown when the order was
        // started.
        val deviceCountToSend = selectedDeviceCount

        setRequestInProgress(true, "Создаем заказ...")
        thread {
            try {
                val url =
                    "$API_BASE_URL/billing/create-payment" +
                        "?device_id=${encode(quadroDeviceId)}" +
                        "&plan_code=${encode(planCode)}" +
                        "&device_count=$deviceCountToSend"

                val request = Request.Builder()
                    .url(url)
                    .post(ByteArray(0).toRequestBody())
                    .build()

                val response = http.newCall(request).execute()
                val body = response.body?.string().orEmpty()

                if (!response.isSuccessful) {
                    runOnUiThread {
                        if (requestSeq != paymentRequestSeq) return@runOnUiThread
                        setRequestInProgress(false)
                        toast(extractServerError(body).ifBlank { "Ошибка оплаты: ${response.code}" })
                    }
                    return@thread
                }

                val json = JSONObject(body)
                // A missing or blank PaymentURL leaves the cache null, which the UI step below
                // reports with a toast.
                paymentUrl = json.optString("PaymentURL").takeIf { it.isNotBlank() }

                val plan = json.optJSONObject("Plan")
                val serverTitle = plan?.optString("title")?.takeIf { it.isNotBlank() }
                val serverPrice = plan?.optString("price_full")?.takeIf { it.isNotBlank() }
                val serverDesc = plan?.optString("description")?.takeIf { it.isNotBlank() }

                runOnUiThread {
                    if (requestSeq != paymentRequestSeq) return@runOnUiThread
                    if (serverTitle != null) titleText.text = serverTitle
                    // The server price text is used only when the screen has no kopeck amount to
                    // compute the price from.
                    if (serverPrice != null && targetAmountKop <= 0L) planPrice = serverPrice
                    updatePlanPriceUi()
                    if (serverDesc != null) descText.text = serverDesc

                    setRequestInProgress(false)
                    // Re-shows the details and moves focus to the action button before the payment
                    // page may open.
                    showPaymentScreen(animate = false)

                    val url = paymentUrl
                    if (openWhenReady && !url.isNullOrBlank()) {
                        openCardPayment(url)
                    } else if (url.isNullOrBlank()) {
                        toast("Ссылка на оплату не получена")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (requestSeq != paymentRequestSeq) return@runOnUiThread
                    setRequestInProgress(false)
                    toast("Не удалось создать платеж: ${e.message}")
                }
            }
        }
    }

    /**
     * Recomputes the price, count label, chooser state, scenario message and action label from the
     * current fields. Disabled chooser buttons fade to 0.45.
     */
    private fun updateDeviceCountUi() {
        updatePlanPriceUi()
        deviceCountText.text = "Устройств: $selectedDeviceCount"
        val lockChooser = changeConfirmed || scheduledChangeConfirmed || requestInProgress
        btnDeviceMinus.isEnabled = !lockChooser && selectedDeviceCount > 1
        btnDevicePlus.isEnabled = !lockChooser && selectedDeviceCount < 50
        btnDeviceMinus.alpha = if (btnDeviceMinus.isEnabled) 1f else 0.45f
        btnDevicePlus.alpha = if (btnDevicePlus.isEnabled) 1f else 0.45f
        scenarioMessageText.text = buildScenarioMessage()
        btnCardPayment.text = buildActionText()
    }

    /**
     * Shows the plan details either instantly or with a 180 ms fade-in. The QR views are always
     * hidden.
     */
    private fun showPaymentScreen(animate: Boolean) {
        showLoading(false)
        contentView.visibility = View.VISIBLE

        if (animate) {
            contentView.alpha = 0f
            contentView.animate().alpha(1f).setDuration(180).start()
        } else {
            contentView.alpha = 1f
        }

        qrContainer.visibility = View.GONE
        qrImage.visibility = View.GONE
        btnBackPayment.text = "Вернуться"

        btnCardPayment.post {
            btnCardPayment.requestFocus()
        }
    }

    /**
     * Validates the URL here because WebView.loadUrl does not pass through
     * shouldOverrideUrlLoading. Only later navigations are checked by the client.
     */
    private fun openCardPayment(url: String) {
        val parsedUri = runCatching { Uri.parse(url) }.getOrNull()
        if (parsedUri == null || !isAllowedPaymentUri(parsedUri)) {
            toast("Получена некорректная ссылка оплаты")
            return
        }

        inWebMode = true

        contentView.visibility = View.GONE
        paymentWebContainer.visibility = View.VISIBLE
        paymentWebView.visibility = View.VISIBLE
        paymentProgress.visibility = View.VISIBLE
        btnBackPayment.text = "Вернуться"

        paymentWebView.loadUrl(url)
    }

    private fun isAllowedPaymentUri(uri: Uri): Boolean {
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        if (uri.host.isNullOrBlank()) return false

        return true
    }

    /**
     * Scheme and host compare case-insensitively, while the path must match exactly. Query and
     * fragment are ignored.
     */
    private fun isCallbackUri(uri: Uri, expectedUrl: String): Boolean {
        val expectedUri = Uri.parse(expectedUrl)
        return uri.scheme.equals(expectedUri.scheme, ignoreCase = true) &&
            uri.host.equals(expectedUri.host, ignoreCase = true) &&
            uri.path == expectedUri.path
    }

    /**
     * Stops the page load and swaps the web container back to the details. inWebMode is cleared
     * first so Back and the back button close the screen next time.
     */
    private fun exitWebMode() {
        inWebMode = false

        paymentWebView.stopLoading()
        paymentWebView.visibility = View.GONE
        paymentWebContainer.visibility = View.GONE
        paymentProgress.visibility = View.GONE

        contentView.visibility = View.VISIBLE

        btnBackPayment.text = "Вернуться"

        btnCardPayment.post {
            btnCardPayment.requestFocus()
        }
    }

    /**
     * Showing the loader also hides the content and web view. Hiding it does not bring them back,
     * so callers must show the content themselves.
     */
    private fun showLoading(show: Boolean) {
        loadingView.visibility = if (show) View.VISIBLE else View.GONE

        if (show) {
            contentView.visibility = View.GONE
            paymentWebView.visibility = View.GONE
        }
    }

    /**
     * Passing buttonText sets an in-progress label. buildActionText then returns that same text
     * while the request runs, so the label survives the call to updateDeviceCountUi below.
     */
    private fun setRequestInProgress(inProgress: Boolean, buttonText: String? = null) {
        requestInProgress = inProgress
        btnCardPayment.isEnabled = !inProgress
        btnCardPayment.alpha = if (inProgress) 0.6f else 1f
        btnCardPayment.text = buttonText ?: buildActionText()
        updateDeviceCountUi()
    }

    private fun resetPreparedPayment() {
        paymentUrl = null
    }

    /**
     * True only for an active paid subscription that has no confirmed change yet, when the plan
     * differs (ignoring case and a blank current plan) or the count differs from the initial one.
     * For example, the same plan with 2 devices moved to 3 returns true.
     */
    private fun requiresConfirmedChange(): Boolean {
        if (paymentScenario != SCENARIO_ACTIVE_PAID || changeConfirmed || scheduledChangeConfirmed) {
            return false
        }

        val activePlanCode = currentPlanCode?.trim().orEmpty()
        val planChanged = activePlanCode.isNotBlank() && !planCode.equals(activePlanCode, ignoreCase = true)
        val deviceChanged = selectedDeviceCount != initialDeviceCount
        return planChanged || deviceChanged
    }

    /**
     * Example: 29900 kopecks per device with 3 devices gives 89700. An unknown price stays 0.
     */
    private fun targetMonthlyAmountKop(): Long {
        if (targetAmountKop <= 0L) return 0L
        return targetAmountKop * selectedDeviceCount
    }

    /**
     * Compares the target per-device price with the current average per device. For example, 60000
     * kopecks over 2 devices gives 30000, so a target of 25000 is a downgrade. Keeping the same
     * plan is never a downgrade.
     */
    private fun isPlanDowngrade(): Boolean {
        val activePlanCode = currentPlanCode?.trim().orEmpty()
        if (activePlanCode.isBlank() || planCode.equals(activePlanCode, ignoreCase = true)) {
            return false
        }

        val currentPerDeviceMonthly = currentMonthlyAmountKop / initialDeviceCount.coerceAtLeast(1)
        return targetAmountKop < currentPerDeviceMonthly
    }

    /**
     * A different plan applies now unless it is a downgrade. The same plan applies now only when
     * devices are added. Removing devices or downgrading is scheduled instead.
     */
    private fun isImmediateChange(): Boolean {
        val activePlanCode = currentPlanCode?.trim().orEmpty()
        val upgradeNow = activePlanCode.isNotBlank() && !planCode.equals(activePlanCode, ignoreCase = true)
        val deviceIncreaseNow = !upgradeNow && selectedDeviceCount > initialDeviceCount
        return !isPlanDowngrade() && (upgradeNow || deviceIncreaseNow)
    }

    /**
     * Example: 89700 kopecks has no remainder and shows 897. 123456 kopecks shows 1 234,56 with
     * Russian grouping and a decimal comma.
     */
    private fun updatePlanPriceUi() {
        val monthlyAmount = targetMonthlyAmountKop()
        if (monthlyAmount <= 0L) {
            priceText.text = planPrice
            return
        }

        val whole = monthlyAmount / 100L
        val formatted = if (monthlyAmount % 100L == 0L) {
            NumberFormat.getIntegerInstance(Locale("ru", "RU")).format(whole)
        } else {
            NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
                minimumFractionDigits = 2
                maximumFractionDigits = 2
            }.format(monthlyAmount.toDouble() / 100.0)
        }

        priceText.text = "$formatted ₽ / мес"
    }

    /**
     * The else branch covers SCENARIO_ACTIVE_PAID and any unrecognised scenario value.
     */
    private fun buildScenarioMessage(): String {
        return when (paymentScenario) {
            SCENARIO_TRIAL ->
                "Вы используете пробный период. После оформления и оплаты заказа будет активирован новый тариф \"$planTitle\". Затем можно будет оплатить продление подписки на следующий месяц."
            SCENARIO_NEW ->
                "У вас нет активной подписки. После оформления и оплаты заказа будет активирован новый тариф \"$planTitle\"."
            SCENARIO_CHANGE_CONFIRMED -> {
                val newExpiry = formatIsoDate(currentExpiresAtIso)
                if (newExpiry != null) {
                    "Переход успешно подтвержден. Новая дата подписки: $newExpiry. Теперь можно оплатить продление на следующий месяц."
                } else {
                    "Переход успешно подтвержден. Теперь можно оплатить продление на следующий месяц."
                }
            }
            else -> buildActivePaidMessage()
        }
    }

    /**
     * With no pending change it describes a renewal, adding the expiry when it parses. Otherwise
     * it warns about an immediate or a scheduled change, according to isImmediateChange.
     */
    private fun buildActivePaidMessage(): String {
        val activePlanTitle = currentPlanTitle ?: "текущий тариф"
        val activeExpiryText = formatIsoDate(currentExpiresAtIso) ?: "текущая дата окончания не определена"

        if (!requiresConfirmedChange()) {
            if (formatIsoDate(currentExpiresAtIso) != null) {
                return "Вы продлеваете текущий тариф. Сейчас подписка активна до $activeExpiryText."
            }

            return "Вы оформляете заказ на продление подписки на следующий месяц."
        }

        return if (isImmediateChange()) {
            "Переход с тарифа \"$activePlanTitle\" на \"$planTitle\" будет выполнен сразу после подтверждения. Отменить переход нельзя. Дата подписки изменится с учетом неиспользованного остатка. Текущая дата окончания: $activeExpiryText. После подтверждения можно будет оплатить продление на месяц."
        } else {
            "Переход с тарифа \"$activePlanTitle\" на \"$planTitle\" будет запланирован на $activeExpiryText. В эту дату система попробует списать стоимость нового тарифа с баланса. При нехватке средств тариф изменится, но подписка будет приостановлена до пополнения баланса."
        }
    }

    /**
     * Any mode other than "scheduled" is described as an applied change with an optional new
     * expiry.
     */
    private fun buildConfirmedMessage(mode: String, newExpiresAt: String?, changeAt: String?): String {
        return if (mode == "scheduled") {
            val scheduledDate = formatIsoDate(changeAt)
            if (scheduledDate != null) {
                "Переход запланирован на $scheduledDate. До этой даты сохранится текущий тариф."
            } else {
                "Переход запланирован после окончания текущего тарифа."
            }
        } else {
            val newExpiry = formatIsoDate(newExpiresAt)
            if (newExpiry != null) {
                "Переход подтвержден. Новая дата подписки: $newExpiry. Теперь можно оплатить продление на следующий месяц."
            } else {
                "Переход подтвержден. Теперь можно оплатить продление на следующий месяц."
            }
        }
    }

    private fun buildActionText(): String {
        // Keeps the in-progress label set by setRequestInProgress instead of replacing it.
        if (requestInProgress) return btnCardPayment.text.toString()
        if (requiresConfirmedChange()) {
            if (!isImmediateChange()) {
                return "Запланировать переход"
            }

            // The same plan code means only the device count changed, so the button says extension
            // rather than plan change.
            val isDeviceUpgrade = planCode.equals(currentPlanCode ?: "", ignoreCase = true)
            return if (isDeviceUpgrade) "Подтвердить расширение" else "Подтвердить переход"
        }
        if (scheduledChangeConfirmed) return "Вернуться к тарифам"
        // The label tells whether a click will create an order or reopen the cached one.
        return if (paymentUrl.isNullOrBlank()) "Создать заказ" else "Оплатить заказ"
    }

    /**
     * Reads "detail" as either a plain string or an object, preferring its message over its code.
     * Any parse failure or other shape gives an empty string, so the caller falls back to its own
     * text.
     */
    private fun extractServerError(body: String): String {
        return runCatching {
            val detail = JSONObject(body).opt("detail")
            when (detail) {
                is String -> detail
                is JSONObject -> detail.optString("message").ifBlank { detail.optString("code") }
                else -> ""
            }
        }.getOrDefault("")
    }

    /**
     * Drops fractional seconds and a trailing Z, parses the rest as UTC, and prints dd.MM.yyyy in
     * the device time zone. Blank or unparseable input gives null.
     */
    private fun formatIsoDate(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val normalized = value.substringBefore(".").removeSuffix("Z")
        val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val output = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
        // A null parse result returns null from the function, and a parse exception is turned into
        // null by runCatching.
        return runCatching { output.format(input.parse(normalized) ?: return null) }.getOrNull()
    }

    /**
     * Form-style UTF-8 encoding for query values, so a space becomes "+".
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Both billing requests identify the device with this "tv-" prefixed Android ID.
     */
    private fun getQuadroDeviceId(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        return "tv-$androidId"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
