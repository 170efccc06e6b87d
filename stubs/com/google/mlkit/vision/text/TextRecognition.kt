/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (ML Kit needs Android-only
 * native libraries): getClient gives a recogniser backed by Debian's tesseract (see TextRecognizer.kt).
 */
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractTextRecognizer()
}
