package de.rl29.intercom

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Api spricht den Server an: Pairing (öffentlich) und alles Weitere
// mit dem Geräteschlüssel signiert.
class Api(private val ctx: Context) {
    val prefs = Prefs(ctx)

    // Der OkHttpClient wird einmal pro Prozess gebaut und von allen Instanzen geteilt.
    private val http get() = Api.client(ctx)

    // client() liefert den einen OkHttpClient für die App: vertraut den
    // ISRG-Roots (Let's-Encrypt-Ketten) zusätzlich zum Systemspeicher.
    companion object {
        @Volatile private var shared: OkHttpClient? = null
        private val JSON = "application/json".toMediaType()

        // Double-checked locking on the @Volatile field builds the client at most once per
        // process. applicationContext keeps the shared client from holding an Activity.
        fun client(ctx: Context): OkHttpClient = shared ?: synchronized(this) {
            shared ?: build(ctx.applicationContext).also { shared = it }
        }

        private fun build(ctx: Context): OkHttpClient {
            val system = trustManager(ctx)
            val ssl = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(system), null)
            }
            return OkHttpClient.Builder()
                .sslSocketFactory(ssl.socketFactory, system)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .build()
        }

        private fun trustManager(ctx: Context): X509TrustManager {
            val tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            // first() throws NoSuchElementException if the default factory returns no
            // X509TrustManager.
            val system = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()

            // Eigener KeyStore nur mit den zwei ISRG-Roots aus den Raw-Ressourcen.
            val extra = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            val cf = CertificateFactory.getInstance("X.509")
            // The aliases come from the index, so the entries are "isrg0" and "isrg1".
            intArrayOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2).forEachIndexed { i, res ->
                ctx.resources.openRawResource(res).use { raw ->
                    extra.setCertificateEntry("isrg$i", cf.generateCertificate(raw))
                }
            }
            val tmf2 = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm())
            tmf2.init(extra)
            val extras = tmf2.trustManagers.filterIsInstance<X509TrustManager>().first()

            return object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                    system.checkClientTrusted(chain, authType)
                // Server-Zertifikate: erst das System, dann unsere ISRG-Roots.
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    // Any exception from the system check hands the chain to the ISRG-only
                    // manager. If that one also throws, its exception propagates and the handshake
                    // fails.
                    try {
                        system.checkServerTrusted(chain, authType)
                    } catch (e: Exception) {
                        extras.checkServerTrusted(chain, authType)
                    }
                }
                // System-Liste plus Extras.
                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    system.acceptedIssuers + extras.acceptedIssuers
            }
        }
    }

    // Pairing: erzeugt den Geräteschlüssel, meldet ihn mit dem Koppelcode an
    // und speichert den Server (nur bei Erfolg!).
    fun pair(server: String, code: String, name: String): String {
        // The key is created before the request, so it is created even when pairing then fails.
        val publicKey = DeviceKey.create()
        val body = JSONObject()
            .put("code", code)
            .put("name", name)
            .put("public_key", publicKey)
            .toString()
        val req = Request.Builder()
            .url(server.trimEnd('/') + "/api/v1/pair")
            .post(body.toRequestBody(JSON))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, errorText(text, resp.code))
            // Parsing happens before any prefs write, so a non-JSON success body leaves the stored
            // server unchanged.
            val json = JSONObject(text)
            prefs.server = server
            prefs.deviceId = json.getString("device_id")
            prefs.deviceName = json.optString("name", name)
            return json.getString("device_id")
        }
    }

    // Fehlertext aus dem "error"-Feld der Antwort, sonst "HTTP <status>".
    private fun errorText(body: String, status: Int): String {
        // runCatching covers both a non-JSON body and a missing "error" field. For example, an
        // empty 502 body gives "HTTP 502".
        return runCatching { JSONObject(body).getString("error") }.getOrNull() ?: "HTTP $status"
    }

    // signed baut einen signierten Request. Der Pfad (ohne Query) geht in die
    // Signatur, der Body in seiner exakten Bytefolge.
    fun signed(method: String, pathAndQuery: String, json: JSONObject? = null): Request {
        // An unpaired device fails with status 401 before any network access.
        val deviceId = prefs.deviceId ?: throw ApiException(401, "nicht gekoppelt")
        // The same bytes are signed and sent. Without json, empty bytes are signed.
        val bytes = json?.toString()?.toByteArray() ?: ByteArray(0)
        // For example, "/api/v1/calls?limit=30" is signed as "/api/v1/calls".
        val path = pathAndQuery.substringBefore('?')
        val ts = System.currentTimeMillis()
        val sig = DeviceKey.sign(method, path, ts, bytes)
        val rb = Request.Builder()
            .url(prefs.server + pathAndQuery)
            .header("X-Device", deviceId)
            .header("X-Timestamp", ts.toString())
            .header("X-Signature", sig)
        // Every method other than GET and DELETE sends the signed bytes. A POST without json
        // therefore sends an empty body with the JSON type.
        return when (method) {
            "GET" -> rb.get().build()
            "DELETE" -> rb.delete().build()
            else -> rb.method(method, bytes.toRequestBody(JSON)).build()
        }
    }

    // wsRequest signiert den Handshake für die Live-WebSocket (Query-Parameter statt Header).
    fun wsRequest(): Request {
        val deviceId = prefs.deviceId ?: throw ApiException(401, "nicht gekoppelt")
        val ts = System.currentTimeMillis()
        val sig = DeviceKey.sign("GET", "/api/v1/ws", ts, ByteArray(0))
        val base = prefs.server.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        return Request.Builder()
            .url("$base/api/v1/ws?device=$deviceId&ts=$ts&sig=$sig")
            .build()
    }

    // call schickt einen Request und liefert die Antwort als JSON.
    fun call(req: Request): JSONObject {
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, errorText(text, resp.code))
            // A blank success body yields an empty object instead of a parse error.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    fun me(): JSONObject = call(signed("GET", "/api/v1/me"))

    // FCM: Konfiguration abrufen und Token samt App-Version registrieren.
    fun fcmConfig(): JSONObject = call(signed("GET", "/api/v1/push/fcm-config"))
    fun registerFcm(token: String) {
        call(signed("POST", "/api/v1/push/fcm",
            JSONObject().put("token", token).put("app", "android ${BuildConfig.VERSION_NAME}")))
    }

    /**
     * A response without "calls" yields an empty array.
     */
    fun calls(limit: Int = 30): JSONArray =
        call(signed("GET", "/api/v1/calls?limit=$limit")).optJSONArray("calls") ?: JSONArray()

    fun reject(callId: String) { call(signed("POST", "/api/v1/calls/$callId/reject")) }

    fun openDoor() { call(signed("POST", "/api/v1/door/open")) }

    fun deleteCall(id: String) { call(signed("DELETE", "/api/v1/calls/$id")) }

    // snapshot liefert die Bytes des Klingel-Standbilds (null bei Fehlerstatus
    // oder fehlendem Body).
    fun snapshot(callId: String): ByteArray? {
        // Unlike call(), an error status returns null instead of throwing. Network failures still
        // throw.
        http.newCall(signed("GET", "/api/v1/calls/$callId/snapshot")).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.bytes()
        }
    }

    // log schickt Logzeilen an den Server.
    fun log(entries: JSONArray) {
        call(signed("POST", "/api/v1/log", JSONObject().put("entries", entries)))
    }

    // latestApp fragt den Server nach der neuesten APK. Null bei Fehlerstatus.
    fun latestApp(): JSONObject? {
        // Ohne signed(): der Endpunkt ist nicht geräte-gebunden.
        val req = Request.Builder()
            .url(prefs.server + "/api/v1/app/latest")
            .get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // A missing body parses as "{}". A non-JSON body throws JSONException.
            return JSONObject(resp.body?.string() ?: "{}")
        }
    }
}
