/*
 * Checks the pairing form: what it shows at first, input checks made before any request, pairing
 * as a wall panel that then requests the microphone and starts the connection service, and server
 * errors that keep the device unpaired.
 */
package de.rl29.intercom

import android.Manifest
import android.widget.EditText
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PairingTest : Harness() {
    /**
     * Each call builds a new activity, which shows the setup form while the device is unpaired.
     */
    private fun form() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tapPair(a: MainActivity, server: String = stub.url, code: String, name: String = "Flur") {
        a.findViewById<EditText>(R.id.server).setText(server)
        a.findViewById<EditText>(R.id.code).setText(code)
        a.findViewById<EditText>(R.id.name).setText(name)
        a.findViewById<android.view.View>(R.id.btnPair).performClick()
    }

    @Test
    fun opensOnSetupFormAndAsksForCodeAndName() {
        val a = form()
        assertTrue(shown(a, R.id.setup))
        assertFalse(shown(a, R.id.home))
        // The server field is prefilled from the saved server setting, which the harness points at
        // the stub.
        assertEquals(stub.url, text(a, R.id.server))
        tapPair(a, code = "")
        // An empty code is refused by the form itself.
        assertEquals("Bitte Code und Namen eingeben.", text(a, R.id.pairError))
    }

    @Test
    fun pairsAsWallPanelAndStartsTheConnection() {
        stub.addPairingCode("4711")
        val a = form()
        // The persistent switch sits in the advanced section, which this toggle reveals.
        a.findViewById<android.view.View>(R.id.advancedToggle).performClick()
        assertTrue(shown(a, R.id.advanced))
        a.findViewById<MaterialSwitch>(R.id.persistent).isChecked = true
        tapPair(a, code = "4711")
        waitFor("home screen") { shown(a, R.id.home) }
        assertFalse(shown(a, R.id.setup))
        assertEquals("Flur", stub.device(prefs.deviceId!!).name)
        assertTrue(prefs.persistent)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // Persistent mode makes pairing start the connection service.
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun pairingErrorsAreShownAndLeaveTheDeviceUnpaired() {
        val a = form()
        tapPair(a, server = "intercom.example", code = "4711")
        // An address without a scheme is refused by the form before any request.
        assertEquals("Die Serveradresse muss mit https:// beginnen.", text(a, R.id.pairError))
        tapPair(a, code = "9999")
        waitFor("404 text") { text(a, R.id.pairError) == "Der Code ist ungültig oder abgelaufen." }
        // After a failed request the pair button is enabled again for another try.
        assertTrue(a.findViewById<android.view.View>(R.id.btnPair).isEnabled)
        tapPair(a, server = "http://127.0.0.1:1", code = "4711")
        waitFor("network error") { text(a, R.id.pairError).startsWith("Kopplung fehlgeschlagen: ") }
        assertFalse(prefs.paired)
        // A failed pairing leaves the saved server unchanged.
        assertEquals(stub.url, prefs.server)
    }
}
