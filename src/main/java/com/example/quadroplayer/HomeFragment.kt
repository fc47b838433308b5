package com.example.quadroplayer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Top-level flag, shared by every fragment instance in the process.
 */
private val homeLoading = AtomicBoolean(false)
