/*
 * Shows the account profile page inside the TV shell: it fetches the home state and the account's
 * device list from the backend on background threads and renders them into the bound view.
 * loadProfileData runs when the view is created and again on every resume. It feeds
 * SubscriptionManager first, then applyProfileState, then loadAccountDevices, and then pushes plan
 * and account state to the parent shell. Two atomic flags allow at most one profile request and
 * one device request at a time. Logout and device detach each go through a confirm dialog, post to
 * the backend, and then refresh the shell or reload. D-pad focus between the logout button, the
 * subscription button and the per-device detach buttons uses explicit key listeners plus nextFocus
 * ids that are rebuilt after each device render.
 */
package com.example.quadroplayer

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.quadroplayer.databinding.FragmentProfileBinding
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ShellContent so the parent shell can ask this page for its initial focus. Most
 * actions reach the parent through a safe cast of parentFragment to MainShellFragment or
 * ShellHost, and are skipped when the parent is neither.
 */
class ProfileFragment : Fragment(), ShellContent {

    private var _binding: FragmentProfileBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Background callbacks check _binding for
     * null before touching views, because the view can be gone by the time a request finishes.
     */
    private val binding get() = _binding!!

    private val http: OkHttpClient = DeviceHttpClient.create()

    /**
     * Set with compareAndSet before a profile request starts and cleared in finally. A
     * loadProfileData call that arrives while a request is running (onViewCreated followed at once
     * by onResume) returns without starting another.
     */
    private val profileLoading = AtomicBoolean(false)
    /**
     * Set on the main thread in loadAccountDevices and cleared on the worker thread when the fetch
     * ends. While it is set, further calls return without clearing or refilling the device list.
     */
    private val devicesLoading = AtomicBoolean(false)

    private var logoutDialog: AlertDialog? = null
    private var detachDialog: AlertDialog? = null

    /**
     * Id of the device just sent for detaching. renderDevicesList reads it once to choose which
     * row to focus, then clears it.
     */
    private var pendingDeviceFocusId: String? = null

    /**
     * Holds the plan code, or the raw state string when no code came back; written by
     * applyProfileState.
     */
    private var currentPlanState: String = "expired"
    /**
     * Mirrors account_authorized from the last rendered profile. It decides whether the top button
     * logs out or opens auth, and it gates both performLogout and the logout dialog.
     */
    private var isAccountAuthorizedUi: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus visuals, default nextFocus ids and key listeners are set before the first load, so
        // the fixed buttons behave correctly before any data arrives. Device rows get their wiring
        // later, in renderDevicesList.
        setupClicks()
        setupFocus()
        setupNavigation()
        bindPrimaryProfileNavigation()
        loadProfileData()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so the page shows fresh state when the user returns to it. While
        // the request started in onViewCreated is still running, the profileLoading flag drops
        // this call.
        loadProfileData()
    }

    override fun requestInitialFocus() {
        if (_binding == null) return
        binding.btnInlineLogout.requestFocus()
    }

    override fun onDestroyView() {
        // Dialogs are dismissed while _binding is still set. Their dismiss listeners post a focus
        // restore that rechecks _binding when it runs; by then it is null, so the posted block
        // does nothing.
        detachDialog?.dismiss()
        detachDialog = null

        logoutDialog?.dismiss()
        logoutDialog = null

        super.onDestroyView()
        _binding = null
    }

    private fun setupClicks() {
        binding.btnInlineLogout.setOnClickListener {
            // Signed-out users go to auth through the parent shell when it is a MainShellFragment;
            // otherwise AuthActivity is started directly.
            if (isAccountAuthorizedUi) {
                showLogoutConfirmDialog()
            } else {
                (parentFragment as? MainShellFragment)?.launchAuth()
                    ?: startActivity(Intent(requireContext(), AuthActivity::class.java))
            }
        }

        binding.btnManageSubscription.setOnClickListener {
            openSubscriptionsPage()
        }
    }

    private fun bindPrimaryProfileNavigation() {
        // Key listeners act only on ACTION_DOWN. Returning false for key-up events and for
        // unhandled keys lets the default focus search use the nextFocus ids.
        binding.btnInlineLogout.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                // UP keeps focus on this button, which is the top of the column, and consumes the
                // key.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    binding.btnInlineLogout.requestFocus()
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    binding.btnManageSubscription.requestFocus()
                    true
                }

                // LEFT returns the parent's result. When the parent does not take focus, the key
                // falls through to the default handling with nextFocusLeftId.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    focusProfileMenuEntry()
                }

                else -> false
            }
        }

        binding.btnManageSubscription.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    binding.btnInlineLogout.requestFocus()
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    focusFirstDetachOrStay()
                    true
                }

                // Here LEFT is consumed whatever the parent returns.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    focusProfileMenuEntry()
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Moves down into the device list when any row has a detach button; otherwise focus stays on
     * the subscription button.
     */
    private fun focusFirstDetachOrStay() {
        val detachButtons = collectDetachButtons()
        if (detachButtons.isNotEmpty()) {
            detachButtons.first().requestFocus()
        } else {
            binding.btnManageSubscription.requestFocus()
        }
    }

    private fun focusProfileMenuEntry(): Boolean {
        return (parentFragment as? MainShellFragment)?.focusProfileMenu() == true
    }

    /**
     * Scans the rows of otherDevicesContainer in child order and skips any row without a
     * btnDetachDevice view. The returned order is the order the key listeners and focus chain rely
     * on.
     */
    private fun collectDetachButtons(): List<TextView> {
        val result = mutableListOf<TextView>()
        for (i in 0 until binding.otherDevicesContainer.childCount) {
            val row = binding.otherDevicesContainer.getChildAt(i)
            val btn = row.findViewById<TextView?>(R.id.btnDetachDevice)
            if (btn != null) {
                result.add(btn)
            }
        }
        return result
    }

    /**
     * Binds each detach button to its neighbours by list index. UP from the first button goes to
     * the subscription button, DOWN on the last one stays put, and LEFT asks the parent for the
     * profile menu. It must run after the rows are added, because it captures the list as it is at
     * call time.
     */
    private fun bindDetachButtonsNavigation() {
        val buttons = collectDetachButtons()

        buttons.forEachIndexed { index, button ->
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (index == 0) {
                            binding.btnManageSubscription.requestFocus()
                        } else {
                            buttons[index - 1].requestFocus()
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (index == buttons.lastIndex) {
                            buttons[index].requestFocus()
                        } else {
                            buttons[index + 1].requestFocus()
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        focusProfileMenuEntry()
                    }

                    else -> false
                }
            }
        }
    }

    /**
     * Static defaults for the two fixed buttons. rebuildProfileFocusChain overwrites them once the
     * device rows are known.
     */
    private fun setupNavigation() {
        binding.btnInlineLogout.nextFocusLeftId = R.id.menuProfile
        binding.btnInlineLogout.nextFocusUpId = binding.btnInlineLogout.id
        binding.btnInlineLogout.nextFocusDownId = binding.btnManageSubscription.id

        binding.btnManageSubscription.nextFocusLeftId = R.id.menuProfile
        binding.btnManageSubscription.nextFocusUpId = binding.btnInlineLogout.id
    }

    private fun openSubscriptionsPage() {
        (parentFragment as? ShellHost)?.navigateTo(ShellPage.SUBSCRIPTIONS)
    }

    private fun performLogout() {
        if (!isAccountAuthorizedUi || _binding == null) return

        // Read before the thread starts because getQuadroDeviceId calls requireContext, which
        // throws if the fragment has detached by the time the worker runs.
        val deviceId = getQuadroDeviceId()
        // The button is disabled and dimmed while the request runs. updateInlineAuthButtons
        // re-enables it the next time applyProfileState runs.
        binding.btnInlineLogout.isEnabled = false
        binding.btnInlineLogout.alpha = 0.45f

        // The logout response and any exception are ignored, and the shell refresh on the main
        // thread runs in either case.
        thread {
            try {
                val request = Request.Builder()
                    .url("$API_BASE_URL/auth/logout?device_id=$deviceId")
                    .post(ByteArray(0).toRequestBody(null))
                    .build()

                http.newCall(request).execute().use { }
            } catch (e: Exception) {
            }

            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                (parentFragment as? MainShellFragment)?.refreshAllShellPages(true)
            }
        }
    }

    private fun showLogoutConfirmDialog() {
        if (!isAdded || !isAccountAuthorizedUi) return
        // A second click while the dialog is already showing does nothing.
        if (logoutDialog?.isShowing == true) return

        val dialogView = layoutInflater.inflate(R.layout.dialog_logout_confirm, null)
        val btnStay = dialogView.findViewById<TextView>(R.id.btnStayLoggedIn)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirmLogout)

        btnStay.nextFocusRightId = R.id.btnConfirmLogout
        btnConfirm.nextFocusLeftId = R.id.btnStayLoggedIn

        enableProfileDialogButtonFocus(btnStay)
        enableProfileDialogButtonFocus(btnConfirm)

        btnStay.setOnClickListener {
            logoutDialog?.dismiss()
        }

        btnConfirm.setOnClickListener {
            logoutDialog?.dismiss()
            performLogout()
        }

        // The transparent window background lets the inflated layout draw its own shape. Touches
        // outside the dialog don't cancel it, but Back does.
        logoutDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
            .also { dialog ->
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(true)
                dialog.setOnShowListener {
                    btnStay.requestFocus()
                }
                // Focus returns to the logout button through a post on profileScroll, so it runs
                // after the dialog window has closed. The inner check covers a view destroyed in
                // between.
                dialog.setOnDismissListener {
                    logoutDialog = null
                    if (_binding != null) {
                        binding.profileScroll.post {
                            if (_binding == null) return@post
                            binding.btnInlineLogout.requestFocus()
                        }
                    }
                }
                dialog.show()
            }
    }

    /**
     * Rewires nextFocus ids after the device list changes. Logout points down to the subscription
     * button only if that button is shown and enabled; otherwise it points to itself. The
     * subscription button points down to the first detach button, or to itself when there are
     * none.
     */
    private fun rebuildProfileFocusChain() {
        if (_binding == null) return

        val detachButtons = collectDetachButtons()

        binding.btnInlineLogout.nextFocusLeftId = R.id.menuProfile
        binding.btnInlineLogout.nextFocusUpId = binding.btnInlineLogout.id
        binding.btnInlineLogout.nextFocusDownId = when {
            binding.btnManageSubscription.isShown && binding.btnManageSubscription.isEnabled ->
                binding.btnManageSubscription.id

            else -> binding.btnInlineLogout.id
        }

        binding.btnManageSubscription.nextFocusLeftId = R.id.menuProfile
        binding.btnManageSubscription.nextFocusUpId = binding.btnInlineLogout.id
        binding.btnManageSubscription.nextFocusDownId =
            if (detachButtons.isNotEmpty()) detachButtons.first().id else binding.btnManageSubscription.id

        detachButtons.forEachIndexed { index, button ->
            button.nextFocusLeftId = R.id.menuProfile
            button.nextFocusUpId = if (index == 0) {
                binding.btnManageSubscription.id
            } else {
                detachButtons[index - 1].id
            }
            button.nextFocusDownId = if (index == detachButtons.lastIndex) {
                button.id
            } else {
                detachButtons[index + 1].id
            }
        }
    }

    private fun loadProfileData() {
        // Returns at once if a profile request is already running. The flag is cleared in finally,
        // which also runs after the early return below.
        if (!profileLoading.compareAndSet(false, true)) return

        val deviceId = getQuadroDeviceId()
        val url = "$API_BASE_URL/home?device_id=$deviceId"

        thread {
            try {
                val request = Request.Builder().url(url).get().build()
                val response = http.newCall(request).execute()
                val body = response.body?.string().orEmpty()

                // A failed status or a blank body leaves the page as it was; only an exception
                // takes the catch path that resets to the expired state.
                if (!response.isSuccessful || body.isBlank()) return@thread

                val json = JSONObject(body)

                val state = json.optString("state", "expired")
                // Empty values and the text "null" (compared case-insensitively) count as absent
                // and become Kotlin null. This also covers a JSON null, which optString reads back
                // as that text.
                val currentPlanCode = json.optString("current_plan_code", "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
                val currentPlanTitle = json.optString("current_plan_title", "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
                val expiresAtIso = json.optString("expires_at", "").takeIf { it.isNotBlank() }
                val accountAuthorized = json.optBoolean("account_authorized", false)
                val fullName = json.optString("full_name", "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
                val phone = json.optString("phone", "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
                val email = json.optString("email", "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
                val enabledFeatureCodes = parseEnabledFeatureCodes(json.optJSONArray("features"))
                // optInt gives 0 when the key is missing, so 0 and negative values both become
                // null.
                val maxDevices = json.optInt("max_devices").takeIf { it > 0 }

                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread

                    // SubscriptionManager must be updated before applyProfileState, because that
                    // method reads isActive and planTitle() to choose the status texts.
                    SubscriptionManager.updateFromHome(
                        state,
                        currentPlanCode,
                        enabledFeatureCodes,
                        currentPlanTitle,
                        expiresAtIso,
                        maxDevices,
                    )

                    applyProfileState(
                        state = state,
                        currentPlanCode = currentPlanCode,
                        currentPlanTitle = currentPlanTitle,
                        expiresAtIso = expiresAtIso,
                        deviceId = deviceId,
                        accountAuthorized = accountAuthorized,
                        fullName = fullName,
                        phone = phone,
                        email = email,
                    )
                    // Runs on the main thread, as loadAccountDevices needs, so the device list is
                    // refetched on every profile load.
                    loadAccountDevices(deviceId, accountAuthorized)

                    (parentFragment as? MainShellFragment)?.updatePlanState(currentPlanCode ?: state)
                    (parentFragment as? MainShellFragment)?.setMenuAccountState(
                        accountAuthorized = accountAuthorized,
                        fullName = fullName,
                        phone = phone,
                        email = email,
                    )
                }
            } catch (e: Exception) {
                // Any exception, including a JSON parse failure, renders the signed-out, expired
                // state and pushes it to the shell and SubscriptionManager.
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread

                    SubscriptionManager.updateFromHome(
                        "expired",
                        null,
                        emptySet(),
                        null,
                    )

                    applyProfileState(
                        state = "expired",
                        currentPlanCode = null,
                        currentPlanTitle = null,
                        expiresAtIso = null,
                        deviceId = deviceId,
                        accountAuthorized = false,
                        fullName = null,
                        phone = null,
                        email = null,
                    )
                    loadAccountDevices(deviceId, false)

                    (parentFragment as? MainShellFragment)?.updatePlanState("expired")
                    (parentFragment as? MainShellFragment)?.setMenuAccountState(
                        accountAuthorized = false,
                        fullName = null,
                        phone = null,
                        email = null,
                    )
                }
            } finally {
                profileLoading.set(false)
            }
        }
    }

    /**
     * Must run on the main thread with the view present, after SubscriptionManager has been
     * updated. It sets the inline button label and builds both the page status texts and the menu
     * status text.
     */
    fun applyProfileState(
        state: String,
        currentPlanCode: String?,
        currentPlanTitle: String?,
        expiresAtIso: String?,
        deviceId: String,
        accountAuthorized: Boolean,
        fullName: String?,
        phone: String?,
        email: String?,
    ) {
        isAccountAuthorizedUi = accountAuthorized
        currentPlanState = currentPlanCode ?: state

        // A missing expiry, or one toDdMmYyyy cannot parse, is shown as a dash.
        val expiresText = expiresAtIso?.let { toDdMmYyyy(it) } ?: "—"
        val safePlanTitle = currentPlanTitle ?: SubscriptionManager.planTitle()

        renderAccountInfo(
            accountAuthorized = accountAuthorized,
            fullName = fullName,
            phone = phone,
            email = email,
        )

        // Shows the local name plus a short id first. renderDevicesList may replace this with the
        // server's display name once the devices load.
        renderCurrentDevice(
            deviceTitle = formatDeviceTitle(getLocalDeviceName(), Build.MODEL, deviceId)
        )

        updateInlineAuthButtons(accountAuthorized)

        val menuStatusText: String
        // When active, the menu gets the plan title and the end date on two lines, and the page
        // shows them in separate views. Otherwise fixed inactive texts are used in both places.
        if (SubscriptionManager.isActive) {
            menuStatusText = "$safePlanTitle\nдо $expiresText"
            binding.currentPlanTitle.text = safePlanTitle
            binding.currentPlanExpires.text = "Активна до $expiresText"
        } else {
            menuStatusText = "Подписка не активна"
            binding.currentPlanTitle.text = "Подписка не активна"
            binding.currentPlanExpires.text = "Доступ не оформлен"
        }

        (parentFragment as? ShellHost)?.setMenuStatus(menuStatusText)
    }

    /**
     * Puts the most specific identity on the first line, in the order name, phone, email, then a
     * generic connected text. The lines below show only details the first line did not use.
     * Example: with no name but both phone and email, the formatted phone goes on the name line,
     * the phone line is hidden, and the email goes on the email line.
     */
    private fun renderAccountInfo(
        accountAuthorized: Boolean,
        fullName: String?,
        phone: String?,
        email: String?,
    ) {
        if (!accountAuthorized) {
            binding.accountNameLine.text = "Аккаунт не подключён"
            binding.accountNameLine.visibility = View.VISIBLE
            binding.accountPhoneLine.visibility = View.GONE
            binding.accountEmailLine.visibility = View.GONE
            return
        }

        if (!fullName.isNullOrBlank()) {
            binding.accountNameLine.text = fullName.trim()
            binding.accountNameLine.visibility = View.VISIBLE

            if (!phone.isNullOrBlank()) {
                binding.accountPhoneLine.text = formatPhone(phone)
                binding.accountPhoneLine.visibility = View.VISIBLE
            } else {
                binding.accountPhoneLine.visibility = View.GONE
            }

            if (!email.isNullOrBlank()) {
                binding.accountEmailLine.text = email.trim()
                binding.accountEmailLine.visibility = View.VISIBLE
            } else {
                binding.accountEmailLine.visibility = View.GONE
            }
            return
        }

        if (!phone.isNullOrBlank()) {
            binding.accountNameLine.text = formatPhone(phone)
            binding.accountNameLine.visibility = View.VISIBLE
            binding.accountPhoneLine.visibility = View.GONE

            if (!email.isNullOrBlank()) {
                binding.accountEmailLine.text = email.trim()
                binding.accountEmailLine.visibility = View.VISIBLE
            } else {
                binding.accountEmailLine.visibility = View.GONE
            }
            return
        }

        if (!email.isNullOrBlank()) {
            binding.accountNameLine.text = email.trim()
            binding.accountNameLine.visibility = View.VISIBLE
            binding.accountPhoneLine.visibility = View.GONE
            binding.accountEmailLine.visibility = View.GONE
            return
        }

        binding.accountNameLine.text = "Аккаунт подключён"
        binding.accountNameLine.visibility = View.VISIBLE
        binding.accountPhoneLine.visibility = View.GONE
        binding.accountEmailLine.visibility = View.GONE
    }

    private fun renderCurrentDevice(deviceTitle: String) {
        binding.currentDeviceTitle.text = deviceTitle
        binding.currentDeviceSubtitle.text = "Текущее устройство"
    }

    /**
     * Must be called on the main thread because it edits views before starting the worker. The
     * container is cleared and shows a loading row until renderDevicesList or the error row
     * replaces it.
     */
    fun loadAccountDevices(deviceId: String, accountAuthorized: Boolean) {
        if (_binding == null) return
        if (!devicesLoading.compareAndSet(false, true)) return

        binding.otherDevicesContainer.removeAllViews()

        // Signed-out accounts get a single info row and no request. The flag is reset here because
        // no worker will run to reset it.
        if (!accountAuthorized) {
            binding.otherDevicesContainer.addView(
                createInfoDeviceRow(
                    "Подключите аккаунт",
                    "После входа здесь появятся все устройства, привязанные к аккаунту."
                )
            )
            devicesLoading.set(false)
            return
        }

        binding.otherDevicesContainer.addView(
            createInfoDeviceRow(
                "Загрузка устройств...",
                "Получаем список подключённых устройств."
            )
        )

        thread {
            try {
                val request = Request.Builder()
                    .url("$API_BASE_URL/auth/devices?device_id=$deviceId")
                    .get()
                    .build()

                val response = http.newCall(request).execute()
                val body = response.body?.string().orEmpty()

                // Thrown so that a failed status and an empty body share the catch path that shows
                // the error row.
                if (!response.isSuccessful || body.isBlank()) {
                    throw IllegalStateException("Devices request failed")
                }

                val json = JSONObject(body)
                val items = json.optJSONArray("items")
                val devices = mutableListOf<ProfileDeviceItem>()

                if (items != null) {
                    for (i in 0 until items.length()) {
                        // Non-object entries are skipped; missing strings become empty and missing
                        // flags become false.
                        val item = items.optJSONObject(i) ?: continue
                        devices.add(
                            ProfileDeviceItem(
                                deviceId = item.optString("device_id"),
                                displayName = item.optString("display_name"),
                                isCurrent = item.optBoolean("is_current", false),
                                canDetach = item.optBoolean("can_detach", false),
                            )
                        )
                    }
                }

                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    renderDevicesList(deviceId, devices)
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    binding.otherDevicesContainer.removeAllViews()
                    binding.otherDevicesContainer.addView(
                        createInfoDeviceRow(
                            "Не удалось загрузить устройства",
                            "Попробуйте открыть профиль ещё раз."
                        )
                    )
                }
            } finally {
                devicesLoading.set(false)
            }
        }
    }

    fun renderDevicesList(currentDeviceId: String, devices: List<ProfileDeviceItem>) {
        if (_binding == null) return

        // A device counts as current if the server flags it or its id matches this device. Either
        // condition alone removes it from the others list.
        val currentFromApi = devices.firstOrNull { it.isCurrent || it.deviceId == currentDeviceId }
        val others = devices.filterNot { it.isCurrent || it.deviceId == currentDeviceId }

        // The server display name replaces the local title and drops the short id suffix that
        // formatDeviceTitle adds.
        if (currentFromApi != null && currentFromApi.displayName.isNotBlank()) {
            renderCurrentDevice(currentFromApi.displayName)
        }

        binding.otherDevicesContainer.removeAllViews()

        if (others.isEmpty()) {
            binding.otherDevicesContainer.addView(
                createInfoDeviceRow(
                    "Других устройств нет",
                    "К этому аккаунту сейчас подключено только текущее устройство."
                )
            )
            rebuildProfileFocusChain()
            pendingDeviceFocusId = null
            return
        }

        var focusCandidate: View? = null
        val pendingId = pendingDeviceFocusId

        others.forEach { item ->
            val row = createDetachableDeviceRow(item)
            binding.otherDevicesContainer.addView(row)

            val btn = row.findViewById<TextView?>(R.id.btnDetachDevice)
            // After a detach, move focus to the first device other than the one just detached.
            if (pendingId != null && item.deviceId != pendingId && focusCandidate == null) {
                focusCandidate = btn
            }
        }

        rebuildProfileFocusChain()
        bindDetachButtonsNavigation()

        // Focus is moved only after a detach; an ordinary load leaves the current focus alone.
        if (pendingId != null) {
            binding.profileScroll.post {
                if (_binding == null) return@post
                (focusCandidate ?: binding.btnInlineLogout).requestFocus()
            }
        }

        pendingDeviceFocusId = null
    }

    /**
     * Records the detached id so the next render can place focus, then posts the current and
     * target ids as JSON. On success the whole shell is refreshed, with loadProfileData as the
     * fallback when the safe call yields null, which includes a parent that is not a
     * MainShellFragment. On failure only the device list is reloaded, and the pending focus id
     * stays set for that render.
     */
    private fun detachDevice(device: ProfileDeviceItem) {
        if (_binding == null) return
        if (!device.canDetach) return

        val currentDeviceId = getQuadroDeviceId()
        pendingDeviceFocusId = device.deviceId

        thread {
            try {
                val body = JSONObject().apply {
                    put("current_device_id", currentDeviceId)
                    put("target_device_id", device.deviceId)
                }.toString()

                val request = Request.Builder()
                    .url("$API_BASE_URL/auth/devices/detach")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()

                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("Detach failed")
                    }
                }

                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    (parentFragment as? MainShellFragment)?.refreshAllShellPages(true)
                        ?: loadProfileData()
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    loadAccountDevices(currentDeviceId, isAccountAuthorizedUi)
                }
            }
        }
    }

    private fun showDetachConfirmDialog(device: ProfileDeviceItem) {
        // Skips opening when the fragment is detached or a detach dialog is already showing, so
        // repeated clicks cannot stack dialogs.
        if (!isAdded || detachDialog?.isShowing == true) return

        val dialogView = layoutInflater.inflate(R.layout.dialog_detach_device_confirm, null)
        val deviceName = dialogView.findViewById<TextView>(R.id.detachDeviceName)
        val btnKeep = dialogView.findViewById<TextView>(R.id.btnKeepDevice)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirmDetach)

        deviceName.text = device.displayName
        btnKeep.nextFocusRightId = R.id.btnConfirmDetach
        btnConfirm.nextFocusLeftId = R.id.btnKeepDevice

        enableDetachDialogButtonFocus(btnKeep)
        enableDetachDialogButtonFocus(btnConfirm)

        btnKeep.setOnClickListener {
            detachDialog?.dismiss()
        }

        btnConfirm.setOnClickListener {
            detachDialog?.dismiss()
            detachDevice(device)
        }

        detachDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
            .also { dialog ->
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(true)
                dialog.setOnShowListener {
                    btnKeep.requestFocus()
                }
                dialog.setOnDismissListener {
                    detachDialog = null
                    if (_binding != null) {
                        binding.profileScroll.post {
                            if (_binding == null) return@post
                            // findViewById returns the first matching view in the container. Focus
                            // therefore lands on the first device's detach button, or on the
                            // logout button when no device rows remain.
                            val restoreFocus =
                                binding.otherDevicesContainer.findViewById<TextView?>(R.id.btnDetachDevice)
                            (restoreFocus ?: binding.btnInlineLogout).requestFocus()
                        }
                    }
                }
                dialog.show()
            }
    }

    /**
     * Centers the pivot so the focus scale grows from the middle. The focused state swaps the
     * background and text color and sets full alpha; losing focus restores the resting look at
     * 0.96 alpha. The styling is the same as in enableProfileDialogButtonFocus.
     */
    private fun enableDetachDialogButtonFocus(button: TextView) {
        button.setOnFocusChangeListener { view, hasFocus ->
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f

            if (hasFocus) {
                view.setBackgroundResource(R.drawable.bg_focus_soft)
                button.setTextColor(0xFFFDDD00.toInt())
                view.alpha = 1f
                view.animate().scaleX(1.004f).scaleY(1.004f).setDuration(120).start()
            } else {
                view.setBackgroundResource(R.drawable.bg_dialog_button_rest)
                button.setTextColor(0xFFF4F7FB.toInt())
                view.alpha = 0.96f
                view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
        }
    }

    /**
     * Keeps only entries that are objects with enabled true and a non-blank trimmed code. The
     * linked set preserves order and drops repeats. Example: [{code:"a",enabled:true},{code:" a
     * ",enabled:true},{code:"b",enabled:false}] gives {"a"}.
     */
    fun parseEnabledFeatureCodes(features: JSONArray?): Set<String> {
        val result = linkedSetOf<String>()
        if (features == null) return result
        for (i in 0 until features.length()) {
            val item = features.optJSONObject(i) ?: continue
            val code = item.optString("code", "").trim()
            val enabled = item.optBoolean("enabled", false)
            if (enabled && code.isNotEmpty()) result.add(code)
        }
        return result
    }

    /**
     * Also the point where the logout button is re-enabled after performLogout disabled and dimmed
     * it.
     */
    private fun updateInlineAuthButtons(accountAuthorized: Boolean) {
        binding.btnInlineLogout.text = if (accountAuthorized) "Выйти" else "Войти"
        binding.btnInlineLogout.isEnabled = true
        binding.btnInlineLogout.alpha = 1f
    }

    private fun setupFocus() {
        enableOutlinedButtonFocus(binding.btnInlineLogout, binding.logoutFocusBorder)
        enableOutlinedButtonFocus(binding.btnManageSubscription, binding.manageSubFocusBorder)
    }

    /**
     * Shows a separate border view on focus instead of changing the button background. Text color
     * and a slight scale-up follow the focus, both animated over 120 ms.
     */
    private fun enableOutlinedButtonFocus(button: TextView, borderView: View) {
        button.setOnFocusChangeListener { view, hasFocus ->
            borderView.visibility = if (hasFocus) View.VISIBLE else View.GONE
            button.setTextColor(if (hasFocus) 0xFFFDDD00.toInt() else 0xFFDCE6F2.toInt())
            if (hasFocus) {
                view.animate().scaleX(1.01f).scaleY(1.01f).setDuration(120).start()
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
        }
    }

    /**
     * Inflated against the container so its layout params apply, but not attached; the caller adds
     * the row.
     */
    fun createInfoDeviceRow(title: String, subtitle: String): View {
        val row = LayoutInflater.from(requireContext())
            .inflate(R.layout.item_profile_device_info, binding.otherDevicesContainer, false)

        row.findViewById<TextView>(R.id.deviceTitle).text = title
        row.findViewById<TextView>(R.id.deviceSubtitle).text = subtitle
        return row
    }

    /**
     * One entry from the devices response. canDetach controls whether the row's detach button is
     * enabled.
     */
    data class ProfileDeviceItem(
        val deviceId: String,
        val displayName: String,
        val isCurrent: Boolean,
        val canDetach: Boolean,
    )

    /**
     * Each row's button opens the confirm dialog for its own device. The button swaps between two
     * circle backgrounds as it gains and loses focus.
     */
    private fun createDetachableDeviceRow(device: ProfileDeviceItem): View {
        val row = LayoutInflater.from(requireContext())
            .inflate(R.layout.item_profile_device_detach, binding.otherDevicesContainer, false)

        val title = row.findViewById<TextView>(R.id.deviceTitle)
        val detachButton = row.findViewById<TextView>(R.id.btnDetachDevice)
        title.text = device.displayName
        // A device the server marks as not detachable gets no confirm dialog.
        detachButton.isEnabled = device.canDetach

        detachButton.setOnClickListener {
            showDetachConfirmDialog(device)
        }

        detachButton.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.setBackgroundResource(R.drawable.bg_device_detach_circle_focused)
            } else {
                view.setBackgroundResource(R.drawable.bg_device_detach_circle)
            }
        }

        return row
    }

    private fun enableProfileDialogButtonFocus(button: TextView) {
        button.setOnFocusChangeListener { view, hasFocus ->
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f

            if (hasFocus) {
                view.setBackgroundResource(R.drawable.bg_focus_soft)
                button.setTextColor(0xFFFDDD00.toInt())
                view.alpha = 1f
                view.animate().scaleX(1.004f).scaleY(1.004f).setDuration(120).start()
            } else {
                view.setBackgroundResource(R.drawable.bg_dialog_button_rest)
                button.setTextColor(0xFFF4F7FB.toInt())
                view.alpha = 0.96f
                view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
        }
    }

    /**
     * Prefixes the Android ID with "tv-". The same value is sent as device_id on every request in
     * this class and is matched against device ids in renderDevicesList.
     */
    private fun getQuadroDeviceId(): String {
        val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        return "tv-$androidId"
    }

    /**
     * Avoids repeating the brand when the model already starts with it, compared
     * case-insensitively. Example: manufacturer "abc" and model "abc tv 5" give "Abc tv 5";
     * manufacturer "abc" and model "Box 2" give "Abc Box 2"; with both blank the result is
     * "Android TV".
     */
    private fun getLocalDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()

        return when {
            manufacturer.isNotBlank() && model.isNotBlank() && model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault())) -> model.replaceFirstChar { it.titlecase(Locale.getDefault()) }
            manufacturer.isNotBlank() && model.isNotBlank() -> "${manufacturer.replaceFirstChar { it.titlecase(Locale.getDefault()) }} $model"
            model.isNotBlank() -> model
            else -> "Android TV"
        }
    }

    /**
     * Uses the first non-blank of name and model and appends the last five characters of the id in
     * upper case. Example: name "Abc Box 2" and id "tv-0a1b2c3d4e" give "Abc Box 2 · C3D4E".
     */
    private fun formatDeviceTitle(deviceName: String?, deviceModel: String?, deviceId: String): String {
        val safeName = when {
            !deviceName.isNullOrBlank() -> deviceName.trim()
            !deviceModel.isNullOrBlank() -> deviceModel.trim()
            else -> "Android TV"
        }
        val shortId = deviceId.takeLast(5).uppercase(Locale.getDefault())
        return "$safeName · $shortId"
    }

    /**
     * Keeps only digits, then formats 11 digits starting with 7, or exactly 10 digits, in the same
     * grouped pattern. Example: "7 (123) 456-78-90" becomes "+7 123 456-78-90". Any other length,
     * or 11 digits starting with another digit, is returned unchanged.
     */
    private fun formatPhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }

        return when {
            digits.length == 11 && digits.startsWith("7") -> {
                val normalized = digits.substring(1)
                "+7 ${normalized.substring(0, 3)} ${normalized.substring(3, 6)}-${normalized.substring(6, 8)}-${normalized.substring(8, 10)}"
            }
            digits.length == 10 -> {
                "+7 ${digits.substring(0, 3)} ${digits.substring(3, 6)}-${digits.substring(6, 8)}-${digits.substring(8, 10)}"
            }
            else -> phone
        }
    }

    /**
     * Removes every "Z", then keeps the first 19 characters, so fractional seconds and offsets are
     * cut off before parsing. Input shorter than 19 characters throws inside the try and gives
     * null, which the caller shows as a dash.
     */
    private fun toDdMmYyyy(iso: String): String? {
        return try {
            val base = iso.replace("Z", "").substring(0, 19)
            val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val date = inFmt.parse(base) ?: return null
            val outFmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            outFmt.format(date)
        } catch (e: Exception) {
            null
        }
    }
}
