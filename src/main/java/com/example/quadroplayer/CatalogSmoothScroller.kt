/*
 * Catalog list smooth scroller taking 90/densityDpi milliseconds per pixel (about 0.28 ms at 320
 * dpi) and lining the target item up with the list's top edge.
 */
package com.example.quadroplayer

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

class CatalogSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        return 90f / displayMetrics.densityDpi
    }

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
