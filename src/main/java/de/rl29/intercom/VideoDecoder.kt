package de.rl29.intercom

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * H.264 decoder → [surface]. Everything runs on one worker thread: queued frames are fed to the
 * decoder input as they arrive and output buffers are released for rendering as soon as they are
 * available.
 */
class VideoDecoder(
    private val surface: Surface,
    private val onSize: (Int, Int) -> Unit,
) {
    private class Frame(val data: ByteArray, val key: Boolean, val ts: Long, val gap: Boolean)

    private var codec: MediaCodec? = null
    private var configuredSize: H264.Size? = null
    private val queue = LinkedBlockingDeque<Frame>()
    @Volatile private var running = true
    private var waitKey = true

    @Volatile
    var decoded: Int = 0
        private set

    private val thread = Thread({ loop() }, "video-decoder").apply { start() }

    fun push(data: ByteArray, key: Boolean, ts90k: Long) {
        if (!running) return
        // Bound the backlog: a stalled decoder must not grow without limit — drop and wait for
        // the next keyframe instead. The frame after the drop carries that wait to the worker,
        // the only thread that touches waitKey.
        val gap = queue.size > 15
        if (gap) queue.clear()
        queue.offer(Frame(data, key, ts90k, gap))
    }

    private fun loop() {
        val info = MediaCodec.BufferInfo()
        while (running) {
            val frame = try {
                // The short timeout keeps output draining and `running` rechecked even when no
                // frames arrive.
                queue.poll(20, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                break
            }
            try {
                frame?.let { feed(it) }
                drain(info)
            } catch (e: Exception) {
                RemoteLog.w("video: decoder error, restarting", "error" to e)
                // With the codec released, feed() drops every frame until the next keyframe
                // configures a fresh decoder.
                release()
                waitKey = true
            }
        }
        // Release happens here, on the worker thread, so only that thread touches the codec.
        release()
    }

    private fun feed(f: Frame) {
        if (f.gap) waitKey = true
        // Until a keyframe arrives, delta frames have no reference and are discarded.
        if (waitKey && !f.key) return
        if (f.key) {
            // Start (or in-band resolution change): configure from this keyframe's SPS/PPS.
            val nals = H264.splitAnnexB(f.data)
            val sps = nals.firstOrNull { H264.nalType(it) == 7 }
            val pps = nals.firstOrNull { H264.nalType(it) == 8 }
            val size = sps?.let { H264.spsSize(it) }
            // Rebuild only when there is no codec yet or the SPS reports a different size. If the
            // size can't be read, the running codec is kept.
            if (codec == null || (size != null && size != configuredSize)) {
                if (sps == null || pps == null) return // can't configure without SPS and PPS
                start(sps, pps, size ?: H264.Size(1280, 720))
            }
            waitKey = false
        }
        val c = codec ?: return
        val idx = c.dequeueInputBuffer(10_000)
        if (idx < 0) {
            // No free input buffer: drop this frame and skip to the next keyframe.
            waitKey = true
            return
        }
        val buf = c.getInputBuffer(idx) ?: return
        buf.clear()
        if (f.data.size > buf.capacity()) { // frame bigger than the input buffer: skip it
            // A dequeued input buffer has to go back to the codec, so it is returned empty rather
            // than left held.
            c.queueInputBuffer(idx, 0, 0, 0, 0)
            waitKey = true
            return
        }
        buf.put(f.data)
        // The timestamp arrives in 90 kHz ticks and MediaCodec expects microseconds, so 90000
        // ticks (one second) becomes 1000000.
        c.queueInputBuffer(
            idx, 0, f.data.size, f.ts * 1000 / 90,
            if (f.key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
        )
    }

    private fun drain(info: MediaCodec.BufferInfo) {
        val c = codec ?: return
        while (true) {
            val idx = c.dequeueOutputBuffer(info, 0) // 0 = don't block
            when {
                idx >= 0 -> {
                    c.releaseOutputBuffer(idx, true) // render to the surface
                    decoded++
                }
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val f = c.outputFormat
                    var w = f.getInteger(MediaFormat.KEY_WIDTH)
                    var h = f.getInteger(MediaFormat.KEY_HEIGHT)
                    if (f.containsKey("crop-right") && f.containsKey("crop-left")) {
                        // Crop bounds are inclusive, so crop-left 0 and crop-right 1279 give a
                        // width of 1280.
                        w = f.getInteger("crop-right") - f.getInteger("crop-left") + 1
                        h = f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1
                    }
                    onSize(w, h)
                }
                else -> return // INFO_TRY_AGAIN_LATER / OUTPUT_BUFFERS_CHANGED: done for now
            }
        }
    }

    private fun start(sps: ByteArray, pps: ByteArray, size: H264.Size) {
        release()
        // Each parameter set is passed as codec-specific data with a four-byte start code in
        // front.
        val annexB = byteArrayOf(0, 0, 0, 1)
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height,
        ).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(annexB + sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(annexB + pps))
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20) // 1 MiB headroom for keyframes
        }
        val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Held before configure, so a codec that fails to configure or start is released too.
        codec = c
        c.configure(format, surface, null, 0)
        c.start()
        configuredSize = size
        onSize(size.width, size.height)
        RemoteLog.i("video: decoder started", "codec" to c.name, "size" to "${size.width}x${size.height}")
    }

    private fun release() {
        codec?.let { c ->
            runCatching { c.stop() }
            runCatching { c.release() }
        }
        codec = null
        configuredSize = null
    }

    fun close() {
        running = false
        thread.interrupt()
        // The wait is bounded so close() can't hang on a stuck decoder.
        runCatching { thread.join(500) }
    }
}
