// Stand-in for media3's HLS module (media3-exoplayer-hls), which no registry here serves. It is on
// the test and start class path only. DefaultMediaSourceFactory finds this Factory by name for
// .m3u8 items, as it finds the real one; the source it makes keeps the item the app handed over
// and fails to prepare with an IOException, as a stream that cannot be reached does, so the
// player reports its error to the app's listener.
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {

    /**
     * The data source factory is ignored here, as are the DRM provider and load error policy
     * passed below. In media3's own factory, these load playlists and segments and handle DRM and
     * retries.
     */
    class Factory(@Suppress("UNUSED_PARAMETER") dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): Factory = this

        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory = this

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem)
    }

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) = Unit

    override fun maybeThrowSourceInfoRefreshError() {
        throw IOException("HLS is not available here: ${mediaItem.localConfiguration?.uri}")
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IllegalStateException("No HLS periods")

    override fun releasePeriod(mediaPeriod: MediaPeriod) = Unit

    override fun releaseSourceInternal() = Unit
}
