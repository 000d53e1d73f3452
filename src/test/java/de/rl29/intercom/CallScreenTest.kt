/*
 * Drives the call screen against the stub server: answering a door ring with audio both ways, the
 * speaker toggle, door opening and hangup; dialling a contact until the other side answers and
 * hangs up; and each way a call can end early. The shadow audio record feeds a fixed microphone
 * pattern and the shadow track collects what is played, so frames can be checked byte for byte.
 */
package de.rl29.intercom

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class CallScreenTest : Harness() {
    private var ctl: ActivityController<CallActivity>? = null
    private lateinit var dev: de.rl29.intercom.stubs.StubServer.Device
    /** What the microphone gives: 160 samples that A-law represents exactly. */
    private val mic = ShortArray(160) { G711.alawToLinear((it * 37).toByte()) }
    /**
     * Collects every byte array written to a shadow audio track; a concurrent list because writes
     * may come from another thread than the one polling it.
     */
    private val played = CopyOnWriteArrayList<ByteArray>()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun device() {
        dev = pair()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeping 20 ms per read paces the capture loop like real 160-sample frames at 8
                // kHz instead of flooding the stub with frames.
                Thread.sleep(20)
                for (i in 0 until size) data[offset + i] = mic[i % 160]
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes }
    }

    @After
    fun close() { ctl?.pause()?.stop()?.destroy() }

    private fun open(intent: Intent): CallActivity {
        ctl = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        // Waiting until the stub sees the device connected ensures server events sent afterwards
        // reach this screen.
        waitFor("connected") { stub.connected(dev.id) }
        return ctl!!.get()
    }

    private fun click(a: CallActivity, id: Int) = a.findViewById<View>(id).performClick()

    private fun info(a: CallActivity) = text(a, R.id.info)

    @Test
    fun doorRingIsAnsweredInPlaceWithAudioDoorSpeakerAndHangup() {
        val a = open(CallActivity.live(app))
        assertEquals("Livebild", info(a))
        val id = stub.ringDoor()
        waitFor("ring") { info(a) == "Es klingelt …" }
        assertEquals("Haustür", text(a, R.id.title))
        assertTrue(shown(a, R.id.colAnswer) && shown(a, R.id.colReject) && shown(a, R.id.colDoor))
        click(a, R.id.btnAnswer)
        waitFor("talking") { info(a).startsWith("Gespräch · 0:0") }
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // The speaker is on because starting the audio applies the speaker preference, which is on
        // for a freshly paired device.
        assertTrue(audio.isSpeakerphoneOn)
        waitFor("microphone frames") { stub.device(dev.id).audioFrames.size >= 2 }
        val frame = stub.device(dev.id).audioFrames[1]
        assertEquals(2, frame[0].toInt())
        // The second frame is used because the capture loop starts its timestamp at 0 and adds 160
        // per frame; 160 is 0x000000A0, so bytes 2 to 4 are zero and byte 5 is negative as a Byte,
        // which is why only it needs the 0xFF mask.
        assertEquals(160L, (frame[2].toLong() shl 24) or (frame[3].toLong() shl 16) or (frame[4].toLong() shl 8) or (frame[5].toLong() and 0xFF))
        // The decode is exact because every mic sample is itself an A-law output value, so
        // encoding loses nothing.
        assertArrayEquals(mic, ShortArray(160).also { G711.decode(frame, 6, 160, false, it) })
        waitFor("door audio played") { played.isNotEmpty() }

        click(a, R.id.btnSpeaker)
        assertEquals("Hörer", text(a, R.id.speakerLabel))
        assertFalse(audio.isSpeakerphoneOn)
        click(a, R.id.btnDoor)
        waitFor("door") { info(a) == "Tür wird geöffnet" }
        assertEquals(1, stub.calls().first { it.id == id }.doorOpened.size)
        click(a, R.id.btnHangup)
        // Hangup updates the text and stops the audio before returning, so the mode is already
        // restored; the server's end reason arrives later and is awaited.
        assertEquals("Aufgelegt", info(a))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        waitFor("hung up on the server") { stub.calls().first { it.id == id }.endReason == "hangup" }
    }

    @Test
    fun dialsAContactUntilPickedUpAndHungUpByTheOtherSide() {
        stub.setTelephony(dev.id, true)
        val oma = stub.addContact("Oma Müller", "0301234")
        val a = open(CallActivity.dial(app, Contacts.Contact(oma, "Oma Müller", "0301234", false, false, 1)))
        assertEquals("OM", text(a, R.id.avatarText))
        assertEquals("Wählt …", info(a))
        waitFor("placed") { stub.calls().any { it.contactId == oma && it.status == "dialing" } }
        val id = stub.calls().first { it.contactId == oma }.id
        stub.pickUp(id)
        waitFor("talking") { info(a).startsWith("Gespräch · ") }
        stub.end(id)
        waitFor("ended") { info(a) == "Gespräch beendet" }
        assertFalse(shown(a, R.id.colHangup))
    }

    @Test
    fun endsWithTheReasonTheServerOrThisScreenGives() {
        // The ring is ended on the stub before the screen opens, so the first status the screen
        // gets is already over.
        val gone = stub.ringDoor().also { stub.end(it) }
        val a = open(CallActivity.intent(app, RingNotifier.Ring(gone), false))
        waitFor("hello") { info(a) == "Klingeln ist schon vorbei" }
        close()

        val elsewhere = stub.ringDoor()
        val b = open(CallActivity.intent(app, RingNotifier.Ring(elsewhere), false))
        stub.pickUp(elsewhere, by = "Flur")
        waitFor("answered elsewhere") { info(b) == "Angenommen von Flur" }
        close()

        // An empty caller name makes the title fall back to the number.
        val pushed = stub.ringPhone("", "0301234")
        val c = open(CallActivity.intent(app, RingNotifier.Ring(pushed, "phone", number = "0301234"), false))
        assertEquals("0301234", text(c, R.id.title))
        // Calls the same entry point the connection service uses when another device ends a ring,
        // with no change on the stub.
        CallActivity.notifyEnded(pushed)
        waitFor("ended by push") { info(c) == "Anruf beendet" }
        close()

        val rejected = stub.ringDoor()
        val d = open(CallActivity.intent(app, RingNotifier.Ring(rejected), false))
        click(d, R.id.btnReject)
        assertEquals("Abgelehnt", info(d))
        // The server records the rejecting device's name, here the harness's default pairing name.
        waitFor("rejected on the server") { stub.calls().first { it.id == rejected }.answeredBy == "Küche" }
        close()

        val late = stub.ringDoor()
        val e = open(CallActivity.intent(app, RingNotifier.Ring(late), false))
        // The status changes on the stub only, so the screen still offers answering and the server
        // refuses it; audio must not stay in communication mode.
        stub.calls().first { it.id == late }.status = "missed"
        click(e, R.id.btnAnswer)
        waitFor("refused") { info(e) == "Annehmen nicht möglich: Der Anruf klingelt nicht mehr" }
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        close()

        // This device never got telephony enabled, so dialling ends with the no-phone message.
        val f = open(CallActivity.dial(app, Contacts.Contact(stub.addContact("Oma", "1"), "Oma", "1", false, false, 1)))
        waitFor("no telephony") { info(f) == "Kein Telefon angeschlossen" }
    }
}
