package de.rl29.intercom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import java.util.LinkedHashSet
import org.json.JSONObject

/**
 * The arriving call: ONE notification that can show up as a high-priority heads-up or as a
 * full-screen intent (incoming call), plus the notification channels.
 */
object RingNotifier {
    const val CHANNEL_RING = "ring"
    const val CHANNEL_SERVICE = "connection"
    private const val ID_RING = 1001

    /** The call that is currently going on (null = nothing ringing). */
    @Volatile
    var ringingCall: String? = null
        /**
         * Only show() and cancel() change this, and both do it under the lock on this object.
         */
        private set
    // rings that were already ended (cancel arrived before ring) — no zombie notification.
    private val ended = LinkedHashSet<String>()

    data class Ring(
        val callId: String,
        val source: String = "door",   // door | phone
        val name: String = "",
        val number: String = "",
        val contactId: String = "",
    ) {
        val isPhone get() = source == "phone"
        val title get() = if (isPhone) "Anruf" else "Es klingelt"
        // For a phone call, the name is used first, then the number, then "Festnetz".
        val who get() = if (isPhone) name.ifEmpty { number.ifEmpty { "Festnetz" } } else "Haustür"

        companion object {
            /**
             * optString returns "" for missing keys, so a call without an id gets callId "".
             */
            fun from(call: JSONObject) = Ring(
                callId = call.optString("id"),
                source = call.optString("source", "door"),
                name = call.optString("name"),
                number = call.optString("number"),
                contactId = call.optString("contact_id"),
            )
        }
    }

    fun createChannels(ctx: Context) {
        // Channels only exist from API 26. Below that, the sound and vibration set on the
        // notification itself apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Ring channel: high importance + sound/vibration, passes DND (phone calls!).
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_RING, "Klingeln", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Es klingelt an der Tür"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                // No delay, then three buzzes of 600 ms each, with 400 ms pauses between them.
                vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            },
        )
        // Service channel: silent, minimal importance — just the "I'm listening" status.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "Verbindung", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Dauerverbindung zur Sprechanlage (Wandpanel)"
                setShowBadge(false)
            },
        )
    }

    /** Shows the ring notification; true = was actually shown (first ring). */
    fun show(ctx: Context, ring: Ring, via: String): Boolean {
        val callId = ring.callId
        synchronized(this) {
            // The same call can arrive by several routes ("via"). It is shown only once, and a
            // call that has already ended never comes back.
            if (ringingCall == callId || callId in ended) return false
            ringingCall = callId
        }
        RemoteLog.i("ring: shown", "call" to callId, "via" to via)

        // openIntent (autoAnswer = false) is used for the full-screen intent and for tapping the
        // notification. answerIntent (autoAnswer = true) backs the CallStyle answer button.
        val openIntent = CallActivity.intent(ctx, ring, autoAnswer = false)
        val answerIntent = CallActivity.intent(ctx, ring, autoAnswer = true)
        // Each PendingIntent has its own request code (1 to 4), so they don't replace each other.
        // FLAG_UPDATE_CURRENT puts the newest ring's extras into them.
        val pOpen = PendingIntent.getActivity(ctx, 1, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pAnswer = PendingIntent.getActivity(ctx, 2, answerIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pReject = PendingIntent.getBroadcast(
            ctx, 3,
            Intent(ctx, ActionReceiver::class.java).setAction(ActionReceiver.ACTION_REJECT).putExtra("call_id", callId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Dismiss (swipe/auto-dismiss): stop the ring locally — no reject toward the server.
        val pSilence = PendingIntent.getBroadcast(
            ctx, 4,
            Intent(ctx, ActionReceiver::class.java).setAction(ActionReceiver.ACTION_SILENCE).putExtra("call_id", callId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val caller = Person.Builder().setName(ring.who).setImportant(true).build()
        val notification = NotificationCompat.Builder(ctx, CHANNEL_RING)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(ring.title)
            .setContentText(if (ring.isPhone) "${ring.who} · Festnetz" else "Haustür")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setDeleteIntent(pSilence)
            .setAutoCancel(false)
            .setTimeoutAfter(60_000)
            // Sound/vibration set HERE, not only on the channel: Android freezes sound/vibration
            // on the channel after first creation — per-notification settings still apply.
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(longArrayOf(0, 600, 400, 600, 400, 600))
            // full-screen: rings to the front even when locked; without the grant it stays a heads-up.
            .setFullScreenIntent(pOpen, true)
            .setContentIntent(pOpen)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, pReject, pAnswer))
            .build()
        // INSISTENT: the ring sound loops until the notification is cancelled.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        try {
            // There is one fixed id, so there is at most one ring notification, and a new one
            // replaces the old one.
            NotificationManagerCompat.from(ctx).notify(ID_RING, notification)
        } catch (e: SecurityException) {
            // Notification not allowed → at least start the activity directly (best effort).
            RemoteLog.e("ring: notification not allowed", "error" to e)
            runCatching { ctx.startActivity(openIntent) }
        }
        // Returns true even if notify failed. The call still counts as ringing.
        return true
    }

    /** Removes the notification; marks the call as ended (for late-arriving ring events). */
    fun cancel(ctx: Context, callId: String?, reason: String) {
        synchronized(this) {
            if (callId != null) {
                ended.add(callId)
                while (ended.size > 50) ended.remove(ended.first())
            }
            // A null callId clears whatever call is ringing.
            if (callId == null || ringingCall == null || ringingCall == callId) ringingCall = null
            else return // another call is ringing — don't take away that one
        }
        NotificationManagerCompat.from(ctx).cancel(ID_RING)
        RemoteLog.i("ring: cancelled", "call" to callId, "reason" to reason)
    }

    /** Stop the ring WITHOUT ending the call: only the notification is removed. */
    fun silence(ctx: Context) {
        // ringingCall is left set, so the same call won't be shown again. A different call can
        // still ring.
        NotificationManagerCompat.from(ctx).cancel(ID_RING)
    }
}
