/*
 * Runs the phone's main screen: a setup form until the device is paired, then a home screen with
 * the call history, a live-view card, a door button and cards for warnings and updates. Network
 * work runs on a three-thread pool, and each view change is posted back through a main-looper
 * Handler, so views are only touched on the main thread. Each resume calls refresh, which first
 * hands over to PanelActivity when the stored profile is "panel", then switches setup and home and
 * starts load. load fetches the last 30 calls, updates profile data from the server, renders the
 * list and checks for an update, while snapshot thumbnails go through a shared companion cache.
 */
package de.rl29.intercom

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Three workers are shared by pairing, loading, thumbnail, snapshot and door requests, so a
     * slow request does not block the others; onDestroy stops them with shutdownNow.
     */
    private val io = Executors.newFixedThreadPool(3)
    /**
     * Background tasks post their results here because views may only be changed on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_main)

        // Setup screen (unpaired)
        findViewById<View>(R.id.btnPair).setOnClickListener { pair() }
        findViewById<View>(R.id.advancedToggle).setOnClickListener {
            val box = findViewById<View>(R.id.advanced)
            box.visibility = if (box.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<TextInputEditText>(R.id.server).setText(prefs.server)
        // The name field is filled from the system setting each time the activity is created, not
        // from a stored value.
        findViewById<TextInputEditText>(R.id.name).setText(defaultName())

        // Home screen (paired)
        findViewById<View>(R.id.liveCard).setOnClickListener { startActivity(CallActivity.live(this)) }
        findViewById<View>(R.id.btnDoor).setOnClickListener { openDoor() }

        findViewById<View>(R.id.warnCard).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<View>(R.id.btnMenu).setOnClickListener { anchor ->
            val popup = PopupMenu(this, anchor)
            // There is only one item, with id 1; the click listener ignores which item was tapped,
            // so any tap opens the settings.
            popup.menu.add(0, 1, 0, "Einstellungen")
            popup.setOnMenuItemClickListener {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            popup.show()
        }

        // Pull-to-refresh reruns refresh; the spinner is switched off only in the main-thread
        // callbacks posted by load.
        findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener { refresh() }
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen returns, so pairing state, setup checks and the call list are
        // read again after a visit to settings or another activity.
        refresh()
    }

    /** Device name from the Android settings, otherwise the model name. */
    @Suppress("DEPRECATION")
    private fun defaultName(): String {
        // The device_name global setting is read only on API 25 and above; a null or blank value
        // falls back to Build.MODEL.
        val systemName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) Settings.Global.getString(contentResolver, "device_name") else null
        return systemName?.takeIf { it.isNotBlank() } ?: Build.MODEL
    }

    /**
     * If this is a paired panel, jump to PanelActivity and finish this one.
     * Returns true if redirected.
     */
    private fun openPanel(): Boolean {
        // Both conditions must hold: an unpaired device, or any other profile, stays on this
        // screen.
        if (!prefs.paired || prefs.profile != "panel") return false
        startActivity(Intent(this, PanelActivity::class.java))
        // finish removes this activity, so back does not return to it.
        finish()
        return true
    }

    private fun refresh() {
        if (openPanel()) return
        val paired = prefs.paired
        findViewById<View>(R.id.setup).visibility = if (paired) View.GONE else View.VISIBLE
        findViewById<View>(R.id.home).visibility = if (paired) View.VISIBLE else View.GONE
        // An unpaired device stops here, before any health check or network request.
        if (!paired) return
        renderHealth()
        findViewById<View>(R.id.btnDoor).visibility = if (prefs.doorAnytime) View.VISIBLE else View.GONE
        // Starts the asynchronous fetch; the call list and status dot change later, on the main
        // thread.
        load()
    }

    /** Shows a warning card listing whatever setup checks are still missing. */
    private fun renderHealth() {
        val items = Health.missing(this)
        // An empty list hides the card; otherwise the titles are joined with commas into one
        // sentence.
        findViewById<View>(R.id.warnCard).visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        if (items.isNotEmpty()) {
            findViewById<TextView>(R.id.warnText).text =
                "Einrichtung unvollständig: " +
                items.joinToString(", ") { it.title } +
                ". Antippen zum Beheben."
        }
    }

    private fun setStatus(ok: Boolean, text: String) {
        findViewById<TextView>(R.id.status).text = text
        // mutate gives this view its own drawable copy, so tinting the dot does not recolour other
        // views that share the same background drawable.
        findViewById<View>(R.id.statusDot).background.mutate()
            .setTint(ContextCompat.getColor(this, if (ok) R.color.accept else R.color.reject))
    }

    private fun pair() {
        val server = findViewById<TextInputEditText>(R.id.server).text.toString().trim().trimEnd('/')
        val code = findViewById<TextInputEditText>(R.id.code).text.toString().trim()
        val name = findViewById<TextInputEditText>(R.id.name).text.toString().trim()
        val persistent = findViewById<MaterialSwitch>(R.id.persistent).isChecked

        val error = findViewById<TextView>(R.id.pairError)
        val button = findViewById<MaterialButton>(R.id.btnPair)

        if (!server.startsWith("https://") && !server.startsWith("http://")) {
            error.text = "Die Serveradresse muss mit https:// beginnen."
            return
        }
        if (code.isEmpty() || name.isEmpty()) {
            error.text = "Bitte Code und Namen eingeben."
            return
        }

        error.text = ""
        // The button stays disabled while the request runs, so a second tap cannot start a
        // parallel pairing; it is re-enabled only on failure, since success hides the setup
        // screen.
        button.isEnabled = false
        button.text = "Kopple …"

        io.execute {
            try {
                Api(this).pair(server, code, name)
                // The switch value is saved only after pairing succeeds, so a failed attempt keeps
                // the old setting.
                prefs.persistent = persistent
                RemoteLog.i(
                    "paired",
                    "persistent" to persistent,
                    "model" to Build.MODEL,
                    "android" to Build.VERSION.RELEASE
                )
                main.post {
                    afterPairing()
                }
            } catch (e: Exception) {
                main.post {
                    button.isEnabled = true
                    button.text = "Koppeln"
                    // Status 400 or 404 means an invalid or expired code; any other status, and
                    // any exception that is not an ApiException, shows the exception message.
                    error.text = when ((e as? ApiException)?.status) {
                        404, 400 -> "Der Code ist ungültig oder abgelaufen."
                        else -> "Kopplung fehlgeschlagen: ${e.message}"
                    }
                }
            }
        }
    }

    private fun afterPairing() {
        // Request code 1 is not checked in onRequestPermissionsResult; any result just redraws the
        // health card.
        val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        ActivityCompat.requestPermissions(this, needed.toTypedArray(), 1)

        // A persistent device starts ConnectionService; otherwise Fcm.setup runs, and its callback
        // redraws the health card on the main thread.
        if (prefs.persistent) {
            ConnectionService.start(this)
        } else {
            Fcm.setup(this) { main.post { renderHealth() } }
        }
        // This swaps the setup form for the home screen and starts the first load.
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        renderHealth()
    }

    private fun load() {
        io.execute {
            val api = Api(this)
            // If the call list fails, the spinner stops, the dot turns red and the task ends
            // without fetching the profile or checking for updates.
            val calls = try {
                api.calls(30)
            } catch (e: Exception) {
                main.post {
                    findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
                    setStatus(false, "Sprechanlage nicht erreichbar")
                }
                return@execute
            }
            // Refresh profile, door rights and name from the server on every load.
            val me = runCatching { api.me() }.getOrNull()
            if (me != null) {
                // A missing profile key stores "family"; a missing door_anytime stores false.
                prefs.profile = me.optString("profile", "family")
                prefs.doorAnytime = me.optBoolean("door_anytime")
                me.optString("name").takeIf { it.isNotEmpty() }?.let { prefs.deviceName = it }
            }

            main.post {
                // If the profile is now a panel, hand over to PanelActivity.
                if (openPanel()) return@post
                findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
                setStatus(true, "Bereit")
                findViewById<View>(R.id.btnDoor).visibility =
                    if (prefs.doorAnytime) View.VISIBLE else View.GONE
                renderCalls(calls)
            }

            // Runs on the worker thread after the render has been posted, making one more network
            // request.
            checkUpdate(api)
        }
    }

    private fun renderCalls(calls: JSONArray) {
        val list = findViewById<LinearLayout>(R.id.calls)
        list.removeAllViews()
        findViewById<View>(R.id.empty).visibility = if (calls.length() == 0) View.VISIBLE else View.GONE

        // The first call with a snapshot — its thumbnail also goes on the
        // live-view card.
        val livePreview = findViewById<ImageView>(R.id.livePreview)
        // The subtitle is reset on every render, and the preview image is set only when the
        // preview call's thumbnail arrives.
        findViewById<TextView>(R.id.liveSub).text = "Kamera an der Haustür ansehen"
        // The first call in list order with a non-empty snapshot wins: for calls A (no snapshot),
        // B (snapshot), C (snapshot), previewId is B's id.
        var previewId: String? = null
        for (i in 0 until calls.length()) {
            val c = calls.getJSONObject(i)
            if (c.optString("snapshot").isNotEmpty()) { previewId = c.optString("id"); break }
        }

        val inflater = LayoutInflater.from(this)
        for (i in 0 until calls.length()) {
            val c = calls.getJSONObject(i)
            // Inflated with attachToRoot false so the layout params come from the list, then added
            // explicitly at the end of the loop.
            val row = inflater.inflate(R.layout.item_call, list, false)

            val started = parseIso(c.optString("started_at"))
            // A missing or unparsable started_at leaves the time blank.
            row.findViewById<TextView>(R.id.time).text = started?.let { friendlyTime(it) } ?: ""

            val (text, colorRes) = describe(c)
            row.findViewById<TextView>(R.id.what).apply {
                this.text = text
                setTextColor(ContextCompat.getColor(this@MainActivity, colorRes))
            }

            val thumb = row.findViewById<ImageView>(R.id.thumb)
            val callId = c.optString("id")
            if (c.optString("snapshot").isNotEmpty()) {
                // On a cache hit this callback runs right away; otherwise it runs later through
                // main.post.
                loadThumb(callId) { bmp ->
                    thumb.setImageBitmap(bmp)
                    if (callId == previewId) livePreview.setImageBitmap(bmp)
                }
                // Tap → the full photo in a larger view.
                row.setOnClickListener { showSnapshot(callId, row.findViewById<TextView>(R.id.time).text.toString()) }
            }
            list.addView(row)
        }
    }

    /** Sentence describing what happened to a call, and how to colour it. */
    private fun describe(c: JSONObject): Pair<String, Int> {
        val answeredBy = c.optString("answered_by")

        // A call over the phone line.
        if (c.optString("source") == "phone") {
            // Fallback chain for the other party: name, then number, then "Festnetz".
            val counterpart = c.optString("name").ifEmpty { c.optString("number").ifEmpty { "Festnetz" } }
            // For outgoing calls answered_by names the caller; any status other than "answered"
            // adds "nicht erreicht" and the reject colour.
            if (c.optString("direction") == "out") {
                val reached = c.optString("status") == "answered"
                val text = "☎ $answeredBy → $counterpart${if (reached) "" else " (nicht erreicht)"}"
                return text to if (reached) R.color.muted else R.color.reject
            }
            return when (c.optString("status")) {
                "answered" -> "☎ $counterpart · angenommen von $answeredBy" to R.color.accept
                "ringing" -> "☎ $counterpart ruft an" to R.color.warn
                else -> "☎ $counterpart · verpasst" to R.color.reject
            }
        }

        val doors = c.optJSONArray("door_opened")
        // True only when door_opened is present and has at least one entry.
        val opened = (doors?.length() ?: 0) > 0

        val (text, color) = when (c.optString("status")) {
            "missed" -> "Verpasst" to R.color.reject
            "rejected" -> "Abgelehnt" to R.color.muted
            "answered" -> {
                // A call taken on this device shows a plain "Angenommen", matched by the stored
                // device name.
                if (answeredBy == prefs.deviceName) "Angenommen" to R.color.accept
                else "Angenommen von $answeredBy" to R.color.accept
            }
            "ringing" -> "Klingelt gerade" to R.color.warn
            else -> c.optString("status") to R.color.muted
        }
        // Example: status "answered", answered_by "Küche" on another device, one door_opened entry
        // gives "Angenommen von Küche · Tür geöffnet" in the accept colour.
        return (if (opened) "$text · Tür geöffnet" else text) to color
    }

    /** "Heute, 19:32", "Gestern, 21:10", or "Montag, 2. Juni, 11:44". */
    private fun friendlyTime(d: Date): String {
        // sameDay compares year and day of year in the default time zone; yesterday is found by
        // subtracting one day, so Calendar handles the year boundary.
        val cal = Calendar.getInstance().apply { time = d }
        val today = Calendar.getInstance()
        val time = SimpleDateFormat("HH:mm", Locale.GERMANY).format(d)
        fun sameDay(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when {
            sameDay(cal, today) -> "Heute, $time"
            sameDay(cal, yesterday) -> "Gestern, $time"
            else -> SimpleDateFormat("EEEE, d. MMMM, HH:mm", Locale.GERMANY).format(d)
        }
    }

    /** Parses ISO 8601 with fractional seconds, which SimpleDateFormat otherwise can't handle. */
    private fun parseIso(s: String): Date? = runCatching {
        // Removes the first dot followed by digits, the fraction of a second: "10:15:30.123456Z"
        // becomes "10:15:30Z".
        val trimmed = s.replace(Regex("\\.\\d+"), "")
        // A trailing Z becomes "+0000"; otherwise the last three characters are cut and the last
        // two appended, turning "+02:00" into "+0200" for the Z pattern, and any failure yields
        // null.
        val withZone = if (trimmed.endsWith("Z")) trimmed.dropLast(1) + "+0000" else trimmed.substring(0, trimmed.length - 3) + trimmed.takeLast(2)
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(withZone)
    }.getOrNull()

    /** In-memory cache, so thumbnails aren't downloaded again. */
    private fun loadThumb(callId: String, done: (Bitmap) -> Unit) {
        // A cache hit calls done at once on the caller's thread and skips the download.
        thumbs.get(callId)?.let { done(it); return }
        io.execute {
            val bytes = runCatching { Api(this).snapshot(callId) }.getOrNull() ?: return@execute
            // inSampleSize 2 halves width and height, so a 1280×720 snapshot decodes to 640×360,
            // about a quarter of the memory.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            // A failed download or undecodable bytes end the task quietly, leaving the thumbnail
            // empty.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@execute
            // LruCache synchronizes its own operations, so puts from worker threads and gets on
            // the main thread can mix.
            thumbs.put(callId, bmp)
            main.post { done(bmp) }
        }
    }

    private fun showSnapshot(callId: String, title: String) {
        io.execute {
            // The full image is decoded at full size and not cached, so every tap downloads it
            // again.
            val bytes = runCatching { Api(this).snapshot(callId) }.getOrNull() ?: return@execute
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@execute
            main.post {
                val view = ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true }
                AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton("Schließen", null)
                    .show()
            }
        }
    }

    private fun openDoor() {
        io.execute {
            val msg = try {
                Api(this).openDoor()
                "Tür wird geöffnet"
            } catch (e: ApiException) {
                // Status 403 gets a message saying the door only opens during or shortly after
                // ringing; other failures show their message.
                if (e.status == 403) "Tür nur während oder kurz nach dem Klingeln" else "Tür: ${e.message}"
            } catch (e: Exception) {
                "Tür: ${e.message}"
            }
            main.post { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    private fun checkUpdate(api: Api) {
        // A failed request leaves the update card as it is.
        val info = runCatching { api.latestApp() }.getOrNull() ?: return
        // A missing version_code reads as 0 and also hides the card.
        if (info.optInt("version_code") <= BuildConfig.VERSION_CODE) {
            main.post { findViewById<View>(R.id.updateCard).visibility = View.GONE }
            return
        }
        // Show which version is available.
        main.post {
            val card = findViewById<View>(R.id.updateCard)
            card.visibility = View.VISIBLE
            findViewById<TextView>(R.id.updateText).text =
                "Neue Version ${info.optString("version_name")} verfügbar – antippen zum Installieren"
            // The card hands the whole server response to Updates.install.
            card.setOnClickListener { Updates.install(this, info) }
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones.
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {
        // Sized by bitmap bytes, ~12 MB.
        val thumbs = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }
}
