package de.rl29.intercom

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Gesprächs-Audio: G.711 A-law (PCMA), 8 kHz mono. Das Mikrofon geht in 20-ms-Rahmen an [send],
 * die Rahmen der Tür werden abgespielt. Rahmen: Byte 0 Typ (0x02), Byte 1 Flags, Bytes 2..5
 * Zeitstempel (Samples, big-endian), ab Byte 6 die Nutzdaten.
 */
class AudioEngine(
    private val ctx: Context,
    capture: Boolean,
    private val send: (ByteArray) -> Boolean,
) {
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile private var running = false
    @Volatile private var track: AudioTrack? = null
    private var rec: AudioRecord? = null
    private var thread: Thread? = null
    private var savedMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false

    @Suppress("DEPRECATION")
    fun start() {
        if (running) return
        running = true
        savedMode = am.mode
        savedSpeaker = am.isSpeakerphoneOn
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        val speaker = Prefs(ctx).speaker
        setSpeaker(speaker)

        val recSize = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, PCM), FRAME * 2 * 4)
        val r = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
            AudioFormat.CHANNEL_IN_MONO, PCM, recSize)
        val playSize = maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, PCM), FRAME * 2 * 4)
        val t = AudioTrack(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
            AudioFormat.Builder().setSampleRate(RATE).setEncoding(PCM)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            playSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        t.play()
        track = t
        rec = r
        r.startRecording()
        thread = Thread({ captureLoop(r) }, "audio-capture").apply { start() }
        RemoteLog.i("audio: started", "speaker" to speaker)
    }

    /** Reads 20 ms of microphone audio at a time and sends each as one A-law frame. */
    private fun captureLoop(r: AudioRecord) {
        val pcm = ShortArray(FRAME)
        var ts = 0L
        while (running) {
            val n = r.read(pcm, 0, FRAME)
            if (n <= 0) { if (n < 0) break else continue }
            val frame = ByteArray(6 + n)
            frame[0] = 0x02
            for (k in 0..3) frame[2 + k] = (ts shr (24 - 8 * k)).toByte()
            G711.encode(pcm, n, false, frame, 6)
            ts += n
            // false: the connection dropped the frame; the next one goes out as usual.
            send(frame)
        }
    }

    /** A door frame, type byte first: its A-law payload is played. */
    fun onDoorAudio(frame: ByteArray) {
        val t = track ?: return
        if (frame.size <= 6) return
        val pcm = ShortArray(frame.size - 6)
        G711.decode(frame, 6, pcm.size, false, pcm)
        // 16-bit PCM goes to the track as little-endian bytes.
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asShortBuffer().put(pcm) }.array()
        runCatching { t.write(bytes, 0, bytes.size) }
    }

    @Suppress("DEPRECATION")
    fun setSpeaker(on: Boolean) {
        am.isSpeakerphoneOn = on
    }

    @Suppress("DEPRECATION")
    fun stop() {
        if (!running) return
        running = false
        rec?.let { runCatching { it.stop() } }
        thread?.join(500)
        thread = null
        rec?.release()
        rec = null
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
        am.mode = savedMode
        am.isSpeakerphoneOn = savedSpeaker
        RemoteLog.i("audio: stopped")
    }

    private companion object {
        const val RATE = 8000
        const val FRAME = 160 // 20 ms at 8 kHz
        const val PCM = AudioFormat.ENCODING_PCM_16BIT
    }
}
