/*
 * Lets the shell give focus to a page after side-menu navigation.
 */
package com.example.quadroplayer

/**
 * A shell page that can take focus when the user enters it from the side menu.
 */
interface ShellContent {
    fun requestInitialFocus()
}
