/*
 * Converts banner control messages arriving as JSON into VerticalBannerCommand values and
 * serializes them back. Incoming messages go through parse, which accepts only a
 * "playlist_control" message aimed at the vertical banner and, when a device id is given, at this
 * device. It then reads each field from a nested "payload" or "data" object first and falls back
 * to the root. toJson writes the canonical keys, and fromJson reads only those keys back, so the
 * pair round-trips a stored command. The private first* helpers share one rule: try the keys in
 * order and skip absent, null or unusable values.
 */
package com.example.quadroplayer

import org.json.JSONObject

/**
 * One banner instruction. Every field except action and the three flags may be null when the
 * message omitted it or held an unusable value.
 */
data class VerticalBannerCommand(
  val action: VerticalBannerAction,
  val commandId: String?,
  val runId: String?,
  val scheduledAt: String?,
  val validUntil: String?,
  val scheduledAtEpochMs: Long?,
  val validUntilEpochMs: Long?,
  val playlistId: Long?,
  val playlistTitle: String?,
  val itemId: Long?,
  val sourceType: String?,
  val catalogItemId: Long?,
  val playbackUrl: String?,
  val imageUrl: String?,
  val mimeType: String?,
  val title: String?,
  val durationSeconds: Int?,
  val seamlessTransition: Boolean,
  val hideLogo: Boolean,
  val restoreLogoAfterFinish: Boolean,
) {
  /**
   * Only PLAY and SHOW_IMAGE carry media. STOP and CANCEL give null even when a URL was present in
   * the message.
   */
  val mediaUrl: String?
    get() = when (action) {
      VerticalBannerAction.PLAY -> playbackUrl
      VerticalBannerAction.SHOW_IMAGE -> imageUrl
      else -> null
    }

  val isDisplayAction: Boolean
    get() = action == VerticalBannerAction.PLAY || action == VerticalBannerAction.SHOW_IMAGE

  /**
   * Null fields are left out, while the three flags are always written. action is stored by enum
   * name, which is what fromJson expects for valueOf.
   */
  fun toJson(): JSONObject = JSONObject().apply {
    put("action", action.name)
    commandId?.let { put("command_id", it) }
    runId?.let { put("run_id", it) }
    scheduledAt?.let { put("scheduled_at", it) }
    validUntil?.let { put("valid_until", it) }
    scheduledAtEpochMs?.let { put("scheduled_at_epoch_ms", it) }
    validUntilEpochMs?.let { put("valid_until_epoch_ms", it) }
    playlistId?.let { put("playlist_id", it) }
    playlistTitle?.let { put("playlist_title", it) }
    itemId?.let { put("item_id", it) }
    sourceType?.let { put("source_type", it) }
    catalogItemId?.let { put("catalog_item_id", it) }
    playbackUrl?.let { put("playback_url", it) }
    imageUrl?.let { put("image_url", it) }
    mimeType?.let { put("mime_type", it) }
    title?.let { put("title", it) }
    durationSeconds?.let { put("duration_seconds", it) }
    put("seamless_transition", seamlessTransition)
    put("hide_logo", hideLogo)
    put("restore_logo_after_finish", restoreLogoAfterFinish)
  }

  companion object {
    const val MESSAGE_TYPE = "playlist_control"
    private const val TARGET_VERTICAL_BANNER = "vertical_banner"

    /**
     * Returns null as soon as one check fails, in this order: message type, device, target, then
     * action. Any other field may still be null in the result.
     */
    fun parse(json: JSONObject, expectedDeviceId: String? = null): VerticalBannerCommand? {
      // Fields may sit in "payload", in "data", or directly on the root object
      val payload = json.optJSONObject("payload") ?: json.optJSONObject("data") ?: json
      // The type is read only from the root, never from the payload.
      val type = json.optString("type", "")
      if (normalize(type) != MESSAGE_TYPE) return null

      if (!matchesDevice(json, payload, expectedDeviceId)) return null

      // A missing target becomes "", so a message with no target is rejected.
      val target = firstString(payload, "target", "scope") ?: firstString(json, "target", "scope") ?: ""
      if (normalize(target) != TARGET_VERTICAL_BANNER) return null

      // Because normalize runs first, " Vertical-Banner.Play " matches "vertical_banner_play".
      val rawAction = firstString(payload, "action", "command") ?: firstString(json, "action", "command") ?: return null
      val action = when (normalize(rawAction)) {
        "vertical_banner_play" -> VerticalBannerAction.PLAY
        "vertical_banner_stop" -> VerticalBannerAction.STOP
        "vertical_banner_cancel" -> VerticalBannerAction.CANCEL
        "vertical_banner_show_image" -> VerticalBannerAction.SHOW_IMAGE
        else -> return null
      }

      return VerticalBannerCommand(
        action = action,
        commandId = firstString(json, "command_id", "request_id", "event_id")
          ?: firstString(payload, "command_id", "request_id", "event_id"),
        runId = firstString(payload, "run_id") ?: firstString(json, "run_id"),
        scheduledAt = firstString(payload, "scheduled_at") ?: firstString(json, "scheduled_at"),
        validUntil = firstString(payload, "valid_until") ?: firstString(json, "valid_until"),
        scheduledAtEpochMs = firstLong(payload, "scheduled_at_epoch_ms") ?: firstLong(json, "scheduled_at_epoch_ms"),
        validUntilEpochMs = firstLong(payload, "valid_until_epoch_ms") ?: firstLong(json, "valid_until_epoch_ms"),
        playlistId = firstLong(payload, "playlist_id") ?: firstLong(json, "playlist_id"),
        playlistTitle = firstString(payload, "playlist_title") ?: firstString(json, "playlist_title"),
        itemId = firstLong(payload, "item_id") ?: firstLong(json, "item_id"),
        sourceType = firstString(payload, "source_type") ?: firstString(json, "source_type"),
        catalogItemId = firstLong(payload, "catalog_item_id") ?: firstLong(json, "catalog_item_id"),
        playbackUrl = firstString(payload, "playback_url", "video_url") ?: firstString(json, "playback_url", "video_url"),
        imageUrl = firstString(payload, "image_url") ?: firstString(json, "image_url"),
        mimeType = firstString(payload, "mime_type") ?: firstString(json, "mime_type"),
        title = firstString(payload, "title", "name") ?: firstString(json, "title", "name"),
        durationSeconds = firstInt(payload, "duration_seconds", "duration_sec") ?: firstInt(json, "duration_seconds", "duration_sec"),
        seamlessTransition = firstBoolean(payload, "seamless_transition") ?: firstBoolean(json, "seamless_transition") ?: false,
        hideLogo = firstBoolean(payload, "hide_logo") ?: firstBoolean(json, "hide_logo") ?: true,
        restoreLogoAfterFinish = firstBoolean(payload, "restore_logo_after_finish") ?: firstBoolean(json, "restore_logo_after_finish") ?: true,
      )
    }

    /**
     * Reads only the keys toJson writes, without alternate names or type, target and device
     * checks. valueOf is case-sensitive, so "play" fails and the whole result is null.
     */
    fun fromJson(json: JSONObject): VerticalBannerCommand? {
      val action = runCatching { VerticalBannerAction.valueOf(json.optString("action")) }.getOrNull() ?: return null
      return VerticalBannerCommand(
        action = action,
        commandId = firstString(json, "command_id"),
        runId = firstString(json, "run_id"),
        scheduledAt = firstString(json, "scheduled_at"),
        validUntil = firstString(json, "valid_until"),
        scheduledAtEpochMs = firstLong(json, "scheduled_at_epoch_ms"),
        validUntilEpochMs = firstLong(json, "valid_until_epoch_ms"),
        playlistId = firstLong(json, "playlist_id"),
        playlistTitle = firstString(json, "playlist_title"),
        itemId = firstLong(json, "item_id"),
        sourceType = firstString(json, "source_type"),
        catalogItemId = firstLong(json, "catalog_item_id"),
        playbackUrl = firstString(json, "playback_url"),
        imageUrl = firstString(json, "image_url"),
        mimeType = firstString(json, "mime_type"),
        title = firstString(json, "title"),
        durationSeconds = firstInt(json, "duration_seconds"),
        seamlessTransition = firstBoolean(json, "seamless_transition") ?: false,
        hideLogo = firstBoolean(json, "hide_logo") ?: true,
        restoreLogoAfterFinish = firstBoolean(json, "restore_logo_after_finish") ?: true,
      )
    }

    /**
     * Blank input, malformed JSON and an unknown action all give null instead of throwing.
     */
    fun fromJson(raw: String?): VerticalBannerCommand? =
      raw?.takeIf { it.isNotBlank() }?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }

    /**
     * A message passes when no expected id is given or when the message names no device. Otherwise
     * the trimmed message id must equal expectedDeviceId exactly, and expectedDeviceId itself is
     * not trimmed.
     */
    private fun matchesDevice(root: JSONObject, payload: JSONObject, expectedDeviceId: String?): Boolean {
      if (expectedDeviceId.isNullOrBlank()) return true
      val deviceId = firstString(payload, "device_id", "target_device_id")
        ?: firstString(root, "device_id", "target_device_id")
        ?: return true
      return deviceId == expectedDeviceId
    }

    /**
     * Any non-null value is turned into text, so the number 42 yields "42". Empty text or the
     * literal "null" (any case) is skipped, and the next key is tried.
     */
    private fun firstString(json: JSONObject, vararg keys: String): String? {
      for (key in keys) {
        if (json.has(key) && !json.isNull(key)) {
          val value = json.opt(key)?.toString()?.trim()
          if (!value.isNullOrEmpty() && !value.equals("null", ignoreCase = true)) return value
        }
      }
      return null
    }

    /**
     * Zero and negative values count as absent. A double 3.9 becomes 3, the string " 12 " becomes
     * 12, and "3.5" fails to parse, so the next key is tried.
     */
    private fun firstLong(json: JSONObject, vararg keys: String): Long? {
      for (key in keys) {
        if (!json.has(key) || json.isNull(key)) continue
        val raw = json.opt(key)
        val value = when (raw) {
          is Number -> raw.toLong()
          is String -> raw.trim().toLongOrNull()
          else -> null
        }
        if (value != null && value > 0L) return value
      }
      return null
    }

    /**
     * Same rules as firstLong but for Int: only positive values are returned, so a duration of 0
     * reads as null.
     */
    private fun firstInt(json: JSONObject, vararg keys: String): Int? {
      for (key in keys) {
        if (!json.has(key) || json.isNull(key)) continue
        val raw = json.opt(key)
        val value = when (raw) {
          is Number -> raw.toInt()
          is String -> raw.trim().toIntOrNull()
          else -> null
        }
        if (value != null && value > 0) return value
      }
      return null
    }

    /**
     * A number is true when nonzero. Strings go through normalize, so "Yes" or " ON " is accepted.
     * An unrecognised string such as "maybe" falls through to the next key instead of ending the
     * search.
     */
    private fun firstBoolean(json: JSONObject, vararg keys: String): Boolean? {
      for (key in keys) {
        if (!json.has(key) || json.isNull(key)) continue
        val raw = json.opt(key)
        when (raw) {
          is Boolean -> return raw
          is Number -> return raw.toInt() != 0
          is String -> when (normalize(raw)) {
            "true", "1", "yes", "on", "enabled" -> return true
            "false", "0", "no", "off", "disabled" -> return false
          }
        }
      }
      return null
    }

    /**
     * Lets type, target, action and flag strings match regardless of case, surrounding spaces,
     * hyphens or dots. For example "Playlist-Control" becomes "playlist_control".
     */
    private fun normalize(value: String): String =
      value.trim().lowercase().replace('-', '_').replace('.', '_')
  }
}
