/*
 * Statuses whose wireValue becomes the payload status and the timestamp-key prefix.
 */
package com.example.quadroplayer

enum class FullscreenInsertStatus(
    val wireValue: String
) {
    ACCEPTED("accepted"),
    STARTED("started"),
    FINISHED("finished"),
    ERROR("error"),
    INTERRUPTED("interrupted")
}
