/*
 * Holds a weather informer's settings: location, layout, colors and which parts are shown, plus
 * helpers for the city label and for switching city.
 */
package com.example.quadroplayer

data class WeatherInformerConfig(
    val city: String?,
    val latitude: Double,
    val longitude: Double,
    val timezone: String,
    val widthDp: Int,
    val renderPosition: String,
    val marginLeftDp: Int,
    val marginRightDp: Int,
    val marginTopDp: Int,
    val marginBottomDp: Int,
    val cornerRadiusDp: Int,
    val background: String,
    val textColor: String,
    val accentColor: String,
    val showCity: Boolean,
    val showConditionIcon: Boolean,
    val showConditionText: Boolean,
    val tempPrefix: String,
    val showWind: Boolean,
    val showUpdatedAt: Boolean,
    val style: String,
    val isEnabled: Boolean
) {
    /**
     * The name is trimmed first, so a null, empty or all-space city gets the fixed prompt label,
     * while "  Kazan " gives "Kazan".
     */
    fun displayCity(): String = city?.trim().takeUnless { it.isNullOrEmpty() } ?: "Выбрать"
    /**
     * Uses the same trimming rule but falls back to a fixed default city name.
     */
    fun cityOrDefault(): String = city?.trim().takeUnless { it.isNullOrEmpty() } ?: "Москва"

    /**
     * Replaces only the location fields, keeping all display settings; a blank timezone becomes
     * "auto".
     */
    fun withCity(option: WeatherCityOption): WeatherInformerConfig =
        copy(
            city = option.name,
            latitude = option.latitude,
            longitude = option.longitude,
            timezone = option.timezone.ifBlank { "auto" }
        )
}
