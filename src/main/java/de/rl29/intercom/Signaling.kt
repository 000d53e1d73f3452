/*
 * Keeps one WebSocket signaling connection per instance. It delivers JSON text and binary frames
 * to a Listener and reconnects on its own after loss. OkHttp calls back on its own threads: open,
 * disconnect and text messages are re-posted to the main looper, while binary frames reach the
 * listener directly. send can attach a generated ref and keep a callback in pending, which fires
 * when a "result" message carrying that ref arrives. close() sets closed, which suppresses later
 * callbacks and cancels scheduled reconnects.
 */
package de.rl29.intercom

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * Signaling über WebSocket. Verbindungsabbrüche beheben sich mit
 * Backoff von selbst.
 */
class Signaling(ctx: Context, private val listener: Listener, private val tag: String) {

    /**
     * Every method defaults to a no-op, so implementers override only what they need.
     */
    interface Listener {
        fun onConnected() {}
        fun onDisconnected(reason: String) {}
        fun onMessage(msg: JSONObject) {}
        fun onBinary(data: ByteArray) {}
    }

    private val app = ctx.applicationContext
    private val api = Api(app)
    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    @Volatile var connected = false
        private set
    @Volatile private var closed = false

    /**
     * Reconnect delay in ms. It is reset to 1000 on open and doubled after each loss up to 30000:
     * 1000, 2000, 4000, 8000, 16000, 30000.
     */
    private var backoff = 1_000L
    private val ref = AtomicInteger()
    /**
     * Guarded by synchronized because send may run on other threads while removal happens on main.
     */
    private val pending = HashMap<String, (JSONObject) -> Unit>()

    fun connect() {
        if (closed) return
        val request = try {
            api.wsRequest()
        } catch (e: Exception) {
            // Ohne Anfrage kein Verbindungsversuch und kein Reconnect.
            RemoteLog.w("ws: cannot build request", "conn" to tag, "error" to e)
            // Returning here schedules no retry, so connect() has to be called again from outside.
            return
        }
        ws = Api.client(app).newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                backoff = 1_000L
                main.post { if (!closed) listener.onConnected() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not valid JSON is dropped.
                val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
                main.post {
                    if (closed) return@post
                    if (obj.optString("type") == "result") {
                        // Removing the callback makes it fire at most once. The message still goes
                        // to listener.onMessage afterwards.
                        val cb = synchronized(pending) { pending.remove(obj.optString("ref")) }
                        cb?.invoke(obj)
                    }
                    listener.onMessage(obj)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!closed) listener.onBinary(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with normal code 1000. onClosed and then lost() follow.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost("closed $code $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lost((if (response != null) "HTTP ${response.code} " else "") + "$t")
            }
        })
    }

    private fun lost(reason: String) {
        // Returns early only when the connection is already marked down and close() has been
        // called.
        if (!connected && closed) return
        connected = false
        main.post {
            if (closed) return@post
            listener.onDisconnected(reason)
            RemoteLog.w("ws: disconnected", "conn" to tag, "reason" to reason,
                "retry_ms" to backoff)
            // Waits the current delay and then doubles it. The first loss retries after 1000 ms,
            // and the next after 2000 ms.
            main.postDelayed({ connect() }, backoff)
            backoff = (backoff * 2).coerceAtMost(30_000)
        }
    }

    fun send(msg: JSONObject, onResult: ((JSONObject) -> Unit)? = null): Boolean {
        if (onResult != null) {
            // Produces refs "a1", "a2" and so on, unique per instance through the atomic counter.
            val r = "a${ref.incrementAndGet()}"
            msg.put("ref", r)
            synchronized(pending) { pending[r] = onResult }
        }
        return ws?.send(msg.toString()) ?: false
    }

    /** Drop wenn das Netz nicht hinterherkommt. */
    fun sendBinary(b: ByteArray): Boolean {
        val s = ws ?: return false
        // queueSize counts bytes. With more than 16,000 bytes queued, the frame is dropped and
        // false is returned.
        if (s.queueSize() > 16_000L) return false
        return s.send(b.toByteString())
    }

    fun close() {
        closed = true
        connected = false
        // Drops scheduled reconnects and any posted callbacks that have not run yet.
        main.removeCallbacksAndMessages(null)
        ws?.close(1000, "bye")
        ws = null
    }
}
