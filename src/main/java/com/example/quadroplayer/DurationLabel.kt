package com.example.quadroplayer

// Formats an item's duration as hours and minutes; empty when no duration is known.
internal object DurationLabel : (CatalogFragment.CatalogItemUi) -> String {
    override fun invoke(item: CatalogFragment.CatalogItemUi): String = item.durationSec?.let { sec ->
        val h = sec / 3600; val m = (sec % 3600) / 60
        // Leftover seconds are dropped, and under a minute shows as "1 мин". Example: 3900 s gives
        // "1 ч 5 мин".
        when { h > 0 && m > 0 -> "${h} ч ${m} мин"; h > 0 -> "${h} ч"; m > 0 -> "${m} мин"; else -> "1 мин" }
    } ?: ""
}
