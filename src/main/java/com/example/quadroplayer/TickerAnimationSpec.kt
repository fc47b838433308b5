/*
 * Holds a planned ticker scroll: padded text width, start and end X, and duration.
 */
package com.example.quadroplayer

data class TickerAnimationSpec(
    val textWidth: Float,
    val startX: Float,
    val endX: Float,
    val durationMs: Long
)
