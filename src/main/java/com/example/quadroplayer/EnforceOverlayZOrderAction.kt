/*
 * Returns a lambda that reruns enforceOverlayZOrder on this activity whenever it is invoked.
 */
package com.example.quadroplayer

internal fun PlayerActivity.enforceOverlayZOrderAction(): () -> Unit {
    return {
        enforceOverlayZOrder()
    }
}
