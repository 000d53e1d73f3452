/*
 * Runs the settings and diagnostics screen: a speaker switch written straight into Prefs, a
 * read-only pairing summary, a health-check list, an update check and unpairing. The check list is
 * rebuilt from Health.checks on every resume and after each permission result. The update request
 * runs on a single background executor, and its result is posted back through the main-thread
 * Handler before any Toast or install happens. Unpairing stops the connection service and removes
 * pairing data and the device key, then returns to MainActivity.
 */
package de.rl29.intercom

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import java.util.concurrent.Executors

/** Einstellungen & Diagnose. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * A single thread means repeated taps on the update button queue their checks one after
     * another, off the UI thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Used to bring update results back to the UI thread, where Toasts and activity starts happen.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before any view below reads it, because a lateinit property throws if
        // read earlier.
        prefs = Prefs(this)
        setContentView(R.layout.activity_settings)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        val speaker = findViewById<MaterialSwitch>(R.id.speaker)
        speaker.isChecked = prefs.speaker
        // Each toggle is stored at once, so no separate save step exists.
        speaker.setOnCheckedChangeListener { _, isOn -> prefs.speaker = isOn }

        findViewById<TextView>(R.id.deviceInfo).text = buildString {
            append("Name: ${prefs.deviceName}\n")
            append("Server: ${prefs.server.removePrefix("https://")}\n")
            append("Modus: ${if (prefs.persistent) "Wandpanel (Dauerverbindung)" else "Handy (Push)"}\n")
            append("Geräte-ID: ${prefs.deviceId}")
        }
        findViewById<TextView>(R.id.appInfo).text =
            "Version ${BuildConfig.VERSION_NAME}"

        findViewById<MaterialButton>(R.id.btnUpdate).setOnClickListener { checkUpdate() }
        findViewById<View>(R.id.btnUnpair).setOnClickListener { unpair() }
    }

    // Prüfliste bei jeder Rückkehr in die Activity neu aufbauen.
    override fun onResume() {
        super.onResume()
        renderChecks()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rebuilds the list so a check whose fix asked for a permission shows its new state right
        // after the answer.
        renderChecks()
    }

    private fun renderChecks() {
        val box = findViewById<LinearLayout>(R.id.checks)
        // Clearing first keeps repeated calls from onResume from stacking duplicate rows.
        box.removeAllViews()
        // Converts dp to pixels: at a density of 2.0, the 56 dp minimum row height becomes 112 px.
        val dp = resources.displayMetrics.density
        for (chk in Health.checks(this)) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                minimumHeight = (56 * dp).toInt()
                // Only failing checks get a click handler, and chk.fix receives this activity as
                // its context.
                if (!chk.ok) {
                    setBackgroundResource(android.R.drawable.list_selector_background)
                    setOnClickListener { chk.fix(this@SettingsActivity) }
                }
            }
            row.addView(ImageView(this).apply {
                setImageResource(if (chk.ok) R.drawable.ic_check_circle else R.drawable.ic_warning)
                setColorFilter(ContextCompat.getColor(
                    this@SettingsActivity, if (chk.ok) R.color.accept else R.color.warn))
            }, LinearLayout.LayoutParams((24 * dp).toInt(), (24 * dp).toInt()))
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((16 * dp).toInt(), (8 * dp).toInt(), 0, (8 * dp).toInt())
                addView(TextView(this@SettingsActivity).apply {
                    text = chk.title
                    textSize = 16f
                    setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.text))
                })
                addView(TextView(this@SettingsActivity).apply {
                    // Failing rows prefix the hint with a tap prompt and use the warning colour.
                    // Passing rows show the plain hint in the muted colour.
                    text = if (chk.ok) chk.hint else "Antippen zum Beheben – ${chk.hint}"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(
                        this@SettingsActivity, if (chk.ok) R.color.muted else R.color.warn))
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            box.addView(row)
        }
    }

    private fun checkUpdate() {
        io.execute {
            // Any throwable from the request becomes null, so a failure ends in the no-connection
            // Toast and the executor thread does not crash.
            val latest = runCatching { Api(this).latestApp() }.getOrNull()
            main.post {
                if (latest == null) {
                    Toast.makeText(this, "Keine Verbindung zur Sprechanlage", Toast.LENGTH_SHORT).show()
                    return@post
                }
                // optInt yields 0 when version_code is absent, so that counts as current. A server
                // value of 28 leads to install, and 27 or lower shows the up-to-date Toast.
                if (latest.optInt("version_code") <= BuildConfig.VERSION_CODE) {
                    Toast.makeText(this, "Die App ist aktuell", Toast.LENGTH_SHORT).show()
                } else {
                    Updates.install(this, latest)
                }
            }
        }
    }

    private fun unpair() {
        AlertDialog.Builder(this)
            .setTitle("Kopplung lösen?")
            .setMessage("Dieses Gerät klingelt danach nicht mehr. Zum erneuten Koppeln ist ein neuer Code nötig.")
            .setPositiveButton("Lösen") { _, _ ->
                RemoteLog.i("unpaired by user")
                // The unpair message is logged and flushed before the service stops and the
                // pairing and key are removed.
                RemoteLog.flush()
                ConnectionService.stop(this)
                prefs.clearPairing()
                DeviceKey.delete()
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    override fun onDestroy() {
        // Interrupts a running update check and rejects any new tasks.
        io.shutdownNow()
        super.onDestroy()
    }
}
