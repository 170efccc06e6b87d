package com.alnolix.stampssdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import androidx.camera.core.ImageProxy
import androidx.camera.core.RgbaImageProxy
import androidx.core.graphics.applyCanvas
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Camera frames as the camera stand-in hands them to the analyzer (640x480 RGBA, sensor orientation: a card held
 * upright on the portrait screen appears turned, taller than wide) through StampsDetector.detectStamps.
 */
@RunWith(RobolectricTestRunner::class)
class StampsDetectorTest {
    private val detector = StampsDetector(ApplicationProvider.getApplicationContext())

    @Test
    fun cardIsFoundWithItsCornersAndAPlainFrameIsNot() {
        val card = detector.detectStamps(frame { card(195, 40, 445, 440) }, disableOCR = true)
        val plain = detector.detectStamps(frame { }, disableOCR = true)

        assertTrue(card.isDetected)
        // Corners run clockwise from the top-left, and assertCorners lets each one be off by up to
        // 6 px on each axis.
        assertCorners(listOf(Point(195, 40), Point(445, 40), Point(445, 440), Point(195, 440)), card.corners!!)
        // 250x400 box: portrait aspect 0.625
        assertEquals(StampsType.PASSPORT, card.stampsType)
        assertTrue(card.isGoodQuality)
        assertFalse(plain.isDetected)
        assertNull(plain.corners)
    }

    @Test
    fun typeFollowsTheBoxShapeAndTheOrientationRuleRefusesAWideBox() {
        // A 300x300 box has aspect 1. It gets UNKNOWN but still counts as detected.
        val square = detector.detectStamps(frame { card(170, 90, 470, 390) }, disableOCR = true)
        val wide = detector.detectStamps(frame { card(120, 115, 520, 365) }, disableOCR = true)

        assertTrue(square.isDetected)
        assertEquals(StampsType.UNKNOWN, square.stampsType)
        // 400x250 reads as INE_IFE, which must not be wider than tall in the sensor's frame
        assertFalse(wide.isDetected)
        assertNull(wide.corners)
    }

    @Test
    fun qualityRefusesAFarCardAndAnOverexposedOne() {
        // An 80x120 box covers about 3% of the 640x480 frame.
        val far = detector.detectStamps(frame { card(280, 180, 360, 300) }, disableOCR = true)
        // This is the same box as the first test, but the card is pure white instead of grey 205.
        val glare = detector.detectStamps(frame { card(195, 40, 445, 440, shade = 255) }, disableOCR = true)

        assertTrue(far.isDetected)
        assertTrue(far.isTooFar)
        assertFalse(far.isGoodQuality)
        assertTrue(glare.isDetected)
        assertFalse(glare.isTooFar)
        assertTrue(glare.isOverexposed)
        assertFalse(glare.isGoodQuality)
    }

    private fun assertCorners(expected: List<Point>, actual: List<Point>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> assertTrue("$expected vs $actual", abs(e.x - a.x) <= 6 && abs(e.y - a.y) <= 6) }
    }

    /** A card with lines of print (dark bars) on it. */
    private fun Canvas.card(left: Int, top: Int, right: Int, bottom: Int, shade: Int = 205) {
        drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), Paint().apply { color = Color.rgb(shade, shade, shade) })
        val print = Paint().apply { color = Color.rgb(90, 90, 90) }
        val width = right - left
        var y = top + 12
        // Bars are 6 px tall and placed every 22 px, starting 12 px below the top and stopping 8
        // px clear of the bottom. The 250x400 card gets 17 bars, at y = 52 to 404, each spanning x
        // = 232.5 to 382.5.
        while (y + 8 < bottom - 8) {
            drawRect(left + width * 0.15f, y.toFloat(), left + width * 0.75f, y + 6f, print)
            y += 22
        }
    }

    /** A dark 640x480 frame as the camera stand-in builds it: RGBA bytes of the drawn pixels. */
    private fun frame(draw: Canvas.() -> Unit): ImageProxy {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).applyCanvas { drawColor(Color.rgb(40, 40, 40)); draw() }
        val pixels = IntArray(640 * 480).also { bitmap.getPixels(it, 0, 640, 0, 0, 640, 480) }
        val rgba = ByteBuffer.allocateDirect(pixels.size * 4)
        // Each ARGB int is written as R, G, B, A bytes, with toByte keeping the low 8 bits of each
        // shift. This matches the 4-byte pixel layout the plane reports.
        for (p in pixels) rgba.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte()).put((p ushr 24).toByte())
        // The puts leave the position at the end, so rewinding lets the plane buffer be read from
        // byte 0.
        rgba.rewind()
        return RgbaImageProxy(640, 480, pixels, rgba) {}
    }
}
