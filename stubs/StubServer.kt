/*
 * Stand-in for the intercom server, which commands the door and the camera and cannot be had here.
 * It runs on 127.0.0.1 at a free port (OkHttp's MockWebServer) and serves, from its own state, the
 * REST and WebSocket calls that the app makes: pairing, signed calls checked against the paired
 * public key, the call list with snapshots, door, contacts, push config, log, app updates, and the
 * live WebSocket with rings, call updates, H.264 video frames and A-law door audio. The start and
 * the tests drive it: give pairing codes, ring the door or a phone call, pick up or end calls, set
 * device settings, and read back what it keeps.
 */
package de.rl29.intercom.stubs

import de.rl29.intercom.DeviceKey
import de.rl29.intercom.G711
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    class Device(val id: String, val name: String, val publicKey: PublicKey) {
        var profile = "family"
        var doorAnytime = false
        var telephony = false
        /** The push tokens it registered, in order. */
        val fcmTokens = CopyOnWriteArrayList<String>()
        /** The 0x02 audio frames that this device sent. */
        val audioFrames = CopyOnWriteArrayList<ByteArray>()
    }

    class Call(val id: String, val source: String, var direction: String, var status: String,
               val name: String, val number: String, val contactId: String, val snapshot: ByteArray?) {
        var startedAt: OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)
        var changedAt = System.currentTimeMillis()
        var answeredBy = ""
        var answeredDevice: String? = null
        var endReason = ""
        val doorOpened = mutableListOf<OffsetDateTime>()
        val open get() = status == "ringing" || status == "dialing" || (status == "answered" && endReason.isEmpty())

        fun json(viewer: Device?): JSONObject = JSONObject().put("id", id).put("source", source)
            .put("direction", direction).put("status", status).put("name", name).put("number", number)
            .put("contact_id", contactId).put("answered_by", answeredBy).put("end_reason", endReason)
            .put("started_at", iso(startedAt)).put("door_opened", JSONArray(doorOpened.map { iso(it) }))
            .put("snapshot", if (snapshot != null) "/api/v1/calls/$id/snapshot" else "")
            .put("mine", viewer != null && answeredDevice == viewer.id)
    }

    class Contact(val id: String, val name: String, val number: String, val emergency: Boolean,
                  val photo: ByteArray?, val version: Long)

    private val server = MockWebServer()
    private val codes = mutableSetOf<String>()
    private val devices = LinkedHashMap<String, Device>()
    private val callList = ArrayList<Call>()
    private val contactList = ArrayList<Contact>()
    private val conns = CopyOnWriteArrayList<Conn>()
    private var media: ScheduledExecutorService? = null
    private var latest = JSONObject().put("version_code", 27).put("version_name", "1.0.27")
        .put("url", "/downloads/intercom-1.0.27.apk")
    /** The entries of each POST /api/v1/log, in order. */
    val logs = CopyOnWriteArrayList<JSONArray>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubServer) {
                handle(request)
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        media = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleAtFixedRate({ synchronized(this) { runCatching { tick() } } }, 20, 20, TimeUnit.MILLISECONDS)
        }
    }

    fun stop() {
        media?.shutdownNow()
        disconnectAll()
        server.shutdown()
    }

    // ---- for the start and the tests --------------------------------------

    @Synchronized fun addPairingCode(code: String) { codes += code }

    @Synchronized fun device(id: String): Device = devices.getValue(id)

    @Synchronized fun setProfile(deviceId: String, profile: String) { device(deviceId).profile = profile }
    @Synchronized fun setDoorAnytime(deviceId: String, on: Boolean) { device(deviceId).doorAnytime = on }
    @Synchronized fun setTelephony(deviceId: String, on: Boolean) { device(deviceId).telephony = on }

    @Synchronized fun setLatestApp(versionCode: Int, versionName: String, url: String) {
        latest = JSONObject().put("version_code", versionCode).put("version_name", versionName).put("url", url)
    }

    @Synchronized fun addContact(name: String, number: String, emergency: Boolean = false, photo: Boolean = false): String {
        val id = newId("c")
        contactList += Contact(id, name, number, emergency, if (photo) jpeg(200, 200, Color(0x7C3AED)) else null, 1)
        return id
    }

    /** Rings the door: a new ringing door call with a snapshot, pushed to every connected device. */
    @Synchronized fun ringDoor(): String = ring(Call(newId("k"), "door", "in", "ringing", "", "", "",
        jpeg(640, 360, Color(0x334155))))

    /** A phone call comes in on the house line. */
    @Synchronized fun ringPhone(name: String, number: String, contactId: String = ""): String =
        ring(Call(newId("k"), "phone", "in", "ringing", name, number, contactId, null))

    /** A placed call is picked up by the far end, or a ringing call is answered by [by] elsewhere. */
    @Synchronized fun pickUp(id: String, by: String = "") {
        val c = call(id) ?: return
        if (c.status == "ringing") { c.answeredBy = by; c.answeredDevice = null }
        if (c.status == "ringing" || c.status == "dialing") change(c) { it.status = "answered" }
    }

    /** Ends a call from the server side: nobody answered, nobody picked up, or the other side hung up. */
    @Synchronized fun end(id: String) {
        val c = call(id) ?: return
        when (c.status) {
            "ringing" -> change(c) { it.status = "missed" }
            "dialing" -> change(c) { it.status = "failed" }
            "answered" -> if (c.endReason.isEmpty()) change(c) { it.endReason = "hangup" }
        }
    }

    @Synchronized fun calls(): List<Call> = callList.toList()

    /** Whether the device has a WebSocket open. */
    fun connected(deviceId: String) = conns.any { it.device.id == deviceId }

    /** Closes every WebSocket, as a server restart would. */
    @Synchronized fun disconnectAll() = conns.forEach { it.ws?.close(1001, "restart") }

    // ---- REST ---------------------------------------------------------------

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        val m = r.method!!
        val body = r.body.readByteArray()
        if (m == "POST" && path == "/api/v1/pair") return pair(body)
        if (m == "GET" && path == "/api/v1/app/latest") return json(latest)
        if (path == "/api/v1/ws") {
            val dev = verify(url.queryParameter("device"), "GET", path, url.queryParameter("ts"),
                ByteArray(0), url.queryParameter("sig")) ?: return error(401, "Signatur ungültig")
            return MockResponse().withWebSocketUpgrade(Conn(dev))
        }
        val dev = verify(r.getHeader("X-Device"), m, path, r.getHeader("X-Timestamp"), body,
            r.getHeader("X-Signature")) ?: return error(401, "Signatur ungültig")
        val p = path.removePrefix("/api/v1/").split('/')
        return when {
            m == "GET" && path == "/api/v1/me" -> json(JSONObject().put("name", dev.name)
                .put("profile", dev.profile).put("door_anytime", dev.doorAnytime).put("telephony", dev.telephony))
            m == "GET" && path == "/api/v1/calls" -> {
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 30
                json(JSONObject().put("calls", JSONArray(callList.reversed().take(limit).map { it.json(dev) })))
            }
            m == "GET" && p[0] == "calls" && p.getOrNull(2) == "snapshot" ->
                call(p[1])?.snapshot?.let { image(it) } ?: error(404, "Kein Bild")
            m == "POST" && p[0] == "calls" && p.getOrNull(2) == "reject" -> {
                val c = call(p[1]) ?: return error(404, "Anruf unbekannt")
                if (reject(c, dev)) json(JSONObject()) else error(409, "Anruf klingelt nicht mehr")
            }
            m == "DELETE" && p[0] == "calls" && p.size == 2 ->
                if (callList.removeIf { it.id == p[1] }) json(JSONObject()) else error(404, "Anruf unbekannt")
            m == "POST" && path == "/api/v1/door/open" ->
                if (openDoor(dev)) json(JSONObject()) else error(403, DOOR_REFUSED)
            m == "GET" && path == "/api/v1/contacts" -> json(JSONObject().put("contacts", JSONArray(contactList.map {
                JSONObject().put("id", it.id).put("name", it.name).put("number", it.number)
                    .put("emergency", it.emergency).put("photo", it.photo != null).put("version", it.version)
            })))
            m == "GET" && p[0] == "contacts" && p.getOrNull(2) == "photo" ->
                contactList.firstOrNull { it.id == p[1] }?.photo?.let { image(it) } ?: error(404, "Kein Foto")
            // Plain local values: never a well-formed Firebase API key, so nothing calls Google.
            m == "GET" && path == "/api/v1/push/fcm-config" -> json(JSONObject().put("project_id", "intercom-stub")
                .put("application_id", "1:0:android:0").put("api_key", "stub").put("sender_id", "0"))
            m == "POST" && path == "/api/v1/push/fcm" -> {
                dev.fcmTokens += JSONObject(String(body)).getString("token")
                json(JSONObject())
            }
            m == "POST" && path == "/api/v1/log" -> {
                logs += JSONObject(String(body)).getJSONArray("entries")
                json(JSONObject())
            }
            else -> error(404, "Unbekannter Pfad")
        }
    }

    private fun pair(body: ByteArray): MockResponse {
        val req = runCatching { JSONObject(String(body)) }.getOrNull() ?: return error(400, "Ungültige Anfrage")
        if (!codes.remove(req.optString("code"))) return error(404, "Code unbekannt oder schon benutzt")
        val key = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("public_key"))))
        }.getOrNull() ?: return error(400, "Ungültiger Schlüssel")
        val dev = Device(newId("d"), req.optString("name"), key)
        devices[dev.id] = dev
        return json(JSONObject().put("device_id", dev.id).put("name", dev.name))
    }

    /** The device whose key signed METHOD\nPATH\nTS\nsha256(body), or null. */
    private fun verify(deviceId: String?, method: String, path: String, ts: String?, body: ByteArray, sig: String?): Device? {
        val dev = devices[deviceId ?: return null] ?: return null
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(dev.publicKey)
                update(DeviceKey.canonical(method, path, ts!!.toLong(), body).toByteArray())
                verify(Base64.getUrlDecoder().decode(sig))
            }
        }.getOrDefault(false)
        return if (ok) dev else null
    }

    /** Allowed for door_anytime, while a door call is open, and for a minute after its last change. */
    private fun openDoor(dev: Device): Boolean {
        val c = callList.lastOrNull { it.source == "door" }
        val inWindow = c != null && (c.open || System.currentTimeMillis() - c.changedAt < 60_000)
        if (!dev.doorAnytime && !inWindow) return false
        c?.takeIf { inWindow }?.let { change(it) { call -> call.doorOpened += OffsetDateTime.now(ZoneOffset.UTC) } }
        return true
    }

    private fun call(id: String) = callList.firstOrNull { it.id == id }

    /** A ringing call is rejected by [dev]; false when it no longer rings. */
    private fun reject(c: Call, dev: Device): Boolean {
        if (c.status != "ringing") return false
        change(c) { it.status = "rejected"; it.answeredBy = dev.name }
        return true
    }

    private fun ring(c: Call): String {
        callList += c
        conns.forEach { it.send(JSONObject().put("type", "ring").put("call", c.json(it.device))) }
        return c.id
    }

    private fun change(c: Call, how: (Call) -> Unit) {
        how(c)
        c.changedAt = System.currentTimeMillis()
        conns.forEach { it.send(JSONObject().put("type", "call").put("call", c.json(it.device))) }
    }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun error(status: Int, text: String) = json(JSONObject().put("error", text)).setResponseCode(status)

    private fun image(bytes: ByteArray) =
        MockResponse().setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(bytes))

    // ---- WebSocket ----------------------------------------------------------

    private inner class Conn(val device: Device) : WebSocketListener() {
        var ws: WebSocket? = null
        var watching = false
        var frames = 0L

        fun send(o: JSONObject) { ws?.send(o.toString()) }

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) {
            ws = webSocket
            conns += this
            send(JSONObject().put("type", "hello").put("calls", JSONArray(callList.filter { it.open }.map { it.json(device) })))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            val msg = JSONObject(text)
            val c = call(msg.optString("call_id"))
            val result = JSONObject().put("type", "result").put("ref", msg.optString("ref")).put("ok", true)
            when (msg.optString("type")) {
                "media" -> {}
                "watch" -> watching = msg.optBoolean("on")
                "answer_call" ->
                    if (c?.status == "ringing") change(c) { it.status = "answered"; it.answeredBy = device.name; it.answeredDevice = device.id }
                    else result.put("ok", false).put("error", "Der Anruf klingelt nicht mehr")
                "reject" -> c?.let { reject(it, device) }
                "hangup" -> when {
                    c?.status == "dialing" -> change(c) { it.status = "cancelled" }
                    c != null && c.open -> change(c) { it.endReason = "hangup" }
                }
                "dial" -> {
                    val contact = contactList.firstOrNull { it.id == msg.optString("contact_id") }
                    when {
                        contact == null -> result.put("ok", false).put("error", "Kontakt unbekannt")
                        !device.telephony -> result.put("ok", false).put("error", "Kein Telefon angeschlossen")
                        else -> {
                            val placed = Call(newId("k"), "phone", "out", "dialing", contact.name, contact.number, contact.id, null)
                            placed.answeredBy = device.name
                            placed.answeredDevice = device.id
                            callList += placed
                            result.put("call_id", placed.id)
                        }
                    }
                }
                "open_door" -> if (!openDoor(device)) result.put("ok", false).put("error", DOOR_REFUSED)
            }
            if (msg.has("ref")) send(result)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size > 6 && bytes[0] == 0x02.toByte()) device.audioFrames += bytes.toByteArray()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { conns -= this }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns -= this }
    }

    /** Every 20 ms: door audio to each device in a call it answered or placed; every 100 ms video to watchers. */
    private fun tick() {
        for (conn in conns) {
            conn.frames++
            val talking = callList.any { it.answeredDevice == conn.device.id && it.status == "answered" && it.endReason.isEmpty() }
            if (talking) {
                val ts = conn.frames * 160
                conn.ws?.send(frame(0x02, 0, ts, ByteArray(160) { G711.linearToAlaw((8000 * sin((ts + it) * 0.3454)).toInt().toShort()) }))
            }
            if (conn.watching && conn.frames % 5 == 0L) {
                val n = conn.frames / 5
                val key = n % 25 == 0L
                val start = byteArrayOf(0, 0, 0, 1)
                val au = if (key) start + SPS + start + PPS + start + byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x21)
                    else start + byteArrayOf(0x41, 0x9A.toByte(), 0x02, (n and 0x7F).toByte())
                conn.ws?.send(frame(0x01, if (key) 1 else 0, n * 3600, au))
            }
        }
    }

    private fun frame(type: Int, flags: Int, ts: Long, payload: ByteArray): ByteString {
        val head = byteArrayOf(type.toByte(), flags.toByte(), (ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte())
        return (head + payload).toByteString()
    }

    companion object {
        private const val DOOR_REFUSED = "Tür nur während oder kurz nach dem Klingeln"
        private val ids = AtomicInteger()
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")
        fun iso(t: OffsetDateTime): String = ISO.format(t)
        /** Ids are unique in the process, as a real server's are. */
        fun newId(prefix: String) = prefix + ids.incrementAndGet()

        /** Baseline SPS for 640x360: 40 x 23 macroblocks, 8 rows cropped at the bottom. */
        val SPS: ByteArray = Bits().run {
            u(0x67, 8); u(66, 8); u(0, 8); u(30, 8)
            ue(0); ue(0); ue(2); ue(1); u(0, 1)
            ue(39); ue(22); u(1, 1); u(1, 1)
            u(1, 1); ue(0); ue(0); ue(0); ue(4)
            u(0, 1); u(1, 1)
            escaped()
        }
        val PPS = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())

        fun jpeg(w: Int, h: Int, color: Color): ByteArray {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().run { this.color = color; fillRect(0, 0, w, h); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }
    }

    /** Bit writer for the SPS: fixed-width and Exp-Golomb fields, then emulation prevention. */
    private class Bits {
        private val bits = StringBuilder()
        fun u(v: Int, n: Int) { bits.append(Integer.toBinaryString(v).padStart(n, '0').takeLast(n)) }
        fun ue(v: Int) { val s = Integer.toBinaryString(v + 1); bits.append("0".repeat(s.length - 1)).append(s) }
        fun escaped(): ByteArray {
            while (bits.length % 8 != 0) bits.append('0')
            val out = ByteArrayOutputStream()
            var zeros = 0
            for (i in bits.indices step 8) {
                val b = bits.substring(i, i + 8).toInt(2)
                if (zeros >= 2 && b <= 3) { out.write(3); zeros = 0 }
                out.write(b)
                zeros = if (b == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
    }
}
