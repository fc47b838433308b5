/*
 * Names four fullscreen insert actions: play video, show image, stop, cancel.
 */
package com.example.quadroplayer

enum class FullscreenInsertAction {
        VIDEO_PLAY,
        SHOW_IMAGE,
        STOP,
        CANCEL
    }
