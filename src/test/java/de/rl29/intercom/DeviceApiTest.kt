/*
 * Checks signed device requests against the stub: unpaired calls are refused, paired calls pass,
 * and a body altered after signing or a replaced device key is refused; also how error messages
 * are built and which root certificates the client trusts.
 */
package de.rl29.intercom

import java.security.cert.X509Certificate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DeviceApiTest : Harness() {
    /**
     * Returns status and message of the ApiException the block must throw; the AssertionError from
     * fail is not caught, so a block that succeeds fails the test.
     */
    private fun status(block: () -> Unit): Pair<Int, String?> = try {
        block(); fail("no error"); 0 to null
    } catch (e: ApiException) { e.status to e.message }

    @Test
    fun signedCallsPassAndTamperedOrForeignOnesAreRefused() {
        assertEquals(401 to "nicht gekoppelt", status { Api(app).me() })
        val dev = pair()
        assertTrue(DeviceKey.exists())
        assertEquals("Küche", Api(app).me().getString("name"))
        Api(app).log(JSONArray().put(JSONObject().put("msg", "signed")))
        assertEquals("signed", stub.logs.last().getJSONObject(0).getString("msg"))

        val signed = Api(app).signed("POST", "/api/v1/log", JSONObject().put("entries", JSONArray()))
        // The request keeps everything from signing except the body, so the signature no longer
        // matches it.
        val tampered = signed.newBuilder()
            .post("""{"entries":[{"msg":"forged"}]}""".toRequestBody("application/json".toMediaType())).build()
        assertEquals(401 to "Signatur ungültig", status { Api(app).call(tampered) })
        // A new local key no longer matches the one the device was paired with.
        DeviceKey.create()
        assertEquals(401 to "Signatur ungültig", status { Api(app).me() })
        // Only the first, correctly signed log call reached the stub.
        assertEquals(1, stub.logs.size)
        assertEquals("Küche", dev.name)
    }

    @Test
    fun errorsReadTheServersTextOrTheStatus() {
        pair()
        assertEquals(404 to "Unbekannter Pfad", status { Api(app).call(Api(app).signed("GET", "/api/v1/nothing")) })
        val bare = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502)); start() }
        prefs.server = bare.url("/").toString()
        // A bare 502 with no text from the server yields HTTP and the status as the message.
        assertEquals(502 to "HTTP 502", status { Api(app).calls() })
        bare.shutdown()
    }

    @Test
    fun trustsTheIsrgRootsBesideTheSystemStore() {
        val issuers = Api.client(app).x509TrustManager!!.acceptedIssuers.map { (it as X509Certificate).subjectX500Principal.name }
        assertTrue(issuers.any { it.contains("CN=ISRG Root X1") })
        assertTrue(issuers.any { it.contains("CN=ISRG Root X2") })
    }
}
