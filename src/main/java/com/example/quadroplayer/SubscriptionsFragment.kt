/*
 * Shows the subscription plans screen: it fetches the plan list from the billing endpoint on a
 * background thread, parses it, and shows the plans in a horizontal list, or shows an empty card
 * or an error card instead. Each network result comes back to the main thread and is dropped if
 * the view has been destroyed by then. Clicking a plan opens AuthActivity when the shell reports
 * no authorized account, and otherwise opens PaymentActivity with the plan and the current
 * subscription details. A successful return from either activity refreshes the shell pages and
 * loads the plans again. The focusPlansWhenReady flag lets a focus request that arrives before the
 * plans finish loading be carried out once they are shown.
 */
package com.example.quadroplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.quadroplayer.databinding.FragmentSubscriptionsBinding
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class SubscriptionsFragment : Fragment(), ShellContent {

    /**
     * Holds a value only between onCreateView and onDestroyView; background callbacks check it for
     * null before they touch any view.
     */
    private var _binding: FragmentSubscriptionsBinding? = null
    /**
     * Throws if it is read while no view exists, so it is used only on the main thread after a
     * null check or inside the view lifecycle.
     */
    private val binding get() = _binding!!

    /**
     * A single thread, so plan loads run one at a time in the order they were started. It lives
     * for the whole fragment, not just one view, and is shut down in onDestroy.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()
    private lateinit var plansAdapter: SubscriptionsPlansAdapter

    /**
     * The last plan list that loaded successfully. onPlanClick uses it to find the current plan's
     * price, and focusInitialPlanCard uses it to bound the focus position.
     */
    private var plans: List<SubscriptionPlanUi> = emptyList()
    /**
     * Set when the shell asks for focus. It stays true until a card actually receives focus, so a
     * request made while the list is empty or loading is carried out by showPlansState later.
     */
    private var focusPlansWhenReady = false
    /**
     * Result launchers are registered as field initializers because AndroidX requires registration
     * before the fragment reaches STARTED. Only RESULT_OK triggers the refresh; any other result
     * leaves the screen unchanged.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            (parentFragment as? MainShellFragment)?.refreshAllShellPages(true)
            loadPlans()
        }
    }
    /**
     * Runs the same refresh as the payment launcher, so that after a sign-in the plans and shell
     * pages reflect the new account.
     */
    private val authLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            (parentFragment as? MainShellFragment)?.refreshAllShellPages(true)
            loadPlans()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The third argument is false because the fragment returns the root view itself, and the
        // container attaches it.
        _binding = FragmentSubscriptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        bindStaticContent()
        loadPlans()
    }

    /**
     * Called by the shell. It does nothing when no view exists. Otherwise it unblocks the cards so
     * they can take focus and then tries to focus one.
     */
    override fun requestInitialFocus() {
        if (_binding == null) return
        focusPlansWhenReady = true
        binding.subscriptionsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        focusInitialPlanCard()
    }

    /**
     * Uses two posts. The first waits until the list has laid out its data, then scrolls the
     * target card to the start. The second waits for the layout after that scroll, so that a view
     * holder exists for the position.
     */
    private fun focusInitialPlanCard() {
        binding.subscriptionsRecycler.post {
            // With no plans, the flag stays set, and showPlansState calls this again when data
            // arrives.
            if (_binding == null || plans.isEmpty()) return@post

            // The adapter's preferred position is clamped to the list. For example, a preferred
            // position of 5 with 3 plans gives 2.
            val position = plansAdapter.getInitialFocusPosition().coerceIn(0, plans.lastIndex)
            val layoutManager = binding.subscriptionsRecycler.layoutManager as? LinearLayoutManager
                ?: return@post
            layoutManager.scrollToPositionWithOffset(position, 0)

            binding.subscriptionsRecycler.post {
                if (_binding == null) return@post
                // If no view holder is bound at that position yet, no focus is requested, but the
                // flag is still cleared below.
                binding.subscriptionsRecycler.findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
                focusPlansWhenReady = false
                binding.subscriptionsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        }
    }

    override fun onDestroyView() {
        // The adapter is detached before the binding is cleared, because once _binding is null the
        // binding getter would throw.
        binding.subscriptionsRecycler.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        networkExecutor.shutdownNow()
    }

    private fun setupRecycler() {
        plansAdapter = SubscriptionsPlansAdapter(
            menuLeftId = R.id.menuSubscriptions,
            onPlanClick = ::onPlanClick
        )

        binding.subscriptionsRecycler.apply {
            // Cards cannot take focus until requestInitialFocus or showPlansState allows it, so
            // D-pad focus does not jump into the list on its own.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // HORIZONTAL layout. focusInitialPlanCard relies on this being a LinearLayoutManager
            // and returns early otherwise.
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = plansAdapter
            itemAnimator = null
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    private fun bindStaticContent() {
        binding.statusCard.statusActionButton
            .enableStatusCardAction(R.id.menuSubscriptions)

        binding.screenTitle.text = "Подписки"
        // Shows the subscription state as known at view creation. loadPlans rebuilds the subtitle
        // after each successful load.
        binding.screenSubtitle.text = buildSubtitle()
    }

    private fun buildSubtitle(): String {
        return if (SubscriptionManager.isActive) {
            "Текущий тариф: ${SubscriptionManager.planTitle()}. Можно продлить подписку или перейти на другой уровень."
        } else {
            "Выберите подходящий тариф для просмотра QUADRO и активации доступа к сервисам."
        }
    }

    /**
     * Plan selection. An unauthorized user is sent to sign-in and no payment is started. The plan
     * list reloads when sign-in succeeds.
     */
    private fun onPlanClick(plan: SubscriptionPlanUi) {
        if (!isUserAuthorized()) {
            val intent = Intent(requireContext(), AuthActivity::class.java)
            authLauncher.launch(intent)
            return
        }
        // Определяем сценарий оплаты
        val isTrialUser = SubscriptionManager.rawState.equals("trial", ignoreCase = true)
                || SubscriptionManager.currentPlanCode.equals("trial", ignoreCase = true)
        // A trial counts as trial even when SubscriptionManager reports it as active, so only a
        // non-trial active subscription is treated as paid.
        val hasActivePaidSubscription = SubscriptionManager.isActive && !isTrialUser

        // Ищем текущий тариф в списке по коду
        val currentPlanUi = plans.find { it.code == SubscriptionManager.currentPlanCode }

        // Количество устройств текущей подписки, не меньше одного
        val currentDeviceCount = SubscriptionManager.maxDevices.coerceAtLeast(1)

        // Trial is checked first. A user who is neither on a trial nor on an active paid plan gets
        // "new".
        val scenario = when {
            isTrialUser -> "trial"
            hasActivePaidSubscription -> "active_paid"
            else -> "new"
        }

        val intent = Intent(requireContext(), PaymentActivity::class.java).apply {
            putExtra("plan_code", plan.code)
            putExtra("plan_title", plan.title)
            putExtra("plan_price", plan.priceShort)
            putExtra("plan_desc", plan.description)
            putExtra("payment_scenario", scenario)
            putExtra("current_plan_code", SubscriptionManager.currentPlanCode)
            putExtra("current_plan_title", SubscriptionManager.planTitle())
            putExtra("current_expires_at", SubscriptionManager.expiresAtIso)

            // Стоимость текущего тарифа за одно устройство
            val basePlanAmount = currentPlanUi?.amountKop ?: 0L

            putExtra("current_device_count", currentDeviceCount)
            putExtra("target_amount_kop", plan.amountKop)
            // The current monthly cost is the current plan's per-device price times the device
            // count. For example, 29900 kop with 2 devices gives 59800. If the current plan code
            // is not in the loaded list, the cost is 0.
            putExtra("current_monthly_amount_kop", basePlanAmount * currentDeviceCount)
        }

        paymentLauncher.launch(intent)
    }

    private fun isUserAuthorized(): Boolean {
        return (parentFragment as? MainShellFragment)?.isMenuAccountAuthorized() == true
    }

    private fun loadPlans() {
        // Hides the list and any status card, and detaches the retry listener, so a stale retry
        // button cannot start a second load.
        showLoadingState()

        val deviceId = getDeviceId()
        val endpoint = "$API_BASE_URL/billing/plans?device_id=${encode(deviceId)}"

        // The request and the parsing both run on the executor. Any exception from either,
        // including a non-2xx status or malformed JSON, leads to the error state.
        networkExecutor.execute {
            try {
                val body = httpGet(endpoint)
                val loadedPlans = parsePlans(body)

                // If the activity is gone, activity is null and the result is silently dropped.
                activity?.runOnUiThread {
                    // The view may have been destroyed while the request was in flight, and then
                    // the result is ignored.
                    if (_binding == null) return@runOnUiThread

                    plans = loadedPlans
                    binding.screenSubtitle.text = buildSubtitle()

                    if (loadedPlans.isEmpty()) {
                        showEmptyState()
                    } else {
                        showPlansState(loadedPlans)
                    }
                }
            } catch (_: Exception) {
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    showErrorState()
                    // requireContext is safe to call here only because the binding check above
                    // confirms the view, and so the fragment, is still attached.
                    Toast.makeText(requireContext(), "Не удалось загрузить тарифы", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showLoadingState() {
        binding.subscriptionsRecycler.visibility = View.GONE
        binding.subscriptionsHint.visibility = View.GONE

        binding.statusCard.statusCardRoot.visibility = View.GONE
        binding.statusCard.statusActionButton.visibility = View.GONE
        binding.statusCard.statusActionButton.setOnClickListener(null)
    }

    private fun showPlansState(
        items: List<SubscriptionPlanUi>
    ) {
        binding.statusCard.statusCardRoot.visibility = View.GONE

        binding.subscriptionsRecycler.visibility = View.VISIBLE
        binding.subscriptionsHint.visibility = View.VISIBLE
        // Cards stay unfocusable unless a focus request is pending.
        binding.subscriptionsRecycler.descendantFocusability =
            if (focusPlansWhenReady) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS

        plansAdapter.submitPlans(
            items = items,
            currentPlanCode = SubscriptionManager.currentPlanCode
        )
        if (focusPlansWhenReady) {
            focusInitialPlanCard()
        }
    }

    private fun showEmptyState() {
        binding.subscriptionsRecycler.visibility = View.GONE
        binding.subscriptionsHint.visibility = View.GONE

        binding.statusCard.statusCardRoot.visibility = View.VISIBLE
        // The accent, eyebrow and title are set on every call because the same status card is
        // shared with the error state, which sets different values.
        binding.statusCard.statusAccent.setBackgroundColor(0xFF00CC00.toInt())
        binding.statusCard.statusEyebrow.text = "Пусто"
        binding.statusCard.statusEyebrow.setTextColor(0xFF00CC00.toInt())
        binding.statusCard.statusTitle.text = "Тарифы скоро появятся"
        binding.statusCard.statusTitle.visibility = View.VISIBLE
        binding.statusCard.statusMessage.text = "Список подписок сейчас обновляется. Загляните чуть позже."

        binding.statusCard.statusActionButton.visibility = View.GONE
        binding.statusCard.statusActionButton.setOnClickListener(null)
    }

    private fun showErrorState() {
        binding.subscriptionsRecycler.visibility = View.GONE
        binding.subscriptionsHint.visibility = View.GONE

        binding.statusCard.statusCardRoot.visibility = View.VISIBLE
        binding.statusCard.statusAccent.setBackgroundColor(0xFFFF7A59.toInt())
        binding.statusCard.statusEyebrow.text = "Ошибка"
        binding.statusCard.statusEyebrow.setTextColor(0xFFFF7A59.toInt())
        binding.statusCard.statusTitle.text = "Не удалось загрузить тарифы"
        binding.statusCard.statusTitle.visibility = View.VISIBLE
        binding.statusCard.statusMessage.text = "Проверьте соединение и попробуйте снова."

        binding.statusCard.statusActionButton.visibility = View.VISIBLE
        binding.statusCard.statusActionButton.text = "Повторить"
        // The retry button runs the full load again, which starts by hiding this card.
        binding.statusCard.statusActionButton.setOnClickListener {
            loadPlans()
        }
    }

    /**
     * A missing "plans" array gives an empty list, and entries that are not objects are skipped. A
     * blank text field falls back to placeholder text. A color string that cannot be parsed
     * becomes null instead of failing the whole parse.
     */
    private fun parsePlans(body: String): List<SubscriptionPlanUi> {
        val root = JSONObject(body)
        val array = root.optJSONArray("plans") ?: return emptyList()

        val result = mutableListOf<SubscriptionPlanUi>()

        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue

            val code = item.optString("code").trim()
            val title = item.optString("title").ifBlank { "Тариф QUADRO" }
            val description = item.optString("description").ifBlank { "Подробности тарифа скоро появятся." }
            val priceShort = item.optString("price_short").ifBlank {
                // With no price text, the price is derived from amount_kop. formatAmount produces
                // this result.
                formatAmount(item.optLong("amount_kop", 0))
            }
            val priceFull = item.optString("price_full").ifBlank {
                item.optString("price_short")
            }

            val badgeText = item.optString("badge_text").takeIf { it.isNotBlank() }
            val accentColor = item.optString("accent_color").takeIf { it.isNotBlank() }
                ?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            // A missing, zero or negative max_devices is stored as 1 below.
            val maxDevices = item.optInt("max_devices")

            result += SubscriptionPlanUi(
                code = code,
                title = title,
                description = description,
                priceShort = priceShort,
                priceFull = priceFull,
                badgeText = badgeText,
                accentColor = accentColor,
                amountKop = item.optLong("amount_kop", 0),
                maxDevices = if (maxDevices > 0) maxDevices else 1,
                isRecommended = item.optBoolean("is_recommended", false),
                sortOrder = item.optInt("sort_order", Int.MAX_VALUE)
            )
        }

        // Entries without sort_order get Int.MAX_VALUE and so sort last. sortedBy is stable, so
        // ties keep the server's order.
        return result.sortedBy { it.sortOrder }
    }

    private fun formatAmount(amountKop: Long): String {
        // Zero or negative amounts show placeholder text instead of a price.
        if (amountKop <= 0L) return "Уточняется"
        // Integer division drops the kopecks. For example, 29950 becomes "299 ₽".
        val rub = amountKop / 100
        return "$rub ₽"
    }

    private fun httpGet(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Both timeouts are in milliseconds. Hitting either throws, and loadPlans catches the
            // exception.
            connectTimeout = 10000
            readTimeout = 10000
            doInput = true
        }

        return try {
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // For non-2xx responses the body comes from the error stream, which can be null.
                // The text is then empty.
                connection.errorStream
            }

            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (responseCode !in 200..299) {
                // Throws with the status and body so the caller takes its error path. The finally
                // block still disconnects.
                throw IllegalStateException("HTTP $responseCode: $text")
            }

            text
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(value: String): String {
        // The device id goes into a query parameter, so it is URL-encoded.
        return URLEncoder.encode(value, "UTF-8")
    }

    private fun getDeviceId(): String {
        // The backend receives the platform ANDROID_ID with a "tv-" prefix as the device
        // identifier.
        return "tv-" + Settings.Secure.getString(
            requireContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
}
