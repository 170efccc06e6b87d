package com.alnolix.stampssdk.ml

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import androidx.core.graphics.applyCanvas
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.utils.INESide
import com.alnolix.stampssdk.utils.INESideClassifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The INE side model (assets/mobilenetv3_ines_fp32.onnx through BaseOnnxModel): the holder's photo sits on the front's left. */
@RunWith(RobolectricTestRunner::class)
class INESideClassifierTest {

    @Test
    fun sideFollowsThePhotoAndAnEvenCardStaysUnknown() {
        val classifier = INESideClassifier(ApplicationProvider.getApplicationContext())
        assertTrue(classifier.isReady())

        val front = classifier.classifyINESide(card(photoLeft = 60))
        val back = classifier.classifyINESide(card(photoLeft = 500))
        val even = classifier.classifyINESide(card(photoLeft = null))
        classifier.destroy()

        assertEquals(INESide.FRONT, front.side)
        assertTrue(front.confidence.toString(), front.confidence > 0.9f)
        assertEquals(INESide.BACK, back.side)
        assertTrue(back.confidence.toString(), back.confidence > 0.9f)
        // both sides equally likely: under the 0.6 threshold
        assertEquals(INESide.UNKNOWN, even.side)
        assertTrue(even.confidence.toString(), even.confidence < 0.6f)
    }

    /** An 856x540 light card with a dark 300x380 photo starting at x = [photoLeft] (none when null). */
    private fun card(photoLeft: Int?) = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888).applyCanvas {
        drawColor(Color.rgb(225, 225, 220))
        if (photoLeft != null) drawRect(photoLeft.toFloat(), 80f, photoLeft + 300f, 460f, Paint().apply { color = Color.rgb(50, 45, 40) })
    }
}
