/*
 * Four fixed values for vertical banner actions: PLAY, SHOW_IMAGE, STOP and CANCEL.
 */
package com.example.quadroplayer

enum class VerticalBannerAction {
    PLAY,
    SHOW_IMAGE,
    STOP,
    CANCEL
}
