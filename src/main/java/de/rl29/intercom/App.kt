package de.rl29.intercom

import android.app.Application
import android.os.Build

// App ist der Prozess-Start: Logging und Notification-Kanäle einrichten, dann
// je nach Einstellung den Dienst starten oder FCM initialisieren. Ist das
// Gerät nicht gekoppelt, passiert danach nichts.
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // RemoteLog is initialised first so later warnings can be sent. The channels exist even
        // when the device is unpaired.
        RemoteLog.init(this)
        RingNotifier.createChannels(this)
        val prefs = Prefs(this)
        if (!prefs.paired) return
        if (prefs.persistent) {
            // A failed service start is logged and does not crash the process. FCM is not used as
            // a fallback.
            runCatching { ConnectionService.start(this) }
                .onFailure { RemoteLog.w("service: start failed", "error" to it) }
        } else {
            Fcm.init(this)
        }
        RemoteLog.i("started", "version" to BuildConfig.VERSION_NAME,
            "android" to Build.VERSION.RELEASE, "persistent" to prefs.persistent)
    }
}
