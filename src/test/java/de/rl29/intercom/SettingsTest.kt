/*
 * Drives SettingsActivity for a paired device. It covers the device and version texts, and the
 * speaker switch writing to Prefs. Check rows must request a missing microphone permission or
 * start ConnectionService when tapped. Unpairing goes through a confirm dialog. The update button
 * has three outcomes, set by what the stub reports as the latest app or by the stub being
 * unreachable.
 */
package de.rl29.intercom

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : Harness() {
    /**
     * Each child of the checks box is cast to a ViewGroup row, so a child of any other type fails
     * here.
     */
    private fun rows(a: SettingsActivity) = a.findViewById<ViewGroup>(R.id.checks).let { box ->
        (0 until box.childCount).map { box.getChildAt(it) as ViewGroup }
    }

    /**
     * Reads the i-th TextView inside the row's second child; in the rows checked here, index 0 is
     * the title and index 1 the detail line.
     */
    private fun rowText(row: ViewGroup, i: Int) = ((row.getChildAt(1) as ViewGroup).getChildAt(i) as TextView).text.toString()

    @Test
    fun showsDeviceAndChecksAndUnpairs() {
        pair(persistent = true)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(text(a, R.id.deviceInfo).startsWith("Name: Küche\n"))
        assertTrue(text(a, R.id.deviceInfo).contains("Modus: Wandpanel (Dauerverbindung)"))
        // 1.0.27 is also the stub's default latest version, which is why the first update check in
        // the next test reports the app as current.
        assertEquals("Version 1.0.27", text(a, R.id.appInfo))
        a.findViewById<MaterialSwitch>(R.id.speaker).performClick()
        // One click must leave the stored speaker setting off.
        assertFalse(prefs.speaker)

        val mic = rows(a).first { rowText(it, 0) == "Mikrofon" }
        // Without the permission, the detail line puts a tap-to-fix hint before the reason.
        assertEquals("Antippen zum Beheben – zum Sprechen mit der Tür", rowText(mic, 1))
        mic.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric shows no permission dialog, so the grant is made and the result with request
        // code 12 is fed in by hand; the row must then be rebuilt without the hint.
        a.onRequestPermissionsResult(12, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertEquals("zum Sprechen mit der Tür", rowText(rows(a).first { rowText(it, 0) == "Mikrofon" }, 1))
        rows(a).first { rowText(it, 0) == "Verbindung zur Sprechanlage" }.performClick()
        // This device was paired as persistent, and tapping the connection row must start
        // ConnectionService.
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        a.findViewById<android.view.View>(R.id.btnUnpair).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets main-thread work queued by the unpair finish before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(prefs.paired)
        assertFalse(DeviceKey.exists())
        assertTrue(stub.logs.any { b -> (0 until b.length()).any { b.getJSONObject(it).getString("msg") == "unpaired by user" } })
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun updateCheckTellsCurrentInstallsNewerAndReportsNoConnection() {
        pair()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val update = a.findViewById<android.view.View>(R.id.btnUpdate)
        update.performClick()
        waitFor("current") { ShadowToast.getTextOfLatestToast() == "Die App ist aktuell" }
        // A higher version code than the app's makes the check open the download with an
        // ACTION_VIEW intent.
        stub.setLatestApp(30, "1.0.30", "/downloads/intercom-1.0.30.apk")
        update.performClick()
        waitFor("install") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // With the stub stopped the request fails, and the user must be told there is no
        // connection.
        stub.stop()
        update.performClick()
        waitFor("no connection") { ShadowToast.getTextOfLatestToast() == "Keine Verbindung zur Sprechanlage" }
    }
}
