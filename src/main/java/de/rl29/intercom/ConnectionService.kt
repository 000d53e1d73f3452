package de.rl29.intercom

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Dauerbetrieb (Wandpanel): hält statt Push eine eigene Signaling-Verbindung offen und klingelt
 * bzw. beendet das Klingeln nach den Meldungen des Servers.
 */
class ConnectionService : Service(), Signaling.Listener {

    private var sig: Signaling? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(ID_ONGOING, NotificationCompat.Builder(this, RingNotifier.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle("Sprechanlage")
            .setContentText("Dauerverbindung zur Sprechanlage")
            .setOngoing(true)
            .build())
        running = this
        sig = Signaling(this, this, "service").also { it.connect() }
    }

    // Restarted by the system after it had to stop the process.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onMessage(msg: JSONObject) {
        val c = msg.optJSONObject("call") ?: return
        when (msg.optString("type")) {
            "ring" -> RingNotifier.show(this, RingNotifier.Ring.from(c), "service")
            "call" -> if (c.optString("status") != "ringing") {
                RingNotifier.cancel(this, c.optString("id"), "service ${c.optString("status")}")
                // A call this device took is the call screen's own; only others end a shown ring.
                if (!c.optBoolean("mine")) {
                    CallActivity.notifyEnded(c.optString("id"), c.optString("status"), c.optString("answered_by"))
                }
            }
        }
    }

    override fun onDestroy() {
        sig?.close()
        sig = null
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val ID_ONGOING = 1002
        @Volatile private var running: ConnectionService? = null

        /** True while the service's own connection to the server is open. */
        val connected: Boolean get() = running?.sig?.connected == true

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, ConnectionService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ConnectionService::class.java))
        }
    }
}
