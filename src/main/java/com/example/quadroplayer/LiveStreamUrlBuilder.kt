/*
 * Picks the HEVC URL for 4K, else AVC, then appends the token unencoded as the query.
 */
package com.example.quadroplayer

object LiveStreamUrlBuilder {

    fun build(
        avcUrl: String,
        hevcUrl: String,
        token: String,
        use4k: Boolean
    ): String {
        val base = if (use4k) hevcUrl else avcUrl
        return "$base?token=$token"
    }
}
