/*
 * Feeds FCM messages and token callbacks straight into PushService and Fcm under Robolectric. A
 * ring push must post one notification labelled with the door source, and a call_end push for the
 * same call must remove it. Each new token is registered with the server once. Setup must store
 * the server's Firebase config and report why no token came.
 */
package de.rl29.intercom

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : Harness() {

    /**
     * Each push builds a fresh service instance, so nothing kept in a service object carries over
     * from one push to the next.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("intercom@fcm").setData(mapOf(*data)).build())

    @Test
    fun ringAndCallEndArriveByPushAndNewTokensAreRegisteredOnce() {
        val dev = pair()
        val id = stub.ringDoor()
        push("type" to "ring", "call_id" to id, "source" to "door", "ts" to "1")
        assertEquals("Haustür", notifications.single().extras.getString("android.text"))
        push("type" to "call_end", "call_id" to id, "status" to "answered")
        assertTrue(notifications.isEmpty())

        val svc = Robolectric.buildService(PushService::class.java).create().get()
        svc.onNewToken("token-1")
        waitFor("token registered") { prefs.fcmToken == "token-1" }
        // A repeated token is not sent again, which is why dev.fcmTokens holds token-1 only once.
        svc.onNewToken("token-1")
        Fcm.register(app, "token-2")
        waitFor("next token") { prefs.fcmToken == "token-2" }
        assertEquals(listOf("token-1", "token-2"), dev.fcmTokens)
    }

    @Test
    fun setupTakesTheServersConfigAndReportsWhyThereIsNoToken() {
        pair()
        val result = AtomicReference<String?>("pending")
        Fcm.setup(app) { result.set(it) }
        waitFor("setup done") { result.get() != "pending" }
        assertEquals("intercom-stub", JSONObject(prefs.fcmConfig!!).getString("project_id"))
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        // The stub's config carries no real API key, so setup gets no token and must hand back a
        // message that starts with the reason prefix.
        assertTrue(result.get()!!, result.get()!!.startsWith("Kein Push-Token: "))
        assertNull(prefs.fcmToken)

        prefs.persistent = true
        result.set("pending")
        Fcm.setup(app) { result.set(it) }
        // In persistent mode the callback gets null, so a missing token is not reported there.
        waitFor("persistent mode") { result.get() == null }
    }
}
