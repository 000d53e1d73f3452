/*
 * Runs one intercom call screen on top of a signalling connection. Intents, or a "ring" message
 * while the live view is shown, drive a small state machine from LIVE or RINGING through DIALING
 * and TALKING to ENDED, and render() redraws the title, status text and buttons from that state.
 * On each connect the activity first requests the PCMA media channel. Answering and dialling wait
 * until that reply sets mediaReady, and both also wait for the microphone permission. Binary
 * frames from the connection feed the video decoder, which draws on the SurfaceView, or the audio
 * engine, whose outgoing frames go back over the same connection; every end path goes through
 * ended().
 */
package de.rl29.intercom

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * A call: live video with an overlaid bar, and — for a door ring or a phone call —
 * an incoming-call screen that answers in place. Outgoing calls to contacts are
 * placed from here too.
 */
class CallActivity : AppCompatActivity(), Signaling.Listener, SurfaceHolder.Callback {

    /**
     * LIVE is the plain camera view, RINGING an unanswered incoming call, DIALING an outgoing call
     * before the peer picks up, and TALKING a connected call. ENDED shows the outcome until the
     * delayed finish; a new ring or intent can still reuse the screen in that state.
     */
    private enum class State { LIVE, RINGING, DIALING, TALKING, ENDED }

    /**
     * Starts as LIVE, so an intent with neither call nor dial extras just shows the camera.
     */
    private var state = State.LIVE
    /**
     * Incoming calls get this from the intent or the ring message. Outgoing calls get it only from
     * the server's reply to the dial request, so it stays null while DIALING waits for that reply.
     */
    private var callId: String? = null
    private var source = "door"          // door | phone
    private var dialContact: String? = null   // set while placing an outgoing call
    private var peerName = ""
    private var peerNumber = ""
    private var contactId = ""
    /**
     * Derived on every read, so a setPeer that switches source changes the layout, the title and
     * the snapshot/watch decisions at once.
     */
    private val isPhone get() = source == "phone"
    /**
     * Wall-clock millis when TALKING began; tick shows the elapsed time from it.
     */
    private var talkStart = 0L

    private lateinit var prefs: Prefs
    private var sig: Signaling? = null
    private var audio: AudioEngine? = null
    private var ringtone: Ringtone? = null
    private var decoder: VideoDecoder? = null
    /**
     * Background results, the per-second tick and the delayed finish are all posted here, so they
     * touch views only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single background thread for the contact photo and snapshot loads. shutdownNow in
     * onDestroy interrupts a snapshot retry that is sleeping.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Video size as reported by the decoder.
    private var videoW = 0
    private var videoH = 0

    private lateinit var surface: SurfaceView
    private lateinit var snap: ImageView
    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var btnDoor: FloatingActionButton
    private lateinit var btnSpeaker: FloatingActionButton
    private lateinit var btnClose: ImageButton
    private lateinit var speakerLabel: TextView

    // Set once the server accepted our media request; answering waits for it.
    private var mediaReady = false
    /**
     * Set when the user answers before the media reply has arrived. The reply handler in
     * onConnected clears it and calls sendAnswer once.
     */
    private var answerWhenReady = false

    /**
     * Order matters here. current is set first so notifyEnded can reach this instance, and the
     * lock-screen flags are applied before the content view. handleIntent runs before Signaling is
     * created, so state and source are already known when onConnected decides whether to ask for
     * the camera feed or send a dial.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        prefs = Prefs(this)
        showOverLockScreen()
        setContentView(R.layout.activity_call)

        surface = findViewById(R.id.video)
        snap = findViewById(R.id.snapshot)
        title = findViewById(R.id.title)
        info = findViewById(R.id.info)
        btnDoor = findViewById(R.id.btnDoor)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        btnClose = findViewById(R.id.btnClose)
        speakerLabel = findViewById(R.id.speakerLabel)

        surface.holder.addCallback(this)
        findViewById<View>(R.id.btnAnswer).setOnClickListener { answer() }
        findViewById<View>(R.id.btnReject).setOnClickListener { reject() }
        findViewById<View>(R.id.btnHangup).setOnClickListener { hangup() }
        btnDoor.setOnClickListener { openDoor() }
        btnClose.setOnClickListener { finish() }
        // The toggle is stored in prefs, applied to any running audio engine, and the button is
        // redrawn.
        btnSpeaker.setOnClickListener {
            prefs.speaker = !prefs.speaker
            audio?.setSpeaker(prefs.speaker)
            render()
        }

        handleIntent(intent)

        sig = Signaling(this, this, "call").also { it.connect() }
    }

    /**
     * With SINGLE_TOP, a launch while this screen is on top arrives here instead of creating a new
     * instance, so a new ring or dial reuses the same state machine.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Live view, an incoming ring, or an outgoing contact call — routed by extras. */
    private fun handleIntent(i: Intent) {
        // A connected or outgoing call ignores every new intent, so a second ring or dial cannot
        // replace it.
        if (state == State.TALKING || state == State.DIALING) return

        val dial = i.getStringExtra(EXTRA_DIAL)
        val call = i.getStringExtra(EXTRA_CALL)
        when {
            // callId stays null here. sendDial runs only when both the permission and mediaReady
            // hold; otherwise onRequestPermissionsResult or onConnected sends it later.
            dial != null -> {
                setPeer("phone", i.getStringExtra(EXTRA_NAME) ?: "", "", dial)
                dialContact = dial
                state = State.DIALING
                // We need the microphone. Ask, and dial when that is granted.
                if (!hasMic()) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                else if (mediaReady) sendDial()
            }
            // Door calls also load the snapshot. With EXTRA_ANSWER the call is answered at once,
            // and answer() may still defer to the permission prompt or to the media reply.
            call != null -> {
                callId = call
                setPeer(
                    i.getStringExtra(EXTRA_SOURCE) ?: "door",
                    i.getStringExtra(EXTRA_NAME) ?: "",
                    i.getStringExtra(EXTRA_NUMBER) ?: "",
                    i.getStringExtra(EXTRA_CONTACT) ?: "",
                )
                state = State.RINGING
                if (!isPhone) loadSnapshot(call)
                if (i.getBooleanExtra(EXTRA_ANSWER, false)) {
                    RingNotifier.silence(this)
                    answer()
                }
            }
        }
        render()
    }

    /**
     * Stores the peer and swaps the video box for the phone box. For a phone call it shows the
     * initials of the name, the number or the landline fallback. Example: empty name and empty
     * number give the label "Festnetz"; if that yields no initials, the phone glyph is shown. The
     * contact is then looked up on the io thread, first with Contacts.byId and then by scanning
     * Contacts.load for the same id. A failed load means no photo.
     */
    private fun setPeer(src: String, name: String, number: String, contact: String) {
        source = src
        peerName = name
        peerNumber = number
        contactId = contact

        // A phone call has no video; show the person instead.
        findViewById<View>(R.id.videoBox).isGone = isPhone
        findViewById<View>(R.id.phoneBox).isGone = !isPhone
        if (!isPhone) return

        val label = name.ifEmpty { number.ifEmpty { "Festnetz" } }
        findViewById<TextView>(R.id.avatarText).text = Contacts.initials(label).ifEmpty { "☎" }
        val avatar = findViewById<ImageView>(R.id.avatar)
        // Hidden until a photo decodes, so the initials show meanwhile and an earlier peer's photo
        // does not stay visible.
        avatar.visibility = View.GONE
        io.execute {
            val photo = Contacts.byId(contact)
                ?: runCatching { Contacts.load(this) }.getOrNull()?.firstOrNull { it.id == contact }
            val bmp = photo?.let { Contacts.photo(this, it) }
            if (bmp != null) main.post {
                avatar.setImageBitmap(bmp)
                avatar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Checked before any call audio starts, both when answering and when dialling.
     */
    private fun hasMic() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun showOverLockScreen() {
        // From API 27 the activity methods are used; older versions use window flags.
        // Keep-screen-on is added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION") window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // ---- state machine ----------------------------------------------------

    private fun render() {
        // For a phone call the title uses the peer name, then the number, then the landline
        // fallback; any other source shows the door label.
        title.text = if (isPhone) peerName.ifEmpty { peerNumber.ifEmpty { "Festnetz" } } else "Haustür"
        // Outside TALKING the per-second tick is removed. In TALKING, tick.run() below draws the
        // duration and schedules the next update.
        if (state != State.TALKING) main.removeCallbacks(tick)

        when (state) {
            State.LIVE -> if (info.text.isNullOrEmpty()) info.text = "Livebild"
            State.RINGING -> info.text = if (isPhone) "Anruf auf dem Festnetz …" else "Es klingelt …"
            State.DIALING -> info.text = "Wählt …"
            State.TALKING -> tick.run()
            State.ENDED -> {}
        }

        // Answer and reject appear only while ringing, and speaker and hangup during DIALING or
        // TALKING. The door opener appears only for door calls that are ringing or talking, and
        // close only when no call is ringing or in progress.
        val incoming = state == State.RINGING
        val inCall = state == State.TALKING || state == State.DIALING
        showView(R.id.colReject, incoming)
        showView(R.id.colAnswer, incoming)
        showView(R.id.colSpeaker, inCall)
        showView(R.id.colHangup, inCall)
        showView(R.id.colDoor, !isPhone && (incoming || state == State.TALKING))
        btnClose.isGone = incoming || inCall

        // A dimmed button with the ear icon means earpiece mode.
        btnSpeaker.alpha = if (prefs.speaker) 1f else 0.6f
        btnSpeaker.setImageResource(if (prefs.speaker) R.drawable.ic_volume_up else R.drawable.ic_ear)
        speakerLabel.text = if (prefs.speaker) "Lautsprecher" else "Hörer"
    }

    private fun showView(id: Int, visible: Boolean) {
        findViewById<View>(id).isVisible = visible
    }

    /**
     * Stops by itself once state leaves TALKING. Example: talkStart 125 s ago gives s = 125, shown
     * as 2:05.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (state != State.TALKING) return
            val s = (System.currentTimeMillis() - talkStart) / 1000
            info.text = String.format("Gespräch · %d:%02d", s / 60, s % 60)
            main.postDelayed(this, 1000)
        }
    }

    // ---- signalling -------------------------------------------------------

    override fun onConnected() {
        // Runs on every connect, so mediaReady is reset and the media request is repeated. A
        // successful reply asks for the camera feed on door calls, sends a deferred answer, and
        // sends a pending dial only while no call id exists and the microphone is allowed.
        mediaReady = false
        sig?.send(JSONObject().put("type", "media").put("codec", "PCMA")) { r ->
            if (r.optBoolean("ok")) {
                mediaReady = true
                // Ask for the camera feed unless this is a phone call.
                if (!isPhone) sig?.send(JSONObject().put("type", "watch").put("on", true))

                if (answerWhenReady) {
                    answerWhenReady = false
                    sendAnswer()
                }
                if (state == State.DIALING && callId == null && hasMic()) sendDial()
            } else {
                // mediaReady stays false here, so an answer stays deferred until a later connect
                // succeeds.
                info.text = "Medien nicht verfügbar: " + r.optString("error")
                RemoteLog.w("call: media refused", "error" to r.optString("error"))
            }
        }
        // Replaces the live view's reconnecting text while the media request is pending.
        if (state == State.LIVE) info.text = "Livebild"
    }

    override fun onDisconnected(reason: String) {
        // Media must be requested again after a reconnect. A talking call, or a dial the server
        // already accepted, ends. A ringing call stays and is checked against the "hello" list. A
        // live view only shows that it is reconnecting.
        mediaReady = false
        if (state == State.TALKING || (state == State.DIALING && callId != null)) {
            RemoteLog.w("call: connection lost during call", "reason" to reason)
            ended("Verbindung verloren")
        } else if (state == State.LIVE) {
            info.text = "Verbindung wird aufgebaut …"
        }
    }

    override fun onMessage(msg: JSONObject) {
        when (msg.optString("type")) {
            "call" -> {
                val c = msg.optJSONObject("call") ?: return
                // Updates for any other call are ignored. Before a dial is accepted, callId is
                // null and no id matches.
                if (c.optString("id") != callId) return
                val status = c.optString("status")
                val mine = c.optBoolean("mine")
                when {
                    // "dialing" and "ringing" change nothing. "answered" for our own leg with no
                    // end reason moves an outgoing call from DIALING to TALKING. Any other status,
                    // including answered elsewhere or answered with an end reason, ends the screen
                    // with statusText.
                    status == "dialing" || status == "ringing" -> {}
                    status == "answered" && mine && c.optString("end_reason").isEmpty() -> {
                        if (state == State.DIALING) {
                            state = State.TALKING
                            talkStart = System.currentTimeMillis()
                            render()
                        }
                    }
                    else -> ended(statusText(c))
                }
            }
            "ring" -> {
                val c = msg.optJSONObject("call") ?: return
                // A ring while we show the live view (or after a call ended) becomes
                // an incoming call in place.
                if (state != State.LIVE && state != State.ENDED) return
                val ring = RingNotifier.Ring.from(c)
                callId = ring.callId
                setPeer(ring.source, ring.name, ring.number, ring.contactId)
                state = State.RINGING
                RingNotifier.show(this, ring, "ws-activity")
                RingNotifier.silence(this)
                playRing()
                // Door rings get the photo and the camera feed.
                if (!isPhone) {
                    loadSnapshot(ring.callId)
                    sig?.send(JSONObject().put("type", "watch").put("on", true))
                }
                render()
            }
            "error" -> info.text = msg.optString("error")
            "hello" -> {
                // On connect the server lists the open calls; end ours if it is gone
                // or no longer ringing.
                val calls = msg.optJSONArray("calls")
                val current = callId
                // Only a ringing screen with a call id checks the list, and a missing list counts
                // as empty. Example: calls [{id "a", status "missed"}] with callId "a" ends as
                // missed; if "a" is absent, the call ends with the "already over" text.
                if (current == null || state != State.RINGING) return
                var stillListed = false
                for (i in 0 until (calls?.length() ?: 0)) {
                    val c = calls!!.getJSONObject(i)
                    if (c.optString("id") != current) continue
                    stillListed = true
                    if (c.optString("status") != "ringing") ended(statusText(c))
                }
                if (!stillListed) ended(if (isPhone) "Anruf ist schon vorbei" else "Klingeln ist schon vorbei")
            }
        }
    }

    /**
     * Maps a final status to the shown text. rejected appends who rejected it when answered_by is
     * set, e.g. answered_by "Flur" gives "Abgelehnt von Flur". answered names the other answerer
     * unless the call was ours.
     */
    private fun statusText(c: JSONObject): String = when (c.optString("status")) {
        "missed" -> if (isPhone) "Anruf verpasst" else "Verpasst"
        "rejected" -> "Abgelehnt" + c.optString("answered_by").let { if (it.isNotEmpty()) " von $it" else "" }
        "answered" -> if (c.optBoolean("mine")) "Gespräch beendet" else "Angenommen von ${c.optString("answered_by")}"
        "cancelled" -> "Abgebrochen"
        "failed" -> "Nicht erreicht"
        else -> "Beendet"
    }

    /**
     * The first byte selects the stream: 0x01 goes to the video decoder and 0x02 to the audio
     * engine; other types are ignored. For video, bit 0 of byte 1 is passed as key, bytes 2 to 5
     * form a big-endian unsigned 32-bit timestamp, and the payload starts at byte 6. Frames of six
     * bytes or fewer are dropped. Example: 01 01 00 00 01 00 … gives key true and ts 256. Audio
     * frames are passed whole, header included.
     */
    override fun onBinary(data: ByteArray) {
        if (data.isEmpty()) return
        when (data[0]) {
            0x01.toByte() -> if (data.size > 6) {
                val key = (data[1].toInt() and 1) == 1
                val ts = (data[2].toLong() and 0xFF shl 24) or (data[3].toLong() and 0xFF shl 16) or
                    (data[4].toLong() and 0xFF shl 8) or (data[5].toLong() and 0xFF)
                decoder?.push(data.copyOfRange(6, data.size), key, ts)
            }
            0x02.toByte() -> audio?.onDoorAudio(data)
        }
    }

    /**
     * Stops any earlier engine first, so only one runs. Its outgoing frames go through sendBinary,
     * and the lambda returns false when no signalling object exists.
     */
    private fun startAudio(): AudioEngine {
        audio?.stop()
        val engine = AudioEngine(this, capture = false) { frame -> sig?.sendBinary(frame) ?: false }
        audio = engine
        engine.start()
        return engine
    }

    // ---- commands ---------------------------------------------------------

    private fun answer() {
        // Works only while RINGING. The ring is silenced before the permission check, so it does
        // not sound over the prompt; on grant, onRequestPermissionsResult calls answer() again.
        // The answer button is then hidden, and the answer is sent now or deferred to the media
        // reply.
        if (state != State.RINGING) return
        RingNotifier.silence(this)
        stopRing()

        // We are about to start the microphone; without permission that fails after
        // the call has been accepted.
        if (!hasMic()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            return
        }

        info.text = "Verbinde …"
        findViewById<View>(R.id.colAnswer).isVisible = false
        if (mediaReady) sendAnswer() else answerWhenReady = true
    }

    /**
     * Only REQ_MIC results are handled. On grant, a pending dial is sent if media is ready, or
     * else later by onConnected; otherwise answer() is retried, which does nothing unless the call
     * still rings. On denial a dial ends, while a ringing call stays so it can still be rejected
     * or answered after a new prompt.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // What was waiting on the microphone, gets it now.
            if (state == State.DIALING) { if (mediaReady) sendDial() } else answer()
        } else {
            Toast.makeText(this, "Ohne Mikrofon kann nicht gesprochen werden", Toast.LENGTH_LONG).show()
            if (state == State.DIALING) ended("Kein Mikrofon")
        }
    }

    /**
     * Needs a callId. Audio starts before answer_call is sent. On success the state becomes
     * TALKING, the status text is cleared for the tick, and this call's notification is cancelled.
     * On failure the engine is stopped and the screen ends with the error.
     */
    private fun sendAnswer() {
        val id = callId ?: return
        val engine = startAudio() // open our side's audio before we say yes
        sig?.send(JSONObject().put("type", "answer_call").put("call_id", id)) { r ->
            if (r.optBoolean("ok")) {
                state = State.TALKING
                talkStart = System.currentTimeMillis()
                info.text = ""
                RingNotifier.cancel(this, id, "answered here")
                RemoteLog.i("call: answered", "call" to id, "source" to source)
                render()
            } else {
                engine.stop()
                audio = null
                RemoteLog.w("call: answer failed", "call" to id, "error" to r.optString("error"))
                ended("Annehmen nicht möglich: " + r.optString("error"))
            }
        }
    }

    /**
     * dialContact is cleared first, so only one dial request goes out even if both onConnected and
     * the permission result reach this. callId comes from the reply. The move to TALKING comes
     * later, when a "call" message reports the call answered.
     */
    private fun sendDial() {
        val contact = dialContact ?: return
        dialContact = null
        startAudio() // open our side's audio before they pick up
        sig?.send(JSONObject().put("type", "dial").put("contact_id", contact)) { r ->
            if (r.optBoolean("ok")) {
                callId = r.optString("call_id")
                RemoteLog.i("call: dialling", "call" to callId, "contact" to peerName)
            } else {
                RemoteLog.w("call: dial failed", "error" to r.optString("error"))
                ended(r.optString("error").ifEmpty { "Anruf nicht möglich" })
            }
        }
    }

    /**
     * Ends locally at once, without waiting for a server reply. Without a callId it does nothing.
     */
    private fun reject() {
        val id = callId ?: return
        stopRing()
        RingNotifier.cancel(this, id, "rejected here")
        sig?.send(JSONObject().put("type", "reject").put("call_id", id))
        ended("Abgelehnt")
    }

    /**
     * Without a call id, for example a dial not yet accepted, it only ends locally as cancelled;
     * no hangup is sent.
     */
    private fun hangup() {
        val id = callId ?: return ended("Abgebrochen")
        sig?.send(JSONObject().put("type", "hangup").put("call_id", id))
        ended("Aufgelegt")
    }

    /**
     * The button stays disabled until the reply arrives, so only one open request is pending from
     * here. Success updates the status line and failure shows a toast.
     */
    private fun openDoor() {
        btnDoor.isEnabled = false
        sig?.send(JSONObject().put("type", "open_door")) { r ->
            btnDoor.isEnabled = true
            val ok = r.optBoolean("ok")
            if (ok) info.text = "Tür wird geöffnet"
            else Toast.makeText(this, "Tür: " + r.optString("error"), Toast.LENGTH_SHORT).show()
            RemoteLog.i("door: open requested", "ok" to ok, "error" to r.optString("error"))
        }
    }

    /** The ringing call was answered or ended somewhere else. */
    private fun endedElsewhere(id: String, status: String, by: String) {
        // Reached through notifyEnded. It ignores other calls and any call that is talking or
        // dialing, so only a ringing or live screen reacts; ended() itself ignores ENDED. The text
        // names who answered when that is known.
        if (id != callId) return
        if (state == State.TALKING || state == State.DIALING) return
        ended(
            when {
                status == "answered" && by.isNotEmpty() -> "Angenommen von $by"
                isPhone -> "Anruf beendet"
                else -> "Klingeln beendet"
            }
        )
    }

    /**
     * The single end path. The ENDED check makes repeated calls do nothing, so late messages or
     * taps do not restart the close timer. A door call that was talked closes after 8 s; a phone
     * call or an unanswered ring closes after 2.5 s. If a new ring leaves ENDED in the meantime,
     * the finish is skipped.
     */
    private fun ended(text: String) {
        if (state == State.ENDED) return
        val wasTalking = state == State.TALKING
        state = State.ENDED
        stopRing()
        audio?.stop()
        audio = null
        callId?.let { RingNotifier.cancel(this, it, "ended: $text") }
        info.text = text
        render()
        // Keep the outcome on screen longer after a talked door call; otherwise close soon.
        main.postDelayed({ if (state == State.ENDED) finish() }, if (wasTalking && !isPhone) 8_000L else 2_500L)
    }

    // ---- alerting ---------------------------------------------------------

    private fun playRing() {
        // Stops any earlier ringtone first. getRingtone may return null, and then nothing plays.
        stopRing()
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ?.apply { play() }
    }

    private fun stopRing() {
        ringtone?.stop()
        ringtone = null
    }

    /** Show the doorbell photo while the video stream loads. */
    private fun loadSnapshot(id: String) {
        // Makes up to 4 attempts on the io thread and sleeps 700 ms after each miss, so it waits
        // at most 2.8 s; an exception counts as a miss. Interruption from shutdownNow ends the
        // loop. The bitmap is set only if a decoder exists and has decoded no frame yet.
        io.execute {
            // The photo may not be there yet; try a few times.
            var attempt = 0
            while (attempt < 4) {
                val data = runCatching { Api(this).snapshot(id) }.getOrNull()
                if (data != null) {
                    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                    // Only while no video frame has been decoded yet.
                    main.post { if (decoder?.decoded == 0) snap.setImageBitmap(bmp) }
                    return@execute
                }
                try {
                    Thread.sleep(700)
                } catch (_: InterruptedException) {
                    return@execute
                }
                attempt++
            }
        }
    }

    // ---- video ------------------------------------------------------------

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The decoder lives exactly as long as the surface. Video frames that arrive without a
        // surface are dropped by onBinary's null check. The size callback hides the snapshot and
        // refits the view on the main thread.
        decoder = VideoDecoder(holder.surface) { w, h ->
            main.post {
                videoW = w
                videoH = h
                snap.isGone = true
                fitVideo()
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        decoder?.close()
        decoder = null
    }

    /**
     * Letterboxes the video inside its parent. Example: parent 1080x1920 and video 1280x720 give
     * scale = min(0.84375, 2.667) = 0.84375, so the view is 1080x607, centred. Nothing happens
     * until both the video size and the parent size are known.
     */
    private fun fitVideo() {
        if (videoW == 0 || videoH == 0) return
        val parent = surface.parent as View
        val pw = parent.width
        val ph = parent.height
        if (pw == 0 || ph == 0) return
        val scale = minOf(pw.toFloat() / videoW, ph.toFloat() / videoH)
        val lp = surface.layoutParams as FrameLayout.LayoutParams
        lp.width = (videoW * scale).toInt()
        lp.height = (videoH * scale).toInt()
        lp.gravity = Gravity.CENTER
        surface.layoutParams = lp
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Never leave by accident mid-call; hang up instead.
        if (state == State.TALKING || state == State.DIALING) hangup() else super.onBackPressed()
    }

    /**
     * A talking or dialled call with an id is hung up when the screen goes away. Audio,
     * connection, decoder and io thread are then released. current is cleared only if it still
     * points here, because a newer instance may already have replaced it.
     */
    override fun onDestroy() {
        stopRing()
        if (state == State.TALKING || state == State.DIALING) callId?.let {
            sig?.send(JSONObject().put("type", "hangup").put("call_id", it))
        }
        audio?.stop()
        sig?.close()
        decoder?.close()
        io.shutdownNow()
        // A talking state would keep the per-second update rescheduling.
        main.removeCallbacks(tick)
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult, shared by answering and dialling.
         */
        private const val REQ_MIC = 7
        // WeakReference: a static strong ref to an Activity leaks it.
        private var current: WeakReference<CallActivity>? = null

        /**
         * Extra keys shared by the intent builders below and by handleIntent.
         */
        private const val EXTRA_CALL = "call_id"
        private const val EXTRA_ANSWER = "answer"
        private const val EXTRA_SOURCE = "source"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_CONTACT = "contact_id"
        private const val EXTRA_DIAL = "dial_contact"

        /** Show an incoming ring over the lock screen; `autoAnswer` answers it right away. */
        fun intent(ctx: Context, ring: RingNotifier.Ring, autoAnswer: Boolean): Intent =
            base(ctx)
                .putExtra(EXTRA_CALL, ring.callId)
                .putExtra(EXTRA_ANSWER, autoAnswer)
                .putExtra(EXTRA_SOURCE, ring.source)
                .putExtra(EXTRA_NAME, ring.name)
                .putExtra(EXTRA_NUMBER, ring.number)
                .putExtra(EXTRA_CONTACT, ring.contactId)
                // Distinct per call, so intents for different calls are not treated as equal.
                .setAction("call:${ring.callId}:$autoAnswer")

        /** Call a contact from the address book. */
        fun dial(ctx: Context, c: Contacts.Contact): Intent =
            base(ctx)
                .putExtra(EXTRA_DIAL, c.id)
                .putExtra(EXTRA_NAME, c.name)
                .putExtra(EXTRA_CONTACT, c.id)
                .putExtra(EXTRA_SOURCE, "phone")
                .setAction("dial:${c.id}:${System.nanoTime()}")

        /** Opens the live view. */
        fun live(ctx: Context): Intent =
            base(ctx).setAction("call:live")

        /**
         * SINGLE_TOP routes a launch into onNewIntent when this screen is on top. NEW_TASK allows
         * starting from a context that is not an activity.
         */
        private fun base(ctx: Context) =
            Intent(ctx, CallActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

        /** Ends the shown ringing call if it was answered or ended elsewhere. */
        fun notifyEnded(callId: String, status: String = "", by: String = "") {
            // Can be called from any thread. It hops to the main thread and does nothing if no
            // instance is alive.
            Handler(Looper.getMainLooper()).post {
                current?.get()?.endedElsewhere(callId, status, by)
            }
        }
    }
}
