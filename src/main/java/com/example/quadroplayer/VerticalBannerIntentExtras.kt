/*
 * Stores a vertical banner command in an Intent as a JSON string, along with a flag saying whether
 * acceptance was already sent. Both are read back under the same private keys.
 */
package com.example.quadroplayer

import android.content.Intent

object VerticalBannerIntentExtras {
    private const val EXTRA_COMMAND_JSON = "vertical_banner_command_json"
    private const val EXTRA_ACCEPTED_SENT = "vertical_banner_accepted_sent"

    fun putInto(
        intent: Intent,
        command: VerticalBannerCommand,
        acceptedAlreadySent: Boolean
    ) {
        intent.putExtra(EXTRA_COMMAND_JSON, command.toJson().toString())
        intent.putExtra(EXTRA_ACCEPTED_SENT, acceptedAlreadySent)
    }

    fun commandFrom(intent: Intent?): VerticalBannerCommand? {
        // The command is stored as JSON text and rebuilt by VerticalBannerCommand.fromJson.
        return VerticalBannerCommand.fromJson(intent?.getStringExtra(EXTRA_COMMAND_JSON))
    }

    fun acceptedAlreadySent(intent: Intent?): Boolean {
        // A null intent and a missing extra both read as false.
        return intent?.getBooleanExtra(EXTRA_ACCEPTED_SENT, false) == true
    }
}
