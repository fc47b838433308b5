/*
 * Lists the player features a user can switch. Each entry carries its display texts, the feature
 * code it requires, and an optional overlay item type. isOverlay separates overlay items from the
 * stream setting.
 */
package com.example.quadroplayer

enum class PlayerFeatureToggle(
    val title: String,
    val enabledSubtitle: String,
    val disabledSubtitle: String,
    val requiredFeatureCode: String,
    val overlayItemType: String?
) {
    /**
     * STREAM_4K is the only constant with no overlay item type, so it alone reports isOverlay as
     * false.
     */
    STREAM_4K(
        title = "4K",
        enabledSubtitle = "Поток 4K включен",
        disabledSubtitle = "FHD-поток",
        requiredFeatureCode = "uhd_4k",
        overlayItemType = null
    ),
    LOGO(
        title = "Лого",
        enabledSubtitle = "Показывается",
        disabledSubtitle = "Скрыто",
        requiredFeatureCode = "b2b_logo",
        overlayItemType = "logo"
    ),
    TICKER(
        title = "Бегущая строка",
        enabledSubtitle = "Показывается",
        disabledSubtitle = "Скрыта",
        requiredFeatureCode = "b2b_ticker",
        overlayItemType = "ticker"
    ),
    CLOCK(
        title = "Часы",
        enabledSubtitle = "Показываются",
        disabledSubtitle = "Скрыты",
        requiredFeatureCode = "b2b_clock",
        overlayItemType = "clock"
    ),
    /**
     * Unlike LOGO, TICKER and CLOCK, this constant's feature code and overlay item type do not
     * echo its constant name.
     */
    WEATHER(
        title = "Погода",
        enabledSubtitle = "Показывается",
        disabledSubtitle = "Скрыта",
        requiredFeatureCode = "b2b_informer",
        overlayItemType = "informer"
    );

    /**
     * This is true for every constant except STREAM_4K.
     */
    val isOverlay: Boolean
        get() = overlayItemType != null
}
