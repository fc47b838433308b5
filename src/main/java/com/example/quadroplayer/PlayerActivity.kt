package com.example.quadroplayer

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.quadroplayer.databinding.ActivityPlayerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays the live channel, or a VOD item and its playlist when the caller passes one.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private lateinit var hintController: PlaybackHintController
    private val http = DeviceHttpClient.create()
    private var player: ExoPlayer? = null

    var vodItemId: Long = -1L
        private set
    private var isVod = false
    private var vodUrlRefreshed = false
    private var playlistItemIds: LongArray = longArrayOf()
    private var playlistIndex = -1
    private var playlistMode = false
    private var shuffleEnabled = false
    private var repeatMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hintController = PlaybackHintController(binding.playbackHintIcon)
        player = ExoPlayer.Builder(this).build().also { exoPlayer ->
            binding.playerView.player = exoPlayer
            exoPlayer.addListener(playerListener)
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        saveProgress()
        player?.pause()
    }

    override fun onDestroy() {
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
                if (player?.isPlaying == false) togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (player?.isPlaying == true) togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_NEXT -> if (playlistMode) {
                stepPlaylist(+1)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> if (playlistMode) {
                stepPlaylist(-1)
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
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
        listOf(
            binding.fullscreenInsertImage,
            binding.overlayLogo,
            binding.clockText,
            binding.weatherCard,
            binding.bannerCard,
            binding.bottomInfoBackground,
            binding.tickerBar,
            binding.playbackHintIcon,
            binding.statusText,
        ).forEach { it.bringToFront() }
    }

    private fun handleIntent(intent: Intent) {
        val videoUrl = intent.getStringExtra("video_url")
        isVod = intent.getBooleanExtra("is_vod", false) && !videoUrl.isNullOrBlank()
        if (!isVod) {
            startLive()
            return
        }
        vodItemId = intent.getLongExtra("item_id", -1L)
        vodUrlRefreshed = false
        playlistMode = intent.getBooleanExtra("is_playlist_mode", false)
        playlistItemIds = intent.getLongArrayExtra("playlist_item_ids") ?: longArrayOf()
        playlistIndex = intent.getIntExtra("playlist_index", -1)
        shuffleEnabled = intent.getBooleanExtra("playlist_shuffle_enabled", false)
        repeatMode = intent.getIntExtra("playlist_repeat_mode", 0)
        applyPlaylistModes()
        val resumeSec = intent.getLongExtra("resume_position_sec", 0L)
        play(videoUrl!!, resumeSec * 1000L)
    }

    private fun startLive() {
        vodItemId = -1L
        playlistMode = false
        showStatus("Загрузка эфира…")
        lifecycleScope.launch {
            val session = runCatching {
                withContext(Dispatchers.IO) { requestLiveSession(deviceId()) }
            }
            session.onSuccess {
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

    private fun play(url: String, startPositionMs: Long) {
        val exoPlayer = player ?: return
        exoPlayer.setMediaItem(MediaItem.fromUri(url), startPositionMs)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    private fun togglePlayPause() {
        val exoPlayer = player ?: return
        if (exoPlayer.isPlaying || exoPlayer.playWhenReady) {
            exoPlayer.pause()
            hintController.showPauseHint()
            saveProgress()
        } else {
            exoPlayer.play()
            hintController.showPlayHint()
        }
    }

    /**
     * The project counts repeat as 0 off, 1 all, 2 one; media3 has one and all the other way round.
     */
    private fun applyPlaylistModes() {
        player?.repeatMode = toMedia3RepeatMode(repeatMode)
        if (playlistMode) PlaylistControlStateStore.save(this, shuffleEnabled, repeatMode)
    }

    private fun stepPlaylist(step: Int) {
        val next = nextPlaylistIndex(playlistIndex, playlistItemIds.size, step, shuffleEnabled, repeatMode)
            ?: return
        saveProgress()
        playlistIndex = next
        vodItemId = playlistItemIds[next]
        vodUrlRefreshed = false
        lifecycleScope.launch {
            runCatching { requestPlaylistItemUrl(vodItemId, deviceId()) }
                .onSuccess { play(it, 0L) }
                .onFailure { showStatus("Не удалось открыть видео") }
        }
    }

    private fun saveProgress() {
        val exoPlayer = player ?: return
        if (!isVod || vodItemId <= 0) return
        val durationMs = exoPlayer.duration
        if (durationMs <= 0) return
        val payload = VodProgressPayload(
            deviceId = deviceId(),
            itemId = vodItemId,
            positionSec = (exoPlayer.currentPosition / 1000L).toInt(),
            durationSec = (durationMs / 1000L).toInt(),
        )
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { VodProgressClient(API_BASE_URL, http).save(payload) }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED && isVod && playlistMode) {
                if (repeatMode == REPEAT_ONE) {
                    player?.seekTo(0L)
                    player?.play()
                } else {
                    stepPlaylist(+1)
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (isVod && vodItemId > 0 && !vodUrlRefreshed) {
                // A VOD URL can expire; it is fetched again once before the error is shown.
                vodUrlRefreshed = true
                val positionMs = player?.currentPosition ?: 0L
                lifecycleScope.launch {
                    runCatching { requestVodPlaybackUrlForRefresh(deviceId()) }
                        .onSuccess { play(it, positionMs) }
                        .onFailure { showStatus("Ошибка воспроизведения") }
                }
                return
            }
            showStatus("Ошибка воспроизведения: ${error.errorCodeName}")
        }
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

        fun toMedia3RepeatMode(repeatMode: Int): Int = when (repeatMode) {
            REPEAT_ALL -> Player.REPEAT_MODE_ALL
            REPEAT_ONE -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }

        /**
         * The index after a step, or null at an end without repeat-all. Shuffle picks another
         * index at random.
         */
        fun nextPlaylistIndex(index: Int, size: Int, step: Int, shuffle: Boolean, repeatMode: Int): Int? {
            if (size <= 0) return null
            if (shuffle && size > 1) {
                return (0 until size).filter { it != index }.random()
            }
            val next = index + step
            return when {
                next in 0 until size -> next
                repeatMode == REPEAT_ALL -> (next + size) % size
                else -> null
            }
        }
    }
}
