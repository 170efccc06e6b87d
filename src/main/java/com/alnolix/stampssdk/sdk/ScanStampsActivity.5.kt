/*
 * Runs a two-step capture of a document's front and then its back with a CameraX ImageCapture use
 * case, tracking the expected side in currentScanState. captureDocument first checks the busy
 * flags, then looks at the latest analyzed frame and its detection result. If the model, the text
 * classification or an earlier frame marks the document as an INE/IFE and side checking is
 * enabled, it classifies the side and refuses a capture whose side contradicts the current step.
 * Refusing shows a message and cancels any countdown through cancelCountdown, which also resets
 * the stability counter. Otherwise isCapturing is raised, a timestamped JPEG is written to
 * outputDirectory, and either capture callback clears the flag.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Bitmap
import android.media.MediaActionSound
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.INESide
import com.alnolix.stampssdk.utils.INESideClassifier
import com.alnolix.stampssdk.utils.StampsDetectionResult
import com.alnolix.stampssdk.utils.StampsType
import com.alnolix.stampssdk.utils.TelemetryHelper
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScanStampsBinding
    private lateinit var outputDirectory: File
    /**
     * Must be initialized before captureDocument runs, because the side check calls it
     * synchronously on the frame.
     */
    private lateinit var ineSideClassifier: INESideClassifier

    /**
     * While this is null, captureDocument returns without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Raised just before takePicture and lowered in both capture callbacks, so a second request
     * during a pending capture is ignored.
     */
    private var isCapturing = false
    private var isCountdownActive = false
    /**
     * Bound to the main looper, so queued countdown runnables run on the UI thread and can touch
     * binding views.
     */
    private var countdownHandler = Handler(Looper.getMainLooper())
    private var countdownRunnable: Runnable? = null
    private var cameraSound: MediaActionSound? = null

    // ==================== ESTADOS DEL ESCANEO ====================
    enum class ScanState {
        SCANNING_FRONT,  // Esperando anverso (frente)
        SCANNING_BACK,   // Esperando reverso
        COMPLETED        // Todo listo
    }

    private var currentScanState = ScanState.SCANNING_FRONT

    // Variables para valores de detección INTERNOS (no mostrar en UI)
    private lateinit var lastStampsResult: StampsDetectionResult
    /**
     * Cleared by cancelCountdown, so a rejected frame forces detection to build up stability again
     * from zero.
     */
    private var detectionStabilityCount = 0
    /**
     * Kept across frames, so a single earlier INE detection is enough to turn on side validation
     * later.
     */
    private var detectedStampsType: StampsType = StampsType.UNKNOWN
    /**
     * When this is null the side check is skipped with a warning and the capture still goes ahead.
     */
    private var lastAnalyzedBitmap : Bitmap? = null

    /**
     * Does nothing unless a countdown is active; removing the pending runnable keeps the delayed
     * capture from firing after validation has failed.
     */
    private fun cancelCountdown() {
        if (!isCountdownActive) return

        Log.d(TAG, "Canceling countdown - document validation failed")
        isCountdownActive = false
        countdownRunnable?.let {
            countdownHandler.removeCallbacks(it)
            countdownRunnable = null
        }
        binding.progressBar.visibility = View.GONE
        updateInstructions()

        // Reset stability counter for re-validation
        detectionStabilityCount = 0
    }

    private fun captureDocument() {
        if (isCapturing) return

        val imageCapture = imageCapture ?: return

        // ==================== VALIDACIÓN ANTES DE CAPTURAR ====================
        Log.d(TAG, "🔍 Verificando si necesita validación de lado INE...")
        Log.d(TAG, "  detectedStampsType: $detectedStampsType")
        Log.d(TAG, "  currentScanState: $currentScanState")

        // Si tenemos un bitmap reciente, verificar si es INE
        lastAnalyzedBitmap?.let { bitmap ->
            // Usar múltiples criterios:
            // 1. ONNX detectó INE/IFE
            // 2. OCR reconoció texto de INE
            // 3. Algún frame anterior fue detectado como INE
            val isINE_byONNX = lastStampsResult.stampsType == StampsType.INE_IFE
            // The safe call makes a missing text classification compare as false rather than
            // throw.
            val isINE_byOCR = lastStampsResult.textClassificationResult?.documentType == StampsType.INE_IFE

            val isINE = isINE_byONNX || isINE_byOCR || detectedStampsType == StampsType.INE_IFE

            Log.d(TAG, "  lastStampsResult tipo ONNX: ${lastStampsResult.stampsType}")
            Log.d(TAG, "  lastStampsResult tipo OCR: ${lastStampsResult.textClassificationResult?.documentType}")
            Log.d(TAG, "  Es INE según ONNX: $isINE_byONNX")
            Log.d(TAG, "  Es INE según OCR: $isINE_byOCR")
            Log.d(TAG, "  Es INE (combinado): $isINE")

            // Both conditions are required; for any other document type the capture goes ahead
            // without a side check.
            if (isINE && Constants.ENABLE_INE_SIDE_CLASSIFICATION) {
                Log.d(TAG, "🔍 INICIANDO VALIDACIÓN DE LADO DE INE")

                val sideResult = ineSideClassifier.classifyINESide(bitmap)

                Log.d(TAG, "📋 Validación de lado ANTES de captura:")
                Log.d(TAG, "  Estado actual: $currentScanState")
                Log.d(TAG, "  Lado detectado: ${sideResult.side}")
                // The confidence is scaled by 100 for display, so 0.873 is logged as 87.30%.
                Log.d(TAG, "  Confianza: ${String.format("%.2f%%", sideResult.confidence * 100)}")
                Log.d(TAG, "  Tiempo: ${sideResult.inferenceTimeMs}ms")

                // ===== VALIDACIÓN PARA PRIMERA FOTO (SCANNING_FRONT) =====
                if (currentScanState == ScanState.SCANNING_FRONT) {
                    // Si detectó REVERSO en primera foto, BLOQUEAR captura
                    if (sideResult.side == INESide.BACK) {
                        Log.w(TAG, "❌ REVERSO DETECTADO EN PRIMERA FOTO - bloqueando captura")

                        // Mostrar mensaje de error
                        binding.tvInstructions.text = "Voltea el documento"
                        binding.progressBar.visibility = View.GONE

                        // BLOQUEAR captura
                        isCapturing = false

                        showControlledToast("Debes capturar primero el anverso (parte frontal) de la INE.")

                        // Cancelar countdown si está activo
                        cancelCountdown()

                        return // No capturar
                    }

                    // Only a clear BACK result blocks the first capture; FRONT and UNKNOWN both
                    // let it through.
                    Log.d(TAG, "✅ Primera captura correcta (ANVERSO o UNKNOWN)")
                }

                // ===== VALIDACIÓN PARA SEGUNDA FOTO (SCANNING_BACK) =====
                if (currentScanState == ScanState.SCANNING_BACK) {
                    // Si detectó ANVERSO en segunda foto, BLOQUEAR captura
                    if (sideResult.side == INESide.FRONT) {
                        Log.w(TAG, "❌ ANVERSO DETECTADO EN SEGUNDA FOTO - bloqueando captura")

                        // Mostrar mensaje de error
                        binding.tvInstructions.text = "Voltea el documento"
                        binding.progressBar.visibility = View.GONE

                        // BLOQUEAR captura
                        isCapturing = false

                        showControlledToast("Ya se capturó el anverso de la INE. Por favor, voltea el documento para capturar el reverso.")

                        // Cancelar countdown si está activo
                        cancelCountdown()

                        // Returning here comes before the trace block, so no file is created and
                        // isCapturing stays false.
                        return // No capturar
                    }

                    // Likewise only a clear FRONT result blocks this step; BACK and UNKNOWN pass.
                    Log.d(TAG, "✅ Segunda captura correcta (REVERSO o UNKNOWN)")
                }

            } else {
                Log.d(TAG, "⏭️ No es INE - saltando validación de lado")
            }
        } ?: Log.w(TAG, "⚠️ No hay bitmap disponible para validar lado de INE")

        // ==================== FIN DE VALIDACIÓN ====================

        TelemetryHelper.trace("stamps.camera.recording.start") {
            Log.d(TAG, "Starting document capture")
            // The flag is set inside the traced block and stays up until one of the callbacks
            // below runs.
            isCapturing = true

            // Create time-stamped output file
            val photoFile = File(
                outputDirectory,
                SimpleDateFormat(FILENAME_FORMAT, Locale.US)
                    .format(System.currentTimeMillis()) + ".jpg"
            )

            // Create output file options
            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

            // Play the shutter sound
            cameraSound?.play(MediaActionSound.SHUTTER_CLICK)

            // Callbacks are delivered on the main executor, so the isCapturing updates happen on
            // the UI thread, the same thread that checks the flag.
            imageCapture.takePicture(
                outputOptions, ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        Log.d(TAG, "Photo capture succeeded: ${photoFile.absolutePath}")
                        // Only the flag is reset here; the saved file's path is logged and nothing
                        // else is done with it in this method.
                        isCapturing = false
                    }

                    override fun onError(exception: ImageCaptureException) {
                        Log.e(TAG, "Photo capture failed: ${exception.message}", exception)
                        isCapturing = false
                    }
                }
            )
        }
    }

    companion object {
        private const val TAG = "ScanStampsActivity"
        /**
         * The pattern has millisecond precision, so captures made at least 1 ms apart get distinct
         * .jpg names, and Locale.US keeps the digits ASCII.
         */
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
    }

}
