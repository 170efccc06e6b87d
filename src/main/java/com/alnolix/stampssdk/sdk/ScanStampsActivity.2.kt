/*
 * Runs a stamp-scanning screen that moves through the front, back and completed states, shows
 * guidance text built from detection results, and collects debug metrics. On low-end devices it
 * also offers a manual shutter button. That button writes a timestamped JPEG through CameraX
 * ImageCapture, then passes an original URI and a cropped URI, both derived from that file, to
 * handleImageCaptured. The busy flags isCapturing, isCountdownActive, isFlipAnimationActive and
 * isWaitingForOCR, shared by every path, decide whether a manual capture may start. Skipping the
 * back scan marks the state COMPLETED and calls returnResults three seconds later.
 */
package com.alnolix.stampssdk.sdk

import android.media.MediaActionSound
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.StampsType
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Hilt entry point, so the activity can receive injected dependencies; capture callbacks are
 * delivered on the main executor, so those paths change the shared flags on the UI thread.
 */
@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {

    /**
     * Must be assigned before any method here runs; every UI update reads it, and an unassigned
     * lateinit throws on first access.
     */
    private lateinit var binding: ActivityScanStampsBinding
    /**
     * Parent directory for the manual-capture JPEGs; it must be initialized before
     * performManualCapture builds a file path.
     */
    private lateinit var outputDirectory: File
    
    /**
     * Stays null until a capture use case is assigned; performManualCapture then logs, clears
     * isCapturing and hides the progress bar instead of shooting.
     */
    private var imageCapture: ImageCapture? = null

    /**
     * Set when a manual capture starts and cleared on capture error or when imageCapture is null;
     * while it is true, both the button handler and performManualCapture ignore new requests.
     */
    private var isCapturing = false
    private var isCountdownActive = false
    private var isFlipAnimationActive = false
    /**
     * Read by the delayed low-end message runnable so it does not touch views after destruction.
     */
    private var isActivityDestroyed = false
    /**
     * When null, the shutter sound is skipped through the safe call, but the capture still
     * proceeds.
     */
    private var cameraSound: MediaActionSound? = null

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread.
     */
    private var lowEndMessageHandler = Handler(Looper.getMainLooper())
    private var lowEndMessageRunnable: Runnable? = null
    /**
     * Limits the low-end message to one showing per activity instance, however often
     * setupManualCaptureButton is called.
     */
    private var hasShowLowEndMessage = false
    private var isWaitingForOCR = false

    /**
     * Scan progression: front, then back, then completed; skipBackScan jumps straight from back to
     * completed.
     */
    enum class ScanState {
        SCANNING_FRONT,
        SCANNING_BACK,
        COMPLETED
    }
    
    private var currentScanState = ScanState.SCANNING_FRONT
    /**
     * skipBackScan forces this to 1, so only the front document counts.
     */
    private var totalCapturedDocuments = 0

    // Métricas de depuración
    private var frameCount = 0
    /**
     * Frames per second over the last window of at least 1000 ms, recomputed by updateCameraFPS.
     */
    private var fpsCounter = 0f
    private var lastFpsUpdate = 0L
    /**
     * totalDetections and successfulDetections feed the detection-rate percentage; both grow only
     * while debug mode is on.
     */
    private var totalDetections = 0
    private var successfulDetections = 0
    private var lastInferenceTime = 0L
    private var lastFrameProcessTime = 0L
    /**
     * Decides whether the manual capture button appears and whether the "move document closer"
     * hint is suppressed.
     */
    private var isLowEndDevice = false
    private var lastDetectionScore = 0f

    /**
     * Shown in the debug line; UNKNOWN prints as "TYPE: UNKNOWN".
     */
    private var detectedStampsType: StampsType =
        StampsType.UNKNOWN

    /**
     * Low-end devices get a visible manual button and a one-time hint that auto-hides after 3000
     * ms; other devices get both views hidden and no click listener set.
     */
    private fun setupManualCaptureButton() {
        if (isLowEndDevice) {
            Log.d("ScanStampsActivity", "Dispositivo gama baja detectado - habilitando botón de captura manual")

            // Mostrar el botón para dispositivos de gama baja
            binding.fabManualCapture.visibility = View.VISIBLE

            // Solo mostrar el mensaje la primera vez
            if (!hasShowLowEndMessage) {
                // Set before scheduling the hide, so a repeated call takes the else branch and
                // keeps the hint hidden.
                hasShowLowEndMessage = true

                // Mostrar mensaje informativo
                binding.tvLowEndModeMessage.visibility = View.VISIBLE
                Log.d("ScanStampsActivity", "Mostrando mensaje de gama baja por 3 segundos (primera vez)")

                // Programar ocultamiento después de 3 segundos
                lowEndMessageRunnable = Runnable {
                    if (!isActivityDestroyed) {
                        binding.tvLowEndModeMessage.visibility = View.GONE
                        Log.d("ScanStampsActivity", "Mensaje de gama baja ocultado automáticamente después de 3 segundos")
                    }
                }
                // The runnable is kept in a field so the pending hide can be referenced later.
                lowEndMessageHandler.postDelayed(lowEndMessageRunnable!!, 3000)
            } else {
                // Si ya mostramos el mensaje, asegurar que permanezca oculto
                binding.tvLowEndModeMessage.visibility = View.GONE
            }

            // Configurar click del botón
            binding.fabManualCapture.setOnClickListener {
                // A tap starts a capture only when no capture, countdown, flip animation or OCR
                // wait is in progress.
                if (!isCapturing && !isCountdownActive && !isFlipAnimationActive && !isWaitingForOCR) {
                    Log.d("ScanStampsActivity", "=== CAPTURA MANUAL ACTIVADA (GAMA BAJA) ===")
                    performManualCapture()
                } else {
                    Log.d("ScanStampsActivity", "Captura manual ignorada - estado: capturing=$isCapturing, countdown=$isCountdownActive, flip=$isFlipAnimationActive, ocr=$isWaitingForOCR")
                }
            }
        } else {
            // Ocultar el botón para dispositivos de gama media/alta
            Log.d("ScanStampsActivity", "Dispositivo gama media/alta - ocultando botón de captura manual")
            binding.fabManualCapture.visibility = View.GONE
            binding.tvLowEndModeMessage.visibility = View.GONE
        }
    }

    private fun performManualCapture() {
        // Second guard, because this method can be reached without going through the button check.
        if (isCapturing) return

        Log.d("ScanStampsActivity", "=== INICIANDO CAPTURA MANUAL (GAMA BAJA) ===")
        isCapturing = true
        // The progress bar stays visible until the error path or the missing-capture path hides
        // it.
        binding.progressBar.visibility = View.VISIBLE

        // Realizar la captura usando el método existente
        imageCapture?.let { capture ->
            val photoFile = File(
                outputDirectory,
                SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis()) + ".jpg"
            )

            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

            // Reproducir sonido de captura
            cameraSound?.play(MediaActionSound.SHUTTER_CLICK)

            // The main executor delivers onError and onImageSaved on the UI thread, so they can
            // touch binding directly.
            capture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exc: ImageCaptureException) {
                        Log.e("ScanStampsActivity", "Captura manual falló: ${exc.message}", exc)
                        // Clearing the flag and restoring the instructions lets the user tap again
                        // after a failure.
                        isCapturing = false
                        binding.progressBar.visibility = View.GONE
                        updateInstructions()

                        runOnUiThread {
                            Toast.makeText(this@ScanStampsActivity, "Error en captura manual", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        // Built from the local file rather than from output, so it always points
                        // at photoFile.
                        val savedUri = Uri.fromFile(photoFile)
                        Log.d("ScanStampsActivity", "Captura manual exitosa: $savedUri")

                        // Procesar original con la misma lógica que cropped
                        val originalImageUri = processOriginalWithSameLogic(photoFile)

                        // Aplicar recorte a la imagen según las guías
                        Log.d("ScanStampsActivity", "Creating cropped version for manual capture")
                        val croppedImageUri = applyCropBasedOnGuidelines(photoFile)

                        // Pasar ambas imágenes al handleImageCaptured
                        handleImageCaptured(originalImageUri, croppedImageUri)
                    }
                }
            )
        } ?: run {
            Log.e("ScanStampsActivity", "ImageCapture no disponible para captura manual")
            isCapturing = false
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * Counts one frame per call and recomputes FPS once at least 1000 ms have passed, for example
     * 45 frames over 1500 ms gives 45 * 1000 / 1500 = 30.
     */
    private fun updateCameraFPS() {
        val currentTime = System.currentTimeMillis()
        frameCount++

        if (currentTime - lastFpsUpdate >= 1000) { // Actualizar cada segundo
            fpsCounter = frameCount * 1000f / (currentTime - lastFpsUpdate)
            // Resetting the count and the timestamp together starts a fresh measuring window.
            frameCount = 0
            lastFpsUpdate = currentTime

            // Actualizar métricas
            runOnUiThread {
                updateDebugMetrics()
            }
        }
    }

    private fun updateDebugMetrics() {
        // With debug mode off, the method returns before reading memory or building the string.
        if (!Constants.SHOW_DEBUG_MODE) return

        val runtime = Runtime.getRuntime()
        // Heap in use in whole megabytes: a total of 200 MB with 80 MB free gives 120; integer
        // division truncates any remainder.
        val memoryUsed = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024 // MB
        // The zero check avoids dividing by zero before any detection; 45 successes out of 60 give
        // 75%.
        val detectionRate = if (totalDetections > 0) (successfulDetections * 100f / totalDetections) else 0f

        val classificationStatus = if (detectedStampsType != StampsType.UNKNOWN) {
            "    TYPE: ${detectedStampsType}"
        } else {
            "    TYPE: UNKNOWN"
        }

        // FPS and the rate are cut to integers, and the score is shown with two decimals.
        val debugText = "FPS: ${fpsCounter.toInt()}    MEM: ${memoryUsed}MB    INF: ${lastInferenceTime}ms    FRAME: ${lastFrameProcessTime}ms    DET: ${String.format("%.2f", lastDetectionScore)}    RATE: ${detectionRate.toInt()}%$classificationStatus"

        binding.tvDebugMetrics.text = debugText.trim()
    }

    // Registra las métricas de un frame procesado
    private fun recordFrameMetrics(inferenceTime: Long, frameProcessTime: Long, score: Float, detected: Boolean) {
        // Metrics are stored only in debug mode, so the counters stay at zero otherwise.
        if (!Constants.SHOW_DEBUG_MODE) return

        lastInferenceTime = inferenceTime
        lastFrameProcessTime = frameProcessTime
        lastDetectionScore = score
        totalDetections++
        if (detected) successfulDetections++
    }

    /**
     * Sets the center text and completed icon from the state, and always hides the skip-back
     * button whatever the state.
     */
    private fun updateInstructionsWithoutSkipButton() {
        // Actualizar el mensaje principal en el CENTRO
        val centerMessage = when (currentScanState) {
            ScanState.SCANNING_FRONT -> getString(R.string.align_identification)
            ScanState.SCANNING_BACK -> getString(R.string.align_identification) // Mantener mensaje de alineación
            ScanState.COMPLETED -> getString(R.string.process_completed_final)
        }
        binding.tvCenterMessage.text = centerMessage

        // Mostrar/ocultar el icono de completado
        binding.ivCompletedIcon.visibility = if (currentScanState == ScanState.COMPLETED) {
            Log.d("ScanStampsActivity", "Showing completed icon")
            View.VISIBLE
        } else {
            Log.d("ScanStampsActivity", "Hiding completed icon")
            View.GONE
        }

        // SIEMPRE ocultar el botón de omitir el reverso
        binding.btnSkipBack.visibility = View.GONE
    }

    private fun updateInstructionsWithDetection(detected: Boolean) {
        // No actualizar si ya estamos COMPLETED
        if (currentScanState == ScanState.COMPLETED) {
            Log.d("ScanStampsActivity", "Skipping update - already in COMPLETED state")
            return
        }

        // Actualizar el mensaje principal en el CENTRO
        val centerMessage = when (currentScanState) {
            ScanState.SCANNING_FRONT,
            ScanState.SCANNING_BACK -> getString(R.string.align_identification)
            ScanState.COMPLETED -> getString(R.string.process_completed_final)
        }
        binding.tvCenterMessage.text = centerMessage

        // Actualizar el mensaje secundario en la parte inferior (solo si no está completo)
        updateGuidanceMessage(detected)
    }

    /**
     * The guidance line is visible only for a normal-end device with no corners detected; low-end
     * devices never see the "move closer" hint.
     */
    private fun updateGuidanceMessage(cornersDetected: Boolean) {
        if (currentScanState == ScanState.COMPLETED) {
            binding.tvGuidanceMessage.visibility = View.GONE
            return
        }

        if (!cornersDetected) {
            // Para dispositivos de gama baja, no mostrar el mensaje de "acerca el documento"
            if (isLowEndDevice) {
                // Simplemente ocultar el mensaje guía para dispositivos lentos
                binding.tvGuidanceMessage.visibility = View.GONE
            } else {
                // Para dispositivos normales, mostrar normalmente
                binding.tvGuidanceMessage.text = getString(R.string.move_document_closer)
                binding.tvGuidanceMessage.visibility = View.VISIBLE
            }
        } else {
            binding.tvGuidanceMessage.visibility = View.GONE
        }
    }

    /**
     * Maps the valid corner count to guidance: 0 shows "move closer" except on low-end devices, 1
     * to 3 shows "keep steady", and 4 hides the message; other counts match no branch and leave
     * the view as it was.
     */
    private fun updateGuidanceWithCorners(cornerValidation: CornerValidationResult) {
        if (currentScanState == ScanState.COMPLETED) {
            binding.tvGuidanceMessage.visibility = View.GONE
            return
        }

        val cornerCount = cornerValidation.validCornerCount

        when {
            cornerCount == 0 -> {
                // No hay detección - en gama baja no se muestra el mensaje
                if (isLowEndDevice) {
                    binding.tvGuidanceMessage.visibility = View.GONE
                } else {
                    binding.tvGuidanceMessage.text = getString(R.string.move_document_closer)
                    binding.tvGuidanceMessage.visibility = View.VISIBLE
                }
            }
            cornerCount in 1..3 -> {
                // Hay algunas esquinas pero no todas - mostrar "mantén la cámara quieta"
                binding.tvGuidanceMessage.text = getString(R.string.keep_steady)
                binding.tvGuidanceMessage.visibility = View.VISIBLE
            }
            cornerCount == 4 -> {
                // Todas las esquinas detectadas - ocultar mensaje
                binding.tvGuidanceMessage.visibility = View.GONE
            }
        }
    }

    /**
     * Never makes the skip button visible; it only keeps it visible while scanning the back, or
     * hides it in any other state.
     */
    private fun updateUIElements() {
        // Mostrar/ocultar el icono de completado
        binding.ivCompletedIcon.visibility = if (currentScanState == ScanState.COMPLETED) {
            Log.d("ScanStampsActivity", "Showing completed icon")
            View.VISIBLE
        } else {
            Log.d("ScanStampsActivity", "Hiding completed icon")
            View.GONE
        }

        // Mantener el botón de omitir reverso si ya es visible al escanear el reverso; ocultarlo en otros estados
        if (currentScanState == ScanState.SCANNING_BACK &&
            binding.btnSkipBack.visibility == View.VISIBLE) {
            binding.btnSkipBack.visibility = View.VISIBLE
        } else if (currentScanState != ScanState.SCANNING_BACK) {
            binding.btnSkipBack.visibility = View.GONE
        }
    }

    private fun skipBackScan() {
        Log.d("ScanStampsActivity", "User chose to skip back scan")

        // Overrides any earlier count, so the results hold the front document alone.
        totalCapturedDocuments = 1  // Cambiar a 1 ya que solo procesaremos el frente

        // Mark as completed
        currentScanState = ScanState.COMPLETED
        Log.d("ScanStampsActivity", "State changed to COMPLETED with $totalCapturedDocuments documents")

        // Update all UI elements
        updateInstructions()
        Log.d("ScanStampsActivity", "Updated all instructions and status messages")

        // Hide the skip back button
        binding.btnSkipBack.visibility = View.GONE

        // Return results with only front document
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 3000 ms after the skip on a fresh main-looper handler, separate from
            // lowEndMessageHandler, so the completed state stays on screen for that time before
            // returnResults.
            Log.d("ScanStampsActivity", "About to return results after skip")
            returnResults()
        }, 3000)
    }

}
