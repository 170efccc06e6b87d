/*
 * Classifies a bitmap of an identity document as INE_IFE, PASSPORT or UNKNOWN by running ML Kit
 * Latin text recognition and matching the recognized text against two keyword lists.
 * classifyDocumentByText wraps the bitmap in an InputImage and awaits performTextRecognition. It
 * then hands the text to analyzeText, which picks the type and a confidence from 0 to 95 through
 * an ordered chain of rules. One recognizer is created per instance and shared by every call, and
 * close releases it, so close belongs after the last classification.
 */
package com.alnolix.stampssdk.utils

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Clasificador de documentos (INE/IFE o pasaporte) mediante análisis de texto (OCR)
 * con reconocimiento de palabras clave
 */
class DocumentTextClassifier {

    /**
     * Created once with the default Latin options and reused by every classification; close
     * releases it.
     */
    private val textRecognizer: TextRecognizer = TextRecognition.getClient(
        TextRecognizerOptions.DEFAULT_OPTIONS
    )

    companion object {
        private const val TAG = "DocumentTextClassifier"

        // Palabras clave para identificar INE/IFE
        private val INE_KEYWORDS = listOf(
            "INSTITUTO", "NACIONAL", "ELECTORAL", "CREDENCIAL", "VOTAR",
            "CIUDADANO", "VIGENCIA", "CLAVE", "ELECTOR"
        )

        // Palabras clave para identificar PASAPORTE
        private val PASSPORT_KEYWORDS = listOf(
            "PASSPORT", "PASAPORTE", "ESTADOS", "UNIDOS", "MEXICANOS",
            "MEXICO", "NATIONALITY", "NACIONALIDAD", "TYPE", "TIPO",
            "MEX", "SURNAME", "APELLIDOS", "BIRTH", "DATE", "PLACE",
            "EXPEDICION", "EXPIRY", "CODIGO", "GIVEN", "NAMES"
        )
    }

    /**
     * Clasifica el tipo de documento analizando el texto en la imagen
     */
    suspend fun classifyDocumentByText(bitmap: Bitmap): TextClassificationResult {
        // Any exception from image conversion, recognition or analysis becomes an UNKNOWN result
        // with zero confidence, empty text, no keywords and zero time, so callers always receive a
        // result object.
        return try {
            // The measured time covers image conversion and OCR only, because endTime is taken
            // before analyzeText runs.
            val startTime = System.currentTimeMillis()

            Log.d(TAG, "=== INICIANDO CLASIFICACIÓN POR TEXTO ===")

            // Realizar OCR
            val image = InputImage.fromBitmap(bitmap, 0) // rotation = 0
            val extractedText = performTextRecognition(image)

            val endTime = System.currentTimeMillis()

            Log.d(TAG, "Texto reconocido: \"$extractedText\"")
            Log.d(TAG, "Tiempo OCR: ${endTime - startTime}ms")

            // Analizar el texto extraído
            val textAnalysis = analyzeText(extractedText)

            Log.d(TAG, "Clasificación por texto: ${textAnalysis.documentType}")
            Log.d(TAG, "Confianza: ${textAnalysis.confidence}")
            Log.d(TAG, "Palabras encontradas: ${textAnalysis.foundKeywords}")
            Log.d(TAG, "=== FIN CLASIFICACIÓN POR TEXTO ===")

            TextClassificationResult(
                documentType = textAnalysis.documentType,
                confidence = textAnalysis.confidence,
                recognizedText = extractedText,
                foundKeywords = textAnalysis.foundKeywords,
                processingTimeMs = endTime - startTime
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error en clasificación por texto: ${e.message}", e)
            TextClassificationResult(
                documentType = StampsType.UNKNOWN,
                confidence = 0f,
                recognizedText = "",
                foundKeywords = emptyList(),
                processingTimeMs = 0
            )
        }
    }

    /**
     * Realiza el reconocimiento de texto usando ML Kit
     */
    private suspend fun performTextRecognition(image: InputImage): String {
        // Bridges ML Kit's task callbacks into a suspension. A recognition failure resumes with an
        // empty string instead of throwing, so analyzeText then matches nothing and yields UNKNOWN
        // rather than the catch-block result.
        return suspendCancellableCoroutine { continuation ->
            textRecognizer.process(image)
                .addOnSuccessListener { visionText ->
                    continuation.resume(visionText.text)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error en reconocimiento de texto: ${e.message}")
                    continuation.resume("")
                }
        }
    }

    /**
     * Analiza el texto extraído para determinar el tipo de documento
     */
    private fun analyzeText(text: String): TextAnalysisResult {
        // Uppercasing makes matching case-insensitive, and contains matches substrings. A keyword
        // therefore also counts inside a longer word: recognized text "Mexico" matches both MEX
        // and MEXICO.
        val upperText = text.uppercase()

        // Buscar palabras clave de INE
        val foundINEKeywords = INE_KEYWORDS.filter { keyword ->
            upperText.contains(keyword)
        }

        // Buscar palabras clave de PASAPORTE
        val foundPassportKeywords = PASSPORT_KEYWORDS.filter { keyword ->
            upperText.contains(keyword)
        }

        Log.d(TAG, "Palabras INE encontradas: $foundINEKeywords")
        Log.d(TAG, "Palabras PASSPORT encontradas: $foundPassportKeywords")

        // Calcular confianza basada en las palabras clave encontradas
        // Con peso adicional para palabras clave de alta confianza
        val highConfidenceINEWords = listOf("INSTITUTO", "ELECTORAL", "CREDENCIAL")
        val highConfidencePASSPORTWords = listOf("PASSPORT", "PASAPORTE", "MEX", "UNIDOS")

        // Rules are tried in order, so two or more INE keywords win before any passport check. For
        // example, text with 2 INE words and 6 passport words is classified INE_IFE. Among
        // single-keyword cases, a high-confidence passport word is checked before a
        // high-confidence INE word.
        return when {
            foundINEKeywords.size >= 2 -> {
                // Confidence is the share of the 9 INE keywords found, as a percentage. For
                // example, 3 found gives 33.3, raised to 83.3 if INSTITUTO, ELECTORAL or
                // CREDENCIAL is among them. The 95 cap bites only on larger sums, such as 5 found
                // with a bonus: 55.6 + 50.
                val baseConfidence = (foundINEKeywords.size.toFloat() / INE_KEYWORDS.size) * 100f
                val hasHighConfidenceWords = foundINEKeywords.any { it in highConfidenceINEWords }
                val finalConfidence = if (hasHighConfidenceWords) {
                    (baseConfidence + 50f).coerceAtMost(95f)
                } else {
                    baseConfidence.coerceAtMost(95f)
                }

                TextAnalysisResult(
                    documentType = StampsType.INE_IFE,
                    confidence = finalConfidence,
                    foundKeywords = foundINEKeywords
                )
            }
            foundPassportKeywords.size >= 2 -> {
                // The passport list has 21 keywords, so 4 found gives about 19.0. That rises to
                // 69.0 if PASSPORT, PASAPORTE, MEX or UNIDOS is among them. Without one, the cap
                // only matters at 20 or more found.
                val baseConfidence = (foundPassportKeywords.size.toFloat() / PASSPORT_KEYWORDS.size) * 100f
                val hasHighConfidenceWords = foundPassportKeywords.any { it in highConfidencePASSPORTWords }
                val finalConfidence = if (hasHighConfidenceWords) {
                    (baseConfidence + 50f).coerceAtMost(95f)
                } else {
                    baseConfidence.coerceAtMost(95f)
                }

                TextAnalysisResult(
                    documentType = StampsType.PASSPORT,
                    confidence = finalConfidence,
                    foundKeywords = foundPassportKeywords
                )
            }
            foundPassportKeywords.size == 1 && foundPassportKeywords.any { it in highConfidencePASSPORTWords } -> {
                // Una sola palabra clave de alta confianza para pasaporte
                TextAnalysisResult(
                    documentType = StampsType.PASSPORT,
                    confidence = 80f,
                    foundKeywords = foundPassportKeywords
                )
            }
            foundINEKeywords.size == 1 && foundINEKeywords.any { it in highConfidenceINEWords } -> {
                // Una sola palabra clave de alta confianza para INE
                TextAnalysisResult(
                    documentType = StampsType.INE_IFE,
                    confidence = 80f,
                    foundKeywords = foundINEKeywords
                )
            }
            // Reached only when the single INE keyword is an ordinary one. Requiring no passport
            // match means one ordinary INE word plus one ordinary passport word satisfies neither
            // this branch nor the next, and falls through to UNKNOWN.
            foundINEKeywords.size == 1 && foundPassportKeywords.isEmpty() -> {
                // Una palabra clave normal de INE
                TextAnalysisResult(
                    documentType = StampsType.INE_IFE,
                    confidence = 30f,
                    foundKeywords = foundINEKeywords
                )
            }
            foundPassportKeywords.size == 1 && foundINEKeywords.isEmpty() -> {
                // Una palabra clave normal de pasaporte
                TextAnalysisResult(
                    documentType = StampsType.PASSPORT,
                    confidence = 30f,
                    foundKeywords = foundPassportKeywords
                )
            }
            else -> {
                // Reached when nothing matched or when single ordinary keywords from both lists
                // conflict. foundKeywords is empty even in the conflicting case.
                TextAnalysisResult(
                    documentType = StampsType.UNKNOWN,
                    confidence = 0f,
                    foundKeywords = emptyList()
                )
            }
        }
    }

    /**
     * Libera los recursos del clasificador
     */
    fun close() {
        // Closes the shared recognizer that every classification on this instance uses.
        textRecognizer.close()
    }
}
