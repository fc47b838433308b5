/*
 * Runs the player settings screen: four toggle cards (4K, logo, ticker, clock) and a weather card
 * with an on/off area and a city picker, all driven by D-pad keys. Every render reads
 * featureStates and currentWeatherConfig. Loads and saves run on plain background threads and post
 * back through runOnUiThread, checking first that the view binding still exists. Overlay toggles
 * and the weather city are saved through featureSettingsClient, then re-read as a full snapshot,
 * with the optimistic change rolled back on failure. 4K is stored locally in PlaybackPrefs and
 * mirrored over a device-control WebSocket, which also receives quality commands and answers them
 * with acknowledgements.
 */
package com.example.quadroplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

import com.example.quadroplayer.databinding.DialogWeatherCityPickerBinding
import com.example.quadroplayer.databinding.FragmentSettingsBinding
import com.example.quadroplayer.databinding.ViewSettingsToggleCardBinding

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class SettingsFragment : Fragment(), ShellContent {

    /**
     * One client serves both the settings requests and the quality WebSocket.
     */
    private val http: OkHttpClient = DeviceHttpClient.create()

    /**
     * Lazy, so the client is built on first use from the shared http client.
     */
    private val featureSettingsClient by lazy {
        PlayerFeatureSettingsClient(API_BASE_URL, http)
    }

    /**
     * Starts from the fragment arguments. Each snapshot that carries a home state overwrites it
     * with the plan code, falling back to the raw state. It is passed back into loadSnapshot and
     * decides 4K availability in renderInitialStates.
     */
    private var currentPlanState: String? = null
    /**
     * Holds every value the cards show. Snapshots replace it wholesale, while optimistic edits
     * change single keys. A feature with no entry is skipped by both render and click handling.
     */
    private var featureStates: MutableMap<PlayerFeatureToggle, PlayerFeatureState> = mutableMapOf()
    /**
     * Null until a snapshot provides a weather config. While it is null, the city row shows its
     * fallback label and city saves start from the client's default config.
     */
    private var currentWeatherConfig: WeatherInformerConfig? = null
    /**
     * Features with a save still running. Clicks on them are ignored until the UI-thread callback
     * removes them.
     */
    private val togglesInFlight = mutableSetOf<PlayerFeatureToggle>()
    /**
     * Set while a city save runs. It blocks a second save and opening a new picker, and makes the
     * city row show the saving label.
     */
    private var weatherCitySaveInFlight = false
    /**
     * Posts the debounced city searches on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var qualitySocket: WebSocket? = null
    /**
     * True only between onOpen and close or failure of the current socket. Pushes sent before that
     * are deferred.
     */
    private var qualitySocketReady = false
    /**
     * Marks a quality push that could not be sent yet. onOpen retries it.
     */
    private var pendingQualityPush = false

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so async callbacks test _binding directly
     * first.
     */
    private val binding get() = checkNotNull(_binding)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per fragment instance. Later updates come only from snapshots.
        currentPlanState = arguments?.getString(ARG_PLAN_STATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Listeners go in before the placeholder render so focus styling is wired. The network load
     * and the socket connection start last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root can take focus, and with FOCUS_AFTER_DESCENDANTS the cards get first chance at
        // it. This lets the root key listener handle keys that reach it.
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        binding.root.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        setupToggleCards()
        renderInitialStates()
        loadFeatureSettings()
        connectQualitySocket()
    }

    /**
     * Does nothing before the view exists or after it is destroyed.
     */
    override fun requestInitialFocus() {
        if (_binding != null) {
            binding.settings4kCard.root.requestFocus()
        }
    }

    fun refreshAfterAuthorization() {
        refreshActualStates()
    }

    /**
     * Skipped when there is no view, because loadFeatureSettings writes to the binding.
     */
    fun refreshActualStates() {
        if (_binding == null) return
        loadFeatureSettings()
    }

    /**
     * The fragment can be hidden and shown again without being recreated, so states are reloaded
     * each time it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshActualStates()
        }
    }

    private fun setupToggleCards() {
        // Only key-down is handled; key-up returns false so it propagates. Left from a left-column
        // view moves focus to the parent shell's menu, if the parent is a MainShellFragment.
        binding.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val currentFocus = requireView().findFocus()
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isLeftColumn(currentFocus)) {
                val parent = parentFragment as? MainShellFragment
                parent?.focusSettingsMenu()
                return@setOnKeyListener true
            }
            false
        }

        // Each of the four cards gets click, key and focus listeners bound to its own feature.
        toggleCardMap().forEach { (feature, cardBinding) ->
            val card = cardBinding.root

            card.setOnClickListener {
                handleToggleClick(feature)
            }

            card.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    // Center and Enter play the click sound before toggling. A plain click through
                    // setOnClickListener toggles without this sound.
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {

                        SoundManager.playClick()
                        handleToggleClick(feature)
                        true
                    }

                    // Only left-column cards leave for the menu. Right-column cards return false
                    // so the default focus search moves left within the grid.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (!isLeftColumn(card)) return@setOnKeyListener false

                        val parent = parentFragment as? MainShellFragment
                        parent?.focusSettingsMenu()
                        return@setOnKeyListener true
                    }

                    else -> false
                }
            }

            // Passes hasFocus explicitly so the card style follows the focus change that is under
            // way.
            card.setOnFocusChangeListener { _, hasFocus ->
                renderFeature(feature, hasFocus)
            }
        }

        val weatherToggleCard = binding.settingsWeatherCard.settingsWeatherToggleArea
        val weatherCityCard = binding.settingsWeatherCard.settingsWeatherCityArea

        weatherToggleCard.setOnClickListener {
            handleToggleClick(PlayerFeatureToggle.WEATHER)
        }

        // The weather toggle area is in the left column, so Left here always goes to the menu
        // without the isLeftColumn test.
        weatherToggleCard.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    SoundManager.playClick()
                    handleToggleClick(PlayerFeatureToggle.WEATHER)
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val parent = parentFragment as? MainShellFragment
                    parent?.focusSettingsMenu()
                    true
                }

                else -> false
            }
        }

        // Both weather areas re-render the whole weather card, because the outer card's focused
        // style depends on either area having focus.
        weatherToggleCard.setOnFocusChangeListener { _, _ ->
            renderWeatherCard()
        }

        weatherCityCard.setOnClickListener {
            openWeatherCityPicker()
        }

        weatherCityCard.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    SoundManager.playClick()
                    openWeatherCityPicker()
                    true
                }

                else -> false
            }
        }

        weatherCityCard.setOnFocusChangeListener { _, _ ->
            renderWeatherCard()
        }

        // Explicit focus graph for a two-column grid: 4K | Logo, Ticker | Clock, weather toggle |
        // city. Edges that point at the view's own id keep focus in place instead of letting it
        // leave the grid.
        binding.settings4kCard.root.nextFocusRightId = R.id.settingsLogoCard
        binding.settings4kCard.root.nextFocusDownId = R.id.settingsTickerCard

        binding.settingsLogoCard.root.nextFocusLeftId = R.id.settings4kCard
        binding.settingsLogoCard.root.nextFocusDownId = R.id.settingsClockCard

        binding.settingsTickerCard.root.nextFocusUpId = R.id.settings4kCard
        binding.settingsTickerCard.root.nextFocusRightId = R.id.settingsClockCard
        binding.settingsTickerCard.root.nextFocusDownId =
            binding.settingsWeatherCard.settingsWeatherToggleArea.id

        binding.settingsClockCard.root.nextFocusUpId = R.id.settingsLogoCard
        binding.settingsClockCard.root.nextFocusLeftId = R.id.settingsTickerCard
        binding.settingsClockCard.root.nextFocusDownId =
            binding.settingsWeatherCard.settingsWeatherCityArea.id

        binding.settingsWeatherCard.settingsWeatherToggleArea.nextFocusUpId = R.id.settingsTickerCard
        binding.settingsWeatherCard.settingsWeatherToggleArea.nextFocusRightId =
            binding.settingsWeatherCard.settingsWeatherCityArea.id
        // Down from the weather toggle points to itself, so the bottom row does not lose focus.
        binding.settingsWeatherCard.settingsWeatherToggleArea.nextFocusDownId =
            binding.settingsWeatherCard.settingsWeatherToggleArea.id

        binding.settingsWeatherCard.settingsWeatherCityArea.nextFocusUpId = R.id.settingsClockCard
        binding.settingsWeatherCard.settingsWeatherCityArea.nextFocusLeftId =
            binding.settingsWeatherCard.settingsWeatherToggleArea.id
        binding.settingsWeatherCard.settingsWeatherCityArea.nextFocusRightId =
            binding.settingsWeatherCard.settingsWeatherCityArea.id
        binding.settingsWeatherCard.settingsWeatherCityArea.nextFocusDownId =
            binding.settingsWeatherCard.settingsWeatherCityArea.id
    }

    /**
     * Builds placeholder states before any network result, dropping states and the weather config
     * from an earlier view.
     */
    private fun renderInitialStates() {
        featureStates.clear()
        currentWeatherConfig = null

        val available4k = PlaybackPrefs.is4kAvailableForState(currentPlanState)
        // 4K shows as on only when the plan allows it and the local preference is on. For example,
        // pref on with a plan that lacks 4K gives enabled=false.
        val local4k = available4k && PlaybackPrefs.is4kEnabled(requireContext())

        featureStates[PlayerFeatureToggle.STREAM_4K] = PlayerFeatureState(
            feature = PlayerFeatureToggle.STREAM_4K,
            enabled = local4k,
            available = available4k,
            reason = if (available4k) null else "Недоступно на данном тарифе"
        )
        // Overlay features start unavailable with a loading reason. Clicking one before the
        // snapshot arrives shows that reason instead of toggling.
        PlayerFeatureSettingsClient.ORDER
            .filter { it.isOverlay }
            .forEach { feature ->
                featureStates[feature] = PlayerFeatureState(
                    feature = feature,
                    enabled = false,
                    available = false,
                    reason = "Загружаем состояния…"
                )
            }
        renderAllFeatures()
    }

    /**
     * Shows a syncing status, fetches a full snapshot off the main thread, then swaps in its
     * states and weather config and sets the status from the result.
     */
    private fun loadFeatureSettings() {
        if (_binding == null) return

        binding.settingsSyncStatus.text = "Синхронизируем с аккаунтом…"

        // Device id and the 4K pref are read on the UI thread before the thread starts, because
        // both need the fragment's context.
        val quadroDeviceId = getQuadroDeviceId()
        val local4kEnabled = PlaybackPrefs.is4kEnabled(requireContext())

        thread {
            val snapshot = featureSettingsClient.loadSnapshot(
                deviceId = quadroDeviceId,
                currentPlanState = currentPlanState,
                stream4kEnabled = local4kEnabled
            )

            // When a home state comes back, the plan and the subscription data are updated before
            // switching to the UI thread.
            snapshot.homeState?.let { homeState ->
                currentPlanState = homeState.currentPlanCode ?: homeState.stateRaw
                SubscriptionManager.updateFromHome(
                    homeState.stateRaw,
                    homeState.currentPlanCode,
                    homeState.featureCodes,
                    homeState.currentPlanTitle,
                    homeState.expiresAtIso,
                    homeState.maxDevices
                )
            }

            // If the fragment is detached, activity is null and the result is dropped. If only the
            // view is gone, the binding check drops it.
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread

                // Replaces the whole map, including the 4K entry, with the snapshot's states.
                featureStates = snapshot.states.toMutableMap()
                currentWeatherConfig = featureSettingsClient.findWeatherInformerConfig(snapshot)
                renderAllFeatures()

                // A missing overlay config in the snapshot is reported as partly unavailable data,
                // even though the states are still applied.
                binding.settingsSyncStatus.text = if (snapshot.overlayConfig != null) {
                    "Состояния обновлены"
                } else {
                    "Часть данных временно недоступна"
                }
            }
        }
    }

    /**
     * Order of checks: no state means ignore; unavailable shows the reason; a save already running
     * means ignore; otherwise the value flips. 4K is handled locally and overlays go to the
     * server.
     */
    private fun handleToggleClick(feature: PlayerFeatureToggle) {
        val current = featureStates[feature] ?: return

        if (!current.available) {
            showFeatureInfo(current.reason ?: "Недоступно на данном тарифе")
            return
        }

        if (togglesInFlight.contains(feature)) return

        val nextValue = !current.enabled

        if (feature == PlayerFeatureToggle.STREAM_4K) {
            set4kEnabled(nextValue)
            return
        }

        setOverlayEnabled(current, nextValue)
    }

    /**
     * Applies 4K locally. Enabling is refused when unavailable, but disabling always goes through.
     * The pref is written and the card re-rendered before the socket push.
     */
    private fun set4kEnabled(enabled: Boolean) {
        val current = featureStates[PlayerFeatureToggle.STREAM_4K] ?: return

        if (!current.available && enabled) {
            showFeatureInfo("Недоступно на данном тарифе")
            return
        }

        val appContext = requireContext()
        PlaybackPrefs.set4kEnabled(appContext, enabled)
        featureStates[PlayerFeatureToggle.STREAM_4K] = current.copy(enabled = enabled)
        renderFeature(PlayerFeatureToggle.STREAM_4K)

        // If the push is sent right away it replaces this status. Otherwise the status stays while
        // the push waits for the socket.
        binding.settingsSyncStatus.text = "Сохраняем качество…"
        pushPlaybackQualityStateFromSettings()
        showFeatureInfo("4K: ${if (enabled) "ВКЛ" else "ВЫКЛ"}")
    }

    /**
     * Optimistic update: the card flips at once and the feature is locked in togglesInFlight. The
     * server call and a full snapshot reload follow in the background.
     */
    private fun setOverlayEnabled(current: PlayerFeatureState, enabled: Boolean) {
        val feature = current.feature
        togglesInFlight += feature
        featureStates[feature] = current.copy(enabled = enabled)
        // WEATHER has no entry in toggleCardMap, so renderFeature would skip it and the weather
        // card is rendered instead.
        if (feature == PlayerFeatureToggle.WEATHER) {
            renderWeatherCard()
        } else {
            renderFeature(feature)
        }
        binding.settingsSyncStatus.text = "Сохраняем ${feature.title.lowercase()}…"

        val quadroDeviceId = getQuadroDeviceId()
        // Captures the application context so the thread does not depend on the fragment staying
        // attached.
        val appContext = requireContext().applicationContext
        val local4kEnabled = PlaybackPrefs.is4kEnabled(appContext)

        thread {
            // Any exception becomes a failed result with code 0 and the same item id, so it
            // follows the same rollback path as a server refusal.
            val result = runCatching {
                featureSettingsClient.setOverlayEnabled(quadroDeviceId, current, enabled)
            }.getOrElse {
                OverlayItemToggleResult(false, 0, current.itemId)
            }

            // The snapshot is reloaded only after a successful save. A failed save leaves it null.
            val refreshedSnapshot = if (result.isSuccessful) {
                featureSettingsClient.loadSnapshot(quadroDeviceId, currentPlanState, local4kEnabled)
            } else {
                null
            }
            refreshedSnapshot?.homeState?.let { homeState ->
                currentPlanState = homeState.currentPlanCode ?: homeState.stateRaw
                SubscriptionManager.updateFromHome(
                    homeState.stateRaw,
                    homeState.currentPlanCode,
                    homeState.featureCodes,
                    homeState.currentPlanTitle,
                    homeState.expiresAtIso,
                    homeState.maxDevices
                )
            }

            activity?.runOnUiThread {
                // The lock is removed before the binding check, so it is cleared even when the
                // view is gone.
                togglesInFlight -= feature
                if (_binding == null) return@runOnUiThread

                // On success all states come from the server, and the weather config is refreshed
                // only when weather itself was toggled.
                if (result.isSuccessful && refreshedSnapshot != null) {
                    featureStates = refreshedSnapshot.states.toMutableMap()
                    if (feature == PlayerFeatureToggle.WEATHER) {
                        currentWeatherConfig = featureSettingsClient.findWeatherInformerConfig(refreshedSnapshot)
                    }
                    binding.settingsSyncStatus.text = "Состояние сохранено"
                    showFeatureInfo("${feature.title}: ${if (enabled) "ВКЛ" else "ВЫКЛ"}")
                } else {
                    // On failure the state from before the click is put back.
                    featureStates[feature] = current
                    binding.settingsSyncStatus.text = "Не удалось сохранить состояние"
                    showFeatureInfo("Не удалось сохранить настройку")
                }

                // Renders every card, because a new snapshot can change features other than the
                // one toggled.
                renderAllFeatures()
            }
        }
    }

    private fun renderAllFeatures() {
        toggleCardMap().keys.forEach { feature ->
            renderFeature(feature)
        }
        renderWeatherCard()
    }

    /**
     * By default, focused is read from the card's current focus. Returns early for features
     * without a card or a state.
     */
    private fun renderFeature(feature: PlayerFeatureToggle, focused: Boolean = toggleCardMap()[feature]?.root?.isFocused == true) {
        if (_binding == null) return

        val bindingCard = toggleCardMap()[feature] ?: return
        val state = featureStates[feature] ?: return

        val available = state.available
        // The card shows on only when the feature is also available. For example, enabled=true
        // with available=false renders as off with the disabled track.
        val enabled = state.enabled && available

        bindingCard.settingsToggleTitle.text = feature.title
        bindingCard.settingsToggleOffLabel.text = "ВЫКЛ"
        bindingCard.settingsToggleOnLabel.text = "ВКЛ"

        // ARGB colors: light text for available features, grey for unavailable ones.
        val titleColor = if (available) 0xFFF4F7FB.toInt() else 0xFF98A2B3.toInt()
        val offColor = labelColor(active = !enabled, available = available)
        val onColor = labelColor(active = enabled, available = available)

        bindingCard.settingsToggleTitle.setTextColor(titleColor)
        bindingCard.settingsToggleOffLabel.setTextColor(offColor)
        bindingCard.settingsToggleOnLabel.setTextColor(onColor)

        bindingCard.settingsToggleTrack.background = androidx.appcompat.content.res.AppCompatResources.getDrawable(
            requireContext(),
            when {
                !available -> R.drawable.bg_settings_toggle_track_disabled
                enabled -> R.drawable.bg_settings_toggle_track_on
                else -> R.drawable.bg_settings_toggle_track_off
            }
        )

        // Dims the track and thumb of unavailable toggles.
        bindingCard.settingsToggleTrack.alpha = if (available) 1f else 0.85f
        bindingCard.settingsToggleThumb.alpha = if (available) 1f else 0.55f

        moveThumb(bindingCard.settingsToggleTrack, bindingCard.settingsToggleThumb, enabled)

        styleSettingsCard(bindingCard.root, focused, available)
    }

    /**
     * Runs after layout via post so the widths are measured. When on, the thumb slides to track
     * width minus thumb width minus 8dp. For example, a 120px track, 40px thumb and density 2 give
     * 120-40-16=64px. When off it returns to 0. The slide takes 160 ms.
     */
    private fun moveThumb(track: FrameLayout, thumb: View, enabled: Boolean) {
        track.post {
            val targetX = if (enabled) {
                track.width - thumb.width - dp(8)
            } else {
                0
            }
            thumb.animate()
                .translationX(targetX.toFloat())
                .setDuration(160)
                .start()
        }
    }

    /**
     * Focus picks the background and availability picks the alpha. Focused cards get the focused
     * background, with 0.82 alpha if unavailable; unfocused cards get the glass panel, with 0.72
     * alpha if unavailable.
     */
    private fun styleSettingsCard(view: View, focused: Boolean, available: Boolean) {
        when {
            focused && available -> {
                view.setBackgroundResource(R.drawable.bg_player_feature_card_focused)
                view.alpha = 1f
            }

            focused -> {
                view.setBackgroundResource(R.drawable.bg_player_feature_card_focused)
                view.alpha = 0.82f
            }

            available -> {
                view.setBackgroundResource(R.drawable.bg_glass_panel)
                view.alpha = 1f
            }

            else -> {
                view.setBackgroundResource(R.drawable.bg_glass_panel)
                view.alpha = 0.72f
            }
        }
    }

    /**
     * Mirrors renderFeature for the weather card. A missing WEATHER state counts as unavailable
     * and off.
     */
    private fun renderWeatherCard() {
        if (_binding == null) return

        val weatherBinding = binding.settingsWeatherCard
        val state = featureStates[PlayerFeatureToggle.WEATHER]
        val available = state?.available == true
        val enabled = available && state?.enabled == true
        val toggleFocused = weatherBinding.settingsWeatherToggleArea.isFocused
        val cityFocused = weatherBinding.settingsWeatherCityArea.isFocused

        weatherBinding.settingsWeatherToggleTitle.text = PlayerFeatureToggle.WEATHER.title
        weatherBinding.settingsWeatherToggleOffLabel.text = "ВЫКЛ"
        weatherBinding.settingsWeatherToggleOnLabel.text = "ВКЛ"
        weatherBinding.settingsWeatherCityTitle.text = "Город"
        // A running save shows the saving label. Otherwise the configured city's display name is
        // shown, or the choose label when there is no config.
        weatherBinding.settingsWeatherCityValue.text =
            if (weatherCitySaveInFlight) "Сохраняем…" else currentWeatherConfig?.displayCity() ?: "Выбрать"

        weatherBinding.settingsWeatherToggleTitle.setTextColor(
            if (available) 0xFFF4F7FB.toInt() else 0xFF98A2B3.toInt()
        )
        weatherBinding.settingsWeatherToggleOffLabel.setTextColor(
            labelColor(active = !enabled, available = available)
        )
        weatherBinding.settingsWeatherToggleOnLabel.setTextColor(
            labelColor(active = enabled, available = available)
        )
        weatherBinding.settingsWeatherCityTitle.setTextColor(
            if (available) 0xFFB8C2D6.toInt() else 0xFF6F7B8F.toInt()
        )
        weatherBinding.settingsWeatherCityValue.setTextColor(
            if (available) 0xFFF4F7FB.toInt() else 0xFF98A2B3.toInt()
        )

        weatherBinding.settingsWeatherToggleTrack.background = androidx.appcompat.content.res.AppCompatResources.getDrawable(
            requireContext(),
            when {
                !available -> R.drawable.bg_settings_toggle_track_disabled
                enabled -> R.drawable.bg_settings_toggle_track_on
                else -> R.drawable.bg_settings_toggle_track_off
            }
        )

        weatherBinding.settingsWeatherToggleTrack.alpha = if (available) 1f else 0.85f
        weatherBinding.settingsWeatherToggleThumb.alpha = if (available) 1f else 0.55f

        moveThumb(
            weatherBinding.settingsWeatherToggleTrack,
            weatherBinding.settingsWeatherToggleThumb,
            enabled
        )

        // The outer card looks focused when either inner area has focus. Each area also gets its
        // own segment highlight.
        styleSettingsCard(weatherBinding.root, toggleFocused || cityFocused, available)
        styleWeatherSection(weatherBinding.settingsWeatherToggleArea, toggleFocused, available)
        styleWeatherSection(weatherBinding.settingsWeatherCityArea, cityFocused, available)
    }

    /**
     * Only the focused area gets the segment background. Unfocused areas are transparent, and both
     * are dimmed when unavailable.
     */
    private fun styleWeatherSection(view: View, focused: Boolean, available: Boolean) {
        if (focused) {
            view.setBackgroundResource(R.drawable.bg_settings_segment_focused)
            view.alpha = if (available) 1f else 0.84f
        } else {
            view.setBackgroundResource(android.R.color.transparent)
            view.alpha = if (available) 1f else 0.8f
        }
    }

    /**
     * Opens the city search dialog if weather is available and no save is running. It loads cities
     * as the user types, and picking a row saves that city.
     */
    private fun openWeatherCityPicker() {
        val current = featureStates[PlayerFeatureToggle.WEATHER] ?: return
        if (!current.available) {
            showFeatureInfo(current.reason ?: "Недоступно на данном тарифе")
            return
        }
        if (weatherCitySaveInFlight) return

        val quadroDeviceId = getQuadroDeviceId()
        // The binding and adapter live only as long as this dialog. The closures below capture
        // them together with the search state.
        val dialogBinding = DialogWeatherCityPickerBinding.inflate(layoutInflater)
        val adapter = WeatherCityOptionAdapter(requireContext())
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogBinding.root)
            .create()

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.72f)
        }

        dialogBinding.weatherCityList.adapter = adapter
        dialogBinding.weatherCityList.setOnItemClickListener { _, _, position, _ ->
            val option = adapter.itemAt(position) ?: return@setOnItemClickListener
            applyWeatherCitySelection(option, dialog, dialogBinding)
        }

        // Local to this dialog. Each load increments searchToken, and only the newest load may
        // render its results.
        var searchToken = 0
        var pendingSearch: Runnable? = null

        // The empty label shows for an error or for a finished search with no items, and hides
        // while loading. For example, a finished search with 0 items and no error shows the
        // nothing-found text.
        fun renderDialogState(loading: Boolean, items: List<WeatherCityOption>, errorText: String?) {
            dialogBinding.weatherCityProgress.visibility = if (loading) View.VISIBLE else View.GONE
            // Passes the current city to the adapter along with the items.
            adapter.submitList(items, currentWeatherConfig?.city)
            dialogBinding.weatherCityEmptyText.visibility = when {
                loading -> View.GONE
                errorText != null -> View.VISIBLE
                items.isNotEmpty() -> View.GONE
                else -> View.VISIBLE
            }
            dialogBinding.weatherCityEmptyText.text = errorText ?: "Ничего не найдено"
        }

        fun loadCities(query: String) {
            // The token is incremented before the request, so any earlier request now holds an
            // older token.
            val requestToken = ++searchToken
            renderDialogState(loading = true, items = emptyList(), errorText = null)

            thread {
                val result = runCatching {
                    // A blank query asks for up to 60 cities, a typed one for up to 40.
                    featureSettingsClient.searchWeatherCities(
                        deviceId = quadroDeviceId,
                        query = query,
                        limit = if (query.trim().isEmpty()) 60 else 40
                    )
                }

                activity?.runOnUiThread {
                    // Drop results of a closed dialog or of a search that a newer one replaced
                    if (_binding == null || !dialog.isShowing || requestToken != searchToken) {
                        return@runOnUiThread
                    }

                    result.onSuccess { items ->
                        renderDialogState(loading = false, items = items, errorText = null)
                    }.onFailure {
                        renderDialogState(
                            loading = false,
                            items = emptyList(),
                            errorText = "Не удалось загрузить список городов"
                        )
                    }
                }
            }
        }

        val searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Cancels the pending search and schedules a new one: at once for a blank query, after
            // 140 ms otherwise. For example, three letters typed less than 140 ms apart run only
            // the last query.
            override fun afterTextChanged(s: Editable?) {
                pendingSearch?.let(mainHandler::removeCallbacks)
                val query = s?.toString().orEmpty()
                val runnable = Runnable { loadCities(query) }
                pendingSearch = runnable
                val delayMillis = if (query.trim().isEmpty()) 0L else 140L
                mainHandler.postDelayed(runnable, delayMillis)
            }
        }

        // On dismiss, the watcher and any scheduled search are removed so nothing new starts.
        // Loads already running are dropped by the isShowing check.
        dialog.setOnDismissListener {
            dialogBinding.weatherCitySearchInput.removeTextChangedListener(searchWatcher)
            pendingSearch?.let(mainHandler::removeCallbacks)
            pendingSearch = null
        }
        dialogBinding.weatherCitySearchInput.addTextChangedListener(searchWatcher)
        dialog.show()
        dialogBinding.weatherCitySearchInput.requestFocus()
        // The first load uses a blank query, so the list fills before anything is typed.
        loadCities("")
    }

    /**
     * Saves the picked city with the weather toggle's current on/off value, locks the dialog while
     * saving, then reloads the snapshot.
     */
    private fun applyWeatherCitySelection(
        option: WeatherCityOption,
        dialog: AlertDialog,
        dialogBinding: DialogWeatherCityPickerBinding
    ) {
        val state = featureStates[PlayerFeatureToggle.WEATHER] ?: return
        if (weatherCitySaveInFlight) return

        // Starts from the server config when known, else from the client's default. The enabled
        // flag always follows the toggle as currently shown.
        val baseConfig = currentWeatherConfig ?: featureSettingsClient.defaultWeatherInformerConfig(
            enabled = state.available && state.enabled
        )
        val nextConfig = baseConfig
            .copy(isEnabled = state.available && state.enabled)
            .withCity(option)

        val quadroDeviceId = getQuadroDeviceId()
        val local4kEnabled = PlaybackPrefs.is4kEnabled(requireContext())

        // Disables the dialog input and list and shows progress, so no second pick starts while
        // this save runs.
        weatherCitySaveInFlight = true
        dialogBinding.weatherCitySearchInput.isEnabled = false
        dialogBinding.weatherCityList.isEnabled = false
        dialogBinding.weatherCityProgress.visibility = View.VISIBLE
        binding.settingsSyncStatus.text = "Сохраняем город…"
        renderWeatherCard()

        thread {
            // An exception counts as a failed save.
            val saved = runCatching {
                featureSettingsClient.setWeatherInformer(quadroDeviceId, nextConfig)
            }.getOrDefault(false)
            val refreshedSnapshot = if (saved) {
                // The refresh is guarded separately. A failed refresh leaves it null, but the save
                // still counts as done.
                runCatching {
                    featureSettingsClient.loadSnapshot(quadroDeviceId, currentPlanState, local4kEnabled)
                }.getOrNull()
            } else {
                null
            }
            refreshedSnapshot?.homeState?.let { homeState ->
                currentPlanState = homeState.currentPlanCode ?: homeState.stateRaw
                SubscriptionManager.updateFromHome(
                    homeState.stateRaw,
                    homeState.currentPlanCode,
                    homeState.featureCodes,
                    homeState.currentPlanTitle,
                    homeState.expiresAtIso,
                    homeState.maxDevices
                )
            }

            activity?.runOnUiThread {
                // The flag is cleared before the binding check, so a later picker can open even if
                // the view was recreated.
                weatherCitySaveInFlight = false
                if (_binding == null) return@runOnUiThread

                dialogBinding.weatherCitySearchInput.isEnabled = true
                dialogBinding.weatherCityList.isEnabled = true
                dialogBinding.weatherCityProgress.visibility = View.GONE

                if (saved) {
                    // The server's config is preferred, and the config that was sent is used when
                    // the refresh failed.
                    currentWeatherConfig = refreshedSnapshot
                        ?.let(featureSettingsClient::findWeatherInformerConfig)
                        ?: nextConfig
                    if (refreshedSnapshot != null) {
                        featureStates = refreshedSnapshot.states.toMutableMap()
                    }
                    renderAllFeatures()
                    binding.settingsSyncStatus.text = "Город обновлён"
                    // The dialog closes only on success. On failure it stays open with its
                    // controls re-enabled so the user can pick again.
                    dialog.dismiss()
                } else {
                    binding.settingsSyncStatus.text = "Не удалось сохранить город"
                    renderWeatherCard()
                    showFeatureInfo("Не удалось сохранить город")
                }
            }
        }
    }

    /**
     * Keeps at most one socket. The URL comes from the API base and this device's id.
     */
    private fun connectQualitySocket() {
        if (qualitySocket != null) return

        val url = DeviceControlUrlBuilder.buildWebSocketUrl(
            apiBaseUrl = API_BASE_URL,
            deviceId = getQuadroDeviceId()
        )

        val request = Request.Builder()
            .url(url)
            .build()

        qualitySocket = http.newWebSocket(request, object : WebSocketListener() {
            // A push queued while connecting is retried on the UI thread, because it reads view
            // state and the 4K pref.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                qualitySocketReady = true
                if (pendingQualityPush) {
                    activity?.runOnUiThread { pushPlaybackQualityStateFromSettings() }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Provisioning messages are consumed first. Text that is not JSON, or not a
                // quality command, is ignored.
                if (DeviceCredentialStore.consumeProvisioningMessage(text)) return

                val command = runCatching { JSONObject(text) }
                    .getOrNull()
                    ?.let { PlaybackQualityCommand.parse(it) }
                    ?: return

                activity?.runOnUiThread { handleQualityCommand(command) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // The identity check stops callbacks from an older socket from clearing a newer
                // one.
                if (qualitySocket === webSocket) {
                    qualitySocket = null
                    qualitySocketReady = false
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (qualitySocket === webSocket) {
                    qualitySocket = null
                    qualitySocketReady = false
                }
            }
        })
    }

    /**
     * Applies a remote 4K command and answers it. A request to enable 4K when the plan lacks it
     * writes the pref as off and acks with an error instead.
     */
    private fun handleQualityCommand(command: PlaybackQualityCommand) {
        if (_binding == null) return

        val current = featureStates[PlayerFeatureToggle.STREAM_4K] ?: return

        if (command.stream4kEnabled && !current.available) {
            PlaybackPrefs.set4kEnabled(requireContext(), false)
            sendPlaybackQualityAck(
                command = command,
                status = "error",
                error = "4k_not_available"
            )
            return
        }
        // Only reachable with enabling allowed or a disable request. For example, a disable
        // command gives enabled=false whether or not 4K is available.
        val enabled = command.stream4kEnabled && current.available
        PlaybackPrefs.set4kEnabled(requireContext(), enabled)
        featureStates[PlayerFeatureToggle.STREAM_4K] = current.copy(enabled = enabled)

        renderFeature(PlayerFeatureToggle.STREAM_4K)
        binding.settingsSyncStatus.text = "Качество синхронизировано"
        sendPlaybackQualityAck(command, "ok")
    }

    /**
     * Reports the current 4K state over the socket. Without a ready socket it marks the push
     * pending and connects, and onOpen calls this again.
     */
    private fun pushPlaybackQualityStateFromSettings() {
        val socket = qualitySocket
        if (socket == null || !qualitySocketReady) {
            pendingQualityPush = true
            connectQualitySocket()
            return
        }

        val current = featureStates[PlayerFeatureToggle.STREAM_4K] ?: return
        // Sends 4K as on only when available and on in the pref. Quality is then 4k, otherwise
        // fhd.
        val enabled = current.available && PlaybackPrefs.is4kEnabled(requireContext())
        val payload = JSONObject()
            .put("stream_4k_enabled", enabled)
            .put("quality", if (enabled) "4k" else "fhd")
            .put("can_use_4k", current.available)
            .put("source", "settings")

        val message = JSONObject()
            .put("type", "playback_quality_state")
            .put("payload", payload)
            .toString()

        // If send does not accept the message, the push stays pending for the next onOpen.
        pendingQualityPush = !socket.send(message)
        if (!pendingQualityPush) {
            binding.settingsSyncStatus.text = "Качество сохранено"
        }
    }

    private fun sendPlaybackQualityAck(
        command: PlaybackQualityCommand,
        status: String,
        error: String? = null
    ) {
        val current = featureStates[PlayerFeatureToggle.STREAM_4K]
        // Reads the state after the command was applied, so the ack reports the resulting quality.
        val enabled = current?.available == true && PlaybackPrefs.is4kEnabled(requireContext())
        val message = JSONObject()
            .put("type", "playback_quality_ack")
            .apply {
                command.commandId?.let { put("command_id", it) }
            }
            .put("status", status)
            .put("device_id", getQuadroDeviceId())
            .put("stream_4k_enabled", enabled)
            .put("quality", if (enabled) "4k" else "fhd")
            .apply {
                error?.let { put("error", it) }
            }

        // Nothing is sent when no socket exists.
        qualitySocket?.send(message.toString())
    }

    /**
     * Built on each call from the live binding, so it is valid only while the view exists. The
     * linked map keeps the grid order, and WEATHER is deliberately absent.
     */
    private fun toggleCardMap(): Map<PlayerFeatureToggle, ViewSettingsToggleCardBinding> {
        return linkedMapOf<PlayerFeatureToggle, ViewSettingsToggleCardBinding>(
            PlayerFeatureToggle.STREAM_4K to binding.settings4kCard,
            PlayerFeatureToggle.LOGO to binding.settingsLogoCard,
            PlayerFeatureToggle.TICKER to binding.settingsTickerCard,
            PlayerFeatureToggle.CLOCK to binding.settingsClockCard,
        )
    }

    /**
     * The left column is 4K, ticker and the weather toggle area, the views from which Left goes to
     * the menu.
     */
    private fun isLeftColumn(view: View?): Boolean {
        return view === binding.settings4kCard.root ||
                view === binding.settingsTickerCard.root ||
                view === binding.settingsWeatherCard.settingsWeatherToggleArea
    }

    private fun showFeatureInfo(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Derives the id from ANDROID_ID through DeviceIdentity. It needs an attached fragment because
     * it uses requireContext.
     */
    private fun getQuadroDeviceId(): String {
        return DeviceIdentity.quadroDeviceId(
            Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        )
    }

    /**
     * Truncates toward zero. For example, 8dp at density 2.625 gives 21px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Closes the socket with normal-closure code 1000, ignoring errors from close, and resets the
     * socket flags so a new view can connect again. The binding is cleared last, after super.
     */
    override fun onDestroyView() {
        try {
            qualitySocket?.close(1000, "settings_closed")
        } catch (e: Exception) {
        }
        qualitySocket = null
        qualitySocketReady = false
        pendingQualityPush = false
        super.onDestroyView()
        _binding = null
    }

    /**
     * Unavailable labels are grey. Of the two available labels, the active one is highlighted and
     * the other is muted.
     */
    private fun labelColor(active: Boolean, available: Boolean): Int {
        return when {
            !available -> 0xFF737C8C.toInt()
            active -> 0xFFF6C453.toInt()
            else -> 0xFF8A93A3.toInt()
        }
    }

    companion object {
        private const val ARG_PLAN_STATE = "arg_plan_state"

        /**
         * Stores the plan state in the arguments, so it is available in onCreate after the
         * fragment is recreated.
         */
        fun newInstance(planState: String?): SettingsFragment {
            return SettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PLAN_STATE, planState)
                }
            }
        }
    }
}
