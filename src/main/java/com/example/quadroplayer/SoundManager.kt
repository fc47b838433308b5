/*
 * Keeps one process-wide SoundPool with two preloaded UI sounds. init builds the pool once, and
 * playMove and playClick play those sounds at fixed volumes.
 */
package com.example.quadroplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Short UI sounds for focus moves and clicks. Calls before init do nothing.
 */
object SoundManager {
    private var soundPool: SoundPool? = null
    private var moveSoundId = 0
    private var clickSoundId = 0

    fun init(context: Context) {
        // Repeated init calls keep the first pool, so the sounds are loaded only once.
        if (soundPool != null) return
        val pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // Loading runs asynchronously and uses the application context, so the pool holds no
        // Activity. A play call made before loading finishes may be silent.
        moveSoundId = pool.load(context.applicationContext, R.raw.focus_move, 1)
        clickSoundId = pool.load(context.applicationContext, R.raw.focus_click, 1)
        soundPool = pool
    }

    fun playMove() {
        soundPool?.play(moveSoundId, 0.4f, 0.4f, 0, 0, 1f)
    }

    fun playClick() {
        soundPool?.play(clickSoundId, 0.6f, 0.6f, 0, 0, 1f)
    }
}
