/*
 * Starts Firebase Cloud Messaging from a config fetched from the backend and reports the device's
 * push token back to it. setup runs on one background thread: unless persistent mode is on, it
 * fetches and stores the config once, calls init to build the FirebaseApp, then requests a token
 * and hands it to register. register queues its own job on the same thread and sends the token
 * only when it differs from the stored one. done receives null on success or in persistent mode,
 * otherwise an error text.
 */
package de.rl29.intercom

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * FCM-Registrierung: Firebase-Konfiguration vom Backend holen, Firebase starten
 * und den Push-Token beim Backend registrieren.
 */
object Fcm {
    /**
     * The single thread runs setup and register jobs one after another, in the order they were
     * queued.
     */
    private val exec = Executors.newSingleThreadExecutor()

    /** Baut die Firebase-App aus der gespeicherten Firebase-Konfiguration.
     *  Liefert false im persistenten Modus, ohne gültige Konfiguration oder bei Fehlern. */
    fun init(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        if (prefs.persistent) return false
        val cfg = prefs.fcmConfig?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return false
        // Any existing FirebaseApp counts as ready, without comparing its options to the stored
        // config.
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        return try {
            val option = FirebaseOptions.Builder()
                .setProjectId(cfg.getString("project_id"))
                .setApplicationId(cfg.getString("application_id"))
                .setApiKey(cfg.getString("api_key"))
                .setGcmSenderId(cfg.getString("sender_id"))
                .build()
            FirebaseApp.initializeApp(ctx, option)
            true
        } catch (e: Exception) {
            RemoteLog.e("fcm: init failed", "error" to e)
            false
        }
    }

    // Holt ggf. aus dem Backend die Firebase-Projektdaten, startet FCM, holt den
    // Token und meldet ihn dem Backend — alles im Hintergrund.
    fun setup(ctx: Context, done: (String?) -> Unit = {}) {
        exec.execute {
            val app = ctx.applicationContext
            val prefs = Prefs(app)
            try {
                if (prefs.persistent) { done(null); return@execute }
                // The config is fetched only while none is stored; a failing request is caught
                // below and its message passed to done.
                if (prefs.fcmConfig == null) prefs.fcmConfig = Api(app).fcmConfig().toString()
                if (!init(app)) { done("Firebase nicht verfügbar"); return@execute }
                // Token per Callback
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                // The listener runs after this job has returned, so done for the token outcome is
                // called from the listener.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                    if (t.isSuccessful && t.result != null) {
                        register(app, t.result)
                        done(null)
                    } else {
                        val err = t.exception
                        RemoteLog.e("fcm: no token (Google Play-Dienste?)", "error" to err)
                        done("Kein Push-Token: ${err?.message ?: "unbekannt"}")
                    }
                }
            } catch (e: Exception) {
                RemoteLog.e("fcm: setup failed", "error" to e)
                done(e.message ?: e.toString())
            }
        }
    }

    fun register(ctx: Context, token: String, force: Boolean = false) {
        exec.execute {
            // force sends the token even when it equals the stored one.
            if (!force && Prefs(ctx).fcmToken == token) return@execute
            try {
                Api(ctx).registerFcm(token)
                // The token is stored only after the backend call succeeds, so a failed
                // registration is tried again with the same token.
                Prefs(ctx).fcmToken = token
                RemoteLog.i("fcm: token registered")
            } catch (e: Exception) {
                RemoteLog.w("fcm: token registration failed", "error" to e)
            }
        }
    }
}
