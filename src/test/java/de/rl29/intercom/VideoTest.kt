/*
 * Checks the H.264 path. Given a surface, the live call view must size itself to the stub's
 * 640x360 stream and hide the snapshot. H264 splits Annex B access units on 3- and 4-byte start
 * codes and reads NAL types. It takes the picture size from Baseline and High profile SPS units
 * and gives null for a cut-off one.
 */
package de.rl29.intercom

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceView
import android.widget.FrameLayout
import de.rl29.intercom.stubs.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSurfaceView

class VideoTest : Harness() {
    @Test
    fun liveViewDecodesTheDoorCameraIntoTheSurface() {
        pair()
        val ctl = Robolectric.buildActivity(CallActivity::class.java, CallActivity.live(app)).setup()
        val a = ctl.get()
        // The device's part: the surface exists once the view is on screen.
        a.surfaceCreated(object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        })
        // Waits for the first SPS to set the view's height and for the snapshot to be hidden.
        waitFor("video size") { (a.findViewById<SurfaceView>(R.id.video).layoutParams as FrameLayout.LayoutParams).height > 0 &&
            !shown(a, R.id.snapshot) }
        val lp = a.findViewById<SurfaceView>(R.id.video).layoutParams
        // The view keeps the stream's 16:9 aspect ratio, within 0.01.
        assertEquals(640f / 360f, lp.width.toFloat() / lp.height, 0.01f)
        ctl.pause().stop().destroy()
    }

    @Test
    fun splitsAnnexBAndReadsTheSpsSize() {
        // The leading bytes 9, 9 come before any start code and belong to no NAL; the SPS follows
        // a 4-byte start code and the PPS a 3-byte one.
        val au = byteArrayOf(9, 9, 0, 0, 0, 1) + StubServer.SPS + byteArrayOf(0, 0, 1) + StubServer.PPS +
            byteArrayOf(0, 0, 0, 1, 0x65, 1, 2)
        val nals = H264.splitAnnexB(au)
        // In H.264, types 7, 8 and 5 are SPS, PPS and IDR slice.
        assertEquals(listOf(7, 8, 5), nals.map { H264.nalType(it) })
        assertArrayEquals(StubServer.SPS, nals[0])
        // Each returned NAL excludes its start code.
        assertArrayEquals(byteArrayOf(0x65, 1, 2), nals[2])
        assertEquals(H264.Size(640, 360), H264.spsSize(StubServer.SPS))
        // Six bytes end partway through the width field, so parsing yields null rather than a
        // size.
        assertNull(H264.spsSize(StubServer.SPS.copyOf(6)))
        // High profile 1920x1080 (chroma format, bit depth and cropping fields).
        val high = byteArrayOf(0x67, 0x64, 0x00, 0x28, 0xAC.toByte(), 0xD9.toByte(), 0x40, 0x78, 0x02, 0x27,
            0xE5.toByte(), 0x84.toByte(), 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, 0xF0.toByte(), 0x3C, 0x60,
            0xC6.toByte(), 0x58)
        // High profile adds fields before the size that Baseline lacks, and the parser must step
        // over them.
        assertEquals(H264.Size(1920, 1080), H264.spsSize(high))
    }
}
