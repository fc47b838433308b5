/*
 * Each test feeds literal JSON, numbers or strings to one parser, builder, store or
 * SubscriptionManager and checks the normalized result. Robolectric supplies the application
 * context that the stores need.
 */
package com.example.quadroplayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the screens rest on: parsing of backend answers, URLs, stored settings, plan state. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {

    @Test
    fun overlayConfigAndStateParseWithDefaults() {
        val config = OverlayConfigParser.parse(
            JSONObject("""{"profile_id":7,"profile_title":"Эфир","features":{"b2b_logo":true},"items":[
                {"id":3,"item_type":"logo","title":"L","position_preset":null,"settings":{"opacity":0.5},"asset":{"id":9,"asset_type":"image","public_url":"http://127.0.0.1/l.png","width":32}},
                "skip", {"id":4,"item_type":"ticker"}]}""")
        )
        // Entries that are not objects, such as the string, are dropped, so three entries yield
        // two items. Null or missing fields read as null, and a missing settings object becomes an
        // empty one.
        assertEquals(7L to "Эфир", config.profileId to config.profileTitle)
        assertEquals(2, config.items.size)
        assertNull(config.items[0].position_preset)
        assertEquals("http://127.0.0.1/l.png", config.items[0].asset!!.public_url)
        assertNull(config.items[0].asset!!.height)
        assertEquals(0, config.items[1].settings.length())
        // In the state map, values that are not objects are dropped; a missing enabled reads as
        // false and a missing item_id as null.
        val state = OverlayConfigParser.parseState(JSONObject("""{"items":{"logo":{"exists":true,"enabled":true,"item_id":3},"clock":{"exists":false},"bad":1}}"""))
        assertEquals(OverlayStateItemDto(true, true, 3L), state.items["logo"])
        assertEquals(OverlayStateItemDto(false, false, null), state.items["clock"])
        assertFalse("bad" in state.items)
    }

    @Test
    fun updateCheckTurnsBlanksAndBadIdsIntoNull() {
        // A release_id of 0 and a blank version_name both read as absent, and required defaults to
        // false in an empty object.
        val result = UpdateCheckResult.from(JSONObject("""{"update_available":true,"release_id":0,"version_name":" ","apk_size_bytes":10}"""))
        assertTrue(result.updateAvailable)
        assertNull(result.releaseId)
        assertNull(result.versionName)
        assertEquals(10L, result.apkSizeBytes)
        assertFalse(UpdateCheckResult.from(JSONObject()).required)
    }

    @Test
    fun autoStartSettingsKeepMissingKeysAndClampTheTimeout() {
        val context = RuntimeEnvironment.getApplication()
        // The defaults are enabled with 600 seconds. Each message changes only the keys it carries
        // and keeps the rest from the stored settings.
        assertEquals(AutoStartLiveSettings(true, 600), AutoStartLiveSettingsStore.load(context))
        assertEquals(AutoStartLiveSettings(false, 600), AutoStartLiveSettingsStore.updateFromMessage(context, JSONObject("""{"auto_start_live_enabled":false}""")))
        // The timeout is clamped, 30 to 60 and 100000 to 86 400, and the result is stored, as the
        // last load shows.
        assertEquals(AutoStartLiveSettings(false, 60), AutoStartLiveSettingsStore.updateFromMessage(context, JSONObject("""{"auto_start_live_timeout_seconds":30}""")))
        assertEquals(86_400, AutoStartLiveSettingsStore.updateFromMessage(context, JSONObject("""{"auto_start_live_timeout_seconds":100000}""")).timeoutSeconds)
        assertEquals(AutoStartLiveSettings(false, 86_400), AutoStartLiveSettingsStore.load(context))
    }

    @Test
    fun tickerPlanCoversTheWholeWidthWithAMinimumDuration() {
        // Worked case: the content span is 500+10+10=520, the start is at the width 1000 and the
        // end at -520. Travelling 1 520 at 100 per second takes 15 200 ms.
        assertEquals(TickerAnimationSpec(520f, 1000f, -520f, 15_200L), TickerAnimationPlanner.plan(1000f, 500f, 10, 10, 100f))
        // At 300 per second, 1 500 would take 5 000 ms, which is raised to the 6 000 ms minimum. A
        // zero speed still gives a finite 37 500 ms, and a zero width gives no plan.
        assertEquals(6_000L, TickerAnimationPlanner.plan(1000f, 500f, 0, 0, 300f)!!.durationMs)
        assertEquals(37_500L, TickerAnimationPlanner.plan(1000f, 500f, 0, 0, 0f)!!.durationMs)
        assertNull(TickerAnimationPlanner.plan(0f, 500f, 0, 0, 100f))
    }

    @Test
    fun bannerTextTemplatesFallBackToBody() {
        // Wire names match after trimming and case folding; any other spelling, or null, falls
        // back to BODY.
        assertEquals(HorizontalBannerTextTemplate.HEADLINE, HorizontalBannerTextTemplate.fromWire(" Headline "))
        assertEquals(HorizontalBannerTextTemplate.SUBTITLE, HorizontalBannerTextTemplate.fromWire("SUBTITLE"))
        assertEquals(HorizontalBannerTextTemplate.BODY, HorizontalBannerTextTemplate.fromWire("head-line"))
        assertEquals(HorizontalBannerTextTemplate.BODY, HorizontalBannerTextTemplate.fromWire(null))
    }

    @Test
    fun endpointsAndLiveUrls() {
        // The scheme maps https to wss and http to ws. The device id is form-encoded, so a space
        // becomes a plus, and auth_version=1 is appended.
        assertEquals("wss://api.tvservice.example/ws/device-control?device_id=tv-a+b&auth_version=1", PlaylistControlEndpoints.deviceControlWebSocket("https://api.tvservice.example", "tv-a b"))
        assertEquals("ws://127.0.0.1:8080/ws/device-control?device_id=tv-1&auth_version=1", DeviceControlUrlBuilder.buildWebSocketUrl("http://127.0.0.1:8080", "tv-1"))
        assertEquals("http://h/catalog/favorites?device_id=tv-1&limit=5", PlaylistControlEndpoints.favorites("http://h", "tv-1", 5))
        assertEquals("http://h/catalog/favorites/toggle?device_id=tv-1&item_id=7", PlaylistControlEndpoints.favoriteToggle("http://h", "tv-1", 7))
        assertEquals("http://h/catalog/items/7/play?device_id=tv-1", PlaylistControlEndpoints.itemPlayback("http://h", 7, "tv-1"))
        // With use4k the second, HEVC URL is used, otherwise the first; the token goes on as a
        // query parameter.
        assertEquals("https://m/hevc.m3u8?token=abc", LiveStreamUrlBuilder.build("https://m/avc.m3u8", "https://m/hevc.m3u8", "abc", use4k = true))
        assertEquals("https://m/avc.m3u8?token=abc", LiveStreamUrlBuilder.build("https://m/avc.m3u8", "https://m/hevc.m3u8", "abc", use4k = false))
    }

    @Test
    fun subscriptionStateFromHome() {
        // The plan code is trimmed, and the literal title "null" falls back to the plan's own
        // title. The expiry string becomes epoch milliseconds with its .123 fraction dropped.
        SubscriptionManager.updateFromHome("lite_m", " lite_m ", setOf("vod"), "null", "2030-01-02T03:04:05.123Z", 3)
        assertEquals(SubscriptionState.LITE, SubscriptionManager.state)
        assertTrue(SubscriptionManager.isActive && SubscriptionManager.canUseVod() && !SubscriptionManager.canUseFavorites())
        assertEquals("lite_m", SubscriptionManager.currentPlanCode)
        assertEquals("Комфорт", SubscriptionManager.planTitle())
        assertEquals(1893553445000L, SubscriptionManager.expiresAt)

        // The singleton keeps its state between calls. A null device count keeps the earlier 3,
        // while the feature set is replaced, so VOD is gone.
        SubscriptionManager.updateFromHome("active", "prem_m", setOf("uhd_4k"), "Комфорт+ Семья", null, null)
        assertEquals(SubscriptionState.PREMIUM, SubscriptionManager.state)
        assertEquals("Комфорт+ Семья", SubscriptionManager.planTitle())
        assertEquals(3, SubscriptionManager.maxDevices)
        assertFalse(SubscriptionManager.canUseVod())

        // A blank status gives EXPIRED, whose title ignores the one passed in. An unparsable
        // expiry becomes 0, and a device count of 0 becomes 1.
        SubscriptionManager.updateFromHome(" ", null, emptySet(), "Комфорт+", "bad", 0)
        assertEquals(SubscriptionState.EXPIRED, SubscriptionManager.state)
        assertEquals("Подписка не активна", SubscriptionManager.planTitle())
        assertEquals(0L, SubscriptionManager.expiresAt)
        assertEquals(1, SubscriptionManager.maxDevices)
        SubscriptionManager.updateFromHome("device_limit_reached", null, emptySet())
        assertTrue(SubscriptionManager.isDeviceLimitReached && !SubscriptionManager.isActive)
    }
}
