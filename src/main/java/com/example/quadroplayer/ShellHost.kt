/*
 * Callbacks a hosted page uses to switch pages and set menu status.
 */
package com.example.quadroplayer

/**
 * What a shell page may ask of the shell that hosts it (MainShellFragment).
 */
interface ShellHost {
    fun navigateTo(page: ShellPage)

    fun setMenuStatus(text: String)
}
