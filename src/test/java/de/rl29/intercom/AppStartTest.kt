/*
 * Checks application start: both notification channels exist, the ring channel at high importance,
 * and Firebase stays uninitialised until a paired device has a stored push configuration, after
 * which a repeated onCreate initialises it from that configuration.
 */
package de.rl29.intercom

import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : Harness() {
    @Test
    fun createsChannelsAndStartsPushForAPairedPhone() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(RingNotifier.CHANNEL_RING).importance)
        assertNotNull(nm.getNotificationChannel(RingNotifier.CHANNEL_SERVICE))
        assertTrue(FirebaseApp.getApps(app).isEmpty())

        pair()
        prefs.fcmConfig = Api(app).fcmConfig().toString()
        app.onCreate()
        assertEquals("intercom-stub", FirebaseApp.getInstance().options.projectId)
        // A device paired without persistent mode starts no background connection service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
