/*
 * Immutable pair of status and plan strings, compared by value as a data class.
 */
package com.example.quadroplayer

data class ActivateResult(val status: String, val plan: String)
