/*
 * Draws lines of printed words into bitmaps, runs them through
 * DocumentTextClassifier.classifyDocumentByText on the main thread via awaitOnMain, and checks the
 * document type, found keywords and confidence for an electoral card and a passport page.
 */
package com.alnolix.stampssdk.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.graphics.applyCanvas
import com.alnolix.stampssdk.awaitOnMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Document type from the printed words (OCR through the ML Kit stand-in). */
@RunWith(RobolectricTestRunner::class)
class DocumentTextClassifierTest {

    @Test
    fun electoralWordsReadAsIneAndPassportWordsAsPassport() {
        val classifier = DocumentTextClassifier()

        // Both pages are classified before close; recognizedText is the assertion message, so a
        // wrong type shows what was read.
        val ine = awaitOnMain { classifier.classifyDocumentByText(page("INSTITUTO NACIONAL ELECTORAL", "CREDENCIAL PARA VOTAR", "NOMBRE JUAN PEREZ")) }
        val passport = awaitOnMain { classifier.classifyDocumentByText(page("PASAPORTE PASSPORT", "ESTADOS UNIDOS MEXICANOS", "APELLIDOS SURNAME")) }
        classifier.close()

        assertEquals(ine.recognizedText, StampsType.INE_IFE, ine.documentType)
        assertTrue(ine.foundKeywords.toString(), ine.foundKeywords.containsAll(listOf("ELECTORAL", "CREDENCIAL")))
        assertTrue(ine.confidence > 60f)
        assertEquals(passport.recognizedText, StampsType.PASSPORT, passport.documentType)
        assertTrue(passport.foundKeywords.toString(), passport.foundKeywords.containsAll(listOf("PASAPORTE", "UNIDOS")))
        assertTrue(passport.confidence > 60f)
    }

    /** Black print on a white card, one line each. */
    private fun page(vararg lines: String) = Bitmap.createBitmap(1200, 160 + 90 * lines.size, Bitmap.Config.ARGB_8888).applyCanvas {
        drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        lines.forEachIndexed { i, line -> drawText(line, 60f, 130f + 90 * i, paint) }
    }
}
