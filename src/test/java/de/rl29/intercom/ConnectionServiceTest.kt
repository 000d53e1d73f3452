/*
 * Checks wall-panel mode end to end: persistent pairing makes app start launch the connection
 * service, which holds its own server connection, posts ring notifications, clears them and tells
 * an open call screen when another device answers, and reports disconnected once destroyed.
 */
package de.rl29.intercom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ConnectionServiceTest : Harness() {

    @Test
    fun persistentPanelRingsOverItsOwnConnectionUntilStopped() {
        pair(persistent = true)
        app.onCreate()
        val start = shadowOf(app).nextStartedService
        assertEquals(ConnectionService::class.java.name, start.component!!.className)
        // The service is built from the intent app start issued; create runs startForeground with
        // the service channel.
        val svc = Robolectric.buildService(ConnectionService::class.java, start).create().startCommand(0, 1)
        assertEquals(RingNotifier.CHANNEL_SERVICE, shadowOf(svc.get()).lastForegroundNotification.channelId)
        waitFor("connected") { ConnectionService.connected }
        assertTrue(Health.checks(app).single { it.title == "Verbindung zur Sprechanlage" }.ok)

        val id = stub.ringDoor()
        waitFor("ring notification") { notifications.any { it.channelId == RingNotifier.CHANNEL_RING } }
        val screen = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intent(app, RingNotifier.Ring(id), false)).setup()
        stub.pickUp(id, by = "Flur")
        waitFor("cleared") { notifications.none { it.channelId == RingNotifier.CHANNEL_RING } }
        waitFor("answered elsewhere") { text(screen.get(), R.id.info) == "Angenommen von Flur" }
        screen.pause().stop().destroy()

        ConnectionService.stop(app)
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Stopping only records the request under Robolectric; destroy runs onDestroy, which
        // closes the connection and clears the running instance.
        svc.destroy()
        assertFalse(ConnectionService.connected)
        assertFalse(Health.checks(app).single { it.title == "Verbindung zur Sprechanlage" }.ok)
    }
}
