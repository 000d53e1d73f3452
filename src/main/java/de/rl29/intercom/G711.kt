/*
 * Converts 16-bit PCM samples to 8-bit G.711 A-law or µ-law codes and back. Encoding finds the
 * segment of the sample's magnitude in a table of segment ends. Decoding looks each byte up in a
 * 256-entry table built once by decodeAlaw or decodeUlaw. encode and decode handle n samples, with
 * an offset on the byte side.
 */
package de.rl29.intercom

/**
 * ITU G.711 (A-law und µ-law) Encodierung/Decodierung.
 *
 * Die Dekodiertabellen (je 256 Einträge) werden zur Laufzeit aufgebaut.
 */
object G711 {
    private val segAEnd = intArrayOf(0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF)

    private val alawTable = ShortArray(256) { decodeAlaw(it) }

    /**
     * Returns the first index whose end is not below v, or the table size when v exceeds all,
     * which the encoders map to the largest code.
     */
    private fun search(v: Int, table: IntArray): Int {
        for (i in table.indices) if (v <= table[i]) return i
        return table.size
    }

    fun linearToAlaw(pcm: Short): Byte {
        val ix: Int
        val mask: Int
        // Example: pcm 1000 gives s 125, segment 2 and aval 32 or 15, that is 47, before the mask.
        val s = pcm.toInt() shr 3
        if (s >= 0) { ix = s; mask = 0xD5 } else { ix = -s - 1; mask = 0x55 }
        val seg = search(ix, segAEnd)
        val aval = when {
            seg >= 8 -> 0x7F
            else -> (seg shl 4) or (if (seg < 2) (ix shr 1) and 0xF else (ix shr seg) and 0xF)
        }
        return (aval xor mask).toByte()
    }

    fun alawToLinear(b: Byte): Short = alawTable[b.toInt() and 0xFF]

    private fun decodeAlaw(a0: Int): Short {
        val a = a0 xor 0x55
        var t = (a and 0x0F) shl 4
        when ((a and 0x70) shr 4) {
            0 -> t += 8
            1 -> t += 0x108
            else -> t = (t + 0x108) shl (((a and 0x70) shr 4) - 1)
        }
        return (if (a and 0x80 != 0) t else -t).toShort()
    }

    // --- µ-law ---
    private const val U_BIAS = 0x84
    private const val U_CLIP = 8159
    private val segUEnd = intArrayOf(0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF)
    private val ulawTable = ShortArray(256) { decodeUlaw(it) }

    fun linearToUlaw(pcm: Short): Byte {
        val s = pcm.toInt() shr 2                 // 16 → 14 Bit
        val mask: Int
        // A negative sample is encoded by its magnitude under a different mask, which sets the
        // sign bit apart.
        val v = if (s < 0) { mask = 0x7F; -s } else { mask = 0xFF; s }
        val clipped = if (v > U_CLIP) U_CLIP else v
        // Example: pcm 1000 gives s 250, biased 283, segment 3 and code 48 or 1, that is 49,
        // before the mask.
        val biased = clipped + (U_BIAS shr 2)
        val seg = search(biased, segUEnd)
        val code = if (seg >= 8) 0x7F
        else (seg shl 4) or ((biased shr (seg + 1)) and 0xF)
        return (code xor mask).toByte()
    }

    fun ulawToLinear(b: Byte): Short = ulawTable[b.toInt() and 0xFF]

    /**
     * out needs offset plus n bytes and pcm at least n samples, otherwise the array access throws.
     */
    fun encode(pcm: ShortArray, n: Int, ulaw: Boolean, out: ByteArray, offset: Int) {
        for (i in 0 until n) out[offset + i] = if (ulaw) linearToUlaw(pcm[i]) else linearToAlaw(pcm[i])
    }

    fun decode(src: ByteArray, offset: Int, n: Int, ulaw: Boolean, out: ShortArray) {
        for (i in 0 until n) out[i] = if (ulaw) ulawToLinear(src[offset + i]) else alawToLinear(src[offset + i])
    }

    private fun decodeUlaw(u0: Int): Short {
        val u = u0.inv()
        var t = ((u and 0x0F) shl 3) + U_BIAS
        t = t shl ((u and 0x70) shr 4)
        return (if (u and 0x80 != 0) U_BIAS - t else t - U_BIAS).toShort()
    }
}
