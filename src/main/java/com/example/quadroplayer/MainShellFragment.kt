/*
 * Runs the app's top-level shell, which has a side menu of page items, an account card at the
 * bottom, and a content container. Each ShellPage's fragment is added to the container once and
 * then switched by hide/show. When focus rests on a menu item, a delayed open of that page is
 * scheduled. A click opens the page at once, and DPAD right moves focus into the content. BACK
 * walks the local pageBackStack, then returns focus to the menu, then offers an exit dialog. A
 * worker thread fetches the home state from the server, and the main thread pushes the result to
 * SubscriptionManager, the settings page, the status label and the account card. A successful
 * sign-in rebuilds every page from scratch.
 */
package com.example.quadroplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.example.quadroplayer.databinding.FragmentMainShellBinding
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ShellHost so child pages can ask the shell to navigate and can overwrite the
 * subscription status line in the menu.
 */
class MainShellFragment : Fragment(), ShellHost {

    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws through
     * checkNotNull outside that window, which is why every delayed callback checks _binding first.
     */
    private var _binding: FragmentMainShellBinding? = null
    private val binding get() = checkNotNull(_binding)

    /**
     * One client per fragment instance, used only by the blocking call in refreshShellState.
     */
    private val http: OkHttpClient = DeviceHttpClient.create()

    /**
     * Either a plan code or a general state string. updatePlanState stores it trimmed, and it is
     * handed to SettingsFragment when that page is created.
     */
    private var currentPlanState: String? = null
    /**
     * The page whose menu item gets the selected style and whose fragment should be visible. It is
     * set before the fragment transaction commits, so for a moment it can lead the visible
     * fragment.
     */
    private var selectedPage: ShellPage = ShellPage.HOME
    /**
     * History of pages that were left, with the newest at the tail. Only BACK consumes it, and
     * pushPageBackStack caps it at PAGE_BACK_STACK_LIMIT.
     */
    private val pageBackStack = ArrayDeque<ShellPage>()
    /**
     * Non-null only while the exit dialog exists. The dismiss listener clears it, and
     * showExitConfirmDialog uses it to avoid opening a second dialog.
     */
    private var exitDialog: AlertDialog? = null

    // Экземпляры вкладок (ленивые, один раз на жизнь фрагмента)
    private var homeFragment: HomeFragment? = null
    /**
     * Each cached tab is cleared in refreshAllShellPages and onDestroyView. After recreation the
     * tabs are found again by their page-name tag.
     */
    private var catalogFragment: CatalogFragment? = null
    private var favoritesFragment: FavoritesFragment? = null
    private var subscriptionsFragment: SubscriptionsFragment? = null
    private var profileFragment: ProfileFragment? = null
    private var settingsFragment: SettingsFragment? = null

    /**
     * Decides what a click on the account card does: open the profile page when true, start
     * AuthActivity when false.
     */
    private var menuAccountAuthorized = false
    /**
     * Holds the name, formatted phone or email chosen by setMenuAccountState. It is saved and
     * restored, but the card text is written only inside setMenuAccountState.
     */
    private var menuAccountLabel: String? = null

    /**
     * The page a scheduled auto-open is aimed at, or null when nothing is pending. A stale
     * Runnable compares against it, and a focus-loss listener cancels only when the pending page
     * is its own.
     */
    private var pendingAutoOpenPage: ShellPage? = null

    /**
     * Focus must rest on an item this long before its page opens. Moving through items faster than
     * this opens nothing in between.
     */
    private val menuAutoOpenDelayMs = 230L

    /**
     * A main-looper handler whose messages are all cleared together by
     * removeCallbacksAndMessages(null), so at most one auto-open waits at a time.
     */
    private val menuAutoOpenHandler = Handler(Looper.getMainLooper())

    /**
     * Created as a property initializer because the Activity Result API requires registration
     * before the fragment is started. Only RESULT_OK triggers a rebuild; a cancelled sign-in
     * leaves the pages as they are.
     */
    private val authLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        if (result.resultCode == Activity.RESULT_OK) {

            // Авторизация пользователя изменилась.
            // Поэтому кэшированные вкладки надо пересоздать с чистого состояния.
            refreshAllShellPages(moveFocusToContent = true)

            // Настройки после входа тоже могут получить новый доступ к функциям.
            binding.root.postDelayed({
                // settingsFragment is read when the 750 ms delay ends, so the call reaches the
                // instance recreated after refreshAllShellPages. If Settings has not been created
                // again by then, the field is null and nothing runs.
                settingsFragment?.refreshAfterAuthorization()
            }, 750)
        }
    }
    /**
     * Bundle keys for arguments and saved state. ARG_PLAN_STATE serves as both the argument key
     * and the saved-state key for the plan.
     */
    companion object {
        private const val ARG_PLAN_STATE = "arg_plan_state"
        private const val STATE_SELECTED_PAGE = "state_selected_page"
        private const val STATE_PAGE_BACK_STACK = "state_page_back_stack"
        /**
         * When a push makes the history 21 entries long, the oldest entry is dropped.
         */
        private const val PAGE_BACK_STACK_LIMIT = 20
        private const val STATE_MENU_ACCOUNT_AUTHORIZED = "state_menu_account_authorized"
        private const val STATE_MENU_ACCOUNT_LABEL = "state_menu_account_label"

        /**
         * planState may be null. onCreate reads this argument only when saved state holds no plan
         * value.
         */
        fun newInstance(planState: String?): MainShellFragment {
            return MainShellFragment().apply {
                arguments = bundleOf(ARG_PLAN_STATE to planState)
            }
        }
    }

    /**
     * Restores the fields before any view exists, so onViewCreated already sees the restored
     * selectedPage and history.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The saved value wins over the argument because updatePlanState may have changed the plan
        // after creation. A saved null falls back to the argument.
        currentPlanState = savedInstanceState?.getString(ARG_PLAN_STATE)
            ?: arguments?.getString(ARG_PLAN_STATE)

        // An unknown saved name makes valueOf throw; runCatching turns that into null, and the
        // page becomes HOME.
        selectedPage = savedInstanceState
            ?.getString(STATE_SELECTED_PAGE)
            ?.let { savedName ->
                runCatching { ShellPage.valueOf(savedName) }.getOrNull()
            }
            ?: ShellPage.HOME

        // Each unknown name is dropped on its own. The remaining order is kept, so the tail is
        // still the newest entry.
        savedInstanceState
            ?.getStringArrayList(STATE_PAGE_BACK_STACK)
            ?.forEach { pageName ->
                runCatching { ShellPage.valueOf(pageName) }
                    .getOrNull()
                    ?.let { page ->
                        pageBackStack.addLast(page)
                    }
            }

        // The restored flag decides straight away what a click on the account card does. The card
        // text stays as setupMenu sets it until a server response arrives.
        menuAccountAuthorized =
            savedInstanceState?.getBoolean(STATE_MENU_ACCOUNT_AUTHORIZED) ?: false

        menuAccountLabel =
            savedInstanceState?.getString(STATE_MENU_ACCOUNT_LABEL)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root view to
        // the container.
        _binding = FragmentMainShellBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * setupMenu must run before refreshShellState, because the response writes into menu views
     * that setupMenu prepares with listeners and placeholder text.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupMenu()
        // Registers the BACK callback for this view's lifetime.
        setupExitConfirmBackHandling()
        // Only starts the fetch. Its result is applied later on the main thread.
        refreshShellState()

        if (savedInstanceState == null) {
            // Первый запуск shell — показываем Главную и СРАЗУ выставляем фокус
            // внутрь неё (через ShellContent.requestInitialFocus в openPage).
            openPage(ShellPage.HOME)

            // Через 300 мс после UI прогреваем Каталог: создаётся фрагмент
            // и добавляется в контейнер скрытым.
            binding.root.postDelayed({
                // The view may have been destroyed during the 300 ms wait.
                if (_binding == null) return@postDelayed
                preloadFragments()
            }, 300)
        } else {
            // При восстановлении фрагменты уже существуют в childFragmentManager —
            // просто восстанавливаем правильную видимость вкладок по selectedPage.
            homeFragment = childFragmentManager.findFragmentByTag(ShellPage.HOME.name) as? HomeFragment
            // These tags match the page.name tags used in add(). A page that was never added comes
            // back as null and is created on demand by getOrCreateFragment.
            catalogFragment = childFragmentManager.findFragmentByTag(ShellPage.CATALOG.name) as? CatalogFragment
            favoritesFragment = childFragmentManager.findFragmentByTag(ShellPage.FAVORITES.name) as? FavoritesFragment
            subscriptionsFragment = childFragmentManager.findFragmentByTag(ShellPage.SUBSCRIPTIONS.name) as? SubscriptionsFragment
            profileFragment = childFragmentManager.findFragmentByTag(ShellPage.PROFILE.name) as? ProfileFragment
            settingsFragment = childFragmentManager.findFragmentByTag(ShellPage.SETTINGS.name) as? SettingsFragment
            // No focus request is posted into the content here. The restored page is shown and the
            // other restored fragments are hidden.
            showPage(page = selectedPage, moveFocusToContent = false)
            // Freshly inflated menu views start in the layout's default look, so they are restyled
            // for the restored selection.
            renderMenuStyles()
        }
    }

    /**
     * Обновляет состояние тарифа. Если сейчас открыты Настройки,
     * SettingsFragment пересоздаётся с новым состоянием.
     */
    fun updatePlanState(planState: String?) {
        // The comparison is on trimmed values, so " pro " and "pro" count as the same plan, and
        // null against null also returns early.
        val oldPlanState = currentPlanState?.trim()
        val newPlanState = planState?.trim()

        if (oldPlanState == newPlanState) return

        // The stored value is trimmed. When Settings is not the selected page, this assignment is
        // the only effect.
        currentPlanState = newPlanState

        // Настройки хранят субнавигацию и фокус внутри себя. При смене доступов
        // надо пересобрать именно settingsFragment, иначе экран может показать
        // старый набор пунктов. Когда сейчас открыт другой экран
        // (catalog, home, ...), не делаем ничего.
        if (_binding != null && selectedPage == ShellPage.SETTINGS) {
            // The cached reference moves to the new instance before the transaction, so showPage
            // and the delayed refresh in authLauncher reach the rebuilt page.
            val oldFragment = settingsFragment
            val newFragment =
                SettingsFragment.newInstance(planState = currentPlanState).also {
                    settingsFragment = it
                }

            // The transaction is committed asynchronously, so the swap becomes visible on a later
            // main-loop pass.
            childFragmentManager
                .beginTransaction()
                .apply {
                    // Плавное переключение — как между вкладками shell.
                    setCustomAnimations(
                        R.anim.shell_fade_in,
                        R.anim.shell_fade_out
                    )

                    // Старый экземпляр мог быть уже добавлен в контейнер — удаляем его.
                    if (oldFragment?.isAdded == true) {
                        remove(oldFragment)
                    }

                    // В этом же контейнере могут быть ещё какие-то fragment'ы,
                    // поэтому явно скрываем остальные вкладки shell.
                    childFragmentManager.fragments.forEach { fragment ->
                        if (fragment !== newFragment && fragment.isAdded) {
                            // Hides every other added child, leaving only the rebuilt Settings
                            // visible once the commit runs.
                            hide(fragment)
                        }
                    }

                    if (newFragment.isAdded) {
                        show(newFragment)
                    } else {
                        // Adds under the SETTINGS tag so findFragmentByTag in
                        // requestContentInitialFocus and on restore finds this instance.
                        add(R.id.shellContentContainer, newFragment, ShellPage.SETTINGS.name)
                    }
                }
                .commit()
        }
    }

    /**
     * Stores the flag and label before checking the view, so a call with no view still changes
     * what a later click does and what onSaveInstanceState saves.
     */
    fun setMenuAccountState(
        accountAuthorized: Boolean,
        fullName: String?,
        phone: String?,
        email: String?
    ) {
        menuAccountAuthorized = accountAuthorized

        // Priority is full name, then phone, then email. For example, a blank name with phone "7
        // (999) 123-45-67" gives the label "+7 999 123-45-67".
        menuAccountLabel = when {
            !fullName.isNullOrBlank() -> fullName.trim()
            !phone.isNullOrBlank() -> formatMenuPhone(phone)
            !email.isNullOrBlank() -> email.trim()
            else -> null
        }

        if (_binding == null) return

        // An authorized user with no usable label sees the generic "Профиль" text. A guest always
        // sees "Войти".
        binding.sideMenu.accountEntry.text = if (accountAuthorized) {
            "👤 ${menuAccountLabel?.takeIf { it.isNotBlank() } ?: "Профиль"}"
        } else {
            "Войти"
        }

        // The text change alone does not restyle the card, so every item is repainted.
        renderMenuStyles()
    }

    fun isMenuAccountAuthorized(): Boolean = menuAccountAuthorized

    /**
     * Tries menuProfile, then the account card, then menuSubscriptions, and returns whether any of
     * them took focus. requestFocus returns false for a view that cannot take focus.
     */
    fun focusProfileMenu(): Boolean {
        if (_binding == null) return false

        if (binding.sideMenu.menuProfile.requestFocus()) {
            // The pulse grows to 1.04 over 80 ms and settles at 1.03 over 60 ms. 1.03 is the
            // focused scale that styleMenuItem uses, so the item ends where the focus style leaves
            // it.
            binding.sideMenu.menuProfile
                .animate()
                .scaleX(1.04f)
                .scaleY(1.04f)
                .setDuration(80)
                .withEndAction {
                    binding.sideMenu.menuProfile
                        .animate()
                        .scaleX(1.03f)
                        .scaleY(1.03f)
                        .setDuration(60)
                        .start()
                }
                .start()

            return true
        }

        if (binding.sideMenu.accountEntry.requestFocus()) return true
        if (binding.sideMenu.menuSubscriptions.requestFocus()) return true

        return false
    }

    /**
     * Works like focusProfileMenu but has no fallback item. It returns false when menuSettings
     * cannot take focus.
     */
    fun focusSettingsMenu(): Boolean {
        if (_binding == null) return false

        if (binding.sideMenu.menuSettings.requestFocus()) {
            binding.sideMenu.menuSettings
                .animate()
                .scaleX(1.04f)
                .scaleY(1.04f)
                .setDuration(80)
                .withEndAction {
                    binding.sideMenu.menuSettings
                        .animate()
                        .scaleX(1.03f)
                        .scaleY(1.03f)
                        .setDuration(60)
                        .start()
                }
                .start()

            return true
        }

        return false
    }

    /**
     * Only digits count. "79991234567" (11 digits, leading 7) and "9991234567" (10 digits) both
     * become "+7 999 123-45-67". Any other count, such as 11 digits starting with 8, returns the
     * input unchanged.
     */
    private fun formatMenuPhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }

        return when {
            digits.length == 11 && digits.startsWith("7") -> {
                val code = digits.substring(1, 4)
                val first = digits.substring(4, 7)
                val second = digits.substring(7, 9)
                val third = digits.substring(9, 11)

                "+7 $code $first-$second-$third"
            }

            digits.length == 10 -> {
                val code = digits.substring(0, 3)
                val first = digits.substring(3, 6)
                val second = digits.substring(6, 8)
                val third = digits.substring(8, 10)

                "+7 $code $first-$second-$third"
            }

            else -> phone
        }
    }

    /* ---------- Subscription state ---------- */

    private fun refreshShellState() {
        // The Context is needed for the device id, so the URL is built here on the calling thread,
        // before the worker thread starts.
        if (_binding == null) return

        val url = "$API_BASE_URL/home?device_id=$quadroDeviceId"

        // Each call starts a new thread, and openPage calls this on every page switch. Several
        // requests can therefore be in flight, and their results are applied in the order they
        // arrive.
        thread {
            try {
                val req = Request.Builder().url(url).get().build()
                // execute() blocks the worker thread. Network and JSON errors fall into the catch
                // below, and the menu keeps its current text.
                val resp = http.newCall(req).execute()

                val body = resp.body?.string().orEmpty()

                // A non-2xx status or an empty body ends the thread without touching the UI.
                if (!resp.isSuccessful || body.isBlank()) return@thread

                val json = JSONObject(body)

                // A missing "state" field is treated as "expired", which buildMenuStatusText then
                // checks through SubscriptionManager.
                val state = json.optString("state", "expired")

                val currentPlanCode =
                    json.optString("current_plan_code", "").takeIf { it.isNotBlank() }

                // Rejects the literal text "null", which is what optString on Android's org.json
                // returns for a JSON null.
                val currentPlanTitle =
                    json.optString("current_plan_title", "")
                        .trim()
                        .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                val expiresAt =
                    json.optString("expires_at", "").takeIf { it.isNotBlank() }

                // A missing or non-array "features" value gives null, which parse turns into an
                // empty set.
                val features = json.optJSONArray("features")
                val enabledFeatureCodes = parseEnabledFeatureCodes(features)

                val accountAuthorized = json.optBoolean("account_authorized", false)

                val accountFullName =
                    json.optString("full_name", "")
                        .trim()
                        .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                val accountPhone =
                    json.optString("phone", "")
                        .trim()
                        .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                val accountEmail =
                    json.optString("email", "")
                        .trim()
                        .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

                // When the fragment is detached, activity is null and this response is dropped.
                activity?.runOnUiThread {
                    // The view may have been destroyed while the request was running.
                    if (_binding == null) return@runOnUiThread

                    // Какой код передаём фрагментам как planState — реальный тариф, если есть,
                    // иначе — общее состояние (trial/active/..).
                    val planState = currentPlanCode ?: state

                    // A missing or non-positive max_devices value reaches SubscriptionManager as
                    // null, not as 0.
                    val allowedDevices = json.optInt("max_devices")

                    // Called before buildMenuStatusText, which queries SubscriptionManager for the
                    // active check and the fallback plan title.
                    SubscriptionManager.updateFromHome(
                        state,
                        currentPlanCode,
                        enabledFeatureCodes,
                        currentPlanTitle,
                        expiresAt,
                        if (allowedDevices > 0) allowedDevices else null,
                    )

                    // Rebuilds the settings page only if it is open and the plan value actually
                    // changed.
                    updatePlanState(planState)

                    // planState is passed as the plan code. The "trial" check therefore matches
                    // either a plan code of "trial" or a state of "trial" when no code was sent.
                    val displayText = buildMenuStatusText(
                        state = state,
                        currentPlanCode = planState,
                        currentPlanTitle = currentPlanTitle,
                        expiresAtIso = expiresAt,
                    )

                    setMenuStatus(displayText)

                    // Last step. It rewrites the account card text and repaints all menu items.
                    setMenuAccountState(
                        accountAuthorized = accountAuthorized,
                        fullName = accountFullName,
                        phone = accountPhone,
                        email = accountEmail,
                    )
                }
            } catch (_: Exception) {
                // сеть упала — оставляем то что есть
            }
        }
    }

    /**
     * Публичный вход для перезагрузки shell state вне shell-фрагмента.
     */
    fun refreshShellStateNow() {
        // Has the same no-view guard, so a call made while the view is gone does nothing.
        refreshShellState()
    }

    /** Возвращает коды включённых функций. */
    private fun parseEnabledFeatureCodes(features: JSONArray?): Set<String> {
        // Example: [{"code":" hd ","enabled":true},{"code":"uhd"},"x"] gives {"hd"}. The second
        // item has no "enabled" field, which defaults to false, and "x" is not an object and is
        // skipped. Duplicate codes collapse in the set.
        val result = mutableSetOf<String>()

        if (features == null) return result

        for (i in 0 until features.length()) {
            val item = features.optJSONObject(i) ?: continue

            val code = item.optString("code", "").trim()
            val enabled = item.optBoolean("enabled", false)

            if (enabled && code.isNotEmpty()) {
                result.add(code)
            }
        }

        return result
    }

    /**
     * Текст под заголовком “Подписка” в боковом меню.
     *
     * Цель: 1 строка = статус, 2 строка = дата окончания.
     */
    private fun buildMenuStatusText(
        state: String,
        currentPlanCode: String?,
        currentPlanTitle: String?,
        expiresAtIso: String?
    ): String {
        // The date is null when expires_at is missing or cannot be parsed. In that case only the
        // status line is returned.
        val expiresHuman = if (expiresAtIso != null) {
            isoToDdMmYyyy(expiresAtIso)
        } else {
            null
        }

        val isActive = SubscriptionManager.isSubscriptionActiveState(state)

        // An inactive state returns a fixed single line and ignores the plan and the date.
        if (!isActive) {
            return "Подписка не активна"
        }

        // A trial is checked first, then the server-sent title, then SubscriptionManager's own
        // plan title.
        val displayStatus = when {
            (currentPlanCode ?: state) == "trial" -> "Пробный период"
            currentPlanTitle != null -> currentPlanTitle
            else -> SubscriptionManager.planTitle()
        }

        // With a parseable date the text has two lines: the status, then "до" followed by the
        // dd.MM.yyyy date.
        return if (expiresHuman != null) {
            "$displayStatus\nдо $expiresHuman"
        } else {
            displayStatus
        }
    }

    /** Идентификатор устройства для запросов к серверу. */
    private val quadroDeviceId: String
        get() {
            // Read again on every access, and requireContext throws if the fragment is detached.
            // refreshShellState reads it on the main thread before starting the worker.
            val androidId = Settings.Secure.getString(
                requireContext().contentResolver,
                Settings.Secure.ANDROID_ID
            )

            return "tv-$androidId"
        }

    /** Переводит ISO-дату сервера в формат дд.мм.гггг. */
    private fun isoToDdMmYyyy(iso: String): String? {
        return try {
            // Parsing and formatting both use the default time zone. The day written in the server
            // string is therefore printed as written, not shifted to another zone.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

            // Keeps the first 19 characters, which drops fractional seconds and any zone suffix. A
            // shorter string throws, the catch turns that into null, and the date line is omitted.
            val normalized = iso.substring(0, 19)
            val date = inputFormat.parse(normalized) ?: return null

            val outputFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            outputFormat.format(date)
        } catch (_: Exception) {
            null
        }
    }

    /* ---------- Menu ---------- */

    private fun setupMenu() {
        // Each item gets click, focus and key listeners that point at its own page.
        setupMenuItem(binding.sideMenu.menuHome, ShellPage.HOME)
        setupMenuItem(binding.sideMenu.menuCatalog, ShellPage.CATALOG)
        setupMenuItem(binding.sideMenu.menuFavorites, ShellPage.FAVORITES)
        setupMenuItem(binding.sideMenu.menuSubscriptions, ShellPage.SUBSCRIPTIONS)
        setupMenuItem(binding.sideMenu.menuProfile, ShellPage.PROFILE)
        setupMenuItem(binding.sideMenu.menuSettings, ShellPage.SETTINGS)

        // -----------------------------------------------------------------
        // Карточка “Вход / Профиль” всегда внизу меню.
        //
        // Если пользователь не авторизован — нажатие открывает экран входа.
        // Если авторизован — нажатие открывает экран профиля.
        // -----------------------------------------------------------------
        setupAccountEntry()

        // -----------------------------------------------------------------
        // Блок “Подписка” не является кнопкой и никуда не переходит.
        // Он обновляется по ответам сервера, но фокусная цепочка меню идёт
        // только между пунктами и карточкой “Войти / Профиль”.
        // -----------------------------------------------------------------
        wireSideMenuFocus()

        // Placeholders until setMenuStatus and setMenuAccountState receive the first server
        // response.
        binding.sideMenu.subscriptionStatus.text = "Загрузка…"
        binding.sideMenu.accountEntry.text = "Войти"
    }

    /**
     * Порядок обработки BACK:
     * - пока фокус в боковом меню — обычный BACK показывает диалог выхода;
     * - пока фокус в контенте — обычный BACK возвращает к предыдущей фактической странице;
     * - если предыдущей страницы больше нет — BACK возвращает фокус в меню на текущую страницу.
     */
    private fun setupExitConfirmBackHandling() {
        // Bound to viewLifecycleOwner, so the callback goes away with the view. It is always
        // enabled, so while the view exists every BACK is handled here and never reaches the
        // activity's default handling.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // A pending auto-open is dropped first, so a delayed open cannot fire after
                    // BACK has moved focus.
                    cancelMenuAutoOpen()

                    if (isSideMenuFocused) {
                        showExitConfirmDialog()
                        return
                    }

                    if (navigateBackToPreviousPage()) {
                        return
                    }

                    focusSelectedMenuItem()
                }
            }
        )
    }

    /**
     * Возвращает фокус не к меню, а на предыдущую реальную страницу контента.
     *
     * Важная оговорка: не используем childFragmentManager.popBackStack(),
     * потому что все верхнеуровневые экраны живут в наборе Fragment,
     * которые переключаются через hide/show. Поэтому фактический путь хранится в pageBackStack.
     */
    private fun navigateBackToPreviousPage(): Boolean {
        // Example: visiting HOME, CATALOG, FAVORITES leaves the history [HOME, CATALOG]. BACK
        // opens CATALOG, the next BACK opens HOME, and the one after that finds the history empty
        // and returns false.
        while (pageBackStack.isNotEmpty()) {
            val previousPage = pageBackStack.removeLast()

            // Entries equal to the current page are skipped, because openPage would treat them as
            // a no-op.
            if (previousPage == selectedPage) continue

            // addToHistory is false, so the page being left is not pushed. Repeated BACK therefore
            // only moves backward.
            openPage(
                page = previousPage,
                moveFocusToContent = true,
                addToHistory = false
            )

            return true
        }

        return false
    }

    /**
     * Возвращает фокус в боковое меню на пункт выбранной страницы,
     * после чего пункт перерисовывается в выбранном стиле.
     */
    private fun focusSelectedMenuItem(): Boolean {
        // PROFILE maps to the account card, not to menuProfile.
        val target = when (selectedPage) {
            ShellPage.HOME -> binding.sideMenu.menuHome
            ShellPage.CATALOG -> binding.sideMenu.menuCatalog
            ShellPage.FAVORITES -> binding.sideMenu.menuFavorites
            ShellPage.SUBSCRIPTIONS -> binding.sideMenu.menuSubscriptions
            ShellPage.PROFILE -> binding.sideMenu.accountEntry
            ShellPage.SETTINGS -> binding.sideMenu.menuSettings
        }

        // Fails if the view cannot take focus. In that case the styles are left unchanged.
        val focused = target.requestFocus()

        if (focused) {
            // Once focus is in the menu, renderMenuStyles drops every selected mark and highlights
            // only the focused item.
            renderMenuStyles()
        }

        return focused
    }

    private fun showExitConfirmDialog() {
        // Guards against showing a second dialog while one is open, or showing one after the
        // fragment has been detached.
        if (!isAdded) return
        if (exitDialog?.isShowing == true) return

        // Inflated with no parent because the dialog window provides its own container.
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_exit_confirm, null)

        val btnStay =
            dialogView.findViewById<TextView>(R.id.btnStayInApp)

        val btnExit =
            dialogView.findViewById<TextView>(R.id.btnExitApp)

        // Стрелками "Остаться" и "Выйти" перемещаются между собой.
        btnStay.nextFocusRightId = R.id.btnExitApp
        btnExit.nextFocusLeftId = R.id.btnStayInApp

        enableExitDialogButtonFocus(btnStay)
        enableExitDialogButtonFocus(btnExit)

        btnStay.setOnClickListener {
            exitDialog?.dismiss()
        }

        btnExit.setOnClickListener {
            // Закрываем диалог и завершаем все экраны приложения.
            exitDialog?.dismiss()
            // Closes this activity and every activity below it in the same task affinity.
            requireActivity().finishAffinity()
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create().apply {
                // A transparent window background leaves only the inflated layout's own background
                // visible.
                window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )

                setCanceledOnTouchOutside(false)

                // Повторный BACK закрывает диалог, как запрос выбрать "Остаться".
                setCancelable(true)

                setOnShowListener {
                    // По умолчанию фокус на кнопке "Остаться".
                    btnStay.requestFocus()
                }

                // Clearing the field lets the next BACK from the menu build a new dialog.
                setOnDismissListener {
                    exitDialog = null
                }
            }

        exitDialog = dialog
        dialog.show()
    }

    private fun enableExitDialogButtonFocus(button: View) {
        // The pivot is read at focus time from the current size, so the scale grows around the
        // button's centre.
        button.setOnFocusChangeListener { view, hasFocus ->
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f

            if (hasFocus) {
                view.setBackgroundResource(
                    R.drawable.bg_focus_soft
                )

                (view as? TextView)?.setTextColor(
                    0xFFFDDD00.toInt()
                )

                view.alpha = 1f

                view.animate()
                    .scaleX(1.004f)
                    .scaleY(1.004f)
                    .setDuration(120)
                    .start()
            } else {
                view.setBackgroundResource(
                    R.drawable.bg_dialog_button_rest
                )

                (view as? TextView)?.setTextColor(
                    0xFFF4F7FB.toInt()
                )

                view.alpha = 0.96f

                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()
            }
        }
    }

    private fun setupAccountEntry() {
        // A click cancels any pending auto-open first, so the click's action is the only one that
        // runs.
        binding.sideMenu.accountEntry.setOnClickListener {
            cancelMenuAutoOpen()
            onAccountEntryClicked()
        }

        binding.sideMenu.accountEntry.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                SoundManager.playMove()
            }

            if (hasFocus) {
                scheduleMenuAutoOpen(ShellPage.PROFILE)
            } else if (pendingAutoOpenPage == ShellPage.PROFILE) {
                cancelMenuAutoOpen()
            }

            styleAccountEntry(
                focused = hasFocus,
                selected = false,
            )

            // Whether focus is in the menu changes the selected marks on every item, so the whole
            // menu is restyled, not only this card.
            renderMenuStyles()
        }

        // Only key-down events are handled. DPAD right moves focus into the content and consumes
        // the event. Other keys fall through to the nextFocus ids set in wireSideMenuFocus.
        binding.sideMenu.accountEntry.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                cancelMenuAutoOpen()
                requestContentInitialFocus()
                true
            } else {
                false
            }
        }
    }

    /**
     * Устанавливает пути навигации между пунктами бокового меню.
     *
     * Поле «Подписка» исключено, потому что это статусная карточка, а не кнопка
     * перехода.
     *
     * «Профиль» стоит предпоследним, а «Настройки» — последним перед карточкой
     * входа/профиля. Кнопка карточки всегда остаётся нижним возможным фокусом.
     */
    private fun wireSideMenuFocus() = with(binding.sideMenu) {
        // menuHome has no up target and the account card has no down target, so those two
        // directions use Android's default focus search.
        menuHome.nextFocusDownId = R.id.menuCatalog

        menuCatalog.nextFocusUpId = R.id.menuHome
        menuCatalog.nextFocusDownId = R.id.menuFavorites

        menuFavorites.nextFocusUpId = R.id.menuCatalog
        menuFavorites.nextFocusDownId = R.id.menuSubscriptions

        menuSubscriptions.nextFocusUpId = R.id.menuFavorites
        menuSubscriptions.nextFocusDownId = R.id.menuProfile

        menuProfile.nextFocusUpId = R.id.menuSubscriptions
        menuProfile.nextFocusDownId = R.id.menuSettings

        menuSettings.nextFocusUpId = R.id.menuProfile
        menuSettings.nextFocusDownId = R.id.accountEntry
        accountEntry.nextFocusUpId = R.id.menuSettings
    }

    private fun onAccountEntryClicked() {
        if (menuAccountAuthorized) {
            // moveFocusToContent is false, so focus stays on the account card after the profile
            // page opens.
            openPage(ShellPage.PROFILE, false)
        } else {
            launchAuth()
        }
    }

    fun launchAuth() {
        // Public entry point. requireContext throws if the fragment is detached, and the result
        // arrives in the authLauncher callback.
        authLauncher.launch(
            Intent(requireContext(), AuthActivity::class.java)
        )
    }

    private fun shouldAutoOpenOnFocus(): Boolean {
        return true
    }

    /**
     * Focus landing on the item of the page already selected schedules nothing.
     */
    private fun scheduleMenuAutoOpen(page: ShellPage) {
        if (!shouldAutoOpenOnFocus()) return
        if (selectedPage == page) return

        pendingAutoOpenPage = page
        // Earlier callbacks are removed, so only the latest item's open can fire. Whatever order
        // the lose-focus and gain-focus listeners run in, the newest page ends up pending.
        menuAutoOpenHandler.removeCallbacksAndMessages(null)

        menuAutoOpenHandler.postDelayed({
            if (_binding == null) return@postDelayed
            // A Runnable that was superseded or cancelled sees a different pending page and does
            // nothing.
            if (pendingAutoOpenPage != page) return@postDelayed

            // moveFocusToContent is false, so browsing the menu keeps focus in the menu while the
            // content changes behind it.
            openPage(page, false)
        }, menuAutoOpenDelayMs)
    }

    private fun cancelMenuAutoOpen() {
        pendingAutoOpenPage = null
        menuAutoOpenHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Example: focus lands on Catalog at 0 ms and moves to Favorites at 100 ms. Catalog's pending
     * open is cancelled, and Favorites opens at 330 ms unless focus moves again.
     */
    private fun setupMenuItem(view: TextView, page: ShellPage) {
        view.setOnClickListener {
            cancelMenuAutoOpen()
            openPage(page, false)
        }

        view.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                SoundManager.playMove()
            }

            if (hasFocus) {
                scheduleMenuAutoOpen(page)
            } else if (pendingAutoOpenPage == page) {
                cancelMenuAutoOpen()
            }

            renderMenuStyles()
        }

        view.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                cancelMenuAutoOpen()
                requestContentInitialFocus()
                true
            } else {
                false
            }
        }
    }

    /* ---------- Pages (Fragment management) ---------- */

    /**
     * Возвращает уже созданный (или создаёт новый) экземпляр вкладки.
     * Один экземпляр на жизнь фрагмента — сохраняем между переключениями.
     */
    private fun getOrCreateFragment(page: ShellPage): Fragment = when (page) {
        ShellPage.HOME ->
            homeFragment ?: HomeFragment().also { homeFragment = it }

        ShellPage.CATALOG ->
            catalogFragment ?: CatalogFragment().also { catalogFragment = it }

        ShellPage.FAVORITES ->
            favoritesFragment ?: FavoritesFragment().also { favoritesFragment = it }

        ShellPage.SUBSCRIPTIONS ->
            subscriptionsFragment ?: SubscriptionsFragment().also { subscriptionsFragment = it }

        ShellPage.PROFILE ->
            profileFragment ?: ProfileFragment().also { profileFragment = it }

        ShellPage.SETTINGS ->
            settingsFragment ?: SettingsFragment
                .newInstance(planState = currentPlanState)
                .also { settingsFragment = it }
    }

    /**
     * Через 300 мс после открытия Главной в фоне поднимаем вкладку Каталог
     * в add+hide, чтобы она была готова к моменту перехода.
     */
    private fun preloadFragments() {
        if (_binding == null) return
        // A page opened a moment ago may still be waiting to be added; isAdded sees it only then.
        childFragmentManager.executePendingTransactions()

        // Creates the catalog instance if there is none yet, and reuses it otherwise.
        val catalog = getOrCreateFragment(ShellPage.CATALOG)

        childFragmentManager
            .beginTransaction()
            .apply {
                // If the user has already opened the catalog, it is left as is. Otherwise add and
                // hide happen in one transaction, so the catalog is never shown during preload.
                if (!catalog.isAdded) {
                    add(R.id.shellContentContainer, catalog, ShellPage.CATALOG.name)
                    hide(catalog)
                }
            }
            .commit()
    }

    /**
     * Гарантирует, что Fragment создан и показан, остальные скрыты.
     * Вызывается из openPage() (пользователь нажал кнопку меню),
     * из onViewCreated() при восстановлении и из refreshAllShellPages().
     */
    private fun showPage(page: ShellPage, moveFocusToContent: Boolean) {
        // Applies earlier commits first, such as preload or a previous switch, so fragments,
        // isAdded and isVisible reflect them before the decisions below.
        childFragmentManager.executePendingTransactions()
        val target = getOrCreateFragment(page)

        // Уже на этой вкладке и виден — только обновляем её и ставим фокус в контент.
        val currentVisible = childFragmentManager.fragments.firstOrNull { it.isVisible }

        // Identity comparison: the cached instance for the page is the one already on screen.
        if (currentVisible === target) {
            // Такой путь не выполняет add/hide/show, поэтому обновляем
            // видимую вкладку точечно.
            when (target) {
                is FavoritesFragment -> target.refreshIfDirty()
                is CatalogFragment -> target.refreshIfDirty()
                is SettingsFragment -> target.refreshActualStates()
            }

            renderMenuStyles()

            if (moveFocusToContent) {
                requestContentInitialFocus()
            }

            return
        }

        childFragmentManager
            .beginTransaction()
            .apply {
                // Both fade animations apply to the hide and show operations in this transaction.
                setCustomAnimations(
                    R.anim.shell_fade_in,
                    R.anim.shell_fade_out
                )

                // HIDE всех остальных.
                childFragmentManager.fragments.forEach { f ->
                    if (f.isAdded) hide(f)
                }

                // SHOW текущей (или ADD, если ещё нет)
                if (target.isAdded) {
                    show(target)
                } else {
                    // The tag must be page.name. Restore and requestContentInitialFocus look pages
                    // up by that tag.
                    add(R.id.shellContentContainer, target, page.name)
                }
            }
            .commit()

        // После коммита транзакции данные у вкладки могут быть «грязными».
        // post() нужен, чтобы не мешать коммиту и анимации смены вкладки.
        binding.root.post {
            when (target) {
                is FavoritesFragment -> {
                    target.refreshIfDirty()
                    // Scrolling to the top happens only when Favorites is switched to, not when it
                    // is re-selected.
                    target.scrollToTopForEntry()
                }
                is CatalogFragment -> target.refreshIfDirty()
            }
        }

        if (moveFocusToContent) {
            // Небольшой defer, чтобы Fragment успел показаться.
            binding.root.postDelayed({
                requestContentInitialFocus()
            }, 80)
        }
    }

    private fun openPage(
        page: ShellPage,
        moveFocusToContent: Boolean = true,
        addToHistory: Boolean = true
    ) {
        // Any open, from the menu or from code, cancels a pending auto-open.
        cancelMenuAutoOpen()

        val currentVisible = childFragmentManager.fragments.firstOrNull { it.isVisible }

        // Same page with something visible: no history push, no transaction and no server refresh;
        // only restyle and optionally focus the content.
        if (selectedPage == page && currentVisible != null) {
            renderMenuStyles()

            if (moveFocusToContent) {
                requestContentInitialFocus()
            }

            return
        }

        // On the very first open nothing is visible yet, so the initial HOME leaves the history
        // empty.
        if (addToHistory && currentVisible != null) {
            pushPageBackStack(selectedPage)
        }

        // Set before renderMenuStyles and showPage, both of which read it.
        selectedPage = page

        renderMenuStyles()
        // Every real page switch re-fetches the subscription and account state.
        refreshShellState()
        showPage(page, moveFocusToContent)
    }

    /**
     * Добавляет страницу в локальную историю BACK.
     *
     * Нельзя дублировать только что стоящий рядом элемент.
     * Размер стека ограничен PAGE_BACK_STACK_LIMIT.
     */
    private fun pushPageBackStack(page: ShellPage) {
        // Only adjacent duplicates are blocked. [HOME, CATALOG] plus CATALOG stays the same, while
        // plus HOME gives [HOME, CATALOG, HOME].
        if (pageBackStack.peekLast() == page) return

        pageBackStack.addLast(page)

        while (pageBackStack.size > PAGE_BACK_STACK_LIMIT) {
            // Drops the oldest entries from the head until at most 20 remain.
            pageBackStack.removeFirst()
        }
    }

    /**
     * Переводит фокус в контент выбранной вкладки
     * через [ShellContent.requestInitialFocus].
     */
    private fun requestContentInitialFocus() {
        // Looks up by tag first, then falls back to whatever fragment is visible.
        val frag = childFragmentManager.findFragmentByTag(selectedPage.name)
            ?: childFragmentManager.fragments.firstOrNull { it.isVisible }

        (frag as? ShellContent)?.requestInitialFocus()
        // A page with nothing to focus would leave the focus where it fell: on its menu item instead.
        if (frag?.view?.hasFocus() != true) focusSelectedMenuItem()
    }

    /**
     * Полностью пересобирает уже инициализированный каркас.
     *
     * Используется после изменения авторизации, чтобы не оставлять
     * пользователю доступ к устаревшим панелям и кэшированным данным
     * предыдущего пользователя.
     */
    fun refreshAllShellPages(moveFocusToContent: Boolean = false) {
        if (_binding == null) return

        cancelMenuAutoOpen()

        // A snapshot is taken because the fragments list changes as the removals run.
        val existingFragments = childFragmentManager.fragments.toList()

        // Clearing the caches makes getOrCreateFragment build fresh instances, with no state left
        // from the previous account.
        homeFragment = null
        catalogFragment = null
        favoritesFragment = null
        subscriptionsFragment = null
        profileFragment = null
        settingsFragment = null

        childFragmentManager
            .beginTransaction()
            .apply {
                // Removes every child fragment, including the preloaded catalog and any page that
                // was hidden.
                existingFragments.forEach(::remove)
            }
            .commit()

        // selectedPage and the history are kept. showPage's executePendingTransactions applies the
        // removals first, finds nothing visible, and adds a fresh fragment for the same page.
        binding.root.post {
            if (_binding == null) return@post

            refreshShellState()
            showPage(
                page = selectedPage,
                moveFocusToContent = moveFocusToContent
            )
            renderMenuStyles()
        }
    }

    private fun renderMenuStyles() {
        // While focus is in the menu, no item gets the selected style and only the focused item is
        // highlighted.
        val sideMenuFocused = isSideMenuFocused
        // Shared by menuProfile and the account card, so both are marked when the profile page is
        // open.
        val profileSelected = !sideMenuFocused && selectedPage == ShellPage.PROFILE

        styleMenuItem(
            view = binding.sideMenu.menuHome,
            focused = binding.sideMenu.menuHome.isFocused,
            selected = !sideMenuFocused && selectedPage == ShellPage.HOME
        )

        styleMenuItem(
            view = binding.sideMenu.menuCatalog,
            focused = binding.sideMenu.menuCatalog.isFocused,
            selected = !sideMenuFocused && selectedPage == ShellPage.CATALOG
        )

        styleMenuItem(
            view = binding.sideMenu.menuFavorites,
            focused = binding.sideMenu.menuFavorites.isFocused,
            selected = !sideMenuFocused && selectedPage == ShellPage.FAVORITES
        )

        styleMenuItem(
            view = binding.sideMenu.menuSubscriptions,
            focused = binding.sideMenu.menuSubscriptions.isFocused,
            selected = !sideMenuFocused && selectedPage == ShellPage.SUBSCRIPTIONS
        )

        styleMenuItem(
            view = binding.sideMenu.menuSettings,
            focused = binding.sideMenu.menuSettings.isFocused,
            selected = !sideMenuFocused && selectedPage == ShellPage.SETTINGS
        )

        // Пункт «Профиль» и нижняя карточка отмечаются выбранными
        // вместе, когда открыта страница профиля.
        styleMenuItem(
            view = binding.sideMenu.menuProfile,
            focused = binding.sideMenu.menuProfile.isFocused,
            selected = profileSelected
        )

        styleAccountEntry(
            focused = binding.sideMenu.accountEntry.isFocused,
            selected = profileSelected
        )
    }

    /**
     * Стили элементов бокового меню: пилюля фокуса + премиальный акцент выбранной страницы.
     */
    private fun styleMenuItem(
        view: TextView,
        focused: Boolean,
        selected: Boolean
    ) {
        // Pivoting on the left edge makes the scale grow to the right, so the items stay
        // left-aligned.
        view.pivotX = 0f
        view.pivotY = view.height / 2f

        when {
            // Focus wins over selection. setPadding takes pixels, so the chip's padding moves the
            // text when focus arrives or leaves.
            focused -> {
                view.setTextColor(0xFF00CC00.toInt())
                view.compoundDrawableTintList =
                    ColorStateList.valueOf(0xFF00CC00.toInt())
                view.setBackgroundResource(R.drawable.bg_catalog_chip)
                view.setPadding(18, 10, 18, 10)
                view.alpha = 1f

                view.animate()
                    .scaleX(1.03f)
                    .scaleY(1.03f)
                    .setDuration(120)
                    .start()
            }

            // Selected items use focus's text and icon colour but no chip, and scale to 1.02
            // instead of 1.03.
            selected -> {
                view.setTextColor(0xFF00CC00.toInt())
                view.compoundDrawableTintList =
                    ColorStateList.valueOf(0xFF00CC00.toInt())
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setPadding(0, 0, 0, 0)
                view.alpha = 1f

                view.animate()
                    .scaleX(1.02f)
                    .scaleY(1.02f)
                    .setDuration(120)
                    .start()
            }

            else -> {
                view.setTextColor(0xFF8E98A6.toInt())
                view.compoundDrawableTintList =
                    ColorStateList.valueOf(0xFF8E98A6.toInt())
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setPadding(0, 0, 0, 0)
                view.alpha = 0.92f

                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()
            }
        }
    }

    /**
     * Экранные стили карточки под меню:
     *
     * - гость видит “Войти”;
     * - авторизованный пользователь видит своё имя или “Профиль”.
     *
     * Визуальная часть совпадает с обычным пунктом меню
     * (главная, каталог, избранное, настройки).
     */
    private fun styleAccountEntry(
        focused: Boolean,
        selected: Boolean
    ) {
        // Mirrors styleMenuItem with smaller scales, 1.02 when focused and 1.01 when selected, and
        // always styles the account card.
        val view = binding.sideMenu.accountEntry

        view.pivotX = 0f
        view.pivotY = view.height / 2f

        when {
            focused -> {
                view.setTextColor(0xFF00CC00.toInt())
                view.compoundDrawableTintList =
                    ColorStateList.valueOf(0xFF00CC00.toInt())
                view.setBackgroundResource(R.drawable.bg_catalog_chip)
                view.setPadding(18, 10, 18, 10)
                view.alpha = 1f

                view.animate()
                    .scaleX(1.02f)
                    .scaleY(1.02f)
                    .setDuration(120)
                    .start()
            }

            selected -> {
                view.setTextColor(0xFF00CC00.toInt())
                view.compoundDrawableTintList =
                    ColorStateList.valueOf(0xFF00CC00.toInt())
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setPadding(0, 0, 0, 0)
                view.alpha = 1f

                view.animate()
                    .scaleX(1.01f)
                    .scaleY(1.01f)
                    .setDuration(120)
                    .start()
            }

            else -> {
                view.setTextColor(0xFF8E98A6.toInt())
                view.compoundDrawableTintList =
                    ColorStateList.valueOf(0xFF8E98A6.toInt())
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setPadding(0, 0, 0, 0)
                view.alpha = 0.92f

                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()
            }
        }
    }

    /* ---------- ShellHost ---------- */

    override fun navigateTo(page: ShellPage) {
        // The defaults apply: focus moves into the new page and the page being left is recorded
        // for BACK.
        openPage(page)
    }

    /**
     * Перейти в Каталог и поставить фокус на вкладки каталога.
     */
    fun openCatalogAndFocusTabs() {
        // Ставим pending ДО open, чтобы CatalogFragment успел подхватить.
        catalogFragment?.requestTabsFocusWhenReady()

        // If the catalog was not created yet, the request above was skipped, because
        // catalogFragment was null.
        openPage(ShellPage.CATALOG, moveFocusToContent = true)

        // Подстраховка: повторим попытку через 180 мс — на случай,
        // если openPage создал фрагмент позже, чем мы ожидали.
        binding.root.postDelayed({
            // The retry after 180 ms reaches the catalog even when it was created inside openPage.
            // It falls back to the visible fragment if the field is still null.
            if (_binding == null) return@postDelayed
            (catalogFragment
                ?: childFragmentManager.fragments
                    .firstOrNull { it.isVisible } as? CatalogFragment
                )?.requestTabsFocusWhenReady()
        }, 180)
    }

    /**
     * Child pages can overwrite the status text through ShellHost. The next server response
     * replaces it again.
     */
    override fun setMenuStatus(text: String) {
        if (_binding == null) return
        binding.sideMenu.subscriptionStatus.text = text
    }

    /* ---------- Lifecycle ---------- */

    override fun onDestroyView() {
        // Stops a pending auto-open from running after the view is gone, and dismisses the dialog
        // so its window does not outlive the view.
        cancelMenuAutoOpen()
        exitDialog?.dismiss()
        exitDialog = null

        // Единственное место, где отпускаем ссылки на фрагменты-вкладки.
        homeFragment = null
        catalogFragment = null
        favoritesFragment = null
        subscriptionsFragment = null
        profileFragment = null
        settingsFragment = null

        super.onDestroyView()
        // Cleared after super, so anything that runs during super.onDestroyView still finds the
        // binding.
        _binding = null
    }

    private val isSideMenuFocused: Boolean
        get() {
            if (_binding == null) return false

            // With no focused view in the activity, the menu counts as not focused.
            val focused = requireActivity().currentFocus ?: return false

            return isDescendantOf(
                child = focused,
                parent = binding.sideMenu.root
            )
        }

    /**
     * Проверяет, находится ли view внутри root-дерева.
     * Используем обычный обход parent-chain.
     */
    private fun isDescendantOf(child: View, parent: View): Boolean {
        // Counts the child itself as inside. The walk stops when a parent is not a View, which is
        // the case at the window's root.
        var current: View? = child

        while (current != null) {
            if (current === parent) return true

            current = current.parent as? View
        }

        return false
    }

    /**
     * Only names and strings are saved here. The FragmentManager restores the tab fragments
     * itself, and onViewCreated then finds them by tag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // planState нужен для пересоздания SettingsFragment после поворота/возврата.
        outState.putString(ARG_PLAN_STATE, currentPlanState)

        // selectedPage нужен для правильного восстановления выбранной вкладки и состояния бокового меню.
        outState.putString(STATE_SELECTED_PAGE, selectedPage.name)

        // Saved oldest first. onCreate's addLast restores the same order, with the newest entry at
        // the tail.
        outState.putStringArrayList(
            STATE_PAGE_BACK_STACK,
            ArrayList(pageBackStack.map { it.name })
        )

        outState.putBoolean(STATE_MENU_ACCOUNT_AUTHORIZED, menuAccountAuthorized)
        outState.putString(STATE_MENU_ACCOUNT_LABEL, menuAccountLabel)
    }
}
