/*
 * Opens the update download in a viewer, using the server's reported path.
 */
package de.rl29.intercom

import android.content.Context
import android.content.Intent
import android.net.Uri

import org.json.JSONObject

/**
 * App-Updates: öffnet die vom Sprechanlagen-Server gemeldete Download-Adresse.
 */
object Updates {

    fun install(ctx: Context, latest: JSONObject) {
        RemoteLog.i("update started", "to" to latest.optString("version_name"))
        // The URL is the paired server base plus the path from "url".
        ctx.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse(Prefs(ctx).server + latest.optString("url"))))
    }
}
