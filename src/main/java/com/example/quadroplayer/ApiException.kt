/*
 * An Exception subclass that carries a message string but no cause.
 */
package com.example.quadroplayer

class ApiException(message: String) : Exception(message)
