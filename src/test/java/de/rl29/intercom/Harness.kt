package de.rl29.intercom

import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseApp
import de.rl29.intercom.stubs.AndroidKeyStoreStub
import de.rl29.intercom.stubs.Host
import de.rl29.intercom.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test: a fresh stub server, the keystore stand-in and the server setting pointing at the stub. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    lateinit var stub: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)

    @Before
    fun startStub() {
        stub = StubServer().apply { start() }
        AndroidKeyStoreStub.install()
        prefs.server = stub.url
    }

    @After
    fun stopStub() {
        stub.stop()
        FirebaseApp.clearInstancesForTest()
    }

    /** Pairs through the app's own Api with a code the stub was given; log entries of earlier tests go out first. */
    fun pair(persistent: Boolean = false, name: String = "Küche"): StubServer.Device {
        stub.addPairingCode("c-$name")
        val id = Api(app).pair(stub.url, "c-$name", name)
        prefs.persistent = persistent
        RemoteLog.flush()
        stub.logs.clear()
        return stub.device(id)
    }

    fun waitFor(what: String, done: () -> Boolean) = assertTrue("timed out: $what", Host.idleUntil(done = done))

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    fun nextStarted() = shadowOf(app).nextStartedActivity

    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
}
