/*
 * Drives PanelActivity under Robolectric against the stub server. Contact tiles come from the
 * server's contact list, and an ordinary tile dials on a plain tap. A tile marked emergency dials
 * only after a hold of between 1.5 and 2.1 seconds. The door button and the live card act at once,
 * and a hold on the clock of about three seconds of real time opens settings. Two more cases cover
 * leaving while contacts are still loading, and a panel started for a family-profile or unpaired
 * device.
 */
package de.rl29.intercom

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

class PanelTest : Harness() {
    /**
     * Every event has down time and event time 0, so the tests can set how long a hold lasts only
     * by advancing the looper clock or by really sleeping between calls.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    /**
     * Advances the main looper in 20 ms steps rather than one jump, so paused frames and delayed
     * messages run in order as on a device; the remainder of ms / 20 is dropped, so 1500 gives 75
     * steps and anything under 20 does nothing.
     */
    private fun idleFor(ms: Long) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Only children of the grid that are ContactTile count, so any other view in the grid is
     * skipped and index 0 is the first tile.
     */
    private fun tiles(a: PanelActivity) = a.findViewById<GridLayout>(R.id.grid).let { g ->
        (0 until g.childCount).mapNotNull { g.getChildAt(it) as? ContactTile }
    }

    @Test
    fun contactTilesCallAndTheClockHoldOpensSettings() {
        val dev = pair()
        stub.setProfile(dev.id, "panel")
        stub.setDoorAnytime(dev.id, true)
        val mama = stub.addContact("Mama", "0301111", photo = true)
        stub.addContact("Notruf", "112", emergency = true)
        val a = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        // The stub lists contacts in the order they were added, and the tiles must follow it; the
        // door button is expected too, after this device was given door-anytime above.
        waitFor("tiles") { tiles(a).map { it.contact.name } == listOf("Mama", "Notruf") && shown(a, R.id.btnDoor) }
        // No telephony was set for this device, and the panel must show its no-phone notice.
        assertTrue(shown(a, R.id.noPhone))
        // Only Mama was added with a photo, and it arrives after the tiles, so it is awaited on
        // its own.
        waitFor("photo") { tiles(a)[0].photo != null }

        touch(tiles(a)[0], MotionEvent.ACTION_DOWN)
        touch(tiles(a)[0], MotionEvent.ACTION_UP)
        // A plain tap dials at once; the extra carries the id that addContact returned.
        assertEquals(mama, nextStarted().getStringExtra("dial_contact"))

        val sos = tiles(a)[1]
        // Frames only as the clock moves, as on a device (Robolectric otherwise runs them ahead of it).
        ShadowChoreographer.setPaused(true)
        touch(sos, MotionEvent.ACTION_DOWN)
        idleFor(1500)
        touch(sos, MotionEvent.ACTION_UP)
        // A 1.5 s hold that is released early dials nothing.
        assertNull(nextStarted())
        touch(sos, MotionEvent.ACTION_DOWN)
        idleFor(2100)
        // The second hold dials within 2.1 s with no ACTION_UP, so it fires on a timer whose
        // threshold lies between 1.5 and 2.1 s.
        assertEquals(sos.contact.id, nextStarted().getStringExtra("dial_contact"))

        a.findViewById<View>(R.id.btnDoor).performClick()
        // Polled rather than asserted, as the toast appears asynchronously.
        waitFor("door") { ShadowToast.getTextOfLatestToast() == "Tür wird geöffnet" }
        a.findViewById<View>(R.id.liveCard).performClick()
        assertEquals("call:live", nextStarted().action)
        val clock = a.findViewById<View>(R.id.clock)
        touch(clock, MotionEvent.ACTION_DOWN)
        touch(clock, MotionEvent.ACTION_UP)
        // A short tap on the clock starts nothing.
        assertNull(nextStarted())
        touch(clock, MotionEvent.ACTION_DOWN)
        Thread.sleep(3100) // the hold is measured on the wall clock
        touch(clock, MotionEvent.ACTION_UP)
        assertEquals(SettingsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun leavingWhileContactsLoadDropsTheLateUpdate() {
        val dev = pair()
        stub.setProfile(dev.id, "panel")
        Contacts.load(app) // an empty directory: the panel opens with no tiles and no photo fetches
        stub.addContact("Mama", "0301111", photo = true)
        val looper = shadowOf(Looper.getMainLooper())
        // The stub answers only once the panel is set up and its own main-thread work is done.
        val c = synchronized(stub) { Robolectric.buildActivity(PanelActivity::class.java).setup().also { looper.idle() } }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the contact load to post work to the main looper; the loop ends as
        // soon as the looper is no longer idle.
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(5)
        // Without a pending update, the teardown below would exercise nothing, so the test fails
        // here instead.
        assertTrue("load posted", !looper.isIdle)
        // The activity is destroyed before the posted update runs; idling afterwards runs it
        // against the dead activity, and the test expects that to throw nothing.
        c.pause().stop().destroy()
        looper.idle()
    }

    @Test
    fun familyProfileHandsBackAndAnUnpairedPanelLeaves() {
        val dev = pair()
        stub.setTelephony(dev.id, true)
        val a = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        // The stub's default profile is family, so this device is not a panel; the activity
        // finishes and starts MainActivity.
        waitFor("hand back") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        // The profile read from the server is stored locally.
        assertEquals("family", prefs.profile)

        prefs.clearPairing()
        prefs.deviceId = null
        // With the pairing and device id cleared, setup alone must finish the activity
        // synchronously, with no waiting, and start another activity.
        val b = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        assertTrue(b.isFinishing)
        assertNotNull(nextStarted())
    }
}
