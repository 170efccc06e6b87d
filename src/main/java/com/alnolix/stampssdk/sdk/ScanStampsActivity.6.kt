/*
 * Runs a camera scan of an identity document in up to two captures (front, then optionally back)
 * and decides after the front capture how the flow continues. handleImageCaptured is the entry
 * point for every finished capture: it stores the image URIs for the current side and moves
 * currentScanState forward. It then schedules delayed UI steps on the main looper that reset
 * detection for the next side, or calls returnResults once scanning is complete. The front capture
 * also starts extractFaceFromFrontImage, which runs on an IO coroutine and writes frontFaceCropUri
 * whenever it finishes, independent of those delays.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.StampsDetectionResult
import com.alnolix.stampssdk.utils.StampsType
import com.alnolix.stampssdk.utils.TelemetryHelper
import com.alnolix.stampssdk.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import io.opentelemetry.api.trace.Span
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hilt generates the Hilt_ScanStampsActivity superclass extended here, and that superclass
 * performs field injection for this activity.
 */
@AndroidEntryPoint
class ScanStampsActivity : Hilt_ScanStampsActivity() {

    /**
     * Read on every handled capture to toggle the progress bar and buttons, so it must be inflated
     * before the first capture arrives, or access throws UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivityScanStampsBinding
    /**
     * Destination of the extracted face JPEG; it must be assigned before a front capture is
     * handled, because the background save reads it.
     */
    private lateinit var outputDirectory: File
    /**
     * Cleared as soon as a capture result is handled, before any branching on scan state.
     */
    internal var isCapturing = false

    // Mientras está activo se espera a que el usuario voltee el documento
    private var isFlipAnimationActive = false

    // Tipo guardado en la primera captura para validar la segunda
    private var firstCaptureDocumentType: StampsType? = null

    // State management for document scanning flow
    enum class ScanState {
        SCANNING_FRONT,    // Scanning for INE / Passport
        SCANNING_BACK,     // Scanning for INE back
        COMPLETED          // Scan finished
    }

    /**
     * Moves only forward: SCANNING_FRONT goes to SCANNING_BACK or straight to COMPLETED, and
     * SCANNING_BACK goes to COMPLETED. Once COMPLETED, later captures are ignored.
     */
    private var currentScanState = ScanState.SCANNING_FRONT
    /**
     * Set to 1 when a passport finishes on its front alone and to 2 after a back capture; it stays
     * 0 while the back is still pending.
     */
    private var totalCapturedDocuments = 0

    /**
     * Read when the front capture is handled, so a detection result must be stored before that
     * capture, or the lateinit access throws.
     */
    private lateinit var lastStampsResult: StampsDetectionResult


    // Flag para detectar si es dispositivo de gama baja
    private var isLowEndDevice = false

    // Captured image URIs (original + cropped per side, plus extracted face)
    private var frontOriginalUri: Uri? = null    // Documento completo - Frente
    private var frontCropUri: Uri? = null        // Imagen recortada - Frente
    private var backOriginalUri: Uri? = null     // Documento completo - Reverso
    private var backCropUri: Uri? = null         // Imagen recortada - Reverso
    private var frontFaceCropUri: Uri? = null    // Rostro extraído - Frente

    /**
     * Reset on every handled capture, so the next side's detection starts its count from zero.
     */
    private var detectionStabilityCount = 0

    // Tipo de documento detectado por ONNX en la primera captura
    private var detectedStampsType: StampsType = StampsType.UNKNOWN

    /**
     * Maneja imagen capturada exitosamente - Flujo principal de auto-captura
     */
    internal fun handleImageCaptured(originalUri: Uri?, croppedUri: Uri?) {
        // The whole handling runs inside a telemetry span. The span parameter is not used in the
        // body.
        TelemetryHelper.trace("stamps.camera.processing.start") { span: Span ->
            isCapturing = false
            binding.progressBar.visibility = View.GONE

            detectionStabilityCount = 0

            when (currentScanState) {
                ScanState.SCANNING_FRONT -> {
                    frontOriginalUri = originalUri
                    frontCropUri = croppedUri

                    Log.d("ScanStampsActivity", "=== SCAN FLOW DECISION ===")
                    Log.d("ScanStampsActivity", "Detected stamps type: $detectedStampsType")
                    Log.d("ScanStampsActivity", "Auto classification enabled: ${Constants.AUTO_STAMPS_CLASSIFICATION}")

                    // Guardar tipo de la primera captura: OCR si existe, si no el detectado por ONNX
                    val preliminaryType = lastStampsResult.textClassificationResult?.documentType ?: detectedStampsType
                    firstCaptureDocumentType = preliminaryType
                    Log.d("ScanStampsActivity", "💾 Guardado tipo de primera captura para validación: $firstCaptureDocumentType (OCR: ${lastStampsResult.textClassificationResult?.documentType}, ONNX: $detectedStampsType)")

                    Log.d("ScanStampsActivity", "🎭 Iniciando extracción de rostro en background...")
                    // Starts before the routing decision and is not awaited. A face URI therefore
                    // appears only if the IO work finishes before the results are read.
                    extractFaceFromFrontImage(croppedUri)

                    // The automatic routing applies only when classification is enabled and the
                    // device is not low-end. Any type other than the three handled ones leaves the
                    // state at SCANNING_FRONT with no UI change.
                    if (Constants.AUTO_STAMPS_CLASSIFICATION && !isLowEndDevice) {
                        // FLUJO AUTOMÁTICO: basado en tipo detectado
                        when (detectedStampsType) {
                            // Two nested 3000 ms delays apply. At 3 s the animation hides and
                            // isFlipAnimationActive turns true. At 6 s it turns false and
                            // detection resets, so the back cannot be captured during those six
                            // seconds.
                            StampsType.INE_IFE -> {
                                Log.d("ScanStampsActivity", "INE/IFE detected - automatically proceeding to back scan")
                                currentScanState = ScanState.SCANNING_BACK
                                // A default CornerValidationResult is passed to paint the corners
                                // gray while the user flips the document.
                                updateCornerFrames(CornerValidationResult()) // Gris
                                Log.d("ScanStampsActivity", "🔴 Corners set to GRAY - waiting for flip animation")
                                showFlipAnimation()
                                updateInstructionsWithoutSkipButton()
                                
                                // Reactivar detección después de 3 segundos para dar tiempo al flip confirmado
                                Handler(Looper.getMainLooper()).postDelayed({
                                    hideFlipAnimation()
                                    isFlipAnimationActive = true 
                                    
                                    // Esperar 3 segundos adicionales para permitir que el usuario voltee el documento
                                    Log.d("ScanStampsActivity", "Waiting 3 additional seconds for user to flip document...")
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        isFlipAnimationActive = false // Ahora sí, activar
                                        Log.d("ScanStampsActivity", "Detection reactivated after flip delay")
                                        Log.d("ScanStampsActivity", "🟢 Corners reactivated - ready for detection")
                                        
                                        // IMPORTANTE: Resetear detección para empezar contador desde cero
                                        // preserveDetectedType = true (porque sabemos que es INE/IFE por el frente)
                                        resetDetection(preserveDetectedType = true)
                                        updateInstructions()
                                    }, 3000) // 3 segundos de delay extra
                                    
                                }, 3000) // Mantener el delay existente (3 segundos animación + 3 segundos extra)
                            }
                            // A passport needs no back side: the scan counts one document,
                            // completes, and returns results after 2000 ms.
                            StampsType.PASSPORT -> {
                                Log.d("ScanStampsActivity", "PASSPORT detected - automatically completing scan (no back needed)")
                                totalCapturedDocuments = 1
                                currentScanState = ScanState.COMPLETED
                                updateInstructions()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    returnResults()
                                }, 2000)
                            }
                            // An unknown type goes to the back with a single 3000 ms delay. Unlike
                            // INE/IFE, it never sets isFlipAnimationActive.
                            StampsType.UNKNOWN -> {
                                Log.d("ScanStampsActivity", "UNKNOWN document type - proceeding to back scan with skip option")
                                currentScanState = ScanState.SCANNING_BACK
                                updateCornerFrames(CornerValidationResult()) // Gris
                                Log.d("ScanStampsActivity", "🔴 Corners set to GRAY - waiting for flip animation")
                                showFlipAnimation()
                                updateInstructionsWithoutSkipButton()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    hideFlipAnimation()
                                    Log.d("ScanStampsActivity", "🟢 Corners reactivated - ready for detection")
                                    // IMPORTANTE: Resetear detección para documento desconocido
                                    resetDetection(preserveDetectedType = true)
                                    updateInstructions()
                                }, 3000)
                            }
                            else -> {}
                        }
                    } else {
                        // FLUJO MANUAL: gama baja o auto-clasificación OFF
                        val reason = if (isLowEndDevice) "dispositivo gama baja" else "modo manual configurado"
                        Log.d("ScanStampsActivity", "Flujo manual activado ($reason) - continuando con reverso (usuario puede saltar)")
                        // The manual flow always requests the back side, whatever type was
                        // detected.
                        currentScanState = ScanState.SCANNING_BACK

                        // Corner frames are left unchanged on low-end devices.
                        if (!isLowEndDevice) {
                            // Solo cambiar esquinas a gris en modo normal
                            updateCornerFrames(CornerValidationResult())
                            Log.d("ScanStampsActivity", "🔴 Corners set to GRAY - waiting for flip animation")
                        }

                        showFlipAnimation()
                        updateInstructionsWithoutSkipButton()
                        // After 3000 ms the animation hides and detection resets, exactly as in
                        // the automatic paths.
                        Handler(Looper.getMainLooper()).postDelayed({
                            hideFlipAnimation()
                            if (!isLowEndDevice) {
                                Log.d("ScanStampsActivity", "🟢 Corners reactivated - ready for detection")
                            }
                            // IMPORTANTE: Siempre resetear detección para segunda foto
                            resetDetection(preserveDetectedType = true)
                            updateInstructions()

                            // ESPECÍFICO PARA GAMA BAJA EN SEGUNDA FOTO
                            if (isLowEndDevice) {
                                Log.d("ScanStampsActivity", "Gama baja: mostrando botón manual en segunda foto")
                                binding.fabManualCapture.visibility = View.VISIBLE

                                // LÓGICA ESPECÍFICA: Si auto-detección está activa Y es INE, solo mostrar manual
                                // Si auto-detección está apagada O no es INE, mostrar saltar + manual
                                if (Constants.AUTO_STAMPS_CLASSIFICATION && detectedStampsType == StampsType.INE_IFE) {
                                    Log.d("ScanStampsActivity", "Gama baja: ocultando saltar reverso (clasificación automática INE activa)")
                                    binding.btnSkipBack.visibility = View.GONE
                                } else {
                                    Log.d("ScanStampsActivity", "Gama baja: mostrando saltar reverso (modo manual o no-INE)")
                                    binding.btnSkipBack.visibility = View.VISIBLE
                                }
                            }
                        }, 3000)
                    }
                    Log.d("ScanStampsActivity", "=== END SCAN FLOW DECISION ===")
                }

                // The back capture completes the scan with two documents. The 3000 ms delay before
                // returnResults leaves the completed instructions visible.
                ScanState.SCANNING_BACK -> {
                    backOriginalUri = originalUri
                    backCropUri = croppedUri
                    totalCapturedDocuments = 2
                    currentScanState = ScanState.COMPLETED

                    // Update UI and return results
                    updateInstructions()
                    // Skipping is no longer meaningful once the back has been captured.
                    binding.btnSkipBack.visibility = View.GONE

                    Handler(Looper.getMainLooper()).postDelayed({
                        returnResults()
                    }, 3000)
                }

                // Captures arriving after completion return from the trace block, so the stored
                // URIs are never overwritten.
                ScanState.COMPLETED -> {
                    return@trace
                }
            }
        }
    }

    /**
     * Extrae el rostro de la imagen frontal del documento
     * Se ejecuta en background para no bloquear la UI
     */
    private fun extractFaceFromFrontImage(croppedUri: Uri?) {
        Log.d("ScanStampsActivity", "🎭 extractFaceFromFrontImage() llamado")
        Log.d("ScanStampsActivity", "   - croppedUri: $croppedUri")
        Log.d("ScanStampsActivity", "   - detectedStampsType: $detectedStampsType")

        // With no cropped image, frontFaceCropUri keeps its previous value, which is null after a
        // fresh start.
        if (croppedUri == null) {
            Log.w("ScanStampsActivity", "⚠️ No hay imagen recortada para extraer rostro")
            return
        }

        // The coroutine is launched on a new scope that is not tied to the activity, so it can
        // keep running after the activity finishes. Its result is written to frontFaceCropUri from
        // an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val startTimeTotal = System.currentTimeMillis()
                Log.d("ScanStampsActivity", "=== INICIANDO EXTRACCIÓN ASYNC DE ROSTRO ===")
                Log.d("ScanStampsActivity", "Thread: ${Thread.currentThread().name}")

                // Cargar bitmap desde URI
                val startTimeLoad = System.currentTimeMillis()
                val inputStream = contentResolver.openInputStream(croppedUri)
                val croppedBitmap = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()
                val loadTime = System.currentTimeMillis() - startTimeLoad

                // A stream that cannot be decoded ends the extraction without a face URI.
                if (croppedBitmap == null) {
                    Log.e("ScanStampsActivity", "❌ No se pudo decodificar bitmap desde URI")
                    return@launch
                }

                Log.d("ScanStampsActivity", "✅ Bitmap cargado: ${croppedBitmap.width}x${croppedBitmap.height} (${loadTime}ms)")

                // Usar Utils.extractFaceFromDocument() con ML Kit
                Log.d("ScanStampsActivity", "🔍 Llamando a Utils.extractFaceFromDocument()...")
                val startTimeFace = System.currentTimeMillis()
                // The extracted face comes back as a separate bitmap, or null when no face is
                // found. Either way the cropped source is recycled afterwards.
                val faceBitmap = Utils.extractFaceFromDocument(croppedBitmap)
                val detectionTime = System.currentTimeMillis() - startTimeFace
                Log.d("ScanStampsActivity", "⏱️ ML Kit Face Detection completado en ${detectionTime}ms")

                if (faceBitmap != null) {
                    Log.d("ScanStampsActivity", "✅ Rostro detectado! Dimensiones: ${faceBitmap.width}x${faceBitmap.height}")

                    // Guardar rostro extraído en outputDirectory
                    val startTimeSave = System.currentTimeMillis()
                    // Millisecond precision in the name keeps repeated extractions from
                    // overwriting one another. Locale.US keeps the digits ASCII in the file name.
                    val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
                        .format(System.currentTimeMillis())
                    val faceFileName = "face_$timeStamp.jpg"
                    val faceFile = File(outputDirectory, faceFileName)

                    // use closes the stream even if compress throws. Quality 95 trades a larger
                    // file for less JPEG loss.
                    FileOutputStream(faceFile).use { out ->
                        faceBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) // 95% quality
                    }
                    val saveTime = System.currentTimeMillis() - startTimeSave

                    Log.d("ScanStampsActivity", "💾 Rostro guardado en: ${faceFile.absolutePath} (${saveTime}ms)")

                    // Crear URI y asignar directamente
                    val faceUri = FileProvider.getUriForFile(
                        applicationContext,
                        "$packageName.stampssdk.provider",
                        faceFile
                    )

                    frontFaceCropUri = faceUri
                    val totalTime = System.currentTimeMillis() - startTimeTotal

                    Log.d("ScanStampsActivity", "✅ ¡ÉXITO! URI asignado a frontFaceCropUri: $faceUri")
                    Log.d("ScanStampsActivity", "⏱️ Tiempo total de extracción: ${totalTime}ms (carga: ${loadTime}ms, ML Kit: ${detectionTime}ms, guardado: ${saveTime}ms)")

                    // Liberar bitmap
                    faceBitmap.recycle()
                } else {
                    Log.w("ScanStampsActivity", "⚠️ No se detectó rostro en la imagen frontal")
                    Log.w("ScanStampsActivity", "   Posibles razones:")
                    Log.w("ScanStampsActivity", "   - Documento sin foto o foto muy pequeña")
                    Log.w("ScanStampsActivity", "   - Imagen muy borrosa o mal iluminada")
                    Log.w("ScanStampsActivity", "   - Rostro muy pequeño (< 10% de la imagen)")
                    Log.w("ScanStampsActivity", "   - Rostro obstruido o cortado")
                }

                croppedBitmap.recycle()
                Log.d("ScanStampsActivity", "=== FIN EXTRACCIÓN ASYNC DE ROSTRO ===")

            } catch (e: Exception) {
                Log.e("ScanStampsActivity", "❌ ERROR CRÍTICO extrayendo rostro de imagen frontal: ${e.message}", e)
                e.printStackTrace()
            }
        }
    }

    companion object
}
