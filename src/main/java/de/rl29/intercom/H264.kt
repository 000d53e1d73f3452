/*
 * Splits an H.264 Annex B stream into NAL units and reads the picture size from a sequence
 * parameter set. spsSize strips emulation prevention bytes, then a bit reader walks the SPS fields
 * in order up to frame size and cropping. Reading past the data or a malformed code makes spsSize
 * return null.
 */
package de.rl29.intercom

import java.io.ByteArrayOutputStream

/** Annex-B-H.264-Parsing: Start-Code-Splitting + Bildgröße aus SPS. */
object H264 {
    fun splitAnnexB(b: ByteArray, from: Int = 0, to: Int = b.size): List<ByteArray> {
        val starts = mutableListOf<Int>()
        var i = from
        // A 4-byte start code is caught by the second test because its first three bytes, 00 00
        // 00, fail the first.
        while (i + 3 <= to) {
            if (b[i] == 0.toByte() && b[i + 1] == 0.toByte() &&
                b[i + 2] == 1.toByte()
            ) { starts.add(i + 3); i += 3; continue }
            if (i + 4 <= to && b[i] == 0.toByte() && b[i + 1] == 0.toByte() &&
                b[i + 2] == 0.toByte() && b[i + 3] == 1.toByte()
            ) { starts.add(i + 4); i += 4; continue }
            i++
        }
        // Each unit ends three bytes before the next start, or at the range end for the last;
        // empty units are dropped.
        return starts.mapIndexed { idx, s ->
            val end = if (idx + 1 < starts.size) starts[idx + 1] - 3 else to
            // 00 00 00 01-Startcode besitzt ein führendes Null-Byte
            val e = if (idx + 1 < starts.size && end > s && b[end - 1] == 0.toByte()) end - 1 else end
            b.copyOfRange(s, e)
        }.filter { it.isNotEmpty() }
    }

    fun nalType(nal: ByteArray): Int = if (nal.isEmpty()) -1 else nal[0].toInt() and 0x1F

    private fun unescape(nal: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(nal.size)
        var zeros = 0
        // Starting at index 1 drops the NAL header, so the result begins with profile_idc.
        for (k in 1 until nal.size) {
            val v = nal[k].toInt() and 0xFF
            // The zero count resets after a dropped 03, so 00 00 03 00 00 03 loses both 03 bytes.
            if (zeros >= 2 && v == 3) { zeros = 0; continue } // emulation byte
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    data class Size(val width: Int, val height: Int)

    /** Breite/Höhe aus einem SPS-NAL (Annex-B ohne Startcode). null bei Parsfehler. */
    fun spsSize(sps: ByteArray): Size? = try {
        val r = Bits(unescape(sps))
        /**
         * Profile, constraint flags, level and id come first; only the listed profiles carry
         * chroma format and scaling lists, others keep 4:2:0.
         */
        val profile = r.u(8); r.u(8); r.u(8); r.ue() // id
        var chroma = 1
        if (profile in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118,
                128, 138, 139, 134, 135)) {
            chroma = r.ue()
            if (chroma == 3) r.u(1) // separate_colour_plane
            r.ue(); r.ue(); r.u(1)
            if (r.u(1) == 1) for (k in 0 until (if (chroma == 3) 12 else 8)) {
                if (r.u(1) == 1) skipScaling(r, if (k < 6) 16 else 64)
            }
        }
        r.ue() // log2_max_frame_num_minus4
        /**
         * pic_order_cnt_type 0 adds one field, type 1 a counted list, type 2 nothing.
         */
        when (r.ue()) {
            0 -> r.ue()
            1 -> { r.u(1); r.se(); r.se(); repeat(r.ue()) { r.se() } }
        }
        r.ue() // max_num_ref_frames
        r.u(1) // gaps_allowed
        val wMb = r.ue() + 1
        val hMapUnits = r.ue() + 1
        val frameMbsOnly = r.u(1)
        if (frameMbsOnly == 0) r.u(1) // mb_adaptive_frame_field
        r.u(1) // direct_8x8
        var cl = 0; var cr = 0; var ct = 0; var cb = 0
        if (r.u(1) == 1) { cl = r.ue(); cr = r.ue(); ct = r.ue(); cb = r.ue() }
        val cropX = if (chroma == 0 || chroma == 3) 1 else 2
        val cropY = if (chroma == 1) 2 else 1
        val fields = 2 - frameMbsOnly
        val w = 16 * wMb - cropX * (cl + cr)
        /**
         * Example: 120 by 68 macroblocks, frame only, bottom crop 4 at 4:2:0 gives 1920 by 1088
         * minus 8, that is 1080.
         */
        val h = 16 * hMapUnits * fields - cropY * fields * (ct + cb)
        Size(w, h)
    } catch (_: Exception) { null }

    private fun skipScaling(r: Bits, size: Int) {
        var lastScale = 8; var nextScale = 8
        repeat(size) {
            // After nextScale reaches zero, no further delta is read for this list.
            if (nextScale != 0) nextScale = (lastScale + r.se() + 256) % 256
            lastScale = if (nextScale == 0) lastScale else nextScale
        }
    }

    private class Bits(private val d: ByteArray) {
        private var pos = 0
        fun u(n: Int): Int {
            var v = 0
            repeat(n) {
                v = (v shl 1) or ((d[pos ushr 3].toInt() ushr (7 - (pos and 7))) and 1)
                pos++
            }
            return v
        }
        fun ue(): Int {
            var zeros = 0
            // More than 31 leading zeros would overflow an Int, so such a code is rejected.
            while (u(1) == 0) { zeros++; if (zeros > 31) throw IllegalArgumentException("bad exp-golomb") }
            return (1 shl zeros) - 1 + if (zeros > 0) u(zeros) else 0
        }
        /**
         * Maps codes 1, 2, 3, 4 to 1, -1, 2, -2.
         */
        fun se(): Int { val k = ue(); return if (k and 1 == 1) (k + 1) / 2 else -(k / 2) }
    }
}
