/*
 * Shows the panel screen: a grid of contact tiles, a live-view card, a door button and a hidden
 * route to settings. On every resume it sends unpaired devices to MainActivity. Otherwise it first
 * draws the cached contacts, then reloads profile and contacts on a background pool. Results are
 * posted back to the main thread to update the status dot, the door button and the grid. A
 * server-side profile change to "family" hands the device over to MainActivity. The pool is shared
 * by loading, photo fetches and door opening, and is shut down in onDestroy.
 */
package de.rl29.intercom

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * Panel-Oberfläche: Kontakt-Kacheln, Live-Bild und Türknopf.
 */
class PanelActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Three worker threads. After onDestroy calls shutdownNow, new tasks are rejected.
     */
    private val io = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Time of the last ACTION_DOWN on the clock, compared on ACTION_UP.
     */
    private var holdStart = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_panel)

        findViewById<View>(R.id.liveCard).setOnClickListener {
            startActivity(CallActivity.live(this))
        }
        findViewById<View>(R.id.btnDoor).setOnClickListener { openDoor() }

        // Einstellungen nur nach mehr als 3 s langem Drücken auf die Uhr.
        findViewById<View>(R.id.clock).setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> holdStart = System.currentTimeMillis()
                MotionEvent.ACTION_UP -> {
                    // Example: down at 1000 ms, up at 4200 ms gives 3200 > 3000, so settings open.
                    // A hold of exactly 3000 ms does not.
                    if (System.currentTimeMillis() - holdStart > 3000)
                        startActivity(Intent(this, SettingsActivity::class.java))
                    // Keeps accessibility click handling working even though this listener
                    // consumes the touch.
                    v.performClick()
                }
            }
            // Consuming every event, including ACTION_DOWN, is what makes the clock receive the
            // matching ACTION_UP.
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // finish removes the panel so Back cannot return to it without pairing.
        if (!prefs.paired) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        // Sofort aus dem Cache zeichnen, dann frisch nachladen.
        renderContacts(Contacts.cached())
        load()
    }

    private fun load() {
        io.execute {
            // Both requests run one after another on the same worker. runCatching turns any
            // failure into null, so a failed profile request shows the reject colour.
            val me = runCatching { Api(this).me() }.getOrNull()
            val contacts = runCatching { Contacts.load(this) }.getOrNull()
            main.post {
                // mutate gives this view its own drawable, so the tint does not leak to other
                // views sharing the same background resource.
                findViewById<View>(R.id.statusDot).background.mutate().setTint(
                    ContextCompat.getColor(this, if (me != null) R.color.accept else R.color.reject)
                )

                if (me != null) {
                    prefs.doorAnytime = me.optBoolean("door_anytime")
                    // An empty name from the server leaves the stored name unchanged.
                    me.optString("name").takeIf { it.isNotEmpty() }?.let { prefs.deviceName = it }
                    // Rolle kann sich geändert haben.
                    if (me.optString("profile") == "family") {
                        prefs.profile = "family"
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                        // Skips the remaining updates because the activity is being replaced.
                        return@post
                    }
                    // Hinweis nur, wenn das Gerät keine Telefonie hat.
                    findViewById<View>(R.id.noPhone).visibility =
                        if (me.optBoolean("telephony")) View.GONE else View.VISIBLE
                }
                findViewById<View>(R.id.btnDoor).visibility =
                    if (prefs.doorAnytime) View.VISIBLE else View.GONE

                // After onDestroy the workers are stopped, and renderContacts would hand them photo fetches.
                if (contacts != null && !isDestroyed) renderContacts(contacts)
            }
        }
    }

    private fun renderContacts(contacts: List<Contacts.Contact>) {
        val grid = findViewById<GridLayout>(R.id.grid)
        grid.removeAllViews()
        val density = resources.displayMetrics.density
        // So viele Spalten, wie bequem passen (mind. 2).
        val widthDp = (resources.displayMetrics.widthPixels / density - 40).toInt()
        grid.columnCount = maxOf(2, widthDp / 170)

        contacts.forEach { c ->
            val tile = ContactTile(this, c) { call(it) }
            // Width 0 with a column weight of 1 makes all columns share the row width equally.
            val lp = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply {
                width = 0
                setMargins((6 * density).toInt(), (6 * density).toInt(),
                           (6 * density).toInt(), (6 * density).toInt())
            }
            grid.addView(tile, lp)
            // Only contacts flagged with a photo are fetched. The bitmap is loaded on the pool and
            // assigned to the tile on the main thread.
            if (c.photo) io.execute {
                val bmp = Contacts.photo(this, c)
                main.post { tile.photo = bmp }
            }
        }
        // An empty list still clears the grid and shows only this hint.
        if (contacts.isEmpty()) {
            val hint = TextView(this).apply {
                text = "Noch keine Kontakte – die legen die Eltern auf der Verwaltungsseite an."
                setTextColor(ContextCompat.getColor(context, R.color.muted))
            }
            grid.addView(hint)
        }
    }

    private fun call(c: Contacts.Contact) {
        RemoteLog.i("panel: call", "contact" to c.name, "emergency" to c.emergency)
        startActivity(CallActivity.dial(this, c))
    }

    private fun openDoor() {
        io.execute {
            // Any success shows the opening message. A 403 gets its own explanation, and every
            // other failure shows the exception message.
            val msg = try {
                Api(this).openDoor(); "Tür wird geöffnet"
            } catch (e: ApiException) {
                if (e.status == 403) "Tür nur während oder kurz nach dem Klingeln"
                else "Tür: ${e.message}"
            } catch (e: Exception) { "Tür: ${e.message}" }
            main.post { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * shutdownNow also interrupts tasks that are already running.
     */
    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }
}
