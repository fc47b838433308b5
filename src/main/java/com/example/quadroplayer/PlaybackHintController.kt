/*
 * Drives one ImageView as a play/pause indicator. The pause icon appears at once and stays. The
 * play icon fades in over 120 ms, holds for 450 ms, then fades out over 220 ms and is hidden. Each
 * call first cancels any pending or running fade.
 */
package com.example.quadroplayer

import android.view.View
import android.widget.ImageView

class PlaybackHintController(
    private val playbackHintIcon: ImageView
) {
    fun showPauseHint() {
        // Stops an in-flight or pending fade so the alpha set below is not overwritten by it.
        playbackHintIcon.removeCallbacks(fadeOut)
        playbackHintIcon.animate().cancel()
        playbackHintIcon.setImageResource(R.drawable.ic_pause_hint)
        playbackHintIcon.alpha = 1f
        playbackHintIcon.visibility = View.VISIBLE
    }

    fun showPlayHint() {
        playbackHintIcon.removeCallbacks(fadeOut)
        playbackHintIcon.animate().cancel()
        playbackHintIcon.setImageResource(R.drawable.ic_play_hint)
        playbackHintIcon.alpha = 0f
        playbackHintIcon.visibility = View.VISIBLE
        playbackHintIcon.animate()
            .alpha(1f)
            .setDuration(120L)
            .withEndAction {
                playbackHintIcon.postDelayed(fadeOut, 450L)
            }
            .start()
    }

    /**
     * Posted only by the play fade-in's end action; removeCallbacks in both show methods relies on
     * this single instance.
     */
    private val fadeOut = Runnable {
        playbackHintIcon.animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction {
                playbackHintIcon.visibility = View.GONE
            }
            .start()
    }
}
