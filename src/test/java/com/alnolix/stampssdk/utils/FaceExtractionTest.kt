package com.alnolix.stampssdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.graphics.applyCanvas
import com.alnolix.stampssdk.awaitOnMain
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The face crop of the front image (face detection through the ML Kit stand-in). */
@RunWith(RobolectricTestRunner::class)
class FaceExtractionTest {

    @Test
    fun faceIsCroppedFromTheCardPhotoAndACardWithoutOneGivesNone() {
        val photo = BitmapFactory.decodeFile(FACE_PHOTO)
        assertNotNull("missing $FACE_PHOTO (Debian package facedetect)", photo)

        val face = awaitOnMain { Utils.extractFaceFromDocument(card(photo)) }
        val none = awaitOnMain { Utils.extractFaceFromDocument(card(null)) }

        assertNotNull(face)
        assertTrue("${face!!.width}x${face.height}", face.width in 100..PHOTO_SIDE && face.height in 100..PHOTO_SIDE)
        // the crop lies within the photo: next to none of the card's plain background
        val pixels = IntArray(face.width * face.height).also { face.getPixels(it, 0, face.width, 0, 0, face.width, face.height) }
        assertTrue(pixels.count { it == CARD } < pixels.size / 20)
        assertNull(none)
    }

    /** A 1000x630 card with lines of print and, when given, the holder's photo on its left. */
    private fun card(photo: Bitmap?) = Bitmap.createBitmap(1000, 630, Bitmap.Config.ARGB_8888).applyCanvas {
        drawColor(CARD)
        if (photo != null) drawBitmap(photo, null, Rect(40, 135, 40 + PHOTO_SIDE, 135 + PHOTO_SIDE), null)
        val print = Paint().apply { color = Color.DKGRAY; textSize = 36f }
        for (i in 0 until 5) drawText("NOMBRE APELLIDO DOMICILIO $i", 440f, 200f + 60 * i, print)
    }

    private companion object {
        const val FACE_PHOTO = "/usr/share/doc/facedetect/examples/grace_hopper_512x512.jpg"
        const val PHOTO_SIDE = 360
        val CARD = Color.rgb(222, 226, 230)
    }
}
