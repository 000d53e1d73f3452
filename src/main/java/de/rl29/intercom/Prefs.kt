/*
 * Stores the app's lasting settings in one private SharedPreferences file, exposed as typed
 * properties. Each property reads straight from the store, so separate Prefs instances always see
 * the same values. Every setter writes with apply, which commits in the background. Missing keys
 * fall back to the defaults given in each getter.
 */
package de.rl29.intercom

import android.content.Context
import android.content.SharedPreferences

/**
 * Alles, was die App dauerhaft weiß.
 */
class Prefs(ctx: Context) {
    private val p: SharedPreferences =
        ctx.getSharedPreferences("rl29-intercom", Context.MODE_PRIVATE)

    /**
     * The setter strips whitespace and every trailing slash, e.g. " host/api// " is stored as
     * "host/api".
     */
    var server: String
        get() = p.getString("server", BuildConfig.DEFAULT_SERVER) ?: BuildConfig.DEFAULT_SERVER
        set(v) = p.edit().putString("server", v.trim().trimEnd('/')).apply()

    /**
     * Null means not paired; paired is derived from this value.
     */
    var deviceId: String?
        get() = p.getString("device_id", null)
        set(v) = p.edit().putString("device_id", v).apply()

    var deviceName: String
        get() = p.getString("device_name", "") ?: ""
        set(v) = p.edit().putString("device_name", v).apply()

    /** Firebase-Zugangsdaten vom Server. */
    var fcmConfig: String?
        get() = p.getString("fcm_config", null)
        set(v) = p.edit().putString("fcm_config", v).apply()

    /** FCM-Token des Geräts. */
    var fcmToken: String?
        get() = p.getString("fcm_token", null)
        set(v) = p.edit().putString("fcm_token", v).apply()

    /** Dauerverbindung statt Google-Benachrichtigung als Klingel. */
    var persistent: Boolean
        get() = p.getBoolean("persistent", false)
        set(v) = p.edit().putBoolean("persistent", v).apply()

    /** Lautsprecher von Anfang an. */
    var speaker: Boolean
        get() = p.getBoolean("speaker", true)
        set(v) = p.edit().putBoolean("speaker", v).apply()

    /** Vom Server: Tür darf jederzeit geöffnet werden. */
    var doorAnytime: Boolean
        get() = p.getBoolean("door_anytime", false)
        set(v) = p.edit().putBoolean("door_anytime", v).apply()

    /** Bestimmt, welche Oberfläche startet. Default family. */
    var profile: String
        get() = p.getString("profile", "family") ?: "family"
        set(v) = p.edit().putString("profile", v).apply()

    val paired get() = deviceId != null

    /**
     * Removes only the pairing-related keys, while server, fcmConfig, persistent and speaker
     * survive. Afterwards profile reads as "family", doorAnytime as false and paired as false.
     */
    fun clearPairing() =
        p.edit().remove("device_id").remove("device_name").remove("fcm_token")
            .remove("profile").remove("door_anytime").apply()
}
