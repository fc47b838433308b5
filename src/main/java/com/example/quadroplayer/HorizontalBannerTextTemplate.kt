/*
 * Caption styles for banner text, each fixing a line limit, a size in sp and a Typeface style.
 */
package com.example.quadroplayer

import android.graphics.Typeface
import java.util.Locale

enum class HorizontalBannerTextTemplate(
    val maxLines: Int,
    val textSizeSp: Float,
    val typefaceStyle: Int
) {
    HEADLINE(
        maxLines = 1,
        textSizeSp = 30f,
        typefaceStyle = Typeface.BOLD
    ),
    SUBTITLE(
        maxLines = 2,
        textSizeSp = 22f,
        typefaceStyle = Typeface.BOLD
    ),
    BODY(
        maxLines = 3,
        textSizeSp = 18f,
        typefaceStyle = Typeface.NORMAL
    );

    companion object {
        /**
         * Normalizes by trimming, lowercasing with Locale.ROOT and mapping '-' and '.' to '_', so
         * " Headline " becomes HEADLINE; null, empty or unknown values fall back to BODY.
         */
        fun fromWire(value: String?): HorizontalBannerTextTemplate {
            return when (value.orEmpty().normalize()) {
                "headline" -> HEADLINE
                "subtitle" -> SUBTITLE
                "body" -> BODY
                else -> BODY
            }
        }

        private fun String.normalize(): String {
            return trim().lowercase(Locale.ROOT).replace('-', '_').replace('.', '_')
        }
    }
}
