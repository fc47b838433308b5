/*
 * Runs one ExoPlayer for either a live stream or a VOD item, optionally walking a list of item ids
 * as a playlist, and draws account overlays (logo, ticker, clock, weather) on top. Three
 * remote-driven slots sit above that: a fullscreen insert that may take over the player, a
 * vertical banner card, and a horizontal strip. Each slot keeps its current command in a field and
 * ends through one finish method that clears the field and reports a state. Each also ignores
 * callbacks from a command it no longer holds. Socket messages move to the main thread, and every
 * state report and acknowledgement goes back out on the same socket. VOD progress is saved on
 * pause, on back and on item changes.
 */
package com.example.quadroplayer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.quadroplayer.databinding.ActivityPlayerBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Plays the live channel, or a VOD item and its playlist when the caller passes one, with the
 * account's overlays on top. Inserts and banners arrive from the menu's remote control as intent
 * extras, or over the player's own device-control socket while it is in front.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private lateinit var hintController: PlaybackHintController
    private lateinit var bannerVideo: BannerVideoController
    private lateinit var mediaCache: AdvertisingMediaCache
    private lateinit var logoLoader: ClientLogoImageLoader
    /**
     * One HTTP client serves API calls, the control socket and image loading.
     */
    private val http = DeviceHttpClient.create()
    private val imageLoader = RemoteImageLoader(http)
    /**
     * A main-thread handler for timeouts, the clock and overlay refreshes; onDestroy clears
     * everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null

    /**
     * -1 when no catalog item is playing; other classes can read it, but only this class sets it.
     */
    var vodItemId: Long = -1L
        private set
    private var isVod = false
    private var vodUrl: String? = null
    /**
     * Allows one URL refetch per item after a playback error; it is reset whenever a new item
     * starts.
     */
    private var vodUrlRefreshed = false
    private var playlistItemIds: LongArray = longArrayOf()
    /**
     * Index into playlistItemIds; -1 when no playlist was given.
     */
    private var playlistIndex = -1
    private var playlistMode = false
    private var shuffleEnabled = false
    /**
     * 0 off, 1 all, 2 one.
     */
    private var repeatMode = 0
    /**
     * Plan of the current live session, used to decide whether 4K may be turned on.
     */
    private var livePlan: String? = null

    private var overlayConfig: OverlayConfigResponse? = null
    private var tickerAnimator: ObjectAnimator? = null
    private var overlaysHidden = false
    private var logoHidden = false

    /**
     * The command now shown in each slot; a null field means nothing of that kind is on screen.
     */
    private var insert: FullscreenInsertCommand? = null
    private var verticalBanner: VerticalBannerCommand? = null
    private var horizontalBanner: HorizontalBannerCommand? = null
    private var horizontalBannerView: View? = null
    private var controlSocket: WebSocket? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hintController = PlaybackHintController(binding.playbackHintIcon)
        bannerVideo = BannerVideoController(this, binding.bannerImage, binding.bannerVideoView)
        mediaCache = AdvertisingMediaCache(this, http).also { it.cleanupOnStartup() }
        // The lambda tells the loader whether the logo may show right now, using the same feature
        // and hide flags as renderOverlays.
        logoLoader = ClientLogoImageLoader(imageLoader, binding.overlayLogo, enforceOverlayZOrderAction()) {
            isOverlayOn("logo", "b2b_logo") && !overlaysHidden && !logoHidden
        }
        // The listener drives insert start and end reports, playlist advance and error recovery.
        player = ExoPlayer.Builder(this).build().also { exoPlayer ->
            binding.playerView.player = exoPlayer
            exoPlayer.addListener(playerListener)
        }
        // The intent is handled before the first overlay load; loadOverlays then reschedules
        // itself.
        handleIntent(intent)
        loadOverlays()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest command.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        connectControlSocket()
    }

    override fun onStop() {
        // Closed with the normal-closure code on every stop and reopened on the next start;
        // commands sent while the activity is stopped do not reach it.
        controlSocket?.close(1000, "player_stop")
        controlSocket = null
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Progress is saved on every pause, so leaving the activity in any way records the
        // position.
        saveProgress()
        player?.pause()
    }

    override fun onDestroy() {
        // Removes the clock tick, the overlay refresh and all timeouts at once.
        handler.removeCallbacksAndMessages(null)
        tickerAnimator?.cancel()
        bannerVideo.release()
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                // PLAY and PAUSE toggle only when the state differs, so repeated presses have no
                // effect.
                if (player?.playWhenReady == false) togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (player?.playWhenReady == true) togglePlayPause()
                return true
            }
            // Outside playlist mode these keys fall through to the default handling.
            KeyEvent.KEYCODE_MEDIA_NEXT -> if (playlistMode) {
                stepPlaylist(+1)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> if (playlistMode) {
                stepPlaylist(-1)
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Overlays are interrupted first because saveProgress skips while an insert is
                // set; each slot reports user_back as the source.
                interruptAll("user_back")
                saveProgress()
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Fetches a fresh playback URL for a catalog item. Blocking work runs on the IO dispatcher.
     */
    suspend fun requestVodPlaybackUrl(itemId: Long, deviceId: String): String =
        withContext(Dispatchers.IO) {
            VodPlaybackClient(API_BASE_URL, http).requestPlaybackUrl(itemId, deviceId)
        }

    /**
     * Keeps the overlays drawn above the video surface, in the order they stack on screen.
     */
    fun enforceOverlayZOrder() {
        // bringToFront in list order leaves the last view on top, so the status text stacks above
        // the hint, the strip and everything listed before them. listOfNotNull skips the strip
        // when none is shown.
        listOfNotNull(
            binding.fullscreenInsertImage,
            binding.overlayLogo,
            binding.clockText,
            binding.weatherCard,
            binding.bannerCard,
            binding.bottomInfoBackground,
            binding.tickerBar,
            horizontalBannerView,
            binding.playbackHintIcon,
            binding.statusText,
        ).forEach { it.bringToFront() }
    }

    private fun handleIntent(intent: Intent) {
        // What the intent starts reports its states at once, so the socket opens before it.
        connectControlSocket()
        // A command that puts media into the player ends handling here. One that leaves the player
        // empty, such as an image insert or a banner on a fresh start, lets the intent go on to
        // pick live or VOD content.
        FullscreenInsertIntentExtras.commandFrom(intent)?.let {
            handleInsert(it, FullscreenInsertIntentExtras.acceptedAlreadySent(intent))
            if (player?.currentMediaItem != null) return
        }
        VerticalBannerIntentExtras.commandFrom(intent)?.let {
            handleVerticalBanner(it, VerticalBannerIntentExtras.acceptedAlreadySent(intent))
            if (player?.currentMediaItem != null) return
        }
        HorizontalBannerIntentExtras.commandFrom(intent)?.let {
            handleHorizontalBanner(it, HorizontalBannerIntentExtras.acceptedAlreadySent(intent))
            if (player?.currentMediaItem != null) return
        }
        val videoUrl = intent.getStringExtra("video_url")
        // VOD needs both the flag and a non-blank URL, which is what lets videoUrl be asserted
        // non-null below.
        isVod = intent.getBooleanExtra("is_vod", false) && !videoUrl.isNullOrBlank()
        if (!isVod) {
            // Live does not start under an active insert; what follows the insert is decided when
            // it finishes.
            if (insert == null) startLive()
            return
        }
        vodItemId = intent.getLongExtra("item_id", -1L)
        // Each new intent resets the one-time URL refetch.
        vodUrlRefreshed = false
        playlistMode = intent.getBooleanExtra("is_playlist_mode", false)
        playlistItemIds = intent.getLongArrayExtra("playlist_item_ids") ?: longArrayOf()
        playlistIndex = intent.getIntExtra("playlist_index", -1)
        shuffleEnabled = intent.getBooleanExtra("playlist_shuffle_enabled", false)
        repeatMode = intent.getIntExtra("playlist_repeat_mode", 0)
        applyPlaylistModes()
        // Resume seconds become milliseconds, e.g. 95 → 95 000.
        playVod(videoUrl!!, intent.getIntExtra("resume_position_sec", 0) * 1000L)
    }

    private fun startLive() {
        isVod = false
        vodItemId = -1L
        playlistMode = false
        showStatus("Загрузка эфира…")
        // Runs on the main thread; only the session request moves to IO.
        lifecycleScope.launch {
            val session = runCatching {
                withContext(Dispatchers.IO) { requestLiveSession(deviceId()) }
            }
            session.onSuccess {
                livePlan = it.plan
                val url = LiveStreamUrlBuilder.build(
                    avcUrl = LIVE_AVC_URL,
                    hevcUrl = LIVE_HEVC_URL,
                    token = it.token,
                    use4k = PlaybackPrefs.shouldUse4kForSession(this@PlayerActivity, it.plan),
                )
                hideStatus()
                play(url, 0L)
            }.onFailure {
                showStatus("Не удалось запустить эфир: ${it.message}")
            }
        }
    }

    private fun playVod(url: String, startPositionMs: Long) {
        vodUrl = url
        play(url, startPositionMs)
    }

    private fun play(url: String, startPositionMs: Long) {
        // Does nothing once the player has been released.
        val exoPlayer = player ?: return
        exoPlayer.setMediaItem(MediaItem.fromUri(url), startPositionMs)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    private fun togglePlayPause() {
        val exoPlayer = player ?: return
        if (exoPlayer.playWhenReady) {
            exoPlayer.pause()
            hintController.showPauseHint()
            // Pausing also saves progress, so a paused item resumes from there later.
            saveProgress()
        } else {
            exoPlayer.play()
            hintController.showPlayHint()
        }
    }

    /**
     * The project counts repeat as 0 off, 1 all, 2 one. The player holds one item at a time, so
     * media3 loops it for repeat one, and repeat all moves on at the item's end.
     */
    private fun applyPlaylistModes() {
        // Only repeat one maps to a media3 mode. Repeat all stays REPEAT_MODE_OFF so that the item
        // ends and the listener steps on.
        player?.repeatMode = toMedia3RepeatMode(repeatMode)
        // Stored only in playlist mode, so the favorites card shows modes that were changed here.
        if (playlistMode) PlaylistControlStateStore.save(this, shuffleEnabled, repeatMode)
    }

    private fun stepPlaylist(step: Int) {
        // Null at an end without repeat all, or with an empty list; playback then stays on the
        // current item.
        val next = nextPlaylistIndex(playlistIndex, playlistItemIds.size, step, shuffleEnabled, repeatMode)
            ?: return
        playPlaylistIndex(next)
    }

    private fun playPlaylistIndex(index: Int) {
        // Progress is saved before vodItemId changes, because saveProgress reports against that
        // id.
        saveProgress()
        playlistIndex = index
        vodItemId = playlistItemIds[index]
        vodUrlRefreshed = false
        lifecycleScope.launch {
            // Each item's URL is fetched fresh, and the item plays from the start.
            runCatching { requestPlaylistItemUrl(vodItemId, deviceId()) }
                .onSuccess { playVod(it, 0L) }
                .onFailure { showStatus("Не удалось открыть видео") }
        }
    }

    private fun saveProgress() {
        val exoPlayer = player ?: return
        // Skipped for live, without an item id, and during an insert, when the player holds insert
        // media.
        if (!isVod || vodItemId <= 0 || insert != null) return
        val durationMs = exoPlayer.duration
        // media3 reports an unknown duration as a negative value; nothing is saved then.
        if (durationMs <= 0) return
        // Positions are truncated to whole seconds: 65 432 ms becomes 65.
        val payload = VodProgressPayload(
            deviceId = deviceId(),
            itemId = vodItemId,
            positionSec = (exoPlayer.currentPosition / 1000L).toInt(),
            durationSec = (durationMs / 1000L).toInt(),
        )
        // Player values are read on the main thread and only the upload goes to IO; its failure is
        // ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { VodProgressClient(API_BASE_URL, http).save(payload) }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val current = insert
            if (current != null) {
                // STARTED is sent once, on the first READY. A positive duration arms the timeout,
                // e.g. 30 s → 30 000 ms; otherwise the insert runs until its media ends.
                if (playbackState == Player.STATE_READY && !insertStarted) {
                    insertStarted = true
                    sendInsertState(current, FullscreenInsertStatus.STARTED)
                    current.durationSeconds?.takeIf { it > 0 }?.let { seconds ->
                        handler.postDelayed(insertTimeout, seconds * 1000L)
                    }
                }
                if (playbackState == Player.STATE_ENDED) finishInsert(FullscreenInsertStatus.FINISHED)
                // While an insert plays, player states never touch the main content.
                return
            }
            // With repeat one media3 loops the item, so ENDED only arrives when repeat is off or
            // all.
            if (playbackState == Player.STATE_ENDED && isVod && playlistMode) stepPlaylist(+1)
        }

        override fun onPlayerError(error: PlaybackException) {
            if (insert != null) {
                finishInsert(FullscreenInsertStatus.ERROR, error.errorCodeName)
                return
            }
            if (isVod && vodItemId > 0 && !vodUrlRefreshed) {
                // A VOD URL can expire; it is fetched again once before the error is shown.
                vodUrlRefreshed = true
                // The position is captured before the refetch so playback resumes at the same
                // point.
                val positionMs = player?.currentPosition ?: 0L
                lifecycleScope.launch {
                    runCatching { requestVodPlaybackUrlForRefresh(deviceId()) }
                        .onSuccess { playVod(it, positionMs) }
                        .onFailure { showStatus("Ошибка воспроизведения") }
                }
                return
            }
            showStatus("Ошибка воспроизведения: ${error.errorCodeName}")
        }
    }

    // ---------- Overlays ----------

    private fun loadOverlays() {
        val deviceId = deviceId()
        lifecycleScope.launch {
            val next = withContext(Dispatchers.IO) {
                // A failed load gives null and keeps the previous config on screen.
                runCatching { OverlayConfigClient(API_BASE_URL, http).load(deviceId) }.getOrNull()
            } ?: return@launch
            // Receives the new and the previous config before the new one replaces it.
            OverlayConfigRefreshGuard.preservePreviousWeatherPayload(next, overlayConfig)
            overlayConfig = next
            renderOverlays()
        }
        // Rescheduled on every call whatever the outcome, so loads repeat every five minutes until
        // onDestroy clears the handler.
        handler.postDelayed(::loadOverlays, OVERLAY_REFRESH_MS)
    }

    private fun overlayItem(type: String, featureCode: String): OverlayItemDto? {
        val config = overlayConfig ?: return null
        // An item shows only when the account feature is true and an item of that type (in any
        // case) is enabled. is_enabled defaults to true, and the first match wins.
        if (!config.features.optBoolean(featureCode, false)) return null
        return config.items.firstOrNull {
            it.item_type.equals(type, ignoreCase = true) && it.settings.optBoolean("is_enabled", true)
        }
    }

    private fun isOverlayOn(type: String, featureCode: String) = overlayItem(type, featureCode) != null

    private fun renderOverlays() {
        val show = !overlaysHidden
        val logo = overlayItem("logo", "b2b_logo")
        val logoUrl = logo?.asset?.public_url
        if (show && !logoHidden && logoUrl != null) {
            // Opacity defaults to 1.0.
            logoLoader.load(logoUrl, logo.settings.optDouble("opacity", 1.0).toFloat())
        } else {
            binding.overlayLogo.isVisible = false
        }

        val ticker = overlayItem("ticker", "b2b_ticker")
        val tickerText = ticker?.settings?.optString("text").orEmpty()
        binding.tickerBar.isVisible = show && tickerText.isNotBlank()
        // The ticker restarts only when its text changes; the post waits until the bar is laid
        // out, so its width is known.
        if (binding.tickerBar.isVisible && binding.tickerText.text.toString() != tickerText) {
            binding.tickerText.text = tickerText
            val speed = ticker!!.settings.optDouble("speed_px_per_sec", 120.0).toFloat()
            binding.tickerBar.post { startTicker(speed) }
        } else if (!binding.tickerBar.isVisible) {
            tickerAnimator?.cancel()
            // Clearing the text makes the next show count as a change, which restarts the
            // animation.
            binding.tickerText.text = ""
        }

        binding.clockText.isVisible = show && isOverlayOn("clock", "b2b_clock")
        // Any pending tick is removed before restarting, so only one clock chain runs.
        handler.removeCallbacks(clockTick)
        if (binding.clockText.isVisible) clockTick.run()

        // Only weather informers are drawn; a missing informer_type counts as weather.
        val weather = overlayItem("informer", "b2b_informer")
            ?.takeIf { it.settings.optString("informer_type", "weather").equals("weather", ignoreCase = true) }
        binding.weatherCard.isVisible = show && weather != null
        weather?.let { renderWeather(it.settings) }
        enforceOverlayZOrder()
    }

    private fun startTicker(speedPxPerSecond: Float) {
        val text = binding.tickerText
        // When the planner returns no plan, the ticker is left as it is.
        val spec = TickerAnimationPlanner.plan(
            containerWidth = binding.tickerBar.width.toFloat(),
            measuredTextWidth = text.paint.measureText(text.text.toString()),
            paddingStart = text.paddingStart,
            paddingEnd = text.paddingEnd,
            speedPxPerSecond = speedPxPerSecond,
        ) ?: return
        tickerAnimator?.cancel()
        // The text view is widened to the measured text width, so long text is not cut to the
        // bar's width.
        text.layoutParams = text.layoutParams.apply { width = spec.textWidth.toInt() }
        tickerAnimator = ObjectAnimator.ofFloat(text, View.TRANSLATION_X, spec.startX, spec.endX).apply {
            duration = spec.durationMs
            interpolator = LinearInterpolator()
            // Loops until it is cancelled by a new text, by hiding, or by onDestroy.
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    private val clockTick = object : Runnable {
        override fun run() {
            binding.clockText.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            // Re-posts itself every 15 s, so a new minute may show up to 15 s late.
            handler.postDelayed(this, CLOCK_TICK_MS)
        }
    }

    private fun renderWeather(settings: JSONObject) {
        val payload = settings.optJSONObject("payload")
        binding.weatherCityText.text = settings.optString("city")
        binding.weatherCityText.isVisible = settings.optBoolean("show_city", false)
        // The prefix followed by whole degrees, e.g. prefix "+" and 5 give "+5°"; without a
        // payload it shows "—".
        binding.weatherTempText.text = payload?.let {
            "${settings.optString("temp_prefix")}${it.optInt("temperature_c")}°"
        } ?: "—"
        binding.weatherDescText.text = payload?.optString("condition_text").orEmpty()
        binding.weatherDescText.isVisible = settings.optBoolean("show_condition_text", false)
        binding.weatherWindText.text = payload?.let { "Ветер ${it.optInt("wind_speed_ms")} м/с" }.orEmpty()
        binding.weatherWindText.isVisible = payload != null && settings.optBoolean("show_wind", true)
        // In a timestamp laid out as date, separator, then time, characters 11–15 are the hours
        // and minutes; strings shorter than 16 show nothing.
        binding.weatherUpdatedText.text = payload?.optString("updated_at")?.takeIf { it.length >= 16 }
            ?.let { "Обновлено ${it.substring(11, 16)}" }.orEmpty()
        binding.weatherUpdatedText.isVisible = settings.optBoolean("show_updated_at", true)
    }

    private fun setOverlaysHidden(hidden: Boolean) {
        // An unchanged value returns early, so repeated calls do not re-render.
        if (overlaysHidden == hidden) return
        overlaysHidden = hidden
        renderOverlays()
    }

    private fun setLogoHidden(hidden: Boolean) {
        if (logoHidden == hidden) return
        logoHidden = hidden
        renderOverlays()
    }

    // ---------- Fullscreen insert ----------

    private var insertStarted = false
    /**
     * What to play after a video insert ends; captured when the insert starts.
     */
    private var resumeAfterInsert: (() -> Unit)? = null
    /**
     * Ends the insert as FINISHED when its display time runs out.
     */
    private val insertTimeout = Runnable { finishInsert(FullscreenInsertStatus.FINISHED) }

    private fun handleInsert(command: FullscreenInsertCommand, acceptedAlreadySent: Boolean) {
        // STOP and CANCEL only end an active insert, with a source such as remote_stop.
        if (command.action == FullscreenInsertAction.STOP || command.action == FullscreenInsertAction.CANCEL) {
            if (insert != null) finishInsert(FullscreenInsertStatus.INTERRUPTED, source = "remote_${command.action.name.lowercase()}")
            return
        }
        // A new insert first ends the current one with the source replaced.
        insert?.let { finishInsert(FullscreenInsertStatus.INTERRUPTED, source = "replaced") }
        // ACCEPTED is skipped when the intent says it was already sent.
        if (!acceptedAlreadySent) sendInsertState(command, FullscreenInsertStatus.ACCEPTED)
        val url = command.mediaUrl
        // Without a URL the command is answered with ERROR and never becomes the current insert.
        if (url.isNullOrBlank()) {
            sendInsertState(command, FullscreenInsertStatus.ERROR, "media_url_missing")
            return
        }
        insert = command
        insertStarted = false
        setOverlaysHidden(command.hideOverlays)
        // Captured before play below replaces the content.
        resumeAfterInsert = rememberContent()
        if (command.action == FullscreenInsertAction.SHOW_IMAGE) {
            imageLoader.loadInto(url, binding.fullscreenInsertImage) {
                // A load that completes after the insert has changed is ignored.
                if (insert !== command) return@loadInto
                binding.fullscreenInsertImage.isVisible = true
                enforceOverlayZOrder()
                insertStarted = true
                sendInsertState(command, FullscreenInsertStatus.STARTED)
                // Shown for durationSeconds, or 10 s when that is absent.
                handler.postDelayed(insertTimeout, (command.durationSeconds ?: DEFAULT_IMAGE_SECONDS) * 1000L)
            }
            handler.postDelayed({
                // If the image has not started within 15 s, the insert ends with
                // image_load_failed.
                if (insert === command && !insertStarted) finishInsert(FullscreenInsertStatus.ERROR, "image_load_failed")
            }, IMAGE_LOAD_TIMEOUT_MS)
        } else {
            // Video inserts play through the main player, from a cached copy when the cache has
            // one.
            play(mediaCache.resolveOrOriginal(url), 0L)
        }
    }

    /** What plays now, to come back to after a video insert: the same item and position, else live. */
    private fun rememberContent(): () -> Unit {
        // Live is restarted from a new session rather than from a saved URL.
        val url = vodUrl.takeIf { isVod } ?: return { startLive() }
        val positionMs = player?.currentPosition ?: 0L
        return { play(url, positionMs) }
    }

    private fun finishInsert(status: FullscreenInsertStatus, error: String? = null, source: String? = null) {
        // Returns at once when no insert is active, so repeated finishes report only once.
        val command = insert ?: return
        insert = null
        handler.removeCallbacks(insertTimeout)
        binding.fullscreenInsertImage.isVisible = false
        binding.fullscreenInsertImage.setImageDrawable(null)
        sendInsertState(command, status, error, source)
        setOverlaysHidden(false)
        // Skipped while the activity is finishing. resumeLiveAfterFinish takes precedence;
        // otherwise only a video insert, which replaced the content, restores what played before.
        if (!isFinishing) when {
            command.resumeLiveAfterFinish -> startLive()
            command.action == FullscreenInsertAction.VIDEO_PLAY -> resumeAfterInsert?.invoke()
        }
        resumeAfterInsert = null
    }

    private fun sendInsertState(command: FullscreenInsertCommand, status: FullscreenInsertStatus, error: String? = null, source: String? = null) {
        // The source defaults to player_ws.
        send(FullscreenInsertStateMessage.build(deviceId(), command, status, FullscreenInsertStateMessage.MODE_VIDEO_INSERT, error, source ?: SOURCE))
    }

    // ---------- Vertical banner ----------

    private val verticalTimeout = Runnable { finishVerticalBanner(FullscreenInsertStatus.FINISHED) }

    private fun handleVerticalBanner(command: VerticalBannerCommand, acceptedAlreadySent: Boolean) {
        // A non-display action only ends an active banner.
        if (!command.isDisplayAction) {
            if (verticalBanner != null) finishVerticalBanner(FullscreenInsertStatus.INTERRUPTED, source = "remote_${command.action.name.lowercase()}")
            return
        }
        verticalBanner?.let { finishVerticalBanner(FullscreenInsertStatus.INTERRUPTED, source = "replaced") }
        if (!acceptedAlreadySent) sendVerticalState(command, FullscreenInsertStatus.ACCEPTED)
        val url = command.mediaUrl
        if (url.isNullOrBlank()) {
            sendVerticalState(command, FullscreenInsertStatus.ERROR, "media_url_missing")
            return
        }
        verticalBanner = command
        binding.bannerTitleText.text = command.title.orEmpty()
        binding.bannerSubtitleText.text = command.playlistTitle.orEmpty()
        // The logo is hidden for the banner only when the command asks for it.
        if (command.hideLogo) setLogoHidden(true)
        // Shared by the image and video paths; the identity check drops a start from a banner that
        // has already been replaced.
        val onStarted = {
            if (verticalBanner === command) {
                binding.bannerCard.isVisible = true
                enforceOverlayZOrder()
                sendVerticalState(command, FullscreenInsertStatus.STARTED)
                handler.postDelayed(verticalTimeout, (command.durationSeconds ?: DEFAULT_IMAGE_SECONDS) * 1000L)
            }
        }
        if (command.action == VerticalBannerAction.PLAY) {
            binding.bannerImage.isVisible = false
            // The video error callback is moved onto the main thread before the banner is
            // finished.
            bannerVideo.play(
                url = mediaCache.resolveOrOriginal(url),
                heightPx = binding.bannerMediaContainer.layoutParams.height,
                onStarted = onStarted,
                onError = { runOnUiThread { finishVerticalBanner(FullscreenInsertStatus.ERROR, it) } },
            )
        } else {
            // The image path stops any banner video still playing.
            bannerVideo.release()
            binding.bannerVideoView.isVisible = false
            binding.bannerImage.isVisible = true
            imageLoader.loadInto(url, binding.bannerImage) { onStarted() }
        }
    }

    private fun finishVerticalBanner(status: FullscreenInsertStatus, error: String? = null, source: String? = null) {
        val command = verticalBanner ?: return
        verticalBanner = null
        handler.removeCallbacks(verticalTimeout)
        bannerVideo.release()
        binding.bannerCard.isVisible = false
        sendVerticalState(command, status, error, source)
        // The logo comes back only when this banner hid it and asks for it back.
        if (command.hideLogo && command.restoreLogoAfterFinish) setLogoHidden(false)
    }

    private fun sendVerticalState(command: VerticalBannerCommand, status: FullscreenInsertStatus, error: String? = null, source: String? = null) {
        send(VerticalBannerStateMessage.build(deviceId(), command, status, error, source ?: SOURCE))
    }

    // ---------- Horizontal banner ----------

    private val horizontalTimeout = Runnable { finishHorizontalBanner(FullscreenInsertStatus.FINISHED) }

    private fun handleHorizontalBanner(command: HorizontalBannerCommand, acceptedAlreadySent: Boolean) {
        if (!command.isDisplayAction) {
            if (horizontalBanner != null) finishHorizontalBanner(FullscreenInsertStatus.INTERRUPTED, source = "remote_${command.action.name.lowercase()}")
            return
        }
        horizontalBanner?.let { finishHorizontalBanner(FullscreenInsertStatus.INTERRUPTED, source = "replaced") }
        if (!acceptedAlreadySent) sendHorizontalState(command, FullscreenInsertStatus.ACCEPTED)
        horizontalBanner = command
        val onShown = {
            if (horizontalBanner === command) {
                enforceOverlayZOrder()
                sendHorizontalState(command, FullscreenInsertStatus.STARTED)
                // A continuous-loop banner has no timeout and stays until it is stopped or
                // replaced.
                if (!command.continuousLoop) {
                    handler.postDelayed(horizontalTimeout, (command.durationSeconds ?: DEFAULT_IMAGE_SECONDS) * 1000L)
                }
            }
        }
        val view = if (command.action == HorizontalBannerAction.SHOW_TEXT) {
            buildBannerText(command)
        } else {
            // imageUrl falls back to originalImageUrl.
            val imageUrl = command.imageUrl ?: command.originalImageUrl
            if (imageUrl.isNullOrBlank()) {
                // The command is dropped before any view is added.
                horizontalBanner = null
                sendHorizontalState(command, FullscreenInsertStatus.ERROR, "image_url_missing")
                return
            }
            ImageView(this).apply {
                // cover crops to fill; any other fit mode fits inside the strip.
                scaleType = if (command.fitMode == "cover") ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                rotation = command.rotateDegrees.toFloat()
                imageLoader.loadInto(imageUrl, this) { onShown() }
            }
        }
        // 96 dp in pixels, e.g. 192 at density 2.0.
        val height = (HORIZONTAL_BANNER_HEIGHT_DP * resources.displayMetrics.density).toInt()
        // Added to the root at the bottom across the full width. An image strip is attached at
        // once but reports STARTED only after its image loads.
        binding.root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
        horizontalBannerView = view
        // Text needs no loading, so it counts as shown right away.
        if (command.action == HorizontalBannerAction.SHOW_TEXT) onShown()
    }

    private fun buildBannerText(command: HorizontalBannerCommand): TextView {
        val template = HorizontalBannerTextTemplate.fromWire(command.textTemplate)
        return TextView(this).apply {
            // Falls back to the title, then to an empty string.
            text = command.text ?: command.title.orEmpty()
            maxLines = template.maxLines
            ellipsize = TextUtils.TruncateAt.END
            textSize = template.textSizeSp
            setTypeface(typeface, template.typefaceStyle)
            // Missing or unparsable colours fall back to white text on a translucent dark
            // background.
            setTextColor(parseColor(command.textColor, Color.WHITE))
            setBackgroundColor(parseColor(command.backgroundColor, 0xCC0E1420.toInt()))
            // center centres the text, right or end aligns it to the end, and anything else aligns
            // it to the start; it is always centred vertically.
            gravity = Gravity.CENTER_VERTICAL or when (command.textAlign) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "right", "end" -> Gravity.END
                else -> Gravity.START
            }
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
        }
    }

    private fun finishHorizontalBanner(status: FullscreenInsertStatus, error: String? = null, source: String? = null) {
        val command = horizontalBanner ?: return
        horizontalBanner = null
        handler.removeCallbacks(horizontalTimeout)
        horizontalBannerView?.let(binding.root::removeView)
        horizontalBannerView = null
        sendHorizontalState(command, status, error, source)
    }

    private fun sendHorizontalState(command: HorizontalBannerCommand, status: FullscreenInsertStatus, error: String? = null, source: String? = null) {
        send(HorizontalBannerStateMessage.build(deviceId(), command, status, error, source ?: SOURCE))
    }

    /**
     * Each finish does nothing when its slot is empty.
     */
    private fun interruptAll(source: String) {
        finishInsert(FullscreenInsertStatus.INTERRUPTED, source = source)
        finishVerticalBanner(FullscreenInsertStatus.INTERRUPTED, source = source)
        finishHorizontalBanner(FullscreenInsertStatus.INTERRUPTED, source = source)
    }

    // ---------- Device-control socket ----------

    private fun connectControlSocket() {
        // Only one socket exists at a time; a closed or failed socket clears the field, so the
        // next call opens a new one.
        if (controlSocket != null) return
        val request = Request.Builder().url(DeviceControlUrlBuilder.buildWebSocketUrl(API_BASE_URL, deviceId())).build()
        controlSocket = http.newWebSocket(request, object : WebSocketListener() {
            // Runs on OkHttp's thread: pings are answered there directly, and everything else
            // moves to the main thread.
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Provisioning messages are consumed by the credential store and go no further.
                if (DeviceCredentialStore.consumeProvisioningMessage(text)) return
                val root = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (root.optString("type").equals("ping", ignoreCase = true)) {
                    // The pong echoes the ping's ts, or the current time in seconds when ts is
                    // missing.
                    webSocket.send(JSONObject().put("type", "pong").put("ts", root.optLong("ts", System.currentTimeMillis() / 1000L)).toString())
                    return
                }
                runOnUiThread { handleControlMessage(root) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only the current socket clears the field, so a late close of an old socket does
                // not drop a newer one.
                if (controlSocket === webSocket) controlSocket = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (controlSocket === webSocket) controlSocket = null
            }
        })
    }

    private fun handleControlMessage(root: JSONObject) {
        // Messages that arrive after finishing are dropped.
        if (isFinishing || isDestroyed) return
        val deviceId = deviceId()
        // Parsers are tried in this order, and the first match handles the message. Inserts and
        // banners are acked ok with their ids, sent as JSON null when absent.
        FullscreenInsertCommand.parse(root, deviceId)?.let {
            handleInsert(it, acceptedAlreadySent = false)
            sendAck(it.commandId, "ok", JSONObject().put("playlist_id", it.playlistId ?: JSONObject.NULL).put("item_id", it.itemId ?: JSONObject.NULL))
            return
        }
        VerticalBannerCommand.parse(root, deviceId)?.let {
            handleVerticalBanner(it, acceptedAlreadySent = false)
            sendAck(it.commandId, "ok", JSONObject().put("playlist_id", it.playlistId ?: JSONObject.NULL).put("item_id", it.itemId ?: JSONObject.NULL))
            return
        }
        HorizontalBannerCommand.parse(root, deviceId)?.let {
            handleHorizontalBanner(it, acceptedAlreadySent = false)
            sendAck(
                it.commandId, "ok",
                JSONObject().put("playlist_id", it.playlistId ?: JSONObject.NULL).put("item_id", it.itemId ?: JSONObject.NULL)
                    .put("slot_number", it.slotNumber ?: JSONObject.NULL),
            )
            return
        }
        PlaybackQualityCommand.parse(root)?.let {
            handleQuality(it)
            return
        }
        // Anything not recognised is ignored without an ack.
        PlaylistControlCommand.parse(root)?.let(::handlePlaylistCommand)
    }

    private fun handlePlaylistCommand(command: PlaylistControlCommand) {
        // Fields in any command update shuffle and repeat before its action runs; a repeat value
        // outside 0..2 is ignored.
        command.shuffleEnabled?.let { shuffleEnabled = it }
        command.repeatMode?.takeIf { it in 0..2 }?.let { repeatMode = it }
        when (command.action) {
            PlaylistControlAction.PAUSE -> if (player?.playWhenReady == true) togglePlayPause()
            PlaylistControlAction.TOGGLE_PLAY -> togglePlayPause()
            PlaylistControlAction.NEXT -> stepPlaylist(+1)
            PlaylistControlAction.PREVIOUS -> stepPlaylist(-1)
            PlaylistControlAction.PLAY -> {
                // A matching item id takes precedence over playlist_index. With no usable target,
                // or when the target is already current, PLAY only resumes a paused player.
                val index = command.itemId?.let(playlistItemIds::indexOf)?.takeIf { it >= 0 }
                    ?: command.playlistIndex?.takeIf { it in playlistItemIds.indices }
                when {
                    index != null && index != playlistIndex -> playPlaylistIndex(index)
                    player?.playWhenReady == false -> togglePlayPause()
                }
            }
            PlaylistControlAction.TOGGLE_SHUFFLE -> shuffleEnabled = !shuffleEnabled
            PlaylistControlAction.CYCLE_REPEAT -> repeatMode = (repeatMode + 1) % 3
            PlaylistControlAction.LIVE -> startLive()
            // The set actions carry their values in the fields applied above.
            PlaylistControlAction.SET_SHUFFLE, PlaylistControlAction.SET_REPEAT -> Unit
        }
        // Modes are applied and stored after every command, and the ack reports the resulting
        // state.
        applyPlaylistModes()
        sendAck(
            command.commandId, "ok",
            JSONObject().put("playlist_index", playlistIndex).put("shuffle_enabled", shuffleEnabled).put("repeat_mode", repeatMode),
        )
    }

    private fun handleQuality(command: PlaybackQualityCommand) {
        val available = PlaybackPrefs.is4kAvailableForState(livePlan)
        // Refused when 4K is asked for but the live plan does not allow it; the stored preference
        // is then turned off.
        val refused = command.stream4kEnabled && !available
        PlaybackPrefs.set4kEnabled(this, command.stream4kEnabled && available)
        val enabled = PlaybackPrefs.is4kEnabled(this)
        // The ack reports the preference as stored, not as requested.
        val ack = JSONObject()
            .put("type", PlaybackQualityCommand.ACK_MESSAGE_TYPE)
            .put("status", if (refused) "error" else "ok")
            .put("device_id", deviceId())
            .put("stream_4k_enabled", enabled)
            .put("quality", if (enabled) "4k" else "fhd")
        command.commandId?.let { ack.put("command_id", it) }
        if (refused) ack.put("error", "4k_not_available")
        send(ack)
        // Live is restarted to apply the new quality only when live is playing and no insert is
        // active.
        if (!refused && command.restartLive && !isVod && insert == null) startLive()
    }

    private fun sendAck(commandId: String?, status: String, fields: JSONObject) {
        // Writes type, status and device id into the given fields object, which becomes the ack.
        val ack = fields.put("type", PlaylistControlCommand.ACK_MESSAGE_TYPE).put("status", status).put("device_id", deviceId())
        commandId?.let { ack.put("command_id", it) }
        send(ack)
    }

    private fun send(message: JSONObject) {
        // Dropped when no socket is open.
        controlSocket?.send(message.toString())
    }

    private fun showStatus(text: String) {
        binding.statusText.text = text
        binding.statusText.visibility = View.VISIBLE
        enforceOverlayZOrder()
    }

    private fun hideStatus() {
        binding.statusText.visibility = View.GONE
    }

    private fun deviceId(): String = DeviceIdentity.quadroDeviceId(
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    )

    companion object {
        const val LIVE_AVC_URL = "https://media.example/live_avc/index.m3u8"
        const val LIVE_HEVC_URL = "https://media.example/live_hevc/index.m3u8"
        private const val REPEAT_ALL = 1
        private const val REPEAT_ONE = 2
        private const val SOURCE = "player_ws"
        private const val DEFAULT_IMAGE_SECONDS = 10
        private const val IMAGE_LOAD_TIMEOUT_MS = 15_000L
        private const val OVERLAY_REFRESH_MS = 5 * 60_000L
        private const val CLOCK_TICK_MS = 15_000L
        private const val HORIZONTAL_BANNER_HEIGHT_DP = 96

        // Only REPEAT_ONE has a media3 equivalent; every other value maps to OFF.
        fun toMedia3RepeatMode(repeatMode: Int): Int =
            if (repeatMode == REPEAT_ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

        /**
         * The index after a step, or null at an end without repeat-all. Shuffle picks another
         * index at random.
         */
        fun nextPlaylistIndex(index: Int, size: Int, step: Int, shuffle: Boolean, repeatMode: Int): Int? {
            if (size <= 0) return null
            // Shuffle picks uniformly among the other indices, ignoring step and repeat; a single
            // item falls through to the plain step.
            if (shuffle && size > 1) {
                return (0 until size).filter { it != index }.random()
            }
            val next = index + step
            return when {
                next in 0 until size -> next
                // Wraps only with repeat all: index 2, size 3, step +1 gives 0, and index 0, step
                // -1 gives 2; without repeat all both return null.
                repeatMode == REPEAT_ALL -> (next + size) % size
                else -> null
            }
        }

        // Any exception from parsing, including for a null value, yields the fallback.
        private fun parseColor(value: String?, fallback: Int): Int =
            runCatching { Color.parseColor(value) }.getOrDefault(fallback)
    }
}
