/*
 * Collects the app's readiness checks for anything that can make the ring quiet or absent, each
 * paired with an action that opens the matching system screen or permission request. Every check's
 * state is read once, at the moment the list is built, so callers must call checks again after the
 * user returns from a settings screen to see changes. The list holds four checks, or five from API
 * 34 on. The last entry depends on whether the app rings over a persistent connection or over
 * push. missing reduces the list to the checks that currently fail.
 */
package de.rl29.intercom

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Alles, was "es klingelt leise/gar nicht" verursachen kann – jede Schwäche mit
 * Direktlink zur OS-Einstellung.
 */
object Health {

    /**
     * One entry: ok is a snapshot taken when the list was built. The lambda needs an Activity
     * because it starts screens or asks for permissions.
     */
    class Check(
        val ok: Boolean,
        val title: String,
        val hint: String,
        val fix: (Activity) -> Unit,
    )

    /**
     * Order is fixed: notifications, microphone, full-screen (API 34+ only), battery optimization,
     * then either connection or push.
     */
    fun checks(ctx: Context): List<Check> {
        val prefs = Prefs(ctx)
        val out = mutableListOf<Check>()

        val nm = NotificationManagerCompat.from(ctx)
        /**
         * On Android 13+ a denied POST_NOTIFICATIONS permission is asked for in-app. Otherwise
         * notifications were switched off by the user, so only the settings screen can turn them
         * back on.
         */
        out += Check(
            ok = nm.areNotificationsEnabled(),
            title = "Benachrichtigungen",
            hint = "damit es klingeln kann",
            fix = { a ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                        a, Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        a, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 11
                    )
                } else {
                    // The per-app notification settings page exists from Android O. Older versions
                    // fall back to the general app details page for this package.
                    a.startActivity(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
                        else
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + a.packageName)
                            )
                    )
                }
            }
        )

        out += Check(
            ok = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED,
            title = "Mikrofon",
            hint = "zum Sprechen mit der Tür",
            fix = { a ->
                ActivityCompat.requestPermissions(
                    a, arrayOf(Manifest.permission.RECORD_AUDIO), 12
                )
            }
        )

        /**
         * canUseFullScreenIntent only exists from API 34, so older devices simply get no entry for
         * it.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nmSvc = ctx.getSystemService(NotificationManager::class.java)
            out += Check(
                ok = nmSvc.canUseFullScreenIntent(),
                title = "Anzeige im Sperrbildschirm",
                hint = "Klingeln als Vollbild",
                fix = { a ->
                    a.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + a.packageName)
                        )
                    )
                }
            )
        }

        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        /**
         * Counts as ok only when the app is exempted. The action asks the system to exempt this
         * package directly instead of showing the general list.
         */
        out += Check(
            ok = pm.isIgnoringBatteryOptimizations(ctx.packageName),
            title = "Akku-Optimierung aus",
            hint = "damit das Klingeln sofort ankommt",
            fix = { a ->
                a.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.packageName)
                    )
                )
            }
        )

        /**
         * Exactly one of these two entries is added. For a persistent connection, ok reflects
         * ConnectionService.connected at call time. Otherwise it only checks that an FCM token has
         * been stored.
         */
        if (prefs.persistent)
            out += Check(
                ok = ConnectionService.connected,
                title = "Verbindung zur Sprechanlage",
                hint = "Dauerverbindung",
                fix = { a -> ConnectionService.start(a) }
            )
        else
            out += Check(
                ok = prefs.fcmToken != null,
                title = "Push-Dienst",
                hint = "Weckruf über Google",
                fix = { a -> Fcm.setup(a) }
            )

        return out
    }

    /**
     * Builds the full list each time, so it reflects the current state.
     */
    fun missing(ctx: Context) = checks(ctx).filter { !it.ok }
}
