/*
 * Plans a ticker scroll that starts at the container's right edge and ends with the padded text
 * fully past the left edge. It returns null when the container has no width.
 */
package com.example.quadroplayer

object TickerAnimationPlanner {

    fun plan(
        containerWidth: Float,
        measuredTextWidth: Float,
        paddingStart: Int,
        paddingEnd: Int,
        speedPxPerSecond: Float
    ): TickerAnimationSpec? {
        if (containerWidth <= 0f) return null

        val textWidth = measuredTextWidth + paddingStart + paddingEnd
        val startX = containerWidth
        val endX = -textWidth
        val distance = containerWidth - endX
        // Speed is floored at 40 px/s and duration at 6 s. For example, a 1000 px container and a
        // 340 px padded text at 100 px/s give a distance of 1340 and 13400 ms.
        val duration = (distance / speedPxPerSecond.coerceAtLeast(40f) * 1000f)
            .toLong()
            .coerceAtLeast(6_000L)

        return TickerAnimationSpec(
            textWidth = textWidth,
            startX = startX,
            endX = endX,
            durationMs = duration
        )
    }
}
