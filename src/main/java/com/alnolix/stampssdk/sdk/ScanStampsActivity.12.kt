/*
 * Drives live scanning of stamps and ID documents from camera frames. An inner analyzer receives
 * each frame, drops most of them by a frame interval and by the activity's busy flags, runs the
 * stamps detector, and posts the result to the UI thread. On the UI thread the corners are scaled
 * to the preview and checked against its bounds, the detected type is corrected by area, and each
 * corner is validated to drive the on-screen guidance. The activity's flags for capture,
 * countdown, OCR wait, flip animation and destruction are shared by both stages. A capture
 * sequence starts only after enough consecutive qualifying frames, and frames are then skipped
 * while isWaitingForOCR stays set.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.StampsDetectionResult
import com.alnolix.stampssdk.utils.StampsDetector
import com.alnolix.stampssdk.utils.StampsType
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt entry point for the activity. The whole capture flow is gated by the mutable flags below,
 * which both the analyzer and the UI-thread block read and write.
 */
@AndroidEntryPoint
/**
 * Activity para escanear documentos de identidad
 * 
 * Maneja el flujo de captura:
 * 1. Preview de cámara con detección en tiempo real
 * 2. Countdown antes de la captura
 * 3. Captura de frente y reverso
 */
class ScanStampsActivity : AppCompatActivity() {

    /**
     * View binding for the layout. Every bounds check and the expected-area estimate read
     * previewView's width and height through it, so it must be assigned before the analyzer runs.
     */
    private lateinit var binding: ActivityScanStampsBinding
    /**
     * Called once per frame that passes the throttle and skip checks. It is lateinit, so using it
     * before assignment throws.
     */
    private lateinit var stampsDetector: StampsDetector
    
    // Estado del escaneo
    private var currentScanState = ScanState.SCANNING_FRONT
    /**
     * If this or any of the next three flags is set, the whole frame is dropped before detection.
     */
    private var isCapturing = false
    private var isCountdownActive = false
    private var isFlipAnimationActive = false
    /**
     * Checked at the start of analyze and again inside the posted UI block, because the activity
     * can be destroyed between the frame arriving and the block running.
     */
    private var isActivityDestroyed = false
    
    // Estado de OCR Sequential
    private var isWaitingForOCR = false
    
    /**
     * Latest detector result, stored on the UI thread for every processed frame, valid or not.
     */
    private var lastStampsResult: StampsDetectionResult? = null
    /**
     * Number of consecutive frames whose scaled corners all fell inside the preview. Reaching
     * getRequiredStabilityCount() starts the OCR-then-capture sequence, and it is set back to 0
     * when not all four corners validate.
     */
    private var detectionStabilityCount = 0
    /**
     * Set true with a fresh timestamp only when all four corners validate, and false when some do
     * not.
     */
    private var isDocumentCurrentlyValid = false
    private var lastValidationTime = 0L
    private var lastCornerValidation: CornerValidationResult? = null
    /**
     * Detector corners in the frame's own coordinates, not the display-scaled ones.
     * lastImageDimensions gives the frame size they refer to.
     */
    private var lastDetectedCorners: List<android.graphics.Point>? = null
    private var lastImageDimensions: Pair<Int, Int>? = null
    /**
     * Type after the area-based correction below; UNKNOWN until the first qualifying frame.
     */
    private var detectedStampsType: StampsType = StampsType.UNKNOWN
    /**
     * Bitmap of the latest frame that passed the throttle and skip checks, overwritten each time.
     */
    private var lastAnalyzedBitmap: Bitmap? = null
    
    /**
     * Estados del proceso de escaneo de documentos
     * 
     * - SCANNING_FRONT → Frente del documento
     * - SCANNING_BACK → Reverso del documento
     * - COMPLETED → Proceso terminado
     */
    enum class ScanState {
        /** Estado inicial: escaneando el frente del documento */
        SCANNING_FRONT,     
        /** Escaneando el reverso del documento */
        SCANNING_BACK,      
        /** Proceso completado */
        COMPLETED   
    }

    /**
     * Analizador de frames para detección en tiempo real de documentos
     */
    private inner class DocumentAnalyzer : ImageAnalysis.Analyzer {
        
        /**
         * Incremented for every frame that reaches the throttle, including frames later dropped
         * because a busy flag is set.
         */
        private var frameCounter = 0
        /**
         * Read once when the analyzer is built, so this instance ignores any later change to the
         * interval.
         */
        private val frameProcessingInterval = getFrameProcessingInterval()
        
        /**
         * Every exit path must close imageProxy, because CameraX delivers no further frames to the
         * analyzer until the current proxy is closed.
         */
        override fun analyze(imageProxy: ImageProxy) {
            if (isActivityDestroyed) {
                imageProxy.close()
                return
            }
            
            // Contador de FPS si está habilitado
            if (Constants.SHOW_DEBUG_MODE && !isActivityDestroyed) {
                // Called before throttling, so the FPS count covers every camera frame, not only
                // the analyzed ones.
                updateCameraFPS()
            }
            
            // Procesar solo cada N frames según configuración
            frameCounter++
            if (frameCounter % frameProcessingInterval != 0) {
                // Example: with an interval of 3, frames 3, 6 and 9 go on to detection, and the
                // others are closed here unread.
                imageProxy.close()
                return
            }
            
            // Skip processing during capture/countdown/OCR/flip animation
            if (isCapturing || isCountdownActive || isWaitingForOCR || 
                currentScanState == ScanState.COMPLETED || isFlipAnimationActive) {
                
                // COMPLETED has no case in this when, so frames skipped in that state log nothing.
                if (Constants.SHOW_CAPTURE_DIAGNOSTICS) {
                    when {
                        isFlipAnimationActive -> Log.d(TAG, "⏭️ Saltando análisis - animación activa")
                        isWaitingForOCR -> Log.d(TAG, "⏭️ Saltando análisis - esperando OCR")
                        isCountdownActive -> Log.d(TAG, "⏭️ Saltando análisis - countdown activo")
                        isCapturing -> Log.d(TAG, "⏭️ Saltando análisis - capturando")
                    }
                }
                
                imageProxy.close()
                return
            }
            
            // The finally below closes the proxy on every exit of this block, including the early
            // return and a detector exception.
            try {
                if (isActivityDestroyed) {
                    return
                }
                
                // Desactivar OCR si estamos escaneando la parte trasera (MUY IMPORTANTE)
                val shouldDisableOCR = (currentScanState == ScanState.SCANNING_BACK)
                
                // On the back side the detector is called with OCR disabled, and this warning is
                // logged on every processed back-side frame.
                if (shouldDisableOCR) {
                    Log.w(TAG, "🚫 DESACTIVANDO OCR - escaneando parte trasera (para evitar detección incorrecta de MEX)")
                }
                
                // Guardar el último frame analizado
                lastAnalyzedBitmap = imageProxy.toBitmap()
                
                // Detection runs on the analyzer's thread. Only the result crosses to the UI
                // thread.
                val stampsResult: StampsDetectionResult = stampsDetector.detectStamps(imageProxy, shouldDisableOCR)
                
                // Posted because the block updates views and the shared flags. It runs some time
                // after this call returns.
                runOnUiThread { 
                    if (isActivityDestroyed) {
                        imageProxy.close()
                        return@runOnUiThread
                    }
                    
                    lastStampsResult = stampsResult
                    
                    // Diagnóstico de detección
                    Log.d(TAG, "Detection result: isDetected=${stampsResult.isDetected}, confidence=${stampsResult.confidence}, isGoodQuality=${stampsResult.isGoodQuality}")
                    
                    // Registrar métricas del frame
                    recordFrameMetrics(
                        stampsResult.inferenceTimeMs,
                        stampsResult.processingTimeMs,
                        stampsResult.confidence,
                        stampsResult.isDetected && stampsResult.isGoodQuality
                    )
                    
                    // Validar detección: calidad, confianza y esquinas presentes
                    if (stampsResult.isDetected && stampsResult.isGoodQuality && stampsResult.confidence > 0.35f && stampsResult.corners != null) {
                        
                        // Convertir coordenadas del modelo a coordenadas de pantalla
                        val displayCorners = scaleCorners(stampsResult.corners!!, imageProxy.width, imageProxy.height)
                        
                        // Validar que las esquinas estén dentro del preview
                        val areCornersValid = displayCorners.all { corner ->
                            corner.x >= 0 && corner.y >= 0 && 
                            corner.x <= binding.previewView.width && 
                            corner.y <= binding.previewView.height
                        }
                        
                        // Requires every scaled corner within the preview, edges included, and at
                        // least four points. Otherwise the detection is reset.
                        if (areCornersValid && displayCorners.size >= 4) {
                            // Guardar esquinas originales y dimensiones de la imagen
                            lastDetectedCorners = stampsResult.corners
                            lastImageDimensions = Pair(imageProxy.width, imageProxy.height)
                            
                            // Resultado de clasificación por texto (OCR)
                            val ocrResult = stampsResult.textClassificationResult
                            
                            // Corregir el tipo según el área del documento respecto a los cuadros guía
                            stampsResult.corners?.let { corners ->
                                // Verificar que tenemos al menos 4 puntos
                                if (corners.size >= 4) {
                                    // Bounding box of the raw detector corners. It is compared
                                    // below against a size derived from the preview.
                                    val minX = corners.minOf { it.x }.toFloat()
                                    val maxX = corners.maxOf { it.x }.toFloat()
                                    val minY = corners.minOf { it.y }.toFloat()
                                    val maxY = corners.maxOf { it.y }.toFloat()
                                    
                                    val documentWidth = maxX - minX
                                    val documentHeight = maxY - minY
                                    val documentArea = documentWidth * documentHeight
                                    
                                    // Calcular área esperada basada en los cuadros verdes de la UI
                                    val screenWidth = binding.previewView.width.toFloat()
                                    val screenHeight = binding.previewView.height.toFloat()
                                    // Guide area is 80% of the preview width times 50% of its
                                    // height.
                                    val expectedScanWidth = screenWidth * 0.80f
                                    val expectedScanHeight = screenHeight * 0.50f
                                    val expectedArea = expectedScanWidth * expectedScanHeight
                                
                                // Example: a 1000x2000 preview gives 800x1000 = 800000. Corners
                                // spanning 900x1400 give 1260000, a ratio of about 1.58.
                                val areaRatio = documentArea / expectedArea
                                
                                    Log.d(TAG, "📐 ANÁLISIS DE ÁREA:")
                                    Log.d(TAG, "  Área documento: ${documentArea.toInt()}")
                                    Log.d(TAG, "  Área cuadros: ${expectedArea.toInt()}")
                                    Log.d(TAG, "  Ratio: ${"%.2f".format(areaRatio)}")
                                    Log.d(TAG, "  ONNX original: ${stampsResult.stampsType}")
                                    
                                    // CORRECCIÓN INTELIGENTE: Solo aplicar si OCR no tiene alta confianza
                                    val hasHighConfidenceOCR = ocrResult != null && ocrResult.confidence > 60.0f
                                    
                                    // OCR confidence is on the 0–100 scale logged with %. Above
                                    // 60, the detector's type is kept even when the area
                                    // disagrees.
                                    if (hasHighConfidenceOCR) {
                                        // OCR tiene alta confianza → respetar su resultado siempre
                                        Log.d(TAG, "🔍 OCR alta confianza (${ocrResult!!.confidence}%) - respetando resultado OCR: ${stampsResult.stampsType}")
                                        detectedStampsType = stampsResult.stampsType
                                        
                                    } else {
                                        // OCR sin alta confianza → aplicar lógica por área
                                        Log.d(TAG, "📐 OCR sin alta confianza - aplicando corrección por área")
                                        
                                        // Ratio above 1.5 always gives PASSPORT, and below 1.2
                                        // always gives INE_IFE. Between 1.2 and 1.5 each type
                                        // keeps its model label; for example, 1.58 turns INE_IFE
                                        // into PASSPORT.
                                        detectedStampsType = when (stampsResult.stampsType) {
                                            StampsType.UNKNOWN -> {
                                                // NO CAPTURAR unknown
                                                Log.w(TAG, "🚫 DOCUMENTO UNKNOWN - No capturar")
                                                // UNKNOWN is kept whatever the area ratio.
                                                StampsType.UNKNOWN
                                            }
                                            StampsType.INE_IFE -> {
                                                // CORRECCIÓN: Si ONNX dice INE pero el área es grande → es PASSPORT
                                                if (areaRatio > 1.5f) {
                                                    Log.d(TAG, "🔧 CORRECCIÓN: ONNX dice INE pero área es grande → PASSPORT")
                                                    StampsType.PASSPORT
                                                } else {
                                                    Log.d(TAG, "✅ ONNX dice INE y área coincide → INE_IFE")
                                                    StampsType.INE_IFE
                                                }
                                            }
                                            StampsType.PASSPORT -> {
                                                // CORRECCIÓN: Si ONNX dice PASSPORT pero el área es pequeña → es INE
                                                if (areaRatio < 1.2f) {
                                                    Log.d(TAG, "🔧 CORRECCIÓN: ONNX dice PASSPORT pero área es pequeña → INE_IFE")
                                                    StampsType.INE_IFE
                                                } else {
                                                    Log.d(TAG, "✅ ONNX dice PASSPORT y área coincide → PASSPORT")
                                                    StampsType.PASSPORT
                                                }
                                            }
                                        }
                                    }
                                    Log.d(TAG, "📋 RESULTADO FINAL: ${stampsResult.stampsType} → $detectedStampsType")
                                } else {
                                    // Fewer than four corners: no correction, the model's type is
                                    // used.
                                    detectedStampsType = stampsResult.stampsType
                                }
                            } ?: run {
                                // Null corners also fall back to the model's type.
                                detectedStampsType = stampsResult.stampsType
                            }
                            
                            // CRÍTICO: NO incrementar estabilidad si ya estamos capturando, en cuenta regresiva, o esperando OCR
                            if (!isCapturing && !isCountdownActive && !isWaitingForOCR) {
                                // The flags are read again here because they can change between
                                // the frame's skip check and this posted block.
                                detectionStabilityCount++
                                Log.d(TAG, "Valid document detected. Stability count: $detectionStabilityCount/${getRequiredStabilityCount()}")
                            } else {
                                Log.d(TAG, "Documento válido pero proceso activo - NO incrementando contador (Capturando: $isCapturing, Countdown: $isCountdownActive, OCR: $isWaitingForOCR)")
                            }
                            
                            Log.d(TAG, "Stamps type detected: $detectedStampsType")
                            Log.d(TAG, "Original corners from model: ${stampsResult.corners}")
                            Log.d(TAG, "ImageProxy dimensions: ${imageProxy.width}x${imageProxy.height}")
                            Log.d(TAG, "Scaled corners for display: $displayCorners")
                            Log.d(TAG, "PreviewView dimensions: ${binding.previewView.width}x${binding.previewView.height}")
                            
                            // Validar cada esquina individualmente contra fronteras (SIEMPRE, no solo para debug)
                            val cornerValidation = validateIndividualCorners(displayCorners, binding.previewView.width, binding.previewView.height)
                            
                            // Actualizar visualización de cada frame esquina
                            lastCornerValidation = cornerValidation
                            // The validation is stored first, so the corner frames and the
                            // guidance text both use the same result.
                            updateCornerFrames(cornerValidation)
                            
                            // Actualizar frase guía basada únicamente en las esquinas
                            updateGuidanceWithCorners(cornerValidation)
                            
                            // Actualizar panel de configuración (cada frame para tiempo real)
                            if (Constants.SHOW_CONFIG_PANEL) {
                                // Runs on every qualifying frame when the panel is enabled.
                                updateConfigPanelContent()
                            }
                            
                            // SIMPLIFICADO: Solo iniciar captura si TODAS las 4 esquinas están en verde
                            if (cornerValidation.allCornersValid) {
                                updateInstructionsWithDetection(true)
                                
                                // Marks the document valid and timestamps it; both stay as they
                                // are until a frame with fewer valid corners clears the flag.
                                isDocumentCurrentlyValid = true
                                lastValidationTime = System.currentTimeMillis()
                                
                                // Log adicional para debugging
                                val documentWidth = displayCorners.maxOf { it.x } - displayCorners.minOf { it.x }
                                // Measured in display coordinates, unlike the area check, and used
                                // only for logging.
                                val documentHeight = displayCorners.maxOf { it.y } - displayCorners.minOf { it.y }
                                Log.d(TAG, "Document size on screen: ${documentWidth}x${documentHeight}")
                                Log.d(TAG, "ALL CORNERS VALID (${cornerValidation.validCornerCount}/4) - proceeding with capture logic")
                                
                                // FLUJO SECUENCIAL OCR→CAPTURE: Solo iniciar si estabilidad suficiente Y no hay countdown Y no estamos esperando OCR
                                if (detectionStabilityCount >= getRequiredStabilityCount() && !isCapturing && !isCountdownActive && !isWaitingForOCR) {
                                    // Example: with a required count of 5, the fifth consecutive
                                    // qualifying frame starts the sequence, provided no capture,
                                    // countdown or OCR is in progress.
                                    Log.d(TAG, "Document detected with sufficient stability AND all corners valid, starting sequential OCR→capture")
                                    // The counter is reset and isWaitingForOCR set before the
                                    // call, so following frames are dropped at the early skip
                                    // check instead of starting a second sequence.
                                    detectionStabilityCount = 0
                                    isWaitingForOCR = true
                                    startSequentialOCRThenCapture()
                                } else {
                                    // DIAGNÓSTICO DE POR QUÉ NO SE INICIA LA CAPTURA
                                    if (Constants.SHOW_CAPTURE_DIAGNOSTICS) {
                                        // Logs why capture did not start, covering both low
                                        // stability and a busy flag.
                                        Log.w(TAG, "🔍 CAPTURA NO INICIADA: Estabilidad $detectionStabilityCount/${getRequiredStabilityCount()}, Capturando: $isCapturing, Countdown: $isCountdownActive, WaitingOCR: $isWaitingForOCR")
                                    }
                                }
                            } else {
                                // At least one corner is out of its zone: guidance shows no
                                // detection and the document is marked invalid.
                                Log.d(TAG, "Document detected but only ${cornerValidation.validCornerCount}/4 corners valid - not capturing")
                                updateInstructionsWithDetection(false)
                                isDocumentCurrentlyValid = false
                                
                                // CRÍTICO: Si estamos en countdown y el documento ya no es válido, cancelar todo
                                if (isCountdownActive) {
                                    Log.d(TAG, "Document became invalid during countdown - cancelling capture")
                                    // A countdown started for a document that no longer qualifies
                                    // is cancelled rather than allowed to capture.
                                    cancelCountdown()
                                }
                                
                                // CRÍTICO: Si estamos esperando OCR y el documento ya no es válido, cancelar sequential OCR
                                if (isWaitingForOCR) {
                                    Log.d(TAG, "Document became invalid during OCR analysis - cancelling OCR")
                                    // Likewise, a pending OCR pass is cancelled once the corners
                                    // stop validating.
                                    cancelSequentialOCR()
                                }
                                
                                // Stability must be rebuilt from zero after any frame with fewer
                                // than four valid corners.
                                detectionStabilityCount = 0
                            }
                        } else {
                            Log.d(TAG, "Invalid corners detected: $displayCorners")
                            // Corners outside the preview or fewer than four points: the detection
                            // state is reset.
                            resetDetection()
                        }
                    } else {
                        // Reached when nothing is detected, quality is poor, confidence is 0.35 or
                        // below, or corners are null.
                        resetDetection()
                    }
                }
            } catch (e: Exception) {
                // Only the message is logged. The frame is dropped, the flags are left unchanged,
                // and the next frame is analyzed normally.
                Log.e(TAG, "Error during document detection: ${e.message}")
            } finally {
                // Runs right after posting the UI block, not after that block has run.
                imageProxy.close()
            }
        }
    }

    companion object {
        /**
         * Log tag used by every message in the analyzer.
         */
        private const val TAG = "ScanStampsActivity"
    }
}
