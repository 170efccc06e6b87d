/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions (ML Kit needs
 * Android-only native libraries): the Latin-script options; the tesseract stand-in reads Spanish
 * and English.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
