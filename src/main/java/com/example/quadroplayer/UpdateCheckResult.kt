/*
 * Holds the answer to an update check, read from a JSON object. Missing keys fall back to defaults
 * instead of throwing.
 */
package com.example.quadroplayer

import org.json.JSONObject

internal data class UpdateCheckResult(
    val updateAvailable: Boolean,
    val required: Boolean,
    val currentVersionCode: Long,
    val latestVersionCode: Long,
    val releaseId: Long?,
    val versionName: String?,
    val apkUrl: String?,
    val apkSha256: String?,
    val apkSizeBytes: Long,
    val changelog: String?,
    val message: String?
) {
    companion object {
        /**
         * Missing booleans become false and missing numbers 0. A release_id of 0 or below becomes
         * null, and blank or missing strings become null, so callers test for null rather than for
         * empty text.
         */
        fun from(json: JSONObject): UpdateCheckResult {
            return UpdateCheckResult(
                updateAvailable = json.optBoolean("update_available", false),
                required = json.optBoolean("required", false),
                currentVersionCode = json.optLong("current_version_code", 0L),
                latestVersionCode = json.optLong("latest_version_code", 0L),
                releaseId = json.optLong("release_id", -1L).takeIf { it > 0L },
                versionName = json.optString("version_name", "").ifBlank { null },
                apkUrl = json.optString("apk_url", "").ifBlank { null },
                apkSha256 = json.optString("apk_sha256", "").ifBlank { null },
                apkSizeBytes = json.optLong("apk_size_bytes", 0L),
                changelog = json.optString("changelog", "").ifBlank { null },
                message = json.optString("message", "").ifBlank { null }
            )
        }
    }
}
