/*
 * Runs a two-sided document capture, front first and then back, gated by document type and an INE
 * side classifier. startSequentialOCRThenCapture reads the last detection result and analysed
 * bitmap. It blocks capture when the classifier is confident the wrong side is facing the camera.
 * Otherwise it starts a countdown directly for the back, or schedules onOCRSequentialComplete for
 * the front. That callback rejects UNKNOWN, checks the INE side again, shows the detected type
 * and, one second later, asks startCountdown for an immediate capture. Shared flags such as
 * isWaitingForOCR, isCountdownActive and isActivityDestroyed guard the delayed main-thread
 * callbacks from running twice or after teardown.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.INESide
import com.alnolix.stampssdk.utils.INESideClassifier
import com.alnolix.stampssdk.utils.StampsDetectionResult
import com.alnolix.stampssdk.utils.StampsType
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ScanStampsActivity : com.alnolix.stampssdk.sdk.Hilt_ScanStampsActivity() {

    companion object {
        private const val TAG = "ScanStampsActivity"
    }



    /**
     * View binding for the layout; tvInstructions and progressBar are the only views these methods
     * touch, and it must be assigned before any of them runs.
     */
    private lateinit var binding: ActivityScanStampsBinding

    /**
     * Used in both the pre-capture check and the post-OCR check; each call classifies the whole
     * analysed bitmap again.
     */
    private lateinit var ineSideClassifier: INESideClassifier

    /**
     * Makes startCountdown a no-op while a countdown is running, so repeated detections cannot
     * stack several runnables on countdownHandler.
     */
    private var isCountdownActive = false
    /**
     * Bound to the main looper, so the countdown ticks run on the UI thread and may write to
     * binding views directly.
     */
    private var countdownHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Kept so finishCountdown can remove exactly this runnable; null whenever no countdown is
     * pending.
     */
    private var countdownRunnable: Runnable? = null
    /**
     * Whole seconds left; the runnable decrements it before testing, so a value of 1 captures on
     * the first tick.
     */
    private var currentCountdown = 0

    /**
     * Checked by every delayed callback before it touches UI or starts a capture, because posted
     * runnables can fire after the activity is gone.
     */
    private var isActivityDestroyed = false

    // Variables para análisis secuencial
    private var isWaitingForOCR = false
    /**
     * Start of the front-side analysis, used to work out how much of the 800 ms minimum pause is
     * still left.
     */
    private var ocrStartTime: Long = 0L
    /**
     * Cleared when the front flow starts and on cancel, and set to the final type in
     * onOCRSequentialComplete; no shown method reads it.
     */
    private var pendingCaptureType: StampsType? = null

    /**
     * Only compared against INE_IFE while in SCANNING_BACK, so the back of an INE is still
     * validated when the current frame alone is not recognised as INE.
     */
    private var firstCaptureDocumentType: StampsType? = null


    // Enum para rastrear estado del escaneo
    enum class ScanState {
        /**
         * Only in this state does the flow run the OCR pause and instant capture; the other states
         * go straight to the default countdown.
         */
        SCANNING_FRONT,  // Escaneando anverso (primera foto)
        SCANNING_BACK,   // Escaneando reverso (segunda foto)
        COMPLETED        // Ambos lados completados
    }

    /**
     * Decides which side is wrong: BACK is rejected in SCANNING_FRONT and FRONT in SCANNING_BACK,
     * while COMPLETED skips both checks.
     */
    private var currentScanState =ScanState.SCANNING_FRONT


    // Variable para resultado de OCR
    private lateinit var lastStampsResult: StampsDetectionResult

    // Detección de gama baja
    private var isLowEndDevice = false
    /**
     * Reset to 0 when a capture is blocked, so detection has to become stable again before this
     * flow can start once more.
     */
    private var detectionStabilityCount = 0

    // ✅ OPTIMIZACIÓN: Guardar tipo detectado para captura instantánea
    private var detectedStampsType: StampsType = StampsType.UNKNOWN

    // Guardar bitmap analizado para clasificar frente/reverso
    private var lastAnalyzedBitmap: Bitmap? = null

    /**
     * 🎯 FLUJO SECUENCIAL: Analizar OCR y luego iniciar captura con delay apropiado
     */
    private fun startSequentialOCRThenCapture() {
        Log.d(TAG, "🔍 PRE-VALIDACIÓN: Verificando lado de INE ANTES de iniciar captura...")

        // 🔥 PRE-VALIDACIÓN: Obtener tipo de documento
        val preValidationResult = lastStampsResult
        // May be null; side validation then gets skipped with a warning, but the capture flow
        // still continues.
        val preValidationBitmap = lastAnalyzedBitmap

        // Validar lado si es la primera captura O si detectamos INE_IFE (anverso o reverso)
        val isINE_byONNX = preValidationResult.stampsType == StampsType.INE_IFE
        // The safe call gives null when no text result exists, and null never equals INE_IFE, so
        // that case counts as not INE by OCR.
        val isINE_byOCR = preValidationResult.textClassificationResult?.documentType == StampsType.INE_IFE

        // Si ya se capturó el FRONT y ahora estamos esperando BACK, permitir validación
        val isINE_byFirstCapture = (currentScanState == ScanState.SCANNING_BACK && firstCaptureDocumentType == StampsType.INE_IFE)

        // Any one of the three sources is enough to treat the document as an INE.
        val isINE = isINE_byONNX || isINE_byOCR || isINE_byFirstCapture
        // The front is always validated. Example: a passport on the back pass, with no INE signal
        // and a non-INE first capture, gives false here and skips the side check.
        val shouldValidate = isINE || (currentScanState == ScanState.SCANNING_FRONT)

        Log.d(TAG, "  Tipo documento ONNX: ${preValidationResult.stampsType}")
        Log.d(TAG, "  Tipo documento OCR: ${preValidationResult.textClassificationResult?.documentType}")
        Log.d(TAG, "  Tipo primera captura: $firstCaptureDocumentType")
        Log.d(TAG, "  Es INE según ONNX: $isINE_byONNX")
        Log.d(TAG, "  Es INE según OCR: $isINE_byOCR")
        Log.d(TAG, "  Es INE según primera captura: $isINE_byFirstCapture")
        Log.d(TAG, "  Es INE (combinado): $isINE")
        Log.d(TAG, "  Estado: $currentScanState")
        Log.d(TAG, "  Debe validar lado: $shouldValidate (INE=$isINE O primera captura=${currentScanState == ScanState.SCANNING_FRONT})")
        Log.d(TAG, "  Bitmap disponible: ${preValidationBitmap != null}")

        // Both branches only log; blocking is decided solely by the check below.
        if (!shouldValidate) {
            Log.d(TAG, "⏭️ Saltando validación de lado (no es INE y no es primera captura)")
        } else if (preValidationBitmap == null) {
            Log.w(TAG, "⚠️ No se puede validar lado: bitmap no disponible")
        }

        // Stays false unless the classifier result rejects the side; the feature flag and a
        // missing bitmap both leave it false.
        var shouldBlockCapture = false

        if (shouldValidate && preValidationBitmap != null && Constants.ENABLE_INE_SIDE_CLASSIFICATION) {
            Log.d(TAG, "🔍 VALIDANDO LADO DE INE (PRE-CAPTURA)...")

            // Runs synchronously on the calling thread and returns side, confidence in 0..1 and
            // inference time.
            val sideResult = ineSideClassifier.classifyINESide(preValidationBitmap)

            Log.d(TAG, "📋 Resultado validación PRE-captura:")
            Log.d(TAG, "  Lado detectado: ${sideResult.side}")
            Log.d(TAG, "  Confianza: ${String.format("%.2f%%", sideResult.confidence * 100)}")
            Log.d(TAG, "  Tiempo: ${sideResult.inferenceTimeMs}ms")

            when (currentScanState) {
                ScanState.SCANNING_FRONT -> {
                    // Primera captura (FRONT): Bloquear si es BACK con confianza MUY ALTA (>0.7)
                    // NOTA: UNKNOWN es válido (puede ser pasaporte o INE sin detectar lado)
                    if (sideResult.side == INESide.BACK && sideResult.confidence > 0.7f) {
                        // The test is strictly greater than 0.7f, so BACK at exactly 0.70
                        // confidence is still allowed through.
                        Log.w(TAG, "❌ REVERSO DE INE DETECTADO EN PRIMERA CAPTURA - BLOQUEANDO")
                        Log.w(TAG, "   Confianza: ${sideResult.confidence * 100}% (umbral: 70%)")
                        shouldBlockCapture = true

                        val mensaje = "Debes capturar primero el anverso (parte frontal) de la INE."
                        showControlledToast(mensaje)

                        binding.tvInstructions.text = "Voltea el documento"
                    } else if (sideResult.side == INESide.BACK) {
                        Log.d(TAG, "⚠️ BACK detectado pero baja confianza (${sideResult.confidence * 100}%) - permitiendo (puede ser pasaporte)")
                    } else {
                        Log.d(TAG, "✅ Primera captura: lado correcto (ANVERSO o UNKNOWN)")
                    }
                }
                ScanState.SCANNING_BACK -> {
                    // Segunda captura (BACK): Bloquear si es FRONT con confianza MUY ALTA (>0.7)
                    // NOTA: UNKNOWN es válido (puede ser pasaporte o INE sin detectar lado)
                    if (sideResult.side == INESide.FRONT && sideResult.confidence > 0.7f) {
                        // Same strict 0.7f threshold, mirrored: a confident FRONT on the second
                        // pass is rejected, while UNKNOWN or low-confidence FRONT passes.
                        Log.w(TAG, "❌ ANVERSO DE INE DETECTADO EN SEGUNDA CAPTURA - BLOQUEANDO")
                        Log.w(TAG, "   Confianza: ${sideResult.confidence * 100}% (umbral: 70%)")
                        shouldBlockCapture = true

                        val mensaje = "Ya se capturó el anverso. Por favor, voltea el documento para capturar el reverso."
                        showControlledToast(mensaje)

                        binding.tvInstructions.text = "Voltea el documento"
                    } else if (sideResult.side == INESide.FRONT) {
                        Log.d(TAG, "⚠️ FRONT detectado pero baja confianza (${sideResult.confidence * 100}%) - permitiendo")
                    } else {
                        Log.d(TAG, "✅ Segunda captura: lado correcto (REVERSO o UNKNOWN)")
                    }
                }
                else -> {}
            }

            // Si se bloqueó la captura, resetear estado y salir
            if (shouldBlockCapture) {
                Log.w(TAG, "🚫 CAPTURA BLOQUEADA POR VALIDACIÓN DE LADO")

                // ✅ RESETEAR ESTADO PARA PERMITIR SEGUIR ANALIZANDO
                isWaitingForOCR = false
                // Clearing the waiting flag and the stability count lets detection keep running
                // and start this flow afresh once the user flips the card.
                detectionStabilityCount = 0  // ⚠️ IMPORTANTE: Resetear contador de estabilidad

                // ✅ OCULTAR PROGRESO (no estamos esperando)
                binding.progressBar.visibility = View.GONE

                // NO cambiar la instrucción aquí - ya se cambió dentro del bloque del error
                // para que se mantenga visible junto con el toast

                return  // ⚠️ SALIR ANTES DE INICIAR FLUJO SECUENCIAL
            }
        }

        Log.d(TAG, "✅ Pre-validación pasada - continuando con flujo de captura")

        // Si NO es primera foto (front), usar countdown con el delay por defecto
        if (currentScanState != ScanState.SCANNING_FRONT) {
            // The back pass uses startCountdown with its default delay, so no OCR pause, no
            // UNKNOWN recheck against the current frame and no side recheck happen here.
            Log.d(TAG, "Not front scan - using direct countdown (1500ms)")
            isWaitingForOCR = false
            startCountdown()
            return
        }

        // Para primera foto (front): INICIAR ANÁLISIS OCR SECUENCIAL
        Log.d(TAG, "=== INICIANDO FLUJO SECUENCIAL: OCR → CAPTURA ===")

        // Taken right before the result is read, so ocrTime below measures only the local work,
        // not any earlier OCR.
        ocrStartTime = System.currentTimeMillis()
        pendingCaptureType = null

        binding.tvInstructions.text = "Analizando documento..."

        // Usar el resultado OCR del último análisis
        val ocrResult = lastStampsResult.textClassificationResult
        // The detection result must already be assigned, because reading the lateinit property
        // before then throws.
        if (ocrResult != null) {
            val detectedType = lastStampsResult.stampsType
            val ocrTime = System.currentTimeMillis() - ocrStartTime

            Log.d(TAG, "📋 RESULTADO OCR SECUENCIAL:")
            Log.d(TAG, "  Tipo final: $detectedType")
            Log.d(TAG, "  OCR tipo: ${ocrResult.documentType}")
            Log.d(TAG, "  OCR confianza: ${ocrResult.confidence}%")
            Log.d(TAG, "  OCR palabras: ${ocrResult.foundKeywords}")
            Log.d(TAG, "  Tiempo: ${ocrTime}ms")

            // Simular procesamiento mínimo (800ms simula inferencia real)
            val minDelay = 800L
            // Pads the pause to 800 ms: ocrTime 0 gives 800, 300 gives 500, and 1000 or more gives
            // 0, never negative.
            val actualDelay = maxOf(minDelay - ocrTime, 0L)

            // Posted to the main looper so onOCRSequentialComplete updates views on the UI thread.
            Handler(Looper.getMainLooper()).postDelayed({
                // Proceeds only if isWaitingForOCR is still true, so a cancelSequentialOCR call
                // during the pause drops the result.
                if (!isActivityDestroyed && isWaitingForOCR) {
                    onOCRSequentialComplete(detectedType, ocrTime + actualDelay)
                }
            }, actualDelay)
        } else {
            Log.w(TAG, "❌ No hay resultado OCR disponible")
            // Fallback con tipo geométrico
            val fallbackType = detectedStampsType
            // Without a text result the type detected earlier is used and the callback runs
            // synchronously, with no 800 ms pause.
            onOCRSequentialComplete(fallbackType, System.currentTimeMillis() - ocrStartTime)
        }
    }

    // 🔥 CALLBACK CUANDO TERMINA ANÁLISIS OCR SECUENCIAL
    private fun onOCRSequentialComplete(documentType: StampsType, totalTime: Long) {
        // Cleared first, so cancelSequentialOCR becomes a no-op once the result has arrived.
        isWaitingForOCR = false
        pendingCaptureType = documentType

        Log.d(TAG, "=== OCR SECUENCIAL COMPLETO ===")
        Log.d(TAG, "Tipo final: $documentType")
        Log.d(TAG, "Tiempo total: ${totalTime}ms")

        // Validar que el documento sea válido ANTES de mostrar instrucción
        if (documentType == StampsType.UNKNOWN) {
            // An UNKNOWN type stops the flow here, before any side check or timer.
            Log.w(TAG, "🚫 DOCUMENTO NO VÁLIDO - bloqueando captura")
            binding.tvInstructions.text = getString(R.string.align_identification)
            val errorMessage = "Documento no reconocido. Use INE o Pasaporte válido"
            showControlledToast(errorMessage)
            return
        }

        // Validar lado correcto si es INE
        if (documentType == StampsType.INE_IFE) {
            // Reads the current field, which may be a newer frame than the one checked during
            // pre-validation.
            val bitmap = this.lastAnalyzedBitmap
            // Unlike pre-validation, any BACK on the front pass or any FRONT on the back pass
            // blocks here, whatever the confidence.
            if (bitmap != null && Constants.ENABLE_INE_SIDE_CLASSIFICATION) {
                val sideResult = ineSideClassifier.classifyINESide(bitmap)

                Log.d(TAG, "📋 Resultado clasificación de lado:")
                Log.d(TAG, "  Estado actual: $currentScanState")
                Log.d(TAG, "  Lado detectado: ${sideResult.side}")
                Log.d(TAG, "  Confianza: ${String.format("%.2f%%", sideResult.confidence * 100)}")
                Log.d(TAG, "  Tiempo: ${sideResult.inferenceTimeMs}ms")

                // Validar según estado
                if (currentScanState == ScanState.SCANNING_FRONT) {
                    // PRIMERA FOTO: Verificar que NO sea reverso
                    if (sideResult.side == INESide.BACK) {
                        // Returns without clearing detectionStabilityCount, unlike the pre-capture
                        // block.
                        Log.w(TAG, "❌ REVERSO DETECTADO EN PRIMERA FOTO - bloqueando captura")

                        // Resetear instrucción para que el usuario sepa qué hacer
                        binding.tvInstructions.text = "Voltea el documento"

                        val errorMessage = "Debes capturar primero el anverso (parte frontal) de la INE."
                        showControlledToast(errorMessage)
                        return
                    }
                    Log.d(TAG, "✅ Primera captura correcta (ANVERSO o UNKNOWN)")
                }

                // Kept as a separate if rather than else-if; both tests read the same state, so at
                // most one of them can match.
                if (currentScanState == ScanState.SCANNING_BACK) {
                    // SEGUNDA FOTO: Verificar que NO sea anverso (que ya fue capturado)
                    if (sideResult.side == INESide.FRONT) {
                        Log.w(TAG, "❌ ANVERSO DETECTADO EN SEGUNDA FOTO - bloqueando captura")

                        // Resetear instrucción para que el usuario sepa qué hacer
                        binding.tvInstructions.text = "Voltea el documento"

                        val errorMessage = "Ya se capturó el anverso de la INE. Por favor, voltea el documento para capturar el reverso."
                        showControlledToast(errorMessage)
                        return
                    }
                    Log.d(TAG, "✅ Segunda captura correcta (REVERSO o UNKNOWN)")
                }
            } else {
                Log.w(TAG, "⚠️ No hay bitmap disponible para validar lado de INE")
            }
        }

        // Text only, chosen before the one-second pause; the capture decision happens in the
        // posted block.
        val instructionText = when (documentType) {
            StampsType.INE_IFE -> "INE/IFE detectado"
            StampsType.PASSPORT -> "Pasaporte detectado"
            else -> "Documento detectado"
        }

        // ✅ UI: Mostrar instrucción
        binding.tvInstructions.text = instructionText

        // Pausa de 1 segundo para que el usuario lea el texto
        Handler(Looper.getMainLooper()).postDelayed({
            // detectedStampsType is set only inside this block, because startCountdown reads that
            // field for its UNKNOWN check, not the argument passed here.
            if (!isActivityDestroyed) {
                // UNKNOWN already returned above, so this is INE_IFE, PASSPORT or another
                // recognised type, and all three branches below do the same thing.
                detectedStampsType = documentType

                // ✅ CAPTURA INSTANTÁNEA POST-OCR: Sin countdown adicional
                // El usuario ya leyó el mensaje durante la pausa de 1s
                when (documentType) {
                    StampsType.INE_IFE -> {
                        Log.d(TAG, "🔄 INE: Captura inmediata post-OCR")
                        startCountdown(0)  // 0ms = sin countdown
                    }
                    StampsType.PASSPORT -> {
                        Log.d(TAG, "🔄 PASAPORTE: Captura inmediata post-OCR")
                        startCountdown(0)
                    }
                    else -> {
                        Log.d(TAG, "🔄 UNKNOWN: Captura inmediata post-OCR")
                        startCountdown(0)
                    }
                }
            }
        }, 1000) // 1000ms = 1 segundo para que lea el mensaje
    }


    // 🔥 FUNCIÓN: Cancelar análisis secuencial
    private fun cancelSequentialOCR() {
        // Acts only while the sequential analysis is pending; otherwise it leaves UI and state
        // untouched.
        if (!isWaitingForOCR) return

        Log.d(TAG, "Cancelando análisis OCR secuencial")
        isWaitingForOCR = false
        pendingCaptureType = null

        // Resetear UI
        binding.tvInstructions.text = getString(R.string.align_identification)
    }



    /**
     * Countdown con delay opcional (para captura instantánea usar delay=0)
     */
    private fun startCountdown(captureDelayMs: Int = Constants.CAPTURE_DELAY) {
        // Ignores the call even when the delay is 0, so no instant capture can overlap a running
        // countdown.
        if (isCountdownActive) return

        // Si es dispositivo gama baja, NO iniciar countdown automático
        if (isLowEndDevice) {
            // Low-end devices are checked before the delay, so even startCountdown(0) shows the
            // manual-button hint instead of capturing.
            Log.d(TAG, "🔧 DISPOSITIVO GAMA BAJA: Captura automática desactivada - usar botón manual")
            Log.d(TAG, "Documento detectado válido ($detectedStampsType) - esperando captura manual")
            showControlledToast("Presiona el botón para capturar")
            return
        }

        // ✅ VALIDACIÓN ESTRICTA: Bloquear UNKNOWN antes del countdown
        if (detectedStampsType == StampsType.UNKNOWN) {
            // Reads the shared field; on the back pass it still holds whatever was last assigned,
            // not a fresh result for the current frame.
            Log.w(TAG, "🚫 CAPTURA BLOQUEADA: Documento UNKNOWN no válido")
            Log.w(TAG, "Tipo detectado: $detectedStampsType - Solo se permiten INE/IFE y PASSPORT")
            val errorMessage = "Documento no reconocido. Use INE o Pasaporte válido"
            showControlledToast(errorMessage)
            return
        }

        // ✅ CAPTURA INSTANTÁNEA: Si delay = 0, capturar sin countdown
        if (captureDelayMs == 0) {
            // Calls captureDocument without setting isCountdownActive or showing progressBar.
            Log.d(TAG, "Instant capture - no countdown delay")
            captureDocument()
            return
        }

        // Set before the first post, so further calls return early until finishCountdown clears
        // it.
        isCountdownActive = true
        // Integer division rounds down and the minimum is one second: 1500 gives 1, 3000 gives 3
        // and 500 gives 1.
        currentCountdown = (captureDelayMs / 1000).coerceAtLeast(1)

        Log.w(TAG, "🟢 COUNTDOWN INICIADO: $currentCountdown segundos")

        binding.tvInstructions.text = getString(R.string.instruction_hold_still)

        countdownRunnable = object : Runnable {
            override fun run() {
                // With 3 seconds the runnable fires at 1 s (2 left), at 2 s (1 left) and at 3 s
                // (0), then captures; each tick re-posts itself after 1000 ms.
                currentCountdown--
                if (currentCountdown > 0) {
                    Log.d(TAG, "⏱️ Countdown: $currentCountdown segundos restantes")
                    countdownHandler.postDelayed(this, 1000)
                } else {
                    Log.d(TAG, "✅ Countdown finished, capturing photo")
                    finishCountdown()
                    captureDocument()
                }
            }
        }

        // The first tick comes one second after the start, so the capture falls currentCountdown
        // seconds after this call.
        countdownHandler.postDelayed(countdownRunnable!!, 1000)
    }

    /**
     * Called before captureDocument, so the countdown flag is already clear and progressBar is
     * visible while the capture runs.
     */
    private fun finishCountdown() {
        isCountdownActive = false
        binding.progressBar.visibility = View.VISIBLE
        // Removes any pending tick and drops the reference, so a later startCountdown starts from
        // a clean handler.
        countdownRunnable?.let {
            countdownHandler.removeCallbacks(it)
            countdownRunnable = null
        }
    }

}
