/*
 * Exercises RingNotifier and ActionReceiver against the shadow notification manager. A ring shows
 * once, as a full-screen call notification whose intents carry the call id and an answer flag. A
 * ring that was cancelled, silenced or rejected must never show again, and a reject is reported to
 * the stub server. Boot and package-update broadcasts must start ConnectionService only once the
 * device is paired as persistent.
 */
package de.rl29.intercom

import android.app.Notification
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RingingTest : Harness() {

    /**
     * Sends through the real broadcast path, then drains the main looper so that Robolectric
     * delivers the broadcast before the caller checks anything.
     */
    private fun broadcast(action: String, callId: String? = null) {
        app.sendBroadcast(Intent(action).setClass(app, ActionReceiver::class.java).putExtra("call_id", callId))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsOneFullScreenCallNotificationWithAnswerAndReject() {
        // The call id comes from a phone ring that the stub has just placed.
        val ring = RingNotifier.Ring(stub.ringPhone("Oma", "0301234"), "phone", "Oma", "0301234")
        assertTrue(RingNotifier.show(app, ring, "test"))
        // A second show of the same call id must return false and post no second notification.
        assertFalse(RingNotifier.show(app, ring, "again"))
        val n = notifications.single()
        assertEquals("Oma", n.extras.getString(Notification.EXTRA_TITLE))
        // The text joins the caller's name with a label for the phone source.
        assertEquals("Oma · Festnetz", n.extras.getString(Notification.EXTRA_TEXT))
        // The full-screen intent's action ends in :false and the answer action's in :true; that
        // trailing flag alone tells the two apart.
        assertEquals("call:${ring.callId}:false", shadowOf(n.fullScreenIntent).savedIntent.action)
        val actions = n.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertTrue(actions.any { it.action == "call:${ring.callId}:true" })
        assertTrue(actions.any { it.action == ActionReceiver.ACTION_REJECT && it.getStringExtra("call_id") == ring.callId })
    }

    @Test
    fun endedSilencedAndRejectedRingsStayAway() {
        val ended = stub.ringDoor()
        RingNotifier.cancel(app, ended, "ended before it rang")
        // Cancelling an id before it was ever shown still marks it, so a late show refuses it.
        assertFalse(RingNotifier.show(app, RingNotifier.Ring(ended), "late"))
        assertTrue(notifications.isEmpty())

        val silenced = RingNotifier.Ring(stub.ringDoor())
        RingNotifier.show(app, silenced, "test")
        // Silencing clears the shown ring, and its call id stays refused afterwards.
        RingNotifier.silence(app)
        assertTrue(notifications.isEmpty())
        assertFalse(RingNotifier.show(app, silenced, "again"))

        // From here on the device is paired, since a reject is reported to the server.
        pair()
        val other = stub.ringDoor()
        assertTrue(RingNotifier.show(app, RingNotifier.Ring(other), "test"))
        broadcast(ActionReceiver.ACTION_SILENCE, other)
        assertTrue(notifications.isEmpty())
        val rejected = stub.ringDoor()
        assertTrue(RingNotifier.show(app, RingNotifier.Ring(rejected), "test"))
        broadcast(ActionReceiver.ACTION_REJECT, rejected)
        assertTrue(notifications.isEmpty())
        waitFor("rejected on the server") { stub.calls().first { it.id == rejected }.status == "rejected" }
        // The stub sets answeredBy to the rejecting device's name, so this also checks that the
        // request came signed from the paired device.
        assertEquals("Küche", stub.calls().first { it.id == rejected }.answeredBy)
    }

    @Test
    fun bootAndUpdateRestartThePersistentConnection() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        // Before pairing, boot starts no service.
        assertEquals(null, shadowOf(app).nextStartedService)
        pair(persistent = true)
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        // Once paired as persistent, both package replacement and boot start a service; only the
        // second is checked by class name.
        assertNotNull(shadowOf(app).nextStartedService)
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
