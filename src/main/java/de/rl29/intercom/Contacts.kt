/*
 * Keeps the contact directory in memory. load fetches it from the API, writes the raw JSON to
 * contacts.json, parses it and publishes the list that cached and byId read. If the request fails,
 * load parses the stored file, and if that file is missing or unreadable it rethrows the network
 * error. photo looks in a memory LruCache, then a per-version file, then the network, and deletes
 * older files of the same contact.
 */
package de.rl29.intercom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import java.io.File

import org.json.JSONObject

/** Fetches, caches and serves the contact directory. */
object Contacts {
    data class Contact(
        val id: String,
        val name: String,
        val number: String,
        val emergency: Boolean,
        val photo: Boolean,
        val version: Long,
    )

    // Decoded photos, bounded by their byte size.
    private val photos = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        /**
         * Measures entries in bitmap bytes, so the cache holds 16 MiB of pixels, e.g. a 512×512
         * image at 4 bytes per pixel counts as 1 MiB.
         */
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Replaced as a whole list, so readers on other threads see either the old list or the new
     * one.
     */
    @Volatile private var list: List<Contact> = emptyList()
    fun cached(): List<Contact> = list
    fun byId(id: String): Contact? = list.firstOrNull { it.id == id }

    /**
     * Network first so changes show up; fall back to the last directory we
     * fetched when the server can't be reached.
     */
    fun load(ctx: Context): List<Contact> {
        val cache = File(ctx.filesDir, "contacts.json")
        val j = try {
            Api(ctx).call(Api(ctx).signed("GET", "/api/v1/contacts")).also {
                // The file is written only after a successful call.
                cache.writeText(it.toString())
            }
        } catch (e: Exception) {
            // An unparsable file counts as absent, and the original network exception is rethrown.
            cache.takeIf { f -> f.exists() }?.let { f -> runCatching { JSONObject(f.readText()) }.getOrNull() }
                ?: throw e
        }
        // A missing "contacts" array yields an empty list.
        val arr = j.optJSONArray("contacts")
        val out = ArrayList<Contact>(arr?.length() ?: 0)
        for (i in 0 until (arr?.length() ?: 0)) {
            // The !! holds because the loop runs zero times when arr is null; a missing "id"
            // throws, while the other fields take opt defaults.
            val o = arr!!.getJSONObject(i)
            out.add(Contact(
                id = o.getString("id"),
                name = o.optString("name"),
                number = o.optString("number"),
                emergency = o.optBoolean("emergency"),
                photo = o.optBoolean("photo"),
                version = o.optLong("version"),
            ))
        }
        // Published only after every entry has parsed.
        list = out
        return out
    }

    /** Photo by id+version: replaced contacts get a new file, old one goes. */
    fun photo(ctx: Context, c: Contact): Bitmap? {
        if (!c.photo) return null
        // e.g. id 42 at version 7 gives key "42-7" and file "42-7.jpg".
        val key = "${c.id}-${c.version}"
        photos.get(key)?.let { return it }
        val dir = File(ctx.cacheDir, "contacts").also { it.mkdirs() }
        val file = File(dir, "$key.jpg")
        val bytes = if (file.exists()) file.readBytes() else {
            // Any exception or non-success response returns null and leaves the disk untouched.
            val fetched = runCatching {
                Api.client(ctx).newCall(Api(ctx).signed("GET", "/api/v1/contacts/${c.id}/photo"))
                    .execute().use { if (it.isSuccessful) it.body?.bytes() else null }
            }.getOrNull() ?: return null
            // The "id-" prefix keeps "4-" from matching "42-7.jpg".
            dir.listFiles()?.filter { it.name.startsWith("${c.id}-") }?.forEach { it.delete() }
            file.writeBytes(fetched); fetched
        }
        // Undecodable bytes return null and are not cached in memory; the file stays on disk.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        photos.put(key, bmp)
        return bmp
    }

    /**
     * Takes the first letter of up to two words, e.g. "anna maria schmidt" gives "AM"; a blank
     * name gives "".
     */
    fun initials(name: String): String =
        name.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.take(1).uppercase() }
}
