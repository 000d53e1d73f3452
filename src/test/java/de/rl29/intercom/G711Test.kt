/*
 * Checks the G.711 codec: fixed A-law and μ-law codes for a few inputs including zero and the
 * 16-bit extremes, and round trips of a ramp within the quantisation step.
 */
package de.rl29.intercom

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class G711Test {
    @Test
    fun aLawAndMuLawMatchTheStandardCodes() {
        assertEquals(0xFA.toByte(), G711.linearToAlaw(1000))
        assertEquals(0xD5.toByte(), G711.linearToAlaw(0))
        assertEquals(0xAA.toByte(), G711.linearToAlaw(Short.MAX_VALUE))
        assertEquals(0x2A.toByte(), G711.linearToAlaw(Short.MIN_VALUE))
        assertEquals(32256.toShort(), G711.alawToLinear(0xAA.toByte()))
        assertEquals(0xFF.toByte(), G711.linearToUlaw(0))
        assertEquals(0x80.toByte(), G711.linearToUlaw(Short.MAX_VALUE))
        assertEquals(0x00.toByte(), G711.linearToUlaw(Short.MIN_VALUE))
        assertEquals((-32124).toShort(), G711.ulawToLinear(0))
    }

    @Test
    fun roundTripsStayWithinTheSegmentStep() {
        val pcm = ShortArray(2000) { (it * 32 - 32000).toShort() }
        for (ulaw in listOf(false, true)) {
            // An offset of 3 checks that encode and decode both honour the buffer offset.
            val enc = ByteArray(pcm.size + 3)
            G711.encode(pcm, pcm.size, ulaw, enc, 3)
            val dec = ShortArray(pcm.size)
            G711.decode(enc, 3, pcm.size, ulaw, dec)
            // Allowed error is 16 or a sixteenth of the sample, whichever is larger: -32000 may be
            // off by 2000, samples near zero by 16.
            for (i in pcm.indices) assertTrue("$ulaw ${pcm[i]} -> ${dec[i]}", abs(pcm[i] - dec[i]) <= maxOf(16, abs(pcm[i].toInt()) / 16))
        }
    }
}
