/*
 * Carries a fullscreen insert command and an accepted-already-sent flag across an Android Intent.
 * The command is stored as its toJson string and read back through
 * FullscreenInsertCommand.fromJson.
 */
package com.example.quadroplayer

import android.content.Intent

object FullscreenInsertIntentExtras {
    private const val EXTRA_COMMAND_JSON = "fullscreen_insert_command_json"
    private const val EXTRA_ACCEPTED_SENT = "fullscreen_insert_accepted_sent"

    fun putInto(
        intent: Intent,
        command: FullscreenInsertCommand,
        acceptedAlreadySent: Boolean,
    ) {
        intent.putExtra(EXTRA_COMMAND_JSON, command.toJson().toString())
        intent.putExtra(EXTRA_ACCEPTED_SENT, acceptedAlreadySent)
    }

    /**
     * A null intent, a missing extra or bad JSON all give null.
     */
    fun commandFrom(intent: Intent?): FullscreenInsertCommand? =
        FullscreenInsertCommand.fromJson(intent?.getStringExtra(EXTRA_COMMAND_JSON))

    /**
     * A null intent or a missing extra reads as false.
     */
    fun acceptedAlreadySent(intent: Intent?): Boolean =
        intent?.getBooleanExtra(EXTRA_ACCEPTED_SENT, false) ?: false
}
