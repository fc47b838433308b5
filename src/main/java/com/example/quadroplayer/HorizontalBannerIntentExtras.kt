/*
 * Carries a HorizontalBannerCommand through an Intent as its JSON string, together with a flag
 * recording whether the accepted status was already sent.
 */
package com.example.quadroplayer

import android.content.Intent

object HorizontalBannerIntentExtras {
    private const val EXTRA_COMMAND_JSON = "horizontal_banner_command_json"
    private const val EXTRA_ACCEPTED_SENT = "horizontal_banner_accepted_sent"

    fun putInto(
        intent: Intent,
        command: HorizontalBannerCommand,
        acceptedAlreadySent: Boolean
    ) {
        intent.putExtra(EXTRA_COMMAND_JSON, command.toJson().toString())
        intent.putExtra(EXTRA_ACCEPTED_SENT, acceptedAlreadySent)
    }

    /**
     * A null intent or missing extra hands null to fromJson.
     */
    fun commandFrom(intent: Intent?): HorizontalBannerCommand? {
        return HorizontalBannerCommand.fromJson(
            intent?.getStringExtra(EXTRA_COMMAND_JSON)
        )
    }

    /**
     * Returns false when the intent is null or the extra is absent.
     */
    fun acceptedAlreadySent(intent: Intent?): Boolean {
        return intent?.getBooleanExtra(EXTRA_ACCEPTED_SENT, false) ?: false
    }
}
