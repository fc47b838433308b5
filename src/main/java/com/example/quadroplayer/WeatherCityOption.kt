/*
 * Describes one selectable weather city, with its coordinates, timezone and display label.
 */
package com.example.quadroplayer

data class WeatherCityOption(
    val id: String,
    val name: String,
    val region: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val timezone: String,
    val label: String,
)
