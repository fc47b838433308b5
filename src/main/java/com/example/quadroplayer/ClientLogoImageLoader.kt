/*
 * Loads a remote logo into the overlay and fades it in. Each load bumps a generation counter, and
 * a result whose number no longer matches is dropped, so only the latest URL can show. On success
 * the logo is hidden if shouldShowLogo says no. Otherwise it is raised to the front, the caller's
 * z-order hook runs, and it fades from 0 to the target alpha over 160 ms.
 */
package com.example.quadroplayer

import android.widget.ImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible

class ClientLogoImageLoader(
    private val imageLoader: RemoteImageLoader,
    private val overlayLogo: ImageView,
    private val enforceOverlayZOrder: () -> Unit,
    private val shouldShowLogo: () -> Boolean,
) {
    private var logoLoadGeneration: Long = 0

    fun load(url: String, targetAlpha: Float) {
        val generation = ++logoLoadGeneration
        // Clamped so a logo can never fade in fully invisible; 0.05 becomes 0.1 and 1.5 becomes 1.
        val finalAlpha = targetAlpha.coerceIn(
            0.1f,
            1f,
        )

        imageLoader.loadInto(
            url = url,
            target = overlayLogo,
            onSuccess = {
                // Ignore results of loads superseded by a newer request
                if (generation != logoLoadGeneration) {
                    return@loadInto
                }
                if (!shouldShowLogo()) {
                    overlayLogo.isGone = true
                    return@loadInto
                }
                overlayLogo.isVisible = true
                overlayLogo.alpha = 0f
                overlayLogo.bringToFront()
                enforceOverlayZOrder()
                overlayLogo.animate()
                    .alpha(finalAlpha)
                    .setDuration(160L)
                    .start()
            },
        )
    }
}
