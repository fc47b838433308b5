/*
 * Four banner actions: show image, show text, stop and cancel.
 */
package com.example.quadroplayer

enum class HorizontalBannerAction {
    SHOW_IMAGE,
    SHOW_TEXT,
    STOP,
    CANCEL
}
