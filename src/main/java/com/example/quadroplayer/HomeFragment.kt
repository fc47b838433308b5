/*
 * Drives the home screen: a muted looping live preview, a watch-live button, a paywall overlay, a
 * now-playing progress bar and an upcoming-schedule list. loadHomeData fetches the home endpoint
 * on a worker thread and pushes subscription data into SubscriptionManager. Then, on the main
 * thread, applyHomeState updates the shell menu and paywall, while applyCurrentProgram and
 * applyEpg rebuild the program views. Three main-looper handlers run independent loops: a
 * 60-second home refresh, a one-second progress ticker and an EPG ticker timed to program ends.
 * Asynchronous callbacks check _b before touching views, since the binding is null outside the
 * view's lifetime.
 */
package com.example.quadroplayer

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.quadroplayer.databinding.FragmentHomeBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared at file level, so this flag is shared by every HomeFragment instance. Only one home
 * request runs at a time in the process, and calls made while one is in flight are dropped, not
 * queued.
 */
private val homeLoading = AtomicBoolean(false)

class HomeFragment : Fragment(), ShellContent {

    private var _b: FragmentHomeBinding? = null
    // Throws when used while no view exists (before onCreateView or after onDestroyView);
    // asynchronous code checks _b instead.
    private val b get() = _b!!

    private var previewPlayer: ExoPlayer? = null
    private val http = DeviceHttpClient.create()
    // Each loop has its own Handler because its stop method calls
    // removeCallbacksAndMessages(null), which clears only that handler's queue; with one shared
    // handler, stopping one loop would cancel the others.
    private val homeRefreshHandler = Handler(Looper.getMainLooper(  ))
    private var homeRefreshRunning = false
    private var authScreenOpened = false
    // Authorization flag from the last successful home response, combined with the shell's menu
    // state wherever login versus subscriptions is chosen.
    private var accountAuthorizedUi: Boolean = false

    private val uiHandler = Handler(Looper.getMainLooper())
    private var progressTickerRunning = false

    // Unix seconds of the current program's start and end; while either is null,
    // updateProgressOnce does nothing.
    private var currentStartTs: Long? = null
    private var currentEndTs: Long? = null

    private var epgTickerRunning = false
    // Index into epgRows of the row styled as current, or -1 when no row is.
    private var epgCurrentIndex = -1
    // Only real program rows are kept here; placeholder rows are added to the layout but never to
    // this list.
    private val epgRows = mutableListOf<EpgRow>()
    private val epgHandler = Handler(Looper.getMainLooper())

    private fun startHomeAutoRefresh() {
        // Guard so a second onStart call does not start a second refresh chain.
        if (homeRefreshRunning) return
        homeRefreshRunning = true

        // The first run is posted at once, so starting also triggers a load; each run then reposts
        // itself after 60 seconds. The flag check ends a run that was already dequeued when stop
        // was called.
        homeRefreshHandler.post(object : Runnable {
            override fun run() {
                if (!homeRefreshRunning) return
                loadHomeData()
                homeRefreshHandler.postDelayed(this, 60_000L)
            }
        })
    }

    private fun stopHomeAutoRefresh() {
        homeRefreshRunning = false
        homeRefreshHandler.removeCallbacksAndMessages(null)
    }



    private fun scrollEpgToIndex(index: Int, smooth: Boolean) {
        // Returns without scrolling for an index outside epgRows, including -1.
        if (_b == null) return
        if (index !in epgRows.indices) return
        val row = epgRows[index].view

        // Posted so it runs after layout, when row.top holds the row's real position. The binding
        // is checked again because the view can be destroyed before the post runs.
        b.epgScroll.post {
            if (_b == null) return@post
            val y = row.top
            if (smooth) b.epgScroll.smoothScrollTo(0, y) else b.epgScroll.scrollTo(0, y)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // live preview player
        initPreviewPlayer()

        // D-pad mapping: left goes to the menu, down stays on the button
        b.btnLiveStream.nextFocusLeftId = R.id.menuHome
        b.btnLiveStream.nextFocusDownId = b.btnLiveStream.id

        // Click
        b.btnLiveStream.setOnClickListener {
            onStreamClicked()
        }

        // DPAD actions
        b.btnLiveStream.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            // Enter-like keys open the stream exactly as a click does, and returning true consumes
            // the key. Any other key returns false so default focus handling still moves focus.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    onStreamClicked()
                    true
                }

                // вниз не уходим
                KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> false
            }
        }

        // Installs the focus listener that scales the button. On focus the background becomes
        // bg_focus_soft and on blur it becomes transparent, so the glass panel set just below
        // lasts only until focus first changes.
        enableTvFocusScale(b.btnLiveStream)
        b.btnLiveStream.alpha = 0.96f
        b.btnLiveStream.setBackgroundResource(R.drawable.bg_glass_panel)
        // Paints the label in its unfocused colours before any focus event has happened.
        updateLiveStreamButtonText(false)

        // The whole overlay and its main button share one action; the subscribe button bypasses it
        // and goes straight to subscriptions.
        b.paywallContainer.setOnClickListener { handlePaywallAction() }
        b.paywallAction.setOnClickListener { handlePaywallAction() }
        b.paywallSubscribeAction.setOnClickListener {
            hidePaywall()
            openSubscriptionsPage()
        }

        // Device info is posted once per view creation. loadHomeData here fills the screen at
        // once, and the shared homeLoading flag drops the overlapping loads from onStart and
        // onResume.
        pushDeviceInfo()
        loadHomeData()
    }
        // Routes the paywall's main action. The device-limit state goes to the profile page;
        // otherwise an unauthorized user goes to login and an authorized one to subscriptions. The
        // state is read from SubscriptionManager.rawState, not from the state last passed to
        // showPaywall.
        private fun handlePaywallAction() {
            if (SubscriptionManager.rawState == "device_limit_reached") {
                hidePaywall()
                openProfilePage()
                return
            }

            val shell = parentFragment as? MainShellFragment
            val isAuthorizedUi = accountAuthorizedUi || (shell?.isMenuAccountAuthorized() == true)

            if (!isAuthorizedUi) {
                openAuthScreen()
            } else {
                openSubscriptionsPage()
            }
        }

    override fun onStart() {
        super.onStart()
        startHomeAutoRefresh()
    }

    override fun onStop() {
        // Stops the refresh and EPG loops while the fragment is hidden; the progress ticker is
        // stopped only in onDestroyView or when there is no valid program.
        stopHomeAutoRefresh()
        stopEpgSmartTicker()
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // The preview player is fully released, not paused, on every pause; onResume rebuilds it.
        stopPreview()
    }

    override fun onResume() {
        super.onResume()
        // Cleared so the login screen can be opened again after the user comes back from it.
        authScreenOpened = false
        loadHomeData()
        // Rebuilt 250 ms later, and only if the fragment is still attached with a view, since
        // either may be gone when the delayed runnable fires.
        if (_b != null && previewPlayer == null) {
            b.livePreview.postDelayed({
                if (isAdded && _b != null) initPreviewPlayer()
            }, 250)
        }
    }

    private fun initPreviewPlayer() {
        // Releases any earlier player first, so repeated calls do not leave an old player running.
        previewPlayer?.release()
        previewPlayer = null

        previewPlayer = ExoPlayer.Builder(requireContext()).build()
        b.livePreview.player = previewPlayer
        // The preview is muted, loops, and starts as soon as it is prepared.
        previewPlayer?.apply {
            setMediaItem(MediaItem.fromUri("https://media.example/preview_avc/index.m3u8"))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            prepare()
            playWhenReady = true
        }
    }

    private fun stopPreview() {
        previewPlayer?.let { player ->
            try {
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
            } catch (_: Exception) {
            } finally {
                player.release()
            }
        }
        previewPlayer = null

        // Wrapped because b throws when the binding is already null.
        try {
            b.livePreview.player = null
        } catch (_: Exception) { }
    }

    // Builds a display name from Build fields. Manufacturer "acme" with model "Acme X1" gives
    // "Acme X1", because the model already starts with the maker; model "X1" also gives "Acme X1".
    // With a blank manufacturer, startsWith("") is true, so the capitalized model is returned
    // alone.
    private fun getDeviceName(): String {
        val manufacturer = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()

        if (manufacturer.isBlank() && model.isBlank()) return "Android Device"

        val m = model.lowercase()
        val man = manufacturer.lowercase()

        return if (m.startsWith(man)) {
            model.replaceFirstChar { it.uppercase() }
        } else {
            val manCap = manufacturer.replaceFirstChar { it.uppercase() }
            "$manCap $model".trim()
        }
    }

    // In television UI mode this returns "box" when the lowercased model contains "mibox" and "tv"
    // otherwise; any other UI mode returns "mobile".
    private fun detectDeviceType(): String {
        val uiModeManager =
            requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        return if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            val model = (Build.MODEL ?: "").lowercase()
            if (model.contains("mibox")) "box" else "tv"
        } else {
            "mobile"
        }
    }

    // Fire-and-forget POST of device identity to /device/info on a new thread; the result is only
    // logged and failures never reach the UI. The JSON is built on the calling thread because
    // detectDeviceType needs requireContext().
    private fun pushDeviceInfo() {
        val deviceId = getQuadroDeviceId()
        val deviceName = getDeviceName().ifBlank { "Android TV" }

        val json = JSONObject().apply {
            put("device_id", deviceId)
            put("device_name", deviceName)
            put("device_model", Build.MODEL ?: "")
            put("device_brand", Build.BRAND ?: "")
            put("device_type", detectDeviceType())
            put("device_platform", "android")
        }

        thread {
            try {
                val body = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val req = Request.Builder()
                    .url("$API_BASE_URL/device/info")
                    .post(body)
                    .build()

                http.newCall(req).execute().use { res ->
                    val text = res.body?.string().orEmpty()
                    Log.i("DEVICE_INFO", "code=${res.code}, body=$text")
                }
            } catch (e: Exception) {
                Log.e("DEVICE_INFO", "push failed", e)
            }
        }
    }

    // With an active subscription, the preview is stopped before playback so it does not keep
    // playing behind the player. MainActivity opens playback itself; under any other host,
    // PlayerActivity is started directly after PlayerAdPlaybackPauseStore.resume. Without a
    // subscription, the user goes to login or subscriptions, the same way as from the paywall.
    private fun onStreamClicked() {
        val shell = parentFragment as? MainShellFragment
        val isAuthorizedUi = accountAuthorizedUi || (shell?.isMenuAccountAuthorized() == true)

        if (SubscriptionManager.isActive) {
            stopPreview()
            val activity = activity as? MainActivity
            if (activity != null) {
                activity.openLivePlayback("manual")
            } else {
                PlayerAdPlaybackPauseStore.resume(requireContext())
                startActivity(Intent(requireContext(), PlayerActivity::class.java))
            }
        } else {
            if (!isAuthorizedUi) {
                openAuthScreen()
            } else {
                openSubscriptionsPage()
            }
        }
    }

    private fun openAuthScreen() {
        // The flag stops repeated clicks from stacking several login screens until onResume clears
        // it.
        if (authScreenOpened) return
        authScreenOpened = true
        startActivity(Intent(requireContext(), AuthActivity::class.java))
    }

    // Navigates by clicking the shell's menu item, so the shell's own handler switches pages; does
    // nothing if that view is not in the activity.
    private fun openSubscriptionsPage() {
        val menuSubscriptions = activity?.findViewById<View>(R.id.menuSubscriptions)
        if (menuSubscriptions != null) {
            menuSubscriptions.performClick()
            menuSubscriptions.requestFocus()
        }
    }

    // Falls back to asking the shell to focus its profile item when the menu view is not found.
    private fun openProfilePage() {
        val menuProfile = activity?.findViewById<View>(R.id.menuProfile)
        if (menuProfile != null) {
            menuProfile.performClick()
            menuProfile.requestFocus()
            return
        }

        val shell = parentFragment as? MainShellFragment
        shell?.focusProfileMenu()
    }

    // The state is trimmed and lowercased before matching. Only device_limit_reached shows the
    // extra subscribe button. Every other state hides that button and shows login or subscription
    // texts, chosen by the combined authorization flag. The overlay becomes visible in every case.
    private fun showPaywall(state: String = SubscriptionManager.rawState) {
        val normalizedState = state.trim().lowercase()
        when (normalizedState) {
            "device_limit_reached" -> {
                b.paywallTitle.text = "Превышен лимит устройств"
                b.paywallSubtitle.text = "Это устройство привязано к аккаунту, но функции недоступны: превышен лимит устройств по текущему тарифу. Можно удалить неиспользуемые устройства или оплатить тариф на нужное количество устройств."
                b.paywallAction.text = "Управление устройствами"
                b.paywallSubscribeAction.visibility = View.VISIBLE
            }

            else -> {
                b.paywallSubscribeAction.visibility = View.GONE

                val shell = parentFragment as? MainShellFragment
                val isAuthorizedUi = accountAuthorizedUi || (shell?.isMenuAccountAuthorized() == true)

                if (!isAuthorizedUi) {
                    b.paywallTitle.text = "Требуется авторизация"
                    b.paywallSubtitle.text = "Войдите в аккаунт или зарегистрируйтесь, чтобы активировать пробный период."
                    b.paywallAction.text = "Войти"
                } else {
                    b.paywallTitle.text = "Подписка не активна"
                    b.paywallSubtitle.text = "Оформите или продлите подписку, чтобы открыть функции плеера."
                    b.paywallAction.text = "Открыть подписки"
                }
            }
        }
        b.paywallContainer.visibility = View.VISIBLE
    }

    private fun hidePaywall() {
        b.paywallContainer.visibility = View.GONE
    }

    // Fetches /home for this device on a worker thread. Failures, non-2xx codes and blank bodies
    // are dropped silently, leaving the screen unchanged. The finally block resets homeLoading on
    // every exit, including early returns and parse errors.
    private fun loadHomeData() {
        if (!homeLoading.compareAndSet(false, true)) return

        val deviceId = getQuadroDeviceId()
        val url = "$API_BASE_URL/home?device_id=$deviceId"

        thread(isDaemon = false) {
            try {
                val req = Request.Builder().url(url).get().build()
                val res = http.newCall(req).execute()
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful || text.isBlank()) return@thread

                val root =  JSONObject(text)
                // A missing state is treated as expired.
                val state = root.optString("state", "expired")
                val currentPlanCode = root.optString("current_plan_code", "").takeIf { it.isNotBlank() }
                // Trims the value and treats an empty one, or the text "null" in any letter case,
                // as absent; full_name, phone and email below follow the same rule.
                val currentPlanTitle = root.optString("current_plan_title", "")
                    .trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                val features = root.optJSONArray("features")
                val expiresAtIso = root.optString("expires_at", "").takeIf { it.isNotBlank() }
                val accountAuthorized = root.optBoolean("account_authorized", false)
                val fullName = root.optString("full_name", "")
                    .trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                val phone = root.optString("phone", "")
                    .trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                val email = root.optString("email", "")
                    .trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                val current = root.optJSONObject("current_program")
                val epg = root.optJSONArray("epg")
                val enabledFeatures = parseEnabledFeatureCodes(features)
                // optInt gives 0 for a missing key, so a missing, zero or negative limit all
                // become null.
                val maxDevices = root.optInt("max_devices").takeIf { it > 0 }

                // SubscriptionManager is updated on the worker thread before the UI step, so it
                // changes even when the view is gone by then.
                SubscriptionManager.updateFromHome(
                    state,
                    currentPlanCode,
                    enabledFeatures,
                    currentPlanTitle,
                    expiresAtIso,
                    maxDevices
                )

                // activity is null once the fragment is detached, which skips the UI update; _b is
                // checked because the view can be destroyed while the request runs.
                activity?.runOnUiThread {
                    if (_b == null) return@runOnUiThread

                    applyHomeState(
                        state = state,
                        currentPlanCode = currentPlanCode,
                        currentPlanTitle = currentPlanTitle,
                        expiresAtIso = expiresAtIso,
                        accountAuthorized = accountAuthorized,
                        fullName = fullName,
                        phone = phone,
                        email = email
                    )

                    applyCurrentProgram(current)
                    applyEpg(epg)

                }
            } catch (_: Exception) {
                // no-op
            } finally {
                homeLoading.set(false)
            }
        }
    }

    // Stores the authorization flag first because showPaywall below reads it. The shell receives a
    // status text, the plan code (or the raw state when there is no plan code) and the account
    // details. The paywall then follows SubscriptionManager.isSubscriptionActiveState(state).
    private fun applyHomeState(
        state: String,
        currentPlanCode: String?,
        currentPlanTitle: String?,
        expiresAtIso: String?,
        accountAuthorized: Boolean,
        fullName: String?,
        phone: String?,
        email: String?
    ) {
        accountAuthorizedUi = accountAuthorized

        val planCodeOrState = currentPlanCode ?: state
        val menuStatus = buildHomeMenuStatusText(state, currentPlanCode, currentPlanTitle, expiresAtIso)
        (parentFragment as? ShellHost)?.setMenuStatus(menuStatus)
        (parentFragment as? MainShellFragment)?.updatePlanState(planCodeOrState)
        (parentFragment as? MainShellFragment)?.setMenuAccountState(
            accountAuthorized = accountAuthorized,
            fullName = fullName,
            phone = phone,
            email = email
        )

        if (SubscriptionManager.isSubscriptionActiveState(state)) {
            hidePaywall()
        } else {
            showPaywall(state)
        }
    }

    // Inactive states map to one of two fixed texts, device limit or inactive. For active states
    // the title is the trial text when the plan code, or the state when there is no code, is
    // exactly "trial"; otherwise it is the plan title or SubscriptionManager.planTitle(). A
    // parseable expiry adds a second line with the date.
    private fun buildHomeMenuStatusText(
        state: String,
        currentPlanCode: String?,
        currentPlanTitle: String?,
        expiresAtIso: String?
    ): String {
        val expiry = expiresAtIso?.let { isoToDdMmYyyy(it) }

        if (!SubscriptionManager.isSubscriptionActiveState(state)) {
            return when (state.trim().lowercase()) {
                "device_limit_reached" -> {
                    "Превышен лимит устройств"
                }
                else -> {
                    "Подписка не активна"
                }
            }
        }

        val normalizedState = (currentPlanCode ?: state)
        val title = when (normalizedState) {
            "trial" -> "Пробный период"
            else -> currentPlanTitle ?: SubscriptionManager.planTitle()
        }

        return if (expiry != null) "$title\nДо $expiry" else title
    }

    // With no program, the title shows a placeholder, the bar empties and the ticker stops.
    private fun applyCurrentProgram(current: JSONObject?) {
        if (current == null) {
            b.currentTitle.text = "Сейчас в эфире: —"
            b.liveProgress.progress = 0
            currentStartTs = null
            currentEndTs = null
            stopProgressTicker()
            return
        }

        val title = current.optString("title", "—")
        b.currentTitle.text = "Сейчас в эфире: $title"

        val startTs = current.optLong("start_ts", 0L)
        val endTs = current.optLong("end_ts", 0L)

        // Progress runs only when start_ts is set and end_ts comes after it; missing or inverted
        // times reset the bar and stop the ticker.
        if (startTs > 0L && endTs > startTs) {
            currentStartTs = startTs
            currentEndTs = endTs
            updateProgressOnce()     // первый кадр без задержки
            startProgressTicker()    // дальше раз в секунду
        } else {
            b.liveProgress.progress = 0
            currentStartTs = null
            currentEndTs = null
            stopProgressTicker()
        }
    }

    // Pairs a schedule row view with its program's Unix-second bounds, so the row can be restyled
    // by time.
    private data class EpgRow(
        val view: TextView,
        val startTs: Long,
        val endTs: Long
    )

    // Rebuilds the schedule from scratch: views, rows and highlight are cleared and the EPG ticker
    // is stopped before anything is added. Placeholder rows never enter epgRows, so on empty input
    // no highlight or ticker starts.
    private fun applyEpg(epg: JSONArray?) {
        b.epgContainer.removeAllViews()
        epgRows.clear()

        epgCurrentIndex = -1
        stopEpgSmartTicker()

        if (epg == null || epg.length() == 0) {
            addEpgRow("—", "Расписание недоступно", isCurrent = false)
            return
        }

        val nowTs = System.currentTimeMillis() / 1000L

        // показываем программы после текущей, иначе весь список
        var currentIndex = -1
        /**
         * Finds the first program airing now (start inclusive, end exclusive) and lists only the
         * entries after it, so the airing program itself gets no row. For example, with entries 0
         * to 4 and entry 1 airing, rows are made for entries 2 to 4; if nothing airs now, every
         * entry is listed.
         */
        for (i in 0 until epg.length()) {
            val item = epg.getJSONObject(i)
            val s = item.optLong("start_ts", 0L)
            val e = item.optLong("end_ts", 0L)
            if (s <= nowTs && nowTs < e) {
                currentIndex = i
                break
            }
        }
        val startIndex = if (currentIndex >= 0) currentIndex + 1 else 0

        for (i in startIndex until epg.length()) {
            val item = epg.getJSONObject(i)

            val title = item.optString("title", "—")
            val startTs = item.optLong("start_ts", 0L)
            val endTs = item.optLong("end_ts", 0L)
            val timeStr = if (startTs > 0L) formatTimeHHmm(startTs) else "--:--"

            // рисуем строку через общий хелпер, но НЕ полагаемся на isCurrent
            val tv = addEpgRow(timeStr, title, isCurrent = false)

            epgRows.add(EpgRow(view = tv, startTs = startTs, endTs = endTs))
        }

        /**
         * Reached when the airing program is the last entry.
         */
        if (epgRows.isEmpty()) {
            addEpgRow("—", "Дальше по расписанию пока пусто", isCurrent = false)
            return
        }

        // D-pad навигация по строкам
        for (indexInRows in epgRows.indices) {
            // Up and down chain the rows. The first row's up and the last row's down both lead
            // back to the watch button; right also leads to it, and left leads to the menu.
            val v = epgRows[indexInRows].view
            v.nextFocusLeftId = R.id.menuHome
            v.nextFocusRightId = b.btnLiveStream.id
            v.nextFocusUpId = if (indexInRows == 0) b.btnLiveStream.id else epgRows[indexInRows - 1].view.id
            v.nextFocusDownId = if (indexInRows == epgRows.size - 1) b.btnLiveStream.id else epgRows[indexInRows + 1].view.id
        }

        // всегда в начало списка
        scrollEpgToIndex(0, smooth = false)
        /**
         * Highlights any row airing now and starts the timed checks.
         */
        updateEpgHighlightAndSchedule()
    }

    // Creates a focusable row, adds it to epgContainer and returns it; the caller decides whether
    // the row joins epgRows.
    private fun addEpgRow(time: String, title: String, isCurrent: Boolean): TextView {
        val tv = TextView(requireContext()).apply {
            id = View.generateViewId()
            text = "$time · $title"
            setPadding(14, 12, 14, 12)

            textSize = 15f
            isFocusable = true
            isFocusableInTouchMode = true

            // создаём с начальным стилем
            applyEpgRowStyle(this, isCurrent)

            // The pivot sits on the left edge so the focus zoom grows rightward. On blur the style
            // is recomputed from the clock, not from epgCurrentIndex, and placeholder rows, which
            // are absent from epgRows, always get the plain style.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                v.pivotX = 0f
                v.pivotY = (v.height.toFloat() / 2f)

                if (!hasFocus) {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                    v.alpha = 1.0f

                    // возвращаем "правильный" стиль: current или обычный
                    val row = epgRows.firstOrNull { it.view === v }
                    val nowTs = System.currentTimeMillis() / 1000L
                    val isCur = row != null && row.startTs <= nowTs && nowTs < row.endTs

                    applyEpgRowStyle(v as TextView, isCur)
                } else {
                    v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start()
                    v.alpha = 1.0f
                    v.setBackgroundColor(0x22FFFFFF)

                    // --- auto scroll to focused row ---
                    b.epgScroll.post {
                        // Scrolls only when the focused row is clipped. With scrollY 0, a 400 px
                        // viewport and a row spanning 380 to 430, the bottom branch scrolls to 30,
                        // so the row's bottom meets the viewport's bottom.
                        val scrollTop = b.epgScroll.scrollY
                        val viewHeight = b.epgScroll.height
                        val rowTop = v.top
                        val rowBottom = v.bottom
                        val scrollBottom = scrollTop + viewHeight

                        if (rowTop < scrollTop) {
                            b.epgScroll.smoothScrollTo(0, rowTop)
                        } else if (rowBottom > scrollBottom) {
                            b.epgScroll.smoothScrollTo(0, rowBottom - viewHeight)
                        }
                    }
                }
            }
        }
        b.epgContainer.addView(tv)
        return tv
    }

    // Both branches set a transparent background, which also removes the tint applied while a row
    // has focus.
    private fun applyEpgRowStyle(tv: TextView, isCurrent: Boolean) {
        if (isCurrent) {
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
            tv.setBackgroundColor(Color.TRANSPARENT)
        } else {
            tv.setTextColor(0xFFBBBBBB.toInt())
            tv.setTypeface(tv.typeface, android.graphics.Typeface.NORMAL)
            tv.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    // Linear scan, start inclusive and end exclusive; returns -1 when no row covers nowTs.
    private fun findCurrentEpgIndex(nowTs: Long): Int {
        for (i in epgRows.indices) {
            val r = epgRows[i]
            if (r.startTs <= nowTs && nowTs < r.endTs) return i
        }
        return -1
    }

    // Restyles only when the current row changes: it clears the old highlight before setting the
    // new one, then scrolls smoothly to the new row. It always ends by scheduling the next tick,
    // so the loop continues until stopEpgSmartTicker.
    private fun updateEpgHighlightAndSchedule() {
        if (!isAdded || _b == null) return
        if (epgRows.isEmpty()) return

        val nowTs = System.currentTimeMillis() / 1000L
        val newIndex = findCurrentEpgIndex(nowTs)

        if (newIndex != epgCurrentIndex) {
            // снять выделение со старой
            if (epgCurrentIndex in epgRows.indices) {
                val v = epgRows[epgCurrentIndex].view
                applyEpgRowStyle(v, isCurrent = false)
            }

            // выделить новую
            if (newIndex in epgRows.indices) {
                val v = epgRows[newIndex].view
                applyEpgRowStyle(v, isCurrent = true)

                // автоскролл к текущей
                scrollEpgToIndex(newIndex, smooth = true)
            }

            epgCurrentIndex = newIndex
        }

        // планируем следующую проверку ровно на конец текущей (или 1 минута, если не нашли)
        scheduleNextEpgTick(nowTs)
    }

    // Clears any pending tick first so only one is queued. For example, a current row ending at
    // 2000 with now at 1970 waits 30 s plus 150 ms, which is 30150 ms. An end already passed is
    // clamped to 1 s, giving 1150 ms.
    private fun scheduleNextEpgTick(nowTs: Long) {
        stopEpgSmartTicker()
        epgTickerRunning = true

        // по умолчанию проверяем раз в минуту
        val delayMs = if (epgCurrentIndex in epgRows.indices) {
            val endTs = epgRows[epgCurrentIndex].endTs
            val diffSec = (endTs - nowTs).coerceAtLeast(1)
            (diffSec * 1000L) + 150L // +150ms запасом, чтобы не дернуть раньше времени
        } else {
            60_000L
        }

        epgHandler.postDelayed({
            if (!epgTickerRunning) return@postDelayed
            updateEpgHighlightAndSchedule()
        }, delayMs)
    }

    private fun stopEpgSmartTicker() {
        epgTickerRunning = false
        epgHandler.removeCallbacksAndMessages(null)
    }

    // The flag prevents a second self-reposting chain; the first update is posted at once, then
    // one runs every second.
    private fun startProgressTicker() {
        if (progressTickerRunning) return
        progressTickerRunning = true

        uiHandler.post(object : Runnable {
            override fun run() {
                if (!progressTickerRunning) return
                updateProgressOnce()
                uiHandler.postDelayed(this, 1000L)
            }
        })
    }

    private fun stopProgressTicker() {
        progressTickerRunning = false
        uiHandler.removeCallbacksAndMessages(null)
    }

    // Shows elapsed program time as a percentage clamped to 0..100. Start 1000, end 4600 and now
    // 2800 give 1800 / 3600 = 50. Before the start it shows 0; after the end it shows 100.
    private fun updateProgressOnce() {
        val startTs = currentStartTs ?: return
        val endTs = currentEndTs ?: return

        val nowTs = System.currentTimeMillis() / 1000L
        val total = (endTs - startTs).toFloat()
        if (total <= 0f) return

        val passed = (nowTs - startTs).toFloat()
        val pct = ((passed / total) * 100f).toInt().coerceIn(0, 100)

        b.liveProgress.progress = pct
    }

    // Replaces any existing focus listener on the view with one that animates the scale over 120
    // ms.
    private fun enableTvFocusScale(target: View) {
        target.setOnFocusChangeListener { v, hasFocus ->
            // чтобы zoom был от центра
            v.pivotX = v.width / 2f
            v.pivotY = v.height / 2f

            if (hasFocus) {
                v.animate().scaleX(1.03f).scaleY(1.03f).setDuration(120).start()
                v.setBackgroundResource(R.drawable.bg_focus_soft)
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                v.setBackgroundColor(Color.TRANSPARENT)
            }

            // цвет текста кнопки зависит от фокуса
            if (v === b.btnLiveStream) updateLiveStreamButtonText(hasFocus)
        }
    }

    // A new SpannableString is built on every call; the span ranges assume the label starts with
    // the single dot character.
    private fun updateLiveStreamButtonText(isFocused: Boolean) {
        val label = "● Смотреть эфир"
        val dotColor = 0xFFFF3B30.toInt()
        val textColor = if (isFocused) 0xFF00CC00.toInt() else 0xFFFDDD00.toInt()

        val sp = SpannableString(label)
        // "●" всегда красный
        sp.setSpan(ForegroundColorSpan(dotColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // остальной текст — по состоянию
        sp.setSpan(ForegroundColorSpan(textColor), 1, sp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.btnLiveStream.text = sp
    }

    // Prefixes ANDROID_ID with "tv-"; this is the id both pushDeviceInfo and loadHomeData send.
    private fun getQuadroDeviceId(): String {
        val androidId = Settings.Secure.getString(
            requireContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return "tv-$androidId"
    }

    // Converts Unix seconds to milliseconds and formats the time in the device's default time
    // zone.
    private fun formatTimeHHmm(tsSec: Long): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(Date(tsSec * 1000L))
    }

    // Keeps the codes of object entries whose enabled flag is true and whose trimmed code is
    // non-empty. The linked set keeps server order and drops duplicates.
    private fun parseEnabledFeatureCodes(features: JSONArray?): Set<String> {
        val out = linkedSetOf<String>()
        if (features == null) return out

        for (i in 0 until features.length()) {
            val item = features.optJSONObject(i) ?: continue
            val code = item.optString("code", "").trim()
            if (!item.optBoolean("enabled", false) || code.isEmpty()) continue
            out.add(code)
        }
        return out
    }

    // Parses only the first 19 characters, date and time to seconds, so any fraction or zone
    // suffix is ignored and the shown date is the one written in the string. A shorter string
    // throws in substring and, like an unparsable one, yields null.
    private fun isoToDdMmYyyy(iso: String): String? = try {
        val inSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val d = inSdf.parse(iso.substring(0, 19)) ?: return null

        val outSdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        outSdf.format(d)
    } catch (_: Exception) {
        null
    }

    // Loops and the player are stopped before the binding is nulled; any callbacks that still run
    // check _b.
    override fun onDestroyView() {
        super.onDestroyView()

        stopProgressTicker()
        stopEpgSmartTicker()
        stopHomeAutoRefresh()

        previewPlayer?.release()
        previewPlayer = null

        _b = null
    }

    // Does nothing when no view exists.
    override fun requestInitialFocus() {
        _b?.btnLiveStream?.requestFocus()
    }
}
