/*
 * Page identifiers; the shell tags its page fragments by these names.
 */
package com.example.quadroplayer

/**
 * The six pages of the side-menu shell, in menu order.
 */
enum class ShellPage {
    HOME,
    CATALOG,
    FAVORITES,
    SUBSCRIPTIONS,
    PROFILE,
    SETTINGS,
}
