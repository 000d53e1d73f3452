package de.rl29.intercom

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shipping log for crash/question analysis without adb: entries are collected in memory
 * and uploaded to the server fire-and-forget.
 * Infos only go along with the next upload batch (flush every 10s);
 * warn/error additionally trigger an immediate flush.
 */
object RemoteLog {
    private const val TAG = "rl29"
    private val lock = Any()
    private var pending = JSONArray()
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private var ctx: Context? = null

    fun init(c: Context) {
        ctx = c.applicationContext
        // The first flush runs 10 s after init, and each later one 10 s after the previous one
        // finishes, so flushes never overlap.
        exec.scheduleWithFixedDelay({ flush() }, 10, 10, TimeUnit.SECONDS)
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            e("crash", "thread" to thread.name, "error" to "$e @ ${e.stackTrace.take(4).joinToString(" < ")}")
            flushNow()
            // The crash is handed on to the previous handler after logging, so the normal crash
            // handling still runs.
            prev?.uncaughtException(thread, e)
        }
    }

    fun i(msg: String, vararg attrs: Pair<String, Any?>) = add("info", msg, attrs)
    fun w(msg: String, vararg attrs: Pair<String, Any?>) = add("warn", msg, attrs)
    fun e(msg: String, vararg attrs: Pair<String, Any?>) = add("error", msg, attrs)

    private fun add(level: String, msg: String, attrs: Array<out Pair<String, Any?>>) {
        val a = JSONObject()
        for ((k, v) in attrs) a.put(k, v?.toString() ?: "null")
        when (level) {
            "error" -> Log.e(TAG, "$msg $a")
            "warn" -> Log.w(TAG, "$msg $a")
            else -> Log.i(TAG, "$msg $a")
        }
        // SimpleDateFormat is not thread-safe, and add() is called from any thread.
        val ts = synchronized(iso) { iso.format(Date()) }
        val entry = JSONObject().put("time", ts).put("level", level).put("msg", msg).put("attrs", a)
        synchronized(lock) {
            // This early return also skips the immediate flush below, so a warn or error is lost
            // entirely while the buffer is full.
            if (pending.length() >= 200) return // cap; new entries are dropped while the buffer is full
            pending.put(entry)
        }
        // Runs on the same single thread as the periodic flush, so the two never upload at the
        // same time.
        if (level != "info") exec.execute { flush() }
    }

    /**
     * Swaps in a fresh buffer so the upload runs outside the lock, while new entries keep arriving
     * in pending.
     */
    private fun take(): JSONArray? = synchronized(lock) {
        if (pending.length() == 0) return null
        val out = pending
        pending = JSONArray()
        out
    }

    fun flush() {
        val c = ctx ?: return
        val prefs = Prefs(c)
        // While unpaired, entries stay buffered and the 200 cap applies.
        if (!prefs.paired) return
        val logs = take() ?: return
        // Entries before this index are on the server.
        var sent = 0
        try {
            var i = 0
            // For example, 120 entries are sent as 50, 50 and 20.
            while (i < logs.length()) { // chunks of max. 50
                val chunk = JSONArray()
                while (i < logs.length() && chunk.length() < 50) {
                    chunk.put(logs.get(i)); i++
                }
                Api(c).log(chunk)
                sent = i
            }
        } catch (e: Exception) {
            // Upload failed (offline?): keep entries until the next opportunity.
            Log.w(TAG, "log upload failed: $e")
            // The unsent rest of the batch is put back ahead of newer entries to keep time order,
            // even if this goes past the 200 cap.
            synchronized(lock) {
                val merged = JSONArray()
                for (i in sent until logs.length()) merged.put(logs.get(i))
                for (i in 0 until pending.length()) merged.put(pending.get(i))
                pending = merged
            }
        }
    }

    /** Best effort with a short wait; the crash handler must not hang forever. */
    private fun flushNow() {
        val t = Thread { flush() }
        t.start()
        // Waits at most 2 s. The flush thread may keep running after that.
        t.join(2000)
    }
}
