/*
 * Checks the paired home screen against the stub: the call list with its wording, day labels and
 * times, thumbnails and photo dialog, the live view and settings entries, the update card, the
 * door button with its refusal, and the hand-over to the panel screen when the server's profile
 * changes.
 */
package de.rl29.intercom

import android.content.Intent
import android.view.View
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeScreenTest : Harness() {
    /**
     * Lazy so every helper and the later pause and resume act on the same activity controller.
     */
    private val ctl by lazy { Robolectric.buildActivity(MainActivity::class.java) }

    private fun home(rows: Int): MainActivity {
        val a = ctl.setup().get()
        // Waits for the ready status and the expected row count together, since the list fills in
        // after the screen opens.
        waitFor("$rows calls") { text(a, R.id.status) == "Bereit" && a.findViewById<LinearLayout>(R.id.calls).childCount == rows }
        return a
    }

    private fun row(a: MainActivity, i: Int, id: Int) =
        a.findViewById<LinearLayout>(R.id.calls).getChildAt(i).findViewById<TextView>(id).text.toString()

    private fun door() = stub.ringDoor().let { id -> stub.calls().first { it.id == id } }

    /**
     * Formats in the device's default time zone, as the screen is expected to show local times.
     */
    private fun hhmm(t: OffsetDateTime) = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date.from(t.toInstant()))

    @Test
    fun listsCallsWithSnapshotsAndOpensLiveViewSettingsAndPhoto() {
        pair()
        stub.end(stub.ringDoor())
        val a = home(1)
        assertEquals("Verpasst", row(a, 0, R.id.what))
        assertEquals("Heute, " + hhmm(stub.calls()[0].startedAt), row(a, 0, R.id.time))
        assertTrue(text(a, R.id.warnText).startsWith("Einrichtung unvollständig: "))
        // The paired device has no push configuration, so the setup warning names the push
        // service.
        assertTrue(text(a, R.id.warnText).contains("Push-Dienst"))
        val thumb = a.findViewById<LinearLayout>(R.id.calls).getChildAt(0).findViewById<ImageView>(R.id.thumb)
        waitFor("thumbnail") { thumb.drawable != null && a.findViewById<ImageView>(R.id.livePreview).drawable != null }

        a.findViewById<LinearLayout>(R.id.calls).getChildAt(0).performClick()
        waitFor("photo dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val title = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        // The photo dialog is titled with the same time text as its row.
        assertEquals(row(a, 0, R.id.time), title!!.text.toString())

        a.findViewById<View>(R.id.liveCard).performClick()
        assertEquals("call:live", nextStarted().action)
        a.findViewById<View>(R.id.btnMenu).performClick()
        // Idles the main looper so the popup menu is shown before its list is read; the first item
        // opens settings.
        shadowOf(Looper.getMainLooper()).idle()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(list, 0, 0)
        assertEquals(SettingsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun describesEachKindOfCall() {
        pair()
        val phone = { state: String, dir: String, name: String, by: String ->
            val id = stub.ringPhone(name, "0301234")
            stub.calls().first { it.id == id }.apply { status = state; direction = dir; answeredBy = by }
        }
        phone("answered", "out", "Oma", "Küche")
        phone("failed", "out", "Oma", "Küche")
        phone("answered", "in", "", "Flur")
        phone("missed", "in", "", "")
        phone("ringing", "in", "Oma", "")
        door().apply { status = "answered"; answeredBy = "Küche" }
        door().apply {
            status = "answered"; answeredBy = "Flur"; doorOpened += startedAt
        }
        door().status = "rejected"
        stub.ringDoor()
        // Nine rows, newest first: the still-ringing door call created last heads the list and the
        // first outgoing call ends it; outgoing calls read device then contact, incoming ones
        // without a name show the number.
        val a = home(9)
        assertEquals(listOf("Klingelt gerade", "Abgelehnt", "Angenommen von Flur · Tür geöffnet", "Angenommen",
            "☎ Oma ruft an", "☎ 0301234 · verpasst", "☎ 0301234 · angenommen von Flur",
            "☎ Küche → Oma (nicht erreicht)", "☎ Küche → Oma"), (0 until 9).map { row(a, it, R.id.what) })
    }

    @Test
    fun showsYesterdayOlderDaysAndServerOffsets() {
        pair()
        // The two times use different offsets, so the rows must convert each call's offset to
        // local time.
        val yesterday = OffsetDateTime.now(ZoneOffset.ofHours(2)).minusDays(1)
        val older = OffsetDateTime.now(ZoneOffset.UTC).minusDays(10)
        door().startedAt = older
        // Created after the older call, so it is the first row.
        door().startedAt = yesterday
        val a = home(2)
        assertEquals("Gestern, " + hhmm(yesterday), row(a, 0, R.id.time))
        // Calls older than yesterday show weekday, date and time.
        assertEquals(SimpleDateFormat("EEEE, d. MMMM, HH:mm", Locale.GERMANY).format(Date.from(older.toInstant())),
            row(a, 1, R.id.time))
    }

    @Test
    fun opensTheDoorOffersTheUpdateAndHandsOverToThePanel() {
        val dev = pair()
        stub.setDoorAnytime(dev.id, true)
        // A newer app version on the stub makes the update card appear; tapping it opens the
        // download path joined to the server address.
        stub.setLatestApp(28, "1.0.28", "/downloads/intercom-1.0.28.apk")
        val a = home(0)
        assertTrue(shown(a, R.id.empty))
        waitFor("update card") { shown(a, R.id.updateCard) && shown(a, R.id.btnDoor) }
        assertEquals("Neue Version 1.0.28 verfügbar – antippen zum Installieren", text(a, R.id.updateText))
        a.findViewById<View>(R.id.updateCard).performClick()
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(stub.url + "/downloads/intercom-1.0.28.apk", view.dataString)

        a.findViewById<View>(R.id.btnDoor).performClick()
        waitFor("door toast") { ShadowToast.getTextOfLatestToast() == "Tür wird geöffnet" }
        stub.setDoorAnytime(dev.id, false)
        a.findViewById<View>(R.id.btnDoor).performClick()
        // With door-anytime off and no ring, the server refuses and its refusal text is shown as a
        // toast.
        waitFor("403 toast") { ShadowToast.getTextOfLatestToast() == "Tür nur während oder kurz nach dem Klingeln" }

        stub.setProfile(dev.id, "panel")
        ctl.pause().resume()
        // After the server switches this device to the panel profile, resuming the home screen
        // finishes it and starts the panel screen.
        waitFor("panel") { a.isFinishing }
        assertEquals(PanelActivity::class.java.name, nextStarted().component!!.className)
    }
}
