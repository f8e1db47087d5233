// Stand-in for the company hub (the server of hub-api.md): in memory, real logic, on a loopback MockWebServer.
package pt.cubo.access.stubs

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.imageio.ImageIO
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The hub for runs and tests: the device calls are served over HTTP, the panel's side is the public members. */
class HubStandIn : AutoCloseable {
    private class Pairing(val deviceUuid: String, var publicKey: String, var token: String = "")
    private class Employee(val id: String, val displayName: String, val number: String?, val qr: String?, var faces: List<ByteArray>, val shiftStart: LocalTime?)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val pairings = LinkedHashMap<String, Pairing>() // pairing code → device
    private val devices = HashMap<String, String>() // token → device id (tab-1, tab-2, ... by approval)
    private val employees = LinkedHashMap<String, Employee>()
    private val codes = HashMap<String, String>() // enrolment code → employee id, until started
    private val sessions = HashMap<String, String>() // enrolment session → employee id
    private val stored = ArrayList<JSONObject>()
    private val consentLog = LinkedHashMap<String, Boolean>()
    private val fingerLog = ArrayList<String>()
    private val alertLog = ArrayList<ByteArray>()
    private val apps = HashMap<String, ByteArray>() // version → APK
    private var adminPin: Pair<String, String>? = null // Base64 hash and salt

    @Volatile var down = false // every request dropped at the start: the kiosk sees an unreachable hub
    @Volatile var punchesDown = false // only the punches call dropped: the hub identifies but stores nothing
    @Volatile var cooldownSeconds = 60 // a same-action punch this soon after a stored one is a duplicate
    @Volatile var faceThreshold = 0.9 // least face score that matches
    @get:Synchronized var heartbeats = 0
        private set

    /** The base of GET config; each answer is a copy with the caller's `device.id` and the admin PIN. */
    val config: JSONObject = JSONObject()
        .put("organizationName", "Cubo Demo").put("timezone", "Europe/Lisbon")
        .put("facialThreshold", 0.78).put("matchMargin", 0.08)
        .put("methods", JSONObject().put("face", true).put("qr", true).put("pin", true).put("fingerprint", false))
        .put("kiosk", JSONObject().put("sound", false).put("passageWatch", false).put("weather", false)
            .put("placeName", "").put("latitude", 38.72).put("longitude", -9.14))
        .put("device", JSONObject().put("gate", "BOTH"))
        .put("appVersion", "1.8.33")

    val url: String get() = "http://127.0.0.1:${server.port}"
    val punches: List<JSONObject> get() = synchronized(this) { stored.toList() }
    val consents: Map<String, Boolean> get() = synchronized(this) { consentLog.toMap() }
    val fingerprints: List<String> get() = synchronized(this) { fingerLog.toList() }
    val alerts: List<ByteArray> get() = synchronized(this) { alertLog.toList() }

    fun start(): HubStandIn = apply {
        server.dispatcher = object : Dispatcher() {
            // A new connection is dropped at its start; one kept open from before is dropped once the request is read.
            override fun peek() = MockResponse().setSocketPolicy(if (down) SocketPolicy.DISCONNECT_AT_START else SocketPolicy.KEEP_OPEN)
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (down || punchesDown && request.path.orEmpty().endsWith("/punches")) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else runCatching { handle(request) }.getOrElse { fail(400, "bad request: ${it.message}") }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun close() = server.shutdown()

    @Synchronized fun setAdminPin(pin: String) {
        val salt = ByteArray(16).also(random::nextBytes)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).encoded
        adminPin = Base64.getEncoder().encodeToString(hash) to Base64.getEncoder().encodeToString(salt)
    }
    @Synchronized fun pendingCodes(): List<String> = pairings.filterValues { it.token.isEmpty() }.keys.toList()
    @Synchronized fun publicKey(code: String): String? = pairings[code]?.publicKey

    /** Approves a registered pairing code: its device gets a token and an id. */
    @Synchronized fun approve(code: String): Boolean = pairings[code]?.also {
        if (it.token.isEmpty()) it.token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        devices.getOrPut(it.token) { "tab-${devices.size + 1}" }
    } != null

    /** [shiftStart] is "HH:mm" local time; a later ENTRY answers its lateness in `lateMinutes`. */
    @Synchronized fun addEmployee(
        id: String, displayName: String, number: String? = null, qr: String? = null, faces: List<ByteArray> = emptyList(), shiftStart: String? = null,
    ) {
        employees[id] = Employee(id, displayName, number, qr, faces, shiftStart?.let(LocalTime::parse))
    }
    @Synchronized fun faces(employeeId: String): List<ByteArray> = employees[employeeId]?.faces.orEmpty()

    @Synchronized fun issueEnrollmentCode(employeeId: String): String {
        require(employeeId in employees) { "unknown employee $employeeId" }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return generateSequence { String(CharArray(6) { alphabet[random.nextInt(32)] }) }.first { it !in codes }.also { codes[it] = employeeId }
    }

    /** Publishes [apk] as [version]: config names it and GET app serves it. */
    @Synchronized fun publishApp(version: String, apk: ByteArray) { apps[version] = apk; config.put("appVersion", version) }

    @Synchronized private fun handle(req: RecordedRequest): MockResponse {
        val route = req.requestUrl?.encodedPath.orEmpty().let { if (it.startsWith(BASE)) it.removePrefix(BASE) else "" }
        val device = devices[req.getHeader("Authorization").orEmpty().removePrefix("Bearer ")].orEmpty()
        if (device.isEmpty() && route != "/pair" && route != "/pair/poll") return fail(401, "unauthorized")
        return when (route) {
            "/pair" -> pair(json(req))
            "/pair/poll" -> json(req).let { body ->
                val pairing = pairings[body.optString("pairingCode")]?.takeIf { it.deviceUuid == body.optString("deviceUuid") }
                answer(JSONObject().put("deviceToken", pairing?.token.orEmpty()))
            }
            "/heartbeat" -> ok().also { heartbeats++ }
            "/config" -> answer(configFor(device))
            "/identify" -> json(req).let { body ->
                val key: (Employee) -> String? = when (body.optString("method")) {
                    "pin" -> Employee::number
                    "qr" -> Employee::qr
                    else -> return fail(400, "method must be pin or qr")
                }
                answer(employees.values.firstOrNull { key(it) == body.optString("value") }?.let(::matched) ?: JSONObject().put("match", false))
            }
            "/punches" -> punches(json(req), device)
            "/enrollment/start" -> {
                val employee = codes.remove(json(req).optString("code").trim().uppercase())?.let { employees[it] }
                    ?: return fail(404, "unknown or used enrolment code")
                val id = UUID.randomUUID().toString().also { sessions[it] = employee.id }
                answer(JSONObject().put("sessionId", id).put("employee", matched(employee).getJSONObject("employee")))
            }
            "/enrollment/consent" -> json(req).let { body ->
                val id = body.optString("sessionId").takeIf { it in sessions } ?: return fail(404, "unknown enrolment session")
                ok().also { consentLog[id] = body.optBoolean("granted") }
            }
            "/enrollment/photos" -> {
                val parts = multipart(req)
                val id = parts["sessionId"]?.first()?.toString(Charsets.UTF_8).orEmpty()
                val employee = sessions[id]?.let { employees[it] } ?: return fail(404, "unknown enrolment session")
                if (consentLog[id] != true) return fail(409, "biometric consent not granted")
                ok().also { employee.faces = parts["photos"] ?: return fail(400, "no photos") }
            }
            "/enrollment/fingerprint" -> ok().also { fingerLog += sessions[json(req).optString("sessionId")] ?: return fail(404, "unknown enrolment session") }
            "/face/identify" -> faceIdentify(multipart(req)["photos"].orEmpty())
            "/passage-alerts" -> {
                alertLog += multipart(req)["photo"]?.first() ?: return fail(400, "no photo")
                answer(JSONObject().put("id", "alert-${alertLog.size}"))
            }
            "/app" -> apps[config.optString("appVersion")]?.let {
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it))
            } ?: fail(404, "no app published for this version")
            else -> fail(404, "not found")
        }
    }

    private fun pair(body: JSONObject): MockResponse {
        val (code, uuid) = body.optString("pairingCode") to body.optString("deviceUuid")
        if (code.isBlank() || uuid.isBlank()) return fail(400, "deviceUuid and pairingCode are required")
        val pairing = pairings.getOrPut(code) { Pairing(uuid, "") }.takeIf { it.deviceUuid == uuid } ?: return fail(409, "pairing code already in use")
        return ok().also { pairing.publicKey = body.optString("publicKey") }
    }

    private fun configFor(device: String) = JSONObject(config.toString()).apply {
        put("device", (optJSONObject("device") ?: JSONObject()).put("id", device))
        adminPin?.let { (hash, salt) -> put("kiosk", (optJSONObject("kiosk") ?: JSONObject()).put("adminPinHash", hash).put("adminPinSalt", salt)) }
    }

    /** Acks each draft: `rejected` on a wrong eventHash, `duplicate` on a known id or inside the cooldown, else `stored`. */
    private fun punches(body: JSONObject, device: String): MockResponse {
        val drafts = body.optJSONArray("punches") ?: return fail(400, "punches is required")
        val results = JSONArray()
        for (i in 0 until drafts.length()) {
            val draft = drafts.getJSONObject(i)
            val (id, who, action, stamp) = listOf("id", "employeeId", "action", "deviceTimestamp").map(draft::optString)
            val at = runCatching { OffsetDateTime.parse(stamp) }.getOrNull()
            val status = when {
                at == null || draft.optString("eventHash") != sha256("$id|$who|$action|$stamp|$device") -> "rejected"
                stored.any { it.optString("id") == id } -> "duplicate"
                stored.any {
                    it.optString("employeeId") == who && it.optString("action") == action &&
                        Duration.between(OffsetDateTime.parse(it.optString("deviceTimestamp")), at).toMillis() in 0 until cooldownSeconds * 1000L
                } -> "duplicate"
                else -> "stored"
            }
            val shift = employees[who]?.shiftStart?.takeIf { status == "stored" && action == "ENTRY" }
            val late = shift?.let { Duration.between(it, at!!.toLocalTime()).toMinutes().coerceAtLeast(0) } ?: 0L
            if (status == "stored") stored += JSONObject(draft.toString()).put("status", status)
            results.put(JSONObject().put("id", id).put("status", status).put("lateMinutes", late))
        }
        return answer(JSONObject().put("results", results))
    }

    /** Scores each employee with enrolled faces: per sent photo the best similarity to their photos, averaged. */
    private fun faceIdentify(photos: List<ByteArray>): MockResponse {
        val sent = photos.mapNotNull(::signature)
        if (sent.isEmpty() || sent.size < photos.size) return answer(JSONObject().put("match", false).put("reason", "NO_FACE").put("score", 0))
        val best = employees.values.filter { it.faces.isNotEmpty() }.map { employee ->
            val own = employee.faces.mapNotNull(::signature)
            employee to sent.map { s -> own.maxOfOrNull { similarity(s, it) } ?: 0.0 }.average()
        }.maxByOrNull { it.second }
        val score = best?.second ?: 0.0
        return answer(if (best != null && score >= faceThreshold) matched(best.first).put("score", score)
            else JSONObject().put("match", false).put("reason", "UNKNOWN").put("score", score))
    }

    /** The photo's content (pixels unlike the top-left corner), cropped and scaled to 16x16 RGB; null without any. */
    private fun signature(jpeg: ByteArray): IntArray? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(jpeg)) }.getOrNull() ?: return null
        val corner = image.getRGB(0, 0)
        var x0 = image.width; var y0 = image.height; var x1 = -1; var y1 = -1
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val pixel = image.getRGB(x, y)
            if ((0..2).sumOf { abs((pixel shr 8 * it and 255) - (corner shr 8 * it and 255)) } > 60) {
                x0 = minOf(x0, x); y0 = minOf(y0, y); x1 = maxOf(x1, x); y1 = maxOf(y1, y)
            }
        }
        if (x1 < 0) return null
        val small = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        small.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1), 0, 0, 16, 16, null); dispose()
        }
        return IntArray(768) { small.getRGB(it / 3 % 16, it / 48) shr (16 - 8 * (it % 3)) and 255 }
    }

    private fun similarity(a: IntArray, b: IntArray) = 1 - a.indices.sumOf { abs(a[it] - b[it]) } / (a.size * 255.0)
    private fun matched(e: Employee) = JSONObject().put("match", true).put("employee", JSONObject().put("id", e.id).put("displayName", e.displayName))
    private fun json(req: RecordedRequest) = JSONObject(req.body.readUtf8().ifBlank { "{}" })
    /** The parts of a multipart/form-data body, by field name. */
    private fun multipart(req: RecordedRequest): Map<String, List<ByteArray>> {
        val boundary = req.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        require(boundary.isNotEmpty()) { "multipart/form-data expected" }
        return req.body.readByteArray().toString(Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }
            .groupBy({ Regex(";\\s*name=\"([^\"]*)\"").find(it.substringBefore("\r\n\r\n"))?.groupValues?.get(1).orEmpty() }) {
                it.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
    }
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun answer(body: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun fail(code: Int, message: String) = answer(JSONObject().put("message", message), code)
    private fun ok() = answer(JSONObject().put("ok", true))
}

private const val BASE = "/api/v1/device"
