/*
 * Stores the user's 4K streaming switch in private shared preferences and combines it with
 * plan-based availability to decide 4K for each session.
 */
package com.example.quadroplayer

object PlaybackPrefs {
    private const val PREFS_NAME = "quadro_settings"
    const val KEY_STREAM_4K = "pref_stream_4k_enabled"

    fun is4kEnabled(context: android.content.Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            .getBoolean(KEY_STREAM_4K, false)
    }

    fun set4kEnabled(context: android.content.Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_STREAM_4K, enabled)
            .apply()
    }

    /**
     * SubscriptionManager is checked first. Otherwise the plan string is trimmed and lowercased,
     * so " Premium " matches, while null or unknown plans give false.
     */
    fun is4kAvailableForState(state: String?): Boolean {
        if (SubscriptionManager.canUse4k()) return true
        return when (state?.trim()?.lowercase()) {
            "premium", "prem_m", "prem_y", "business", "biz_m" -> true
            else -> false
        }
    }

    fun shouldUse4kForSession(context: android.content.Context, sessionPlan: String?): Boolean {
        return is4kEnabled(context) && is4kAvailableForState(sessionPlan)
    }
}
