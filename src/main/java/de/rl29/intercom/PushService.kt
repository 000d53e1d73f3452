/*
 * Receives FCM tokens and data messages. A new token is registered only on a paired device.
 * Messages without call_id, or with an unknown type, are ignored. "ring" logs its delivery delay
 * and shows the ring notification, while "call_end" cancels that notification and tells
 * CallActivity the call is over.
 */
package de.rl29.intercom

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Empfängt FCM-Nachrichten (Klingeln, Anrufende) und neue Tokens. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        if (Prefs(this).paired) Fcm.register(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val callId = d["call_id"] ?: return
        when (d["type"]) {
            "ring" -> {
                // Verzögerung zwischen Senden (Server-Zeitstempel) und Empfang mitloggen.
                val sentMs = d["ts"]?.toLongOrNull()
                RemoteLog.i(
                    "fcm: ring received", "call" to callId,
                    "delay_ms" to sentMs?.let { System.currentTimeMillis() - it },
                    "priority" to msg.priority,
                )
                // Missing fields default to source "door" and empty name and number.
                RingNotifier.show(applicationContext, RingNotifier.Ring(
                    callId = callId,
                    source = d["source"] ?: "door",
                    name = d["name"] ?: "",
                    number = d["number"] ?: "",
                ), via = "fcm")
            }
            "call_end" -> {
                // A missing status still produces the reason text "fcm null".
                RingNotifier.cancel(applicationContext, callId, "fcm ${d["status"]}")
                CallActivity.notifyEnded(callId)
            }
        }
    }
}
