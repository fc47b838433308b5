// Stand-in for the app's backend, which cannot be had here. It serves every request the app sends
// (shared BACKEND.md) on 127.0.0.1 from state it keeps in memory, seeded from the files in seed/.
// Sign-in, billing, the companion app and the device-control server are plain stand-ins: an SMS code
// is printed instead of sent, a QR session is approved or expired by a call, billing answers unpaid
// until a test's own call sets a plan, and device-control commands are sent by a call while the
// app's messages are recorded for the caller to read. Compiled for tests and the start command only.
package standin

import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class QuadroStandIn : Closeable {

    data class Recorded(val method: String, val path: String, val query: Map<String, String>, val body: String, val headers: Headers)

    private class Plan(val code: String, val title: String, val features: List<String>)
    private class QrSession(val id: String, val deviceId: String, val pairCode: String, var status: String)
    private class OverlayItem(val id: Long, val type: String, var enabled: Boolean, val settings: JSONObject, val asset: JSONObject?)
    private class Release(val id: Long, val versionCode: Long, val versionName: String, val bytes: ByteArray, val sha256: String, val required: Boolean)

    private val server = MockWebServer()
    private val plansSeed = seed("plans.json")
    private val catalogSeed = seed("catalog.json")
    private val citiesSeed = seed("cities.json")
    private val account = plansSeed.getJSONObject("account")

    /** Every HTTP request the app made, oldest first. */
    val requests = CopyOnWriteArrayList<Recorded>()

    /** Every message the app sent on its device-control sockets, oldest first. */
    val socketMessages = CopyOnWriteArrayList<JSONObject>()

    /** Every update event the app reported. */
    val updateEvents = CopyOnWriteArrayList<JSONObject>()

    private val failures = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private val sockets = CopyOnWriteArrayList<Pair<String, WebSocket>>()
    private val authorizedDevices = linkedMapOf<String, String>()
    private val deviceInfo = mutableMapOf<String, JSONObject>()
    private val heartbeats = mutableMapOf<String, JSONObject>()
    private val smsCodes = mutableMapOf<String, String>()
    private val qrSessions = linkedMapOf<String, QrSession>()
    private val favorites = mutableSetOf<Long>()
    private val progress = mutableMapOf<Long, Pair<Int, Int>>()
    private val overlayItems = linkedMapOf<String, OverlayItem>()
    private val activationCodes = mutableMapOf<String, String>()
    private val releases = mutableListOf<Release>()
    private var plan: Plan? = null
    private var planDeviceCount = 1
    private var planExpiresAtMs = 0L
    private var nextId = 1000L
    private var epgBaseSec: Long? = null

    init {
        val seeded = catalogSeed.getJSONArray("favorites")
        for (i in 0 until seeded.length()) favorites.add(seeded.getLong(i))
        overlayItems["logo"] = OverlayItem(nextId++, "logo", true, JSONObject().put("opacity", 0.9), null)
        overlayItems["ticker"] = OverlayItem(nextId++, "ticker", true, JSONObject().put("text", "Смотрите прямой эфир каждый день").put("speed_px_per_sec", 120), null)
        val moscow = city("Москва")!!
        overlayItems["informer"] = OverlayItem(nextId++, "informer", false, weatherSettings(moscow), null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The app's API base for this stand-in, http://127.0.0.1:port. */
    val baseUrl: String = server.url("/").toString().removeSuffix("/")

    override fun close() {
        sockets.forEach { it.second.close(1001, "stand-in closed") }
        server.shutdown()
    }

    // ---------- Calls a test or run makes on the stand-in ----------

    /** Billing's part: the account now holds [code] for [deviceCount] devices until [daysLeft] days from now. */
    @Synchronized
    fun setPlan(code: String, deviceCount: Int = 1, daysLeft: Int = 30) {
        plan = findPlan(code) ?: error("no plan $code")
        planDeviceCount = deviceCount
        planExpiresAtMs = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysLeft.toLong())
    }

    /** Moves the schedule so that the programme on air now ends [seconds] from now. */
    @Synchronized
    fun endCurrentProgramIn(seconds: Long) {
        val rows = catalogSeed.getJSONArray("epg")
        val current = (0 until rows.length()).map(rows::getJSONObject)
            .first { it.getLong("offset_min") <= 0 && it.getLong("offset_min") + it.getLong("length_min") > 0 }
        epgBaseSec = System.currentTimeMillis() / 1000 + seconds - (current.getLong("offset_min") + current.getLong("length_min")) * 60
    }

    /** The next request to [path] or below it fails with [code], as a backend in trouble would answer. */
    fun failNextRequest(path: String, code: Int = 503) {
        failures[path] = code
    }

    @Synchronized
    fun clearPlan() {
        plan = null
    }

    /** Signs [deviceId] in to the account, as a finished sign-in would. */
    @Synchronized
    fun authorizeDevice(deviceId: String, displayName: String = "Телевизор") {
        authorizedDevices[deviceId] = displayName
    }

    @Synchronized
    fun isAuthorized(deviceId: String): Boolean = deviceId in authorizedDevices

    @Synchronized
    fun authorizedDeviceIds(): List<String> = authorizedDevices.keys.toList()

    /** The code the last SMS to [login] (digits only) carried. */
    @Synchronized
    fun lastSmsCode(login: String): String? = smsCodes[login.filter(Char::isDigit)]

    /** The companion app's part: approves the newest QR session, or reports the device limit when the account is full. */
    @Synchronized
    fun approveQrSession(): String {
        val session = qrSessions.values.last()
        session.status = if (deviceLimitReachedFor(session.deviceId)) "limit_reached" else "approved"
        if (session.status == "approved") authorizedDevices[session.deviceId] = "Телевизор"
        return session.status
    }

    @Synchronized
    fun expireQrSession() {
        qrSessions.values.last().status = "expired"
    }

    @Synchronized
    fun qrSessionCount(): Int = qrSessions.size

    @Synchronized
    fun issueActivationCode(planCode: String): String {
        val code = (100000..999999).random().toString()
        activationCodes[code] = planCode
        return code
    }

    @Synchronized
    fun favoriteIds(): Set<Long> = favorites.toSet()

    @Synchronized
    fun savedProgress(itemId: Long): Pair<Int, Int>? = progress[itemId]

    @Synchronized
    fun overlayEnabled(type: String): Boolean = overlayItems[type]?.enabled == true

    @Synchronized
    fun overlaySettings(type: String): JSONObject? = overlayItems[type]?.settings

    /**
     * Publishes a release whose APK is [bytes]. [advertisedSha256] lets a test announce a checksum
     * that does not match the bytes.
     */
    @Synchronized
    fun publishRelease(versionCode: Long, versionName: String, bytes: ByteArray, required: Boolean = false, advertisedSha256: String? = null): Long {
        val id = nextId++
        releases.add(Release(id, versionCode, versionName, bytes, advertisedSha256 ?: sha256(bytes), required))
        return id
    }

    /** Sends [message] on every open device-control socket of [deviceId] (all devices when null). */
    fun sendToDevice(message: JSONObject, deviceId: String? = null): Int {
        val targets = sockets.filter { deviceId == null || it.first == deviceId }
        targets.forEach { it.second.send(message.toString()) }
        return targets.size
    }

    fun openSocketCount(deviceId: String? = null): Int = sockets.count { deviceId == null || it.first == deviceId }

    /**
     * Drops every open device-control connection without a goodbye, as a restarting server would:
     * the connection's socket is closed under the WebSocket.
     */
    fun dropSockets() {
        val open = sockets.toList()
        sockets.clear()
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
        open.forEach { (streams.get(it.second) as RealWebSocket.Streams).source.close() }
    }

    fun requests(path: String): List<Recorded> = requests.filter { it.path == path }

    fun socketMessages(type: String): List<JSONObject> = socketMessages.filter { it.optString("type") == type }

    // ---------- HTTP ----------

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        val body = request.body.readUtf8()
        requests.add(Recorded(request.method.orEmpty(), path, query, body, request.headers))
        failures.keys.firstOrNull { path.startsWith(it) }?.let { return error(failures.remove(it)!!, "stand-in failure") }
        val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val deviceId = query["device_id"] ?: json.optString("device_id")
        return synchronized(this) {
            when {
                path == "/ws/device-control" -> upgrade(deviceId)
                path == "/home" -> ok(home(deviceId))
                path == "/device/info" -> { deviceInfo[deviceId] = json; ok(JSONObject().put("ok", true)) }
                path == "/auth/send-code" -> sendCode(json)
                path == "/auth/verify" -> verify(json)
                path == "/tv-auth/session/create" -> createQrSession(deviceId)
                path == "/tv-auth/session/status" -> qrStatus(query["session_id"].orEmpty())
                path == "/auth/logout" -> { authorizedDevices.remove(deviceId); ok(JSONObject().put("ok", true)) }
                path == "/auth/devices" -> devices(deviceId)
                path == "/auth/devices/detach" -> detach(json)
                path == "/billing/plans" -> ok(JSONObject().put("plans", plansJson()))
                path == "/billing/create-payment" -> createPayment(query)
                path == "/billing/subscription/change-device" -> changeDevice(query)
                path == "/client/overlay-config" -> ok(overlayConfig())
                path == "/client/overlay/state" -> ok(overlayState())
                path == "/client/overlay/items" -> toggleOverlay(json, null)
                path.startsWith("/client/overlay/items/") -> toggleOverlay(json, path.substringAfterLast('/').toLongOrNull())
                path == "/client/overlay/weather/cities" -> cities(query)
                path == "/client/overlay/informer/weather/set" -> setWeather(json)
                path == "/catalog/items" -> ok(JSONObject().put("items", catalogItems(all = true, limit = query["limit"]?.toIntOrNull())))
                path == "/catalog/favorites" -> ok(JSONObject().put("items", catalogItems(all = false, limit = query["limit"]?.toIntOrNull())))
                path == "/catalog/favorites/toggle" -> toggleFavorite(query["item_id"]?.toLongOrNull())
                path.startsWith("/catalog/items/") && path.endsWith("/play") -> play(path.split('/')[3].toLongOrNull())
                path == "/catalog/progress/save" -> saveProgress(json)
                path == "/playback/token" -> playbackToken()
                path == "/tv/activate" -> activate(query["code"].orEmpty())
                path == "/client/app/heartbeat" -> { heartbeats[deviceId] = json; ok(JSONObject().put("ok", true)) }
                path == "/client/app/update-check" -> updateCheck(deviceId)
                path.startsWith("/client/app/releases/") -> releaseBytes(path)
                path == "/client/app/update-event" -> { updateEvents.add(json); ok(JSONObject().put("ok", true)) }
                path.startsWith("/posters/") -> poster(path.substringAfterLast('/'))
                path.startsWith("/media/") && path.endsWith(".wav") -> silentWav()
                else -> error(404, "not_found")
            }
        }
    }

    private fun home(deviceId: String): JSONObject {
        val signedIn = deviceId in authorizedDevices
        val activePlan = activePlan()?.takeIf { signedIn }
        val now = System.currentTimeMillis() / 1000
        val base = epgBaseSec ?: now
        val epg = JSONArray()
        var current: JSONObject? = null
        val rows = catalogSeed.getJSONArray("epg")
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val start = base + row.getLong("offset_min") * 60
            val end = start + row.getLong("length_min") * 60
            val program = JSONObject().put("title", row.getString("title")).put("start_ts", start).put("end_ts", end)
            epg.put(program)
            if (now in start until end) current = program
        }
        return JSONObject()
            .put("state", homeState(deviceId, activePlan))
            .putOpt("current_plan_code", activePlan?.code)
            .putOpt("current_plan_title", activePlan?.title)
            .putOpt("expires_at", activePlan?.let { iso(planExpiresAtMs) })
            .put("account_authorized", signedIn)
            .putOpt("full_name", account.getString("full_name").takeIf { signedIn })
            .putOpt("phone", account.getString("phone").takeIf { signedIn })
            .putOpt("email", account.getString("email").takeIf { signedIn })
            .put("features", JSONArray(activePlan?.features.orEmpty().map { JSONObject().put("code", it).put("enabled", true) }))
            .put("max_devices", maxDevices())
            .putOpt("current_program", current)
            .put("epg", epg)
    }

    /** A signed-in device past the plan's device count (devices count in sign-in order) is over the limit. */
    private fun homeState(deviceId: String, activePlan: Plan?): String = when {
        deviceId in authorizedDevices && authorizedDevices.keys.indexOf(deviceId) >= maxDevices() -> "device_limit_reached"
        activePlan == null -> "expired"
        activePlan.code == "trial" -> "trial"
        else -> "active"
    }

    private fun sendCode(json: JSONObject): MockResponse {
        val login = json.optString("login").filter(Char::isDigit)
        if (login.length != 11) return error(400, "invalid login")
        val code = (1000..9999).random().toString()
        smsCodes[login] = code
        println("[stand-in] SMS to +$login: code $code")
        return ok(JSONObject().put("sent", true))
    }

    private fun verify(json: JSONObject): MockResponse {
        val login = json.optString("login").filter(Char::isDigit)
        val deviceId = json.optString("device_id")
        if (smsCodes[login] == null || smsCodes[login] != json.optString("code")) return error(400, "invalid code")
        if (deviceLimitReachedFor(deviceId)) return deviceLimitError()
        smsCodes.remove(login)
        authorizedDevices[deviceId] = "Телевизор"
        return ok(JSONObject().put("authorized", true))
    }

    private fun createQrSession(deviceId: String): MockResponse {
        val session = QrSession(UUID.randomUUID().toString(), deviceId, (100000..999999).random().toString(), "pending")
        qrSessions[session.id] = session
        return ok(
            JSONObject()
                .put("session_id", session.id)
                .put("pair_code", session.pairCode)
                .put("qr_url", "https://account.tvservice.example/tv-login?code=${session.pairCode}")
                .put("poll_interval_sec", 2)
        )
    }

    private fun qrStatus(sessionId: String): MockResponse {
        val session = qrSessions[sessionId] ?: return error(404, "session_not_found")
        return ok(
            JSONObject()
                .put("status", session.status)
                .put("authorized", session.status == "approved")
                .put("max_devices", maxDevices())
        )
    }

    private fun devices(deviceId: String): MockResponse {
        if (deviceId !in authorizedDevices) return error(401, "not_authorized")
        val items = JSONArray()
        authorizedDevices.forEach { (id, name) ->
            items.put(
                JSONObject()
                    .put("device_id", id)
                    .put("display_name", deviceInfo[id]?.optString("device_name")?.ifBlank { null } ?: name)
                    .put("is_current", id == deviceId)
                    .put("can_detach", id != deviceId)
            )
        }
        return ok(JSONObject().put("items", items))
    }

    private fun detach(json: JSONObject): MockResponse {
        val current = json.optString("current_device_id")
        val target = json.optString("target_device_id")
        if (current !in authorizedDevices) return error(401, "not_authorized")
        if (target == current) return error(400, "cannot_detach_current")
        if (authorizedDevices.remove(target) == null) return error(404, "device_not_found")
        return ok(JSONObject().put("ok", true))
    }

    private fun plansJson(): JSONArray {
        val plans = plansSeed.getJSONArray("plans")
        val result = JSONArray()
        for (i in 0 until plans.length()) {
            val seedPlan = plans.getJSONObject(i)
            val rub = seedPlan.getLong("amount_kop") / 100
            val yearly = seedPlan.getString("code").endsWith("_y")
            result.put(
                JSONObject(seedPlan.toString())
                    .put("price_short", if (yearly) "$rub ₽/год" else "$rub ₽/мес")
                    .put("price_full", if (yearly) "$rub ₽ в год" else "$rub ₽ в месяц")
                    .apply { remove("features") }
            )
        }
        return result
    }

    private fun createPayment(query: Map<String, String>): MockResponse {
        if (query["device_id"] !in authorizedDevices) return error(401, "Требуется вход в аккаунт")
        val seedPlan = seedPlan(query["plan_code"].orEmpty()) ?: return error(404, "Тариф не найден")
        val count = query["device_count"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val orderId = nextId++
        val total = seedPlan.getLong("amount_kop") / 100 * count
        return ok(
            JSONObject()
                .put("OrderId", orderId)
                .put("PaymentURL", "https://pay.tvservice.example/orders/$orderId")
                .put(
                    "Plan",
                    JSONObject()
                        .put("title", seedPlan.getString("title"))
                        .put("price_full", "$total ₽")
                        .put("description", seedPlan.getString("description"))
                )
        )
    }

    /**
     * More devices or a dearer plan apply now and shorten the paid period in proportion; fewer
     * devices or a cheaper plan wait for the end of the period.
     */
    private fun changeDevice(query: Map<String, String>): MockResponse {
        val current = activePlan()?.takeIf { it.code != "trial" && query["device_id"] in authorizedDevices }
            ?: return error(409, JSONObject().put("message", "Нет активной платной подписки"))
        val target = seedPlan(query["plan_code"].orEmpty()) ?: return error(404, "Тариф не найден")
        val count = query["device_count"]?.toIntOrNull()?.coerceAtLeast(1) ?: return error(400, "device_count required")
        val oldCost = seedPlan(current.code)!!.getLong("amount_kop") * planDeviceCount
        val newCost = target.getLong("amount_kop") * count
        return if (newCost >= oldCost) {
            val remainingMs = (planExpiresAtMs - System.currentTimeMillis()).coerceAtLeast(0)
            planExpiresAtMs = System.currentTimeMillis() + remainingMs * oldCost / newCost
            plan = findPlan(target.getString("code"))
            planDeviceCount = count
            ok(JSONObject().put("mode", "applied_now").put("new_expires_at", iso(planExpiresAtMs)))
        } else {
            ok(JSONObject().put("mode", "scheduled").put("change_at", iso(planExpiresAtMs)))
        }
    }

    private fun overlayConfig(): JSONObject {
        val items = JSONArray()
        overlayItems.values.filter { hasFeature(featureFor(it.type)) }.forEach { item ->
            val json = JSONObject()
                .put("id", item.id)
                .put("item_type", item.type)
                .put("title", item.type)
                .put("position_preset", if (item.type == "logo") "top_right" else "bottom_left")
                .put("settings", JSONObject(item.settings.toString()).put("is_enabled", item.enabled))
            if (item.type == "logo") {
                json.put(
                    "asset",
                    JSONObject().put("id", item.id).put("asset_type", "image").put("public_url", "$baseUrl/posters/logo.png")
                        .put("mime_type", "image/png").put("width", 32).put("height", 32)
                )
            }
            items.put(json)
        }
        val features = JSONObject()
        listOf("b2b_logo", "b2b_ticker", "b2b_clock", "b2b_informer").forEach { features.put(it, hasFeature(it)) }
        return JSONObject().put("profile_id", 1).put("profile_title", "Эфир").put("features", features).put("items", items)
    }

    private fun overlayState(): JSONObject {
        val items = JSONObject()
        listOf("logo", "ticker", "clock", "informer").forEach { type ->
            val item = overlayItems[type]
            items.put(
                type,
                JSONObject().put("exists", item != null).put("enabled", item?.enabled == true).putOpt("item_id", item?.id)
            )
        }
        return JSONObject().put("profile_id", 1).put("profile_title", "Эфир").put("items", items)
    }

    private fun toggleOverlay(json: JSONObject, itemId: Long?): MockResponse {
        val type = json.optString("item_type")
        if (type !in setOf("logo", "ticker", "clock", "informer")) return error(400, "unknown item_type")
        if (!hasFeature(featureFor(type))) return error(403, "feature_not_available")
        val existing = overlayItems[type]
        if (itemId != null && existing?.id != itemId) return error(404, "item_not_found")
        val item = existing ?: OverlayItem(nextId++, type, false, JSONObject(), null).also { overlayItems[type] = it }
        item.enabled = json.optBoolean("is_enabled", item.enabled)
        return ok(JSONObject().put("id", item.id))
    }

    private fun cities(query: Map<String, String>): MockResponse {
        val needle = query["q"].orEmpty().trim().lowercase(Locale.ROOT)
        val limit = query["limit"]?.toIntOrNull() ?: 30
        val all = citiesSeed.getJSONArray("items")
        val items = JSONArray()
        for (i in 0 until all.length()) {
            val city = all.getJSONObject(i)
            val matches = needle.isEmpty() ||
                city.getString("name").lowercase(Locale.ROOT).contains(needle) ||
                city.getString("region").lowercase(Locale.ROOT).contains(needle)
            if (matches && items.length() < limit) {
                items.put(JSONObject(city.toString()).apply { remove("weather") }.put("label", "${city.getString("name")}, ${city.getString("region")}"))
            }
        }
        return ok(JSONObject().put("items", items))
    }

    private fun setWeather(json: JSONObject): MockResponse {
        if (!hasFeature("b2b_informer")) return error(403, "feature_not_available")
        val city = city(json.optString("city")) ?: return error(404, "city_not_found")
        val settings = weatherSettings(city)
        json.keys().forEach { key -> if (key != "device_id" && key != "is_enabled") settings.put(key, json.get(key)) }
        val item = overlayItems["informer"]
        val updated = OverlayItem(item?.id ?: nextId++, "informer", json.optBoolean("is_enabled", true), settings, null)
        overlayItems["informer"] = updated
        return ok(JSONObject().put("ok", true).put("id", updated.id))
    }

    private fun catalogItems(all: Boolean, limit: Int?): JSONArray {
        val seedItems = catalogSeed.getJSONArray("items")
        val items = JSONArray()
        for (i in 0 until seedItems.length()) {
            val seedItem = seedItems.getJSONObject(i)
            val id = seedItem.getLong("id")
            if (!all && id !in favorites) continue
            if (limit != null && items.length() >= limit) break
            val (position, duration) = progress[id] ?: (0 to seedItem.getInt("duration_sec"))
            val percent = if (duration > 0) position * 100 / duration else 0
            items.put(
                JSONObject()
                    .put("id", id)
                    .put("title", seedItem.getString("title"))
                    .put("category", seedItem.getString("category"))
                    .put("cover_url", "$baseUrl/posters/${seedItem.getString("poster")}.png")
                    .put("has_video", seedItem.getBoolean("has_video"))
                    .put("duration_sec", seedItem.getInt("duration_sec"))
                    .put("is_favorite", id in favorites)
                    .put("watch_progress_percent", percent)
                    .put("position_sec", position)
                    .put("is_finished", percent >= 95)
            )
        }
        return items
    }

    private fun toggleFavorite(itemId: Long?): MockResponse {
        if (itemId == null || catalogItem(itemId) == null) return error(404, "item_not_found")
        val nowFavorite = if (favorites.remove(itemId)) false else favorites.add(itemId)
        return ok(JSONObject().put("item_id", itemId).put("is_favorite", nowFavorite))
    }

    private fun play(itemId: Long?): MockResponse {
        val item = itemId?.let(::catalogItem) ?: return error(404, "item_not_found")
        if (!item.getBoolean("has_video")) return error(404, "no_video")
        if (!hasFeature("vod")) return error(403, "subscription_required")
        return ok(JSONObject().put("playback_url", "$baseUrl/media/vod/$itemId.wav"))
    }

    private fun saveProgress(json: JSONObject): MockResponse {
        val itemId = json.optLong("item_id")
        if (catalogItem(itemId) == null) return error(404, "item_not_found")
        progress[itemId] = json.optInt("position_sec") to json.optInt("duration_sec")
        return ok(JSONObject().put("ok", true))
    }

    private fun playbackToken(): MockResponse {
        val active = activePlan() ?: return error(403, "subscription_required")
        return ok(
            JSONObject()
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("plan", active.code)
                .put("entitlement_expires_at", planExpiresAtMs / 1000)
                .put("server_time", System.currentTimeMillis() / 1000)
        )
    }

    private fun activate(code: String): MockResponse {
        val planCode = activationCodes.remove(code) ?: return error(404, "invalid_code")
        setPlan(planCode)
        return ok(JSONObject().put("status", "activated").put("plan", planCode))
    }

    private fun updateCheck(deviceId: String): MockResponse {
        val current = heartbeats[deviceId]?.optLong("version_code") ?: 0L
        val latest = releases.maxByOrNull { it.versionCode }
        val json = JSONObject()
            .put("current_version_code", current)
            .put("latest_version_code", latest?.versionCode ?: current)
            .put("update_available", latest != null && latest.versionCode > current)
        if (latest != null && latest.versionCode > current) {
            json.put("required", latest.required)
                .put("release_id", latest.id)
                .put("version_name", latest.versionName)
                .put("apk_url", "$baseUrl/client/app/releases/${latest.id}.apk")
                .put("apk_sha256", latest.sha256)
                .put("apk_size_bytes", latest.bytes.size)
                .put("changelog", "Исправления и улучшения")
        }
        return ok(json)
    }

    private fun releaseBytes(path: String): MockResponse {
        val id = path.substringAfterLast('/').removeSuffix(".apk").toLongOrNull()
        val release = releases.firstOrNull { it.id == id } ?: return error(404, "release_not_found")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(release.bytes))
    }

    private fun poster(name: String): MockResponse {
        val stream = javaClass.getResourceAsStream("/seed/posters/${URLDecoder.decode(name, "UTF-8")}")
            ?: return error(404, "poster_not_found")
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(stream.use { it.readBytes() }))
    }

    /**
     * The media server's part: every video is a few seconds of silence (8 kHz, 8-bit mono WAV), so
     * a player can prepare it, learn its duration and play it through.
     */
    private fun silentWav(): MockResponse {
        val samples = MEDIA_SECONDS * 8000
        val wav = Buffer()
            .writeUtf8("RIFF").writeIntLe(36 + samples).writeUtf8("WAVE")
            .writeUtf8("fmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(8000)
            .writeShortLe(1).writeShortLe(8)
            .writeUtf8("data").writeIntLe(samples)
            .write(ByteArray(samples) { 0x80.toByte() })
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav)
    }

    private fun upgrade(deviceId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(deviceId to webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            socketMessages.add(runCatching { JSONObject(text) }.getOrElse { JSONObject().put("raw", text) })
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.removeIf { it.second === webSocket }
            webSocket.close(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.removeIf { it.second === webSocket }
        }
    })

    // ---------- State rules ----------

    private fun activePlan(): Plan? = plan?.takeIf { planExpiresAtMs > System.currentTimeMillis() }

    private fun hasFeature(code: String): Boolean = activePlan()?.features?.contains(code) == true

    /** A plan covers the devices it was bought for; without one the account has its own allowance. */
    private fun maxDevices(): Int = activePlan()?.let { planDeviceCount } ?: account.getInt("max_devices_without_plan")

    private fun deviceLimitReachedFor(deviceId: String): Boolean =
        deviceId !in authorizedDevices && authorizedDevices.size >= maxDevices()

    private fun deviceLimitError(): MockResponse =
        error(403, JSONObject().put("code", "device_limit_reached").put("max_devices", maxDevices()))

    private fun featureFor(type: String): String = when (type) {
        "informer" -> "b2b_informer"
        else -> "b2b_$type"
    }

    private fun findPlan(code: String): Plan? {
        val trial = plansSeed.getJSONObject("trial")
        val seedPlan = seedPlan(code) ?: trial.takeIf { code == it.getString("code") } ?: return null
        val features = seedPlan.getJSONArray("features")
        return Plan(code, seedPlan.getString("title"), (0 until features.length()).map(features::getString))
    }

    private fun seedPlan(code: String): JSONObject? {
        val plans = plansSeed.getJSONArray("plans")
        return (0 until plans.length()).map(plans::getJSONObject).firstOrNull { it.getString("code") == code }
    }

    private fun catalogItem(id: Long): JSONObject? {
        val items = catalogSeed.getJSONArray("items")
        return (0 until items.length()).map(items::getJSONObject).firstOrNull { it.getLong("id") == id }
    }

    private fun city(name: String): JSONObject? {
        val items = citiesSeed.getJSONArray("items")
        return (0 until items.length()).map(items::getJSONObject).firstOrNull { it.getString("name").equals(name.trim(), ignoreCase = true) }
    }

    private fun weatherSettings(city: JSONObject): JSONObject {
        val weather = city.getJSONObject("weather")
        return JSONObject()
            .put("informer_type", "weather")
            .put("city", city.getString("name"))
            .put("latitude", city.getDouble("latitude"))
            .put("longitude", city.getDouble("longitude"))
            .put("timezone", city.getString("timezone"))
            .put(
                "payload",
                JSONObject()
                    .put("temperature_c", weather.getInt("temperature_c"))
                    .put("condition_text", weather.getString("condition_text"))
                    .put("wind_speed_ms", weather.getInt("wind_speed_ms"))
                    .put("updated_at", iso(System.currentTimeMillis()))
            )
    }

    private fun ok(json: JSONObject): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun error(code: Int, detail: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(JSONObject().put("detail", detail).toString())

    private fun seed(name: String): JSONObject =
        JSONObject(javaClass.getResourceAsStream("/seed/$name")!!.use { it.readBytes().toString(Charsets.UTF_8) })

    companion object {
        /** How long every media file the stand-in serves plays. */
        const val MEDIA_SECONDS = 5

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))
    }
}
