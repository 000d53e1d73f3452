/*
 * Tests Signaling's WebSocket to the stub server through a listener that records each event as a
 * string. It covers the signed connect and hello, replies matched to sends by ref, and binary
 * video frames. Signaling must reconnect after the server drops the socket and stay silent after
 * close. A refused key must be retried after exactly 1 s and not again within the following 1999
 * ms.
 */
package de.rl29.intercom

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignalingTest : Harness() {
    /**
     * Listener callbacks may arrive on a non-test thread while the test reads the list, hence a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : Signaling.Listener {
        override fun onConnected() { events += "connected" }
        override fun onDisconnected(reason: String) { events += "lost $reason" }
        override fun onMessage(msg: JSONObject) { events += msg.getString("type") }
        // Only frames whose first byte is 1, video in the stub's frame format, are recorded; audio
        // frames are ignored.
        override fun onBinary(data: ByteArray) { if (data[0].toInt() == 1) events += "video" }
    }

    @Test
    fun signedHandshakeResultRefsBinaryFramesReconnectAndClose() {
        val dev = pair()
        val sig = Signaling(app, listener, "test")
        sig.connect()
        waitFor("hello") { events.take(2) == listOf("connected", "hello") }
        val results = CopyOnWriteArrayList<JSONObject>()
        sig.send(JSONObject().put("type", "media")) { results += it }
        sig.send(JSONObject().put("type", "open_door")) { results += it }
        waitFor("results") { results.size == 2 }
        // Signaling numbers refs a1, a2 in send order, and the stub echoes each one in its result.
        assertEquals(listOf("a1", "a2"), results.map { it.getString("ref") })
        // open_door is refused, since no door call is open and this device lacks door-anytime.
        assertEquals("Tür nur während oder kurz nach dem Klingeln", results[1].getString("error"))

        sig.send(JSONObject().put("type", "watch").put("on", true))
        waitFor("video frames") { "video" in events }

        events.clear()
        stub.disconnectAll()
        // The stub closes with code 1001, and that code must appear in the reason passed to
        // onDisconnected.
        waitFor("lost") { events.any { it.startsWith("lost closed 1001") } && !sig.connected }
        // One second of looper time lets the reconnect delay pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        waitFor("reconnected") { "connected" in events && stub.connected(dev.id) }

        sig.close()
        waitFor("closed") { !stub.connected(dev.id) }
        events.clear()
        stub.ringDoor()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        // After close, a ring on the server reaches no listener, even with 40 s of looper time for
        // any retry.
        assertTrue(events.isEmpty())
    }

    @Test
    fun aForeignKeyIsRefusedAndRetriedWithBackoff() {
        pair()
        // A fresh key replaces the paired one, so the stub no longer verifies the signature and
        // answers 401.
        DeviceKey.create()
        val sig = Signaling(app, listener, "test")
        sig.connect()
        waitFor("refused") { events.any { it.startsWith("lost HTTP 401") } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        // The first retry is due at exactly 1000 ms: nothing has happened at 999 ms.
        assertEquals(1, events.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        waitFor("retried") { events.size == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // The second delay is longer than the first: after 1999 ms more, still only two refusals.
        assertEquals(2, events.size)
        sig.close()
        assertFalse(sig.connected)
    }
}
