/*
 * Two payload-free outcomes of a PIN check: Success or Error.
 */
package com.example.quadroplayer

sealed class AuthResult {
    object Success : AuthResult()
    object Error : AuthResult()
}
