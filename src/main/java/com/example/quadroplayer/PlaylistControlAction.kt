/*
 * Names the playback and playlist commands a control can issue.
 */
package com.example.quadroplayer

enum class PlaylistControlAction {
    PLAY,
    PAUSE,
    LIVE,
    TOGGLE_PLAY,
    NEXT,
    PREVIOUS,
    SET_SHUFFLE,
    TOGGLE_SHUFFLE,
    SET_REPEAT,
    CYCLE_REPEAT
}
