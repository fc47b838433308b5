/*
 * Turns JSON from the overlay endpoints into DTOs. parse reads the config as a list of items, each
 * with an optional asset. parseState reads a string-keyed object of per-item flags. Parsing is
 * lenient: missing arrays or objects become empty, entries that are not objects are skipped, and
 * absent scalars take org.json defaults such as 0 or "", except where the private helpers return
 * null.
 */
package com.example.quadroplayer

import org.json.JSONArray
import org.json.JSONObject

object OverlayConfigParser {
    fun parse(json: JSONObject): OverlayConfigResponse {
        val itemsJson = json.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<OverlayItemDto>()
        for (index in 0 until itemsJson.length()) {
            val item = itemsJson.optJSONObject(index) ?: continue
            val assetJson = item.optJSONObject("asset")
            // asset stays null when the item has no "asset" object.
            val asset = assetJson?.let {
                OverlayAssetDto(
                    id = it.optLong("id"),
                    asset_type = it.optString("asset_type"),
                    public_url = optNullableString(it, "public_url"),
                    mime_type = optNullableString(it, "mime_type"),
                    width = optNullableInt(it, "width"),
                    height = optNullableInt(it, "height"),
                    duration_sec = optNullableInt(it, "duration_sec")
                )
            }
            items.add(
                OverlayItemDto(
                    id = item.optLong("id"),
                    item_type = item.optString("item_type"),
                    title = item.optString("title"),
                    position_preset = optNullableString(item, "position_preset"),
                    settings = item.optJSONObject("settings") ?: JSONObject(),
                    asset = asset
                )
            )
        }

        return OverlayConfigResponse(
            profileId = json.optLong("profile_id"),
            profileTitle = json.optString("profile_title"),
            features = json.optJSONObject("features") ?: JSONObject(),
            items = items
        )
    }

    fun parseState(json: JSONObject): OverlayStateResponse {
        val itemsJson = json.optJSONObject("items") ?: JSONObject()
        // linkedMapOf keeps entries in the order keys() yields them. JSONObject keys are unique,
        // so no entry is overwritten.
        val items = linkedMapOf<String, OverlayStateItemDto>()
        val iterator = itemsJson.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = itemsJson.optJSONObject(key) ?: continue
            items[key] = OverlayStateItemDto(
                exists = value.optBoolean("exists", false),
                enabled = value.optBoolean("enabled", false),
                itemId = optNullableLong(value, "item_id")
            )
        }

        return OverlayStateResponse(
            profileId = json.optLong("profile_id"),
            profileTitle = json.optString("profile_title"),
            items = items
        )
    }

    /**
     * Returns null for an absent key or a JSON null, so "not set" stays distinct from a default.
     * The Int and Long versions below do the same where plain optInt or optLong would give 0. A
     * present but non-numeric value still reads as 0 in those versions.
     */
    private fun optNullableString(json: JSONObject, name: String): String? {
        return if (json.has(name) && !json.isNull(name)) json.optString(name) else null
    }

    private fun optNullableInt(json: JSONObject, name: String): Int? {
        return if (json.has(name) && !json.isNull(name)) json.optInt(name) else null
    }

    private fun optNullableLong(json: JSONObject, name: String): Long? {
        return if (json.has(name) && !json.isNull(name)) json.optLong(name) else null
    }
}
