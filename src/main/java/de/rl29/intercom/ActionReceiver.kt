package de.rl29.intercom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// ActionReceiver behandelt die zwei Buttons der Ring-Notification.
//
// "Ablehnen" beantwortet den Anruf direkt über die API. goAsync() hält den
// Broadcast am Leben, bis der Request durch ist.
//
// "Stummschalten" schließt nur die Notification.
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            ACTION_REJECT -> {
                // Without a call_id there is nothing to cancel or reject, so the broadcast is
                // ignored.
                val callId = intent.getStringExtra("call_id") ?: return
                // The notification is cancelled before the request, so it disappears even when the
                // reject later fails.
                RingNotifier.cancel(ctx, callId, "declined")
                // goAsync() has to be called before onReceive returns. The finally block below
                // calls finish() on every path, so the broadcast is released even after an
                // exception.
                val pending = goAsync()
                Thread {
                    try {
                        Api(ctx).reject(callId)
                        RemoteLog.i("call: rejected from notification", "call" to callId)
                    } catch (e: Exception) {
                        RemoteLog.w("call: reject failed", "call" to callId, "error" to e)
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
            ACTION_SILENCE -> {
                val callId = intent.getStringExtra("call_id") ?: return
                RingNotifier.cancel(ctx, callId, "dismissed")
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Nach Boot oder Update den Dienst neu starten, sofern gekoppelt
                // und der Dauerbetrieb aktiv ist.
                if (Prefs(ctx).paired && Prefs(ctx).persistent) {
                    ConnectionService.start(ctx)
                }
            }
        }
    }

    companion object {
        const val ACTION_REJECT = "de.rl29.intercom.REJECT"
        const val ACTION_SILENCE = "de.rl29.intercom.SILENCE"
    }
}
