/*
 * Turns a TextView into a focusable card action: it sets a resting background and text color, then
 * swaps both on focus and can animate a slight scale. Callers pass leftMenuId to send left D-pad
 * moves to a given view.
 */
package com.example.quadroplayer

import android.widget.TextView

fun TextView.enableStatusCardAction(
    leftMenuId: Int = -1,
    scaleOnFocus: Boolean = true
) {
    // The default of -1 leaves the existing left-focus target untouched.
    if (leftMenuId != -1) {
        nextFocusLeftId = leftMenuId
    }

    isFocusable = true
    isFocusableInTouchMode = true
    alpha = 0.96f
    setBackgroundResource(R.drawable.bg_catalog_chip)
    setTextColor(0xFFF4F7FB.toInt())

    setOnFocusChangeListener { v, hasFocus ->
        v.pivotX = v.width / 2f
        v.pivotY = v.height / 2f

        if (hasFocus) {
            v.setBackgroundResource(R.drawable.bg_focus_soft)
            setTextColor(0xFFFDDD00.toInt())
            if (scaleOnFocus) {
                v.animate()
                    .scaleX(1.02f)
                    .scaleY(1.02f)
                    .setDuration(120)
                    .start()
            } else {
                // With scaling off, any running animation is cancelled and scale is forced to 1,
                // so a scale left over from earlier cannot persist.
                v.animate().cancel()
                v.scaleX = 1f
                v.scaleY = 1f
            }
        } else {
            // Restores the same resting background and text color set above.
            v.setBackgroundResource(R.drawable.bg_catalog_chip)
            setTextColor(0xFFF4F7FB.toInt())
            if (scaleOnFocus) {
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()
            } else {
                v.animate().cancel()
                v.scaleX = 1f
                v.scaleY = 1f
            }
        }
    }
}
