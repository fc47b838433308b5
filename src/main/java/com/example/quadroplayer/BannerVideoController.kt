/*
 * Shows a muted banner video in a PlayerView in place of a static image, keeping one ExoPlayer and
 * its URL as shared state. play reuses the live player when the URL matches and it has no error.
 * Otherwise it releases the player and builds a new one whose selector tries software-only video
 * decoders first.
 */
package com.example.quadroplayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class BannerVideoController(
    private val context: Context,
    private val bannerImage: ImageView,
    private val bannerVideoView: PlayerView
) {

    /**
     * The key !softwareOnly sorts false before true, and the stable sort keeps the default order
     * within each group. With decoder fallback on, a failing decoder gives way to the next one.
     */
    private companion object {
        // Software-only decoders are listed first for video MIME types
        val PREFER_SOFTWARE_VIDEO_DECODER = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType,
                requiresSecureDecoder,
                requiresTunnelingDecoder
            )

            if (!mimeType.startsWith("video/")) {
                decoders
            } else {
                decoders.sortedWith(compareBy<MediaCodecInfo> { !it.softwareOnly })
            }
        }
    }

    private var player: ExoPlayer? = null
    private var currentMediaUrl: String? = null

    /**
     * Detaches the view before releasing the player and swallows errors. Both fields are cleared
     * regardless, so the next play always rebuilds.
     */
    fun release() {
        try {
            bannerVideoView.player = null
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        currentMediaUrl = null
    }

    fun play(
        url: String,
        heightPx: Int,
        resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        repeatMode: Int = Player.REPEAT_MODE_ALL,
        keepImageUntilStarted: Boolean = false,
        onStarted: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Keeps the last frame visible while one player is detached and the next is attached.
        bannerVideoView.setKeepContentOnPlayerReset(true)

        // Same URL with a live player that has not failed: it is reused without rebuilding, and
        // onStarted fires at once, even before STATE_READY.
        if (currentMediaUrl == url && player != null && player?.playerError == null) {
            // On this reuse path heightPx and keepImageUntilStarted are ignored.
            bannerImage.visibility = View.GONE
            bannerVideoView.visibility = View.VISIBLE
            bannerVideoView.resizeMode = resizeMode
            player?.repeatMode = repeatMode
            player?.volume = 0f
            player?.playWhenReady = true

            onStarted?.invoke()
            return
        }

        release()

        // With keepImageUntilStarted set, the image stays until the first STATE_READY hides it.
        if (!keepImageUntilStarted) {
            bannerImage.visibility = View.GONE
        }

        bannerVideoView.visibility = View.VISIBLE

        bannerVideoView.layoutParams = bannerVideoView.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = heightPx
        }

        bannerVideoView.resizeMode = resizeMode

        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(PREFER_SOFTWARE_VIDEO_DECODER)

        val created = ExoPlayer.Builder(context, renderersFactory).build()
        // Local to each player, so onStarted fires once even when looping or rebuffering returns
        // the state to READY.
        var startedSent = false

        created.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (!startedSent && state == Player.STATE_READY) {
                    startedSent = true
                    bannerImage.visibility = View.GONE
                    onStarted?.invoke()
                }
            }

            // The failed player is kept, and its non-null playerError makes the next play with the
            // same URL rebuild.
            override fun onPlayerError(error: PlaybackException) {
                onError?.invoke(error.message ?: "banner_video_failed")
            }
        })

        created.volume = 0f
        created.repeatMode = repeatMode
        created.playWhenReady = true
        created.setMediaItem(MediaItem.fromUri(url))
        created.prepare()

        player = created
        currentMediaUrl = url

        bannerVideoView.player = created
    }

    /**
     * Does nothing when there is no player, and swallows exceptions.
     */
    fun pause() {
        try {
            player?.pause()
        } catch (_: Exception) {
        }
    }

    /**
     * Only sets playWhenReady and never re-prepares the player.
     */
    fun resume() {
        try {
            player?.playWhenReady = true
        } catch (_: Exception) {
        }
    }
}
