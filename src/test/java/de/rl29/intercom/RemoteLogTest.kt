/*
 * Checks that RemoteLog uploads entries to the stub's log endpoint in order and at most 50 per
 * upload. Warnings and uncaught exceptions must be sent without an explicit flush. While the
 * device is unpaired, only the first 200 of 250 entries are kept, and they must survive a failed
 * upload until a later flush succeeds.
 */
package de.rl29.intercom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteLogTest : Harness() {
    /**
     * Flattens every uploaded batch into one list of entries, in upload order.
     */
    private fun sent() = stub.logs.flatMap { b -> (0 until b.length()).map { b.getJSONObject(it) } }

    @Test
    fun uploadsInChunksOfFiftyAndFlushesWarningsAtOnce() {
        pair()
        repeat(120) { RemoteLog.i("n$it", "k" to it) }
        RemoteLog.flush()
        // The app may log its own entries as well, so only the n-numbered messages are compared,
        // in order.
        assertEquals((0 until 120).map { "n$it" }, sent().map { it.getString("msg") }.filter { it.matches(Regex("n\\d+")) })
        // 120 entries must have needed at least one full batch of 50, and no batch may be larger.
        assertTrue(stub.logs.all { it.length() <= 50 } && stub.logs.any { it.length() == 50 })
        val first = sent().first { it.getString("msg") == "n0" }
        assertEquals("info", first.getString("level"))
        // Attribute values arrive as strings, so the Int 0 is sent as "0".
        assertEquals("0", first.getJSONObject("attrs").getString("k"))

        RemoteLog.w("door stuck", "error" to null)
        waitFor("warning sent") { sent().any { it.getString("msg") == "door stuck" && it.getString("level") == "warn" } }

        // Calls the installed default handler directly; the crash entry's error must begin with
        // the exception's toString followed by " @ ".
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        waitFor("crash sent") { sent().any { it.getString("msg") == "crash" && it.getJSONObject("attrs").getString("error").startsWith("java.lang.IllegalStateException: boom @ ") } }
    }

    @Test
    fun keepsAtMostTwoHundredWhileUnpairedAndKeepsWhatFailedToSend() {
        val id = pair().id
        prefs.deviceId = null
        repeat(250) { RemoteLog.i("u$it") }
        prefs.deviceId = id
        // Nothing listens on port 1 of localhost, so this flush fails and must keep its entries.
        prefs.server = "http://127.0.0.1:1"
        RemoteLog.flush()
        assertTrue(stub.logs.isEmpty())
        prefs.server = stub.url
        RemoteLog.flush()
        assertEquals((0 until 200).map { "u$it" }, sent().map { it.getString("msg") }.filter { it.matches(Regex("u\\d+")) })
    }
}
