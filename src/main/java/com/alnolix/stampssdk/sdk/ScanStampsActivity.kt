/*
 * Runs the camera screen that scans an identification's front and then its back, with
 * currentScanState moving from SCANNING_FRONT through SCANNING_BACK to COMPLETED. onCreate builds
 * the output folder, a single-thread camera executor, the detector, the side classifier and
 * telemetry. It then runs setupUI and either starts the camera or asks for the camera permission;
 * the permission callback starts the camera or closes the screen. setupUI wires the buttons and
 * calls updateInstructions, which also refreshes the status texts from currentScanState. Many
 * mutable fields hold frame, countdown, validation and capture state that the activity's methods
 * share.
 */
package com.alnolix.stampssdk.sdk

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.RectF
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.exifinterface.media.ExifInterface
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.data.network.StampsApiService
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.telemetry.PerformanceMonitor
import com.alnolix.stampssdk.telemetry.UserFlowTracker
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.DevicePerformanceDetector
import com.alnolix.stampssdk.utils.INESide
import com.alnolix.stampssdk.utils.INESideClassifier
import com.alnolix.stampssdk.utils.ImageCompressor
import com.alnolix.stampssdk.utils.StampsDetectionResult
import com.alnolix.stampssdk.utils.StampsDetector
import com.alnolix.stampssdk.utils.StampsType
import com.alnolix.stampssdk.utils.TelemetryHelper
import com.alnolix.stampssdk.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import io.opentelemetry.api.trace.Span
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activity para escanear documentos de identidad
 * 
 * Maneja el flujo de captura:
 * 1. Preview de cámara con detección en tiempo real
 * 2. Countdown antes de la captura
 * 3. Captura de frente y reverso
 *
 * Hilt entry point, so the activity can receive injected dependencies; capture callbacks are
 * delivered on the main executor, so those paths change the shared flags on the UI thread.
 *
 * Hilt generates the Hilt_ScanStampsActivity superclass extended here, and that superclass
 * performs field injection for this activity.
 *
 * Hilt generates the injection base for this activity, so it must run inside a Hilt-enabled
 * application.
 *
 * Hilt entry point, so Hilt can inject dependencies into this activity.
 *
 * Hilt entry point for the activity. The whole capture flow is gated by the mutable flags below,
 * which both the analyzer and the UI-thread block read and write.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ScanStampsActivity : Hilt_ScanStampsActivity() {

    @Inject lateinit var apiService: StampsApiService


    /**
     * These are all assigned in onCreate or setupUI's callers; reading one before that throws
     * UninitializedPropertyAccessException.
     *
     * Must be assigned before any method here runs; every UI update reads it, and an unassigned
     * lateinit throws on first access.
     *
     * Read on every handled capture to toggle the progress bar and buttons, so it must be inflated
     * before the first capture arrives, or access throws UninitializedPropertyAccessException.
     *
     * Set during activity setup; updateFlashIcon reads it, so calling that before initialisation
     * throws UninitializedPropertyAccessException.
     *
     * Internal rather than private, so other code in the module can reach the layout views.
     *
     * View binding for the layout. Every bounds check and the expected-area estimate read
     * previewView's width and height through it, so it must be assigned before the analyzer runs.
     */
    internal lateinit var binding: ActivityScanStampsBinding
    /**
     * Parent directory for the manual-capture JPEGs; it must be initialized before
     * performManualCapture builds a file path.
     *
     * Destination of the extracted face JPEG; it must be assigned before a front capture is
     * handled, because the background save reads it.
     */
    private lateinit var outputDirectory: File
    /**
     * A single-thread executor runs the tasks submitted to it one at a time, in the order they
     * were submitted.
     *
     * Must be assigned before bindCameraUseCases runs, because the analyzer is attached to this
     * executor; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Both are lateinit and are used without checks in onDestroy, so they must be assigned before
     * the activity can be destroyed.
     *
     * Receives setDestroyed(true) on back press so it can stop analysing frames.
     *
     * Called once per frame that passes the throttle and skip checks. It is lateinit, so using it
     * before assignment throws.
     */
    private lateinit var stampsDetector: StampsDetector
    /**
     * Used in both the pre-capture check and the post-OCR check; each call classifies the whole
     * analysed bitmap again.
     *
     * Must be initialized before captureDocument runs, because the side check calls it
     * synchronously on the frame.
     */
    private lateinit var ineSideClassifier: INESideClassifier
    private lateinit var userFlowTracker: UserFlowTracker
    private lateinit var performanceMonitor: PerformanceMonitor

    /**
     * These stay null until the camera is bound, so every use has to handle null.
     *
     * These four stay null until the provider future completes and binding succeeds.
     *
     * Stays null until a capture use case is assigned; performManualCapture then logs, clears
     * isCapturing and hides the progress bar instead of shooting.
     *
     * While this is null, captureDocument returns without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    private var imageAnalyzer: ImageAnalysis? = null
    // Camera and flash management
    /**
     * Stays null until a camera is bound; while it is null, toggleFlash changes nothing, not even
     * isFlashOn.
     */
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Tracks the torch state last requested from the camera, not a state confirmed by the
     * hardware; updateFlashIcon picks the icon from it.
     *
     * Tracks the torch state so that switching to the front camera can turn the torch off before
     * disabling the button.
     */
    private var isFlashOn = false
    /**
     * Set when a manual capture starts and cleared on capture error or when imageCapture is null;
     * while it is true, both the button handler and performManualCapture ignore new requests.
     *
     * Raised just before takePicture and lowered in both capture callbacks, so a second request
     * during a pending capture is ignored.
     *
     * Cleared as soon as a capture result is handled, before any branching on scan state.
     */
    internal var isCapturing = false
    /**
     * Makes startCountdown a no-op while a countdown is running, so repeated detections cannot
     * stack several runnables on countdownHandler.
     */
    private var isCountdownActive = false
    // Flip card animation state
    // Mientras está activo se espera a que el usuario voltee el documento
    private var isFlipAnimationActive = false

    /**
     * Posts to the main looper, so its runnables may touch views; countdownRunnable is kept so
     * that the same instance can be removed later.
     *
     * Bound to the main looper, so the countdown ticks run on the UI thread and may write to
     * binding views directly.
     *
     * Bound to the main looper, so queued countdown runnables run on the UI thread and can touch
     * binding views.
     */
    private var countdownHandler = Handler(Looper.getMainLooper())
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
     * The back button sets this to true before finish() so that frame work can see the exit at
     * once.
     *
     * Read by the delayed low-end message runnable so it does not touch views after destruction.
     *
     * Raised at the very start of onDestroy, before any resource is released.
     *
     * Checked at the start of analyze and again inside the posted UI block, because the activity
     * can be destroyed between the frame arriving and the block running.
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
     * Guards the low-end message so it is shown at most once while this flag stays true.
     *
     * Limits the low-end message to one showing per activity instance, however often
     * setupManualCaptureButton is called.
     */
    private var hasShowLowEndMessage = false

    // Variables para análisis secuencial
    private var isWaitingForOCR = false
    /**
     * Start of the front-side analysis, used to work out how much of the 800 ms minimum pause is
     * still left.
     */
    private var ocrStartTime = 0L
    /**
     * Cleared when the front flow starts and on cancel, and set to the final type in
     * onOCRSequentialComplete; no shown method reads it.
     */
    private var pendingCaptureType: StampsType? = null
    // Tipo guardado en la primera captura para validar la segunda
    /**
     * Only compared against INE_IFE while in SCANNING_BACK, so the back of an INE is still
     * validated when the current frame alone is not recognised as INE.
     */
    private var firstCaptureDocumentType: StampsType? = null

    // Estado del escaneo
    /**
     * Decides which side is wrong: BACK is rejected in SCANNING_FRONT and FRONT in SCANNING_BACK,
     * while COMPLETED skips both checks.
     *
     * Moves only forward: SCANNING_FRONT goes to SCANNING_BACK or straight to COMPLETED, and
     * SCANNING_BACK goes to COMPLETED. Once COMPLETED, later captures are ignored.
     */
    private var currentScanState = ScanState.SCANNING_FRONT
    /**
     * skipBackScan forces this to 1, so only the front document counts.
     *
     * Set to 1 when a passport finishes on its front alone and to 2 after a back capture; it stays
     * 0 while the back is still pending.
     */
    private var totalCapturedDocuments = 0

    // Métricas de depuración
    private var lastFrameTime = 0L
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
    // Variable para resultado de OCR
    /**
     * Latest detector result, stored on the UI thread for every processed frame, valid or not.
     */
    private var lastStampsResult: StampsDetectionResult? = null
    private var lastInferenceTime = 0L

    private var lastFrameProcessTime = 0L

    // Detección de gama baja
    /**
     * Decides whether the manual capture button appears and whether the "move document closer"
     * hint is suppressed.
     *
     * When true, the corner frames always show their default drawables, whatever detection result
     * is passed in.
     */
    private var isLowEndDevice = false

    private var lastDetectionScore = 0f

    // Captured image URIs (original + cropped per side, plus extracted face)
    /**
     * Result URIs for each side, in both the original and the cropped form; they are null until
     * that side is captured.
     */
    private var frontOriginalUri: Uri? = null
    private var frontCropUri: Uri? = null
    private var backOriginalUri: Uri? = null
    private var backCropUri: Uri? = null

    private var frontFaceCropUri: Uri? = null

    /**
     * Detection state, changed from the analysis path and cleared by resetDetection.
     *
     * Reset to 0 when a capture is blocked, so detection has to become stable again before this
     * flow can start once more.
     *
     * Cleared by cancelCountdown, so a rejected frame forces detection to build up stability again
     * from zero.
     *
     * Reset on every handled capture, so the next side's detection starts its count from zero.
     *
     * Number of consecutive frames whose scaled corners all fell inside the preview. Reaching
     * requiredStabilityCount starts the OCR-then-capture sequence, and it is set back to 0
     * when not all four corners validate.
     */
    private var detectionStabilityCount = 0
    /**
     * This is a computed getter, so each read calls calculateRequiredStabilityCount again instead
     * of caching a value.
     */
    private val requiredStabilityCount: Int get() = calculateRequiredStabilityCount()
    /**
     * Set true with a fresh timestamp only when all four corners validate, and false when some do
     * not.
     */
    private var isDocumentCurrentlyValid = false
    private var lastValidationTime = 0L
    /**
     * Allowed age of a validation in milliseconds: 2000 on ultra-low devices, 1000 on low-end
     * devices and 500 otherwise. The ultra-low check runs first, so a device that matches both
     * checks gets 2000.
     */
    private val maxValidationAge: Long get() {
        return when {
            isUltraLowPerformanceDevice() -> 2000L
            isLowEndDevice() -> 1000L
            else -> 500L
        }
    }

    private var lastCornerValidation: CornerValidationResult? = null
    /**
     * Detector corners in the frame's own coordinates, not the display-scaled ones.
     * lastImageDimensions gives the frame size they refer to.
     */
    private var lastDetectedCorners: List<Point>? = null
    private var lastImageDimensions: Pair<Int, Int>? = null

    // ✅ OPTIMIZACIÓN: Guardar tipo detectado para captura instantánea
    /**
     * Starts as UNKNOWN. updateInstructions compares it with INE_IFE to decide whether the
     * skip-back button is shown.
     *
     * Shown in the debug line; UNKNOWN prints as "TYPE: UNKNOWN".
     *
     * Kept across frames, so a single earlier INE detection is enough to turn on side validation
     * later.
     *
     * Type after the area-based correction below; UNKNOWN until the first qualifying frame.
     */
    private var detectedStampsType = StampsType.UNKNOWN

    // Guardar bitmap analizado para clasificar frente/reverso
    /**
     * When this is null the side check is skipped with a warning and the capture still goes ahead.
     *
     * Bitmap of the latest frame that passed the throttle and skip checks, overwritten each time.
     */
    private var lastAnalyzedBitmap: Bitmap? = null

    /**
     * Shared between showControlledToast, its delayed reset and onDestroy.
     */
    private var isToastShowing = false
    private var currentToast: Toast? = null

    /**
     * Estados del proceso de escaneo de documentos
     * 
     * - SCANNING_FRONT → Frente del documento
     * - SCANNING_BACK → Reverso del documento
     * - COMPLETED → Proceso terminado
     *
     * Scan progression: front, then back, then completed; skipBackScan jumps straight from back to
     * completed.
     */
    enum class ScanState {
        /**
         * Only in this state does the flow run the OCR pause and instant capture; the other states
         * go straight to the default countdown.
         */
        SCANNING_FRONT,
        /** Escaneando el reverso del documento */
        SCANNING_BACK,
        /** Proceso completado */
        COMPLETED
    }

    companion object {
        /**
         * Log tag shared by every diagnostic message in this class.
         *
         * Log tag used by every message in the analyzer.
         */
        private const val TAG = "ScanStampsActivity"
        private const val COUNTDOWN_INTERVAL_MS = 1000L
        /**
         * Three seconds.
         */
        private const val LOW_END_MESSAGE_DURATION_MS = 3000L // 3 seconds

        private const val DETECTION_THRESHOLD = 0.35f
        private const val USE_PERSPECTIVE_CORRECTION = true

        /**
         * Only the camera permission is requested.
         *
         * The only permission allPermissionsGranted checks, so a granted CAMERA permission alone
         * makes it true.
         *
         * Holds CAMERA alone; the callback below checks grants against this array.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        /**
         * The pattern has millisecond precision, so captures made at least 1 ms apart get distinct
         * .jpg names, and Locale.US keeps the digits ASCII.
         */
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
    }

    // Solo se exige que los permisos de REQUIRED_PERMISSIONS estén concedidos
    /**
     * It is registered as a property initializer, so it exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        var permissionGranted = true
        // Only keys listed in REQUIRED_PERMISSIONS can clear the flag, so extra denied permissions
        // are ignored, and an empty result map leaves the flag true.
        permissions.entries.forEach {
            if (REQUIRED_PERMISSIONS.contains(it.key) && !it.value) {
                permissionGranted = false
            }
        }

        // A denial shows a short toast and closes the screen; otherwise the camera starts from
        // this callback.
        if (!permissionGranted) {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            startCamera()
        }
    }

    /**
     * The binding must be inflated before setupUI, and the helpers must be assigned before
     * startCamera, because both run at the end of this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs the splash screen handling for this activity.
        installSplashScreen()
        binding = ActivityScanStampsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A folder under the app-specific external files directory, named after the sdk_name
        // string. mkdirs does nothing when the folder already exists.
        outputDirectory = File(getExternalFilesDir(null), getString(R.string.sdk_name)).apply {
            mkdirs()
        }
        cameraExecutor = Executors.newSingleThreadExecutor()
        stampsDetector = StampsDetector(this)
        ineSideClassifier = INESideClassifier(this)

        // Inicializar herramientas de telemetría
        userFlowTracker = UserFlowTracker.getInstance(this)
        performanceMonitor = PerformanceMonitor.getInstance(this)

        // Iniciar tracking de pantalla
        val sessionId = StampsSDK.getSessionId() ?: "camera_${System.currentTimeMillis()}"
        // process_type comes from the init_process intent extra and defaults to 1 when the extra
        // is absent.
        userFlowTracker.updateFlowState(
            UserFlowTracker.FlowState.CAMERA_SETUP,
            "Camera activity started",
            mapOf(
                "activity" to "ScanStampsActivity",
                "camera_facing" to Constants.CAMERA_FACING.name,
                "low_end_device" to isLowEndDevice,
                "process_type" to intent.getIntExtra("init_process", 1) // Tipo de proceso
            )
        )
        performanceMonitor.startMonitoring(sessionId)

        // Loads the shutter click ahead of time so that playing it at capture time does not wait
        // on loading.
        cameraSound = MediaActionSound().apply { load(MediaActionSound.SHUTTER_CLICK) }
        // True if either the activity's own check or DevicePerformanceDetector reports a low-end
        // device.
        isLowEndDevice = isLowEndDevice() || DevicePerformanceDetector.isLowEndDevice(this)

        Log.d(TAG, "📱 Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}")
        Log.d(TAG, "⚙️ Dispositivo gama baja detectado: $isLowEndDevice")

        setupUI()
        // With the permission already granted, the camera starts at once; otherwise the launcher
        // above decides.
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            activityResultLauncher.launch(REQUIRED_PERMISSIONS)
        }
    }

    /**
     * Wires the buttons, tints the icons and fills the texts for the current state, then applies
     * the config and debug panels.
     */
    private fun setupUI() {
        binding.btnBack.setOnClickListener {
            isActivityDestroyed = true
            // Both flags are set before finish() so that detection stops without waiting for the
            // activity to be destroyed.
            stampsDetector.setDestroyed(true)
            Log.d(TAG, "Back button UI pressed - stopping analysis immediately")
            finish()
        }
        binding.btnFlash.setOnClickListener { toggleFlash() }
        binding.btnSwitchCamera.setOnClickListener { switchCamera() }

        // SRC_IN keeps each icon's alpha shape and paints it white.
        binding.btnFlash.setColorFilter(
            ContextCompat.getColor(this, android.R.color.white),
            PorterDuff.Mode.SRC_IN
        )
        binding.btnSwitchCamera.setColorFilter(
            ContextCompat.getColor(this, android.R.color.white),
            PorterDuff.Mode.SRC_IN
        )

        // Configurar botón saltar reverso
        binding.btnSkipBack.setOnClickListener { skipBackScan() }

        // Configurar botón de captura manual para dispositivos gama baja
        setupManualCaptureButton()

        updateInstructions()
        logDeviceDetection()


        setupConfigPanel()
        setupDebugMode()
    }

    /**
     * The front and back states show the same instruction, and only COMPLETED changes the text and
     * shows the completed icon. It calls updateStatusMessages, so both text areas stay in step
     * with currentScanState.
     */
    internal fun updateInstructions() {
        val instruction = when (currentScanState) {
            ScanState.SCANNING_FRONT -> {
                getString(R.string.align_identification)
            }
            ScanState.SCANNING_BACK -> {
                getString(R.string.align_identification)
            }
            ScanState.COMPLETED -> {
                getString(R.string.process_completed_final)
            }
        }

        binding.tvCenterMessage.text = instruction
        updateStatusMessages()

        binding.ivCompletedIcon.visibility = if (currentScanState == ScanState.COMPLETED) {
            Log.d(TAG, "Showing completed icon")
            View.VISIBLE
        } else {
            Log.d(TAG, "Hiding completed icon")
            View.GONE
        }

        // The skip button appears only in SCANNING_BACK. With automatic classification on and
        // detectedStampsType equal to INE_IFE it is hidden; with UNKNOWN it is visible. In manual
        // mode it is always visible in that state.
        binding.btnSkipBack.visibility = if (currentScanState == ScanState.SCANNING_BACK) {
            // Determinar si debe mostrar el botón de saltar reverso
            val shouldShowSkipButton = if (Constants.AUTO_STAMPS_CLASSIFICATION) {
                // En modo clasificación automática: ocultar si ya se detectó INE/IFE
                detectedStampsType != StampsType.INE_IFE
            } else {
                // En modo manual: siempre mostrar
                true
            }

            if (shouldShowSkipButton) {
                Log.d(TAG, "updateInstructions: Mostrando saltar reverso (modo manual o no-INE). AUTO_CLASSIFICATION=${Constants.AUTO_STAMPS_CLASSIFICATION}, tipo=${detectedStampsType}")
                View.VISIBLE
            } else {
                Log.d(TAG, "updateInstructions: Ocultando saltar reverso (clasificación automática INE activa)")
                View.GONE
            }
        } else {
            Log.d(TAG, "updateInstructions: Ocultando saltar reverso (no en estado SCANNING_BACK)")
            View.GONE
        }
    }

    private fun updateStatusMessages() {
        // The destructured Pair gives the title and the subtitle in one when expression.
        val (statusMessage, statusSubtitle) = when (currentScanState) {
            ScanState.SCANNING_FRONT -> {
                Pair(
                    getString(R.string.capture_active),
                    getString(R.string.searching_stamps_frame)
                )
            }
            ScanState.SCANNING_BACK -> {
                Pair(
                    getString(R.string.capture_active),
                    getString(R.string.searching_stamps_frame)
                )
            }
            ScanState.COMPLETED -> {
                Pair(
                    getString(R.string.process_completed),
                    getString(R.string.documents_captured_successfully, totalCapturedDocuments)
                )
            }
        }

        binding.tvStatusMessage.text = statusMessage
        binding.tvStatusSubtitle.text = statusSubtitle
    }


    /**
     * Only writes logs. The stability count is read once into a local because the getter
     * recomputes it on every read.
     */
    private fun logDeviceDetection() {
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
        // This is the method result alone, while the value logged as the manual-capture flag is
        // the field, which also includes DevicePerformanceDetector, so the two can differ.
        val isLowEnd = isLowEndDevice()
        val stabilityCount = requiredStabilityCount

        Log.i(TAG, "=== DETECCIÓN DE DISPOSITIVO ===")
        Log.i(TAG, "Dispositivo: $deviceInfo")
        Log.i(TAG, "Gama baja detectada: $isLowEnd")
        Log.i(TAG, "Botón captura manual habilitado: $isLowEndDevice")
        Log.i(TAG, "Estabilidad requerida: $stabilityCount frames consecutivos")
        Log.i(TAG, "=== CONFIGURACIÓN APLICADA ===")
    }


    /**
     * The panel text is built only when the panel is shown.
     */
    private fun setupConfigPanel() {
        binding.tvConfigPanel.visibility = if (Constants.SHOW_CONFIG_PANEL) {
            updateConfigPanelContent()
            View.VISIBLE
        } else {
            View.GONE
        }
    }


    private fun updateConfigPanelContent() {
        val configInfo = buildString {
            appendLine("⚙️ CONFIGURACIÓN:")
            appendLine("• Tolerancia: ${Constants.ALIGNMENT_TOLERANCE}")
            appendLine("• Máscara: ${Constants.MASK_SIZE}")
            appendLine("• Recorte: ${Constants.CROP_MARGIN}")
            appendLine("• Delay: ${Constants.CAPTURE_DELAY}ms")
            appendLine("• Cámara: ${Constants.CAMERA_FACING}")
            appendLine("• Clasificación: ${if (Constants.AUTO_STAMPS_CLASSIFICATION) "Automática" else "Manual"}")
        }
        // trim drops the newline that the last appendLine leaves at the end.
        binding.tvConfigPanel.text = configInfo.trim()
    }


    /**
     * The visibility is chosen from Constants.SHOW_DEBUG_MODE.
     */
    private fun setupDebugMode() {
        binding.tvDebugMetrics.visibility = if (Constants.SHOW_DEBUG_MODE) {
            // lastFpsUpdate is seeded with the current time before the first updateDebugMetrics
            // call, and only when debug mode is on.
            lastFpsUpdate = System.currentTimeMillis()
            updateDebugMetrics()
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /*
     * Runs a stamp-scanning screen that moves through the front, back and completed states, shows
     * guidance text built from detection results, and collects debug metrics. On low-end devices it
     * also offers a manual shutter button. That button writes a timestamped JPEG through CameraX
     * ImageCapture, then passes an original URI and a cropped URI, both derived from that file, to
     * handleImageCaptured. The busy flags isCapturing, isCountdownActive, isFlipAnimationActive and
     * isWaitingForOCR, shared by every path, decide whether a manual capture may start. Skipping the
     * back scan marks the state COMPLETED and calls returnResults three seconds later.
     */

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
                lowEndMessageHandler.postDelayed(lowEndMessageRunnable!!, LOW_END_MESSAGE_DURATION_MS)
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
                SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis()) + ".jpg"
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

    /*
     * Runs a CameraX scanning screen: it shows a live preview, keeps a maximum-quality still capture
     * ready, and sends 4:3 RGBA frames to a DocumentAnalyzer on cameraExecutor. Control flows from
     * startCamera, which waits for the camera provider, to bindCameraUseCases, which attaches all
     * three use cases to this activity's lifecycle. Detection fields hold the detected type, a
     * stability counter, the last corners and the last frame size. resetDetection clears these fields
     * and cancels any countdown or OCR wait unless the scan is COMPLETED. The two scaling helpers turn
     * analyzer-frame coordinates into preview-view pixels for on-screen overlays.
     */

    /**
     * Binding is asynchronous: the provider is fetched through a future, and the use cases are
     * bound only when it completes.
     */
    private fun startCamera() {
        TelemetryHelper.trace("stamps.camera.start") { span ->
            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

            // The listener runs on the main executor, so get() returns an already-completed result
            // and binding happens on the UI thread.
            cameraProviderFuture.addListener({
                cameraProvider = cameraProviderFuture.get()
                bindCameraUseCases()
            }, ContextCompat.getMainExecutor(this))
        }
    }

    private fun bindCameraUseCases() {
        // Returns without doing anything if the provider has not been obtained yet.
        val cameraProvider = cameraProvider ?: return

        // The when is exhaustive over CameraFacing, so any new enum value must be given a selector
        // here.
        val cameraSelector = when (Constants.CAMERA_FACING) {
            CameraFacing.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
            CameraFacing.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
        }

        // One ratio is shared by preview, capture and analysis so that all three request the same
        // 4:3 framing.
        val aspectRatioStrategy = AspectRatio.RATIO_4_3

        val preview = Preview.Builder()
            .setTargetAspectRatio(aspectRatioStrategy)
            .build()
            .also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }

        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setTargetAspectRatio(aspectRatioStrategy)
            .build()

        // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped, and it
        // always receives the newest one.
        imageAnalyzer = ImageAnalysis.Builder()
            .setTargetAspectRatio(aspectRatioStrategy)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also {
                it.setAnalyzer(cameraExecutor, DocumentAnalyzer())
            }

        try {
            // Releases any earlier binding first, so rebinding does not fail because use cases are
            // still attached.
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalyzer
            )
            // Runs only after bindToLifecycle has returned a camera.
            handleFlashForCameraType()
        } catch (exc: Exception) {
            // On failure the error is only logged, and camera keeps its previous value.
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    /**
     * Does nothing once the scan is COMPLETED. Otherwise it clears validity, the stability count,
     * corners and dimensions, cancels any active countdown or OCR wait, and resets guidance to an
     * empty CornerValidationResult. Passing true keeps detectedStampsType so the second side is
     * checked against the first.
     */
    private fun resetDetection(preserveDetectedType: Boolean = false) {
        // Si estamos en estado COMPLETED, no resetear nada
        if (currentScanState == ScanState.COMPLETED) {
            Log.d(TAG, "Skipping reset - already in COMPLETED state")
            return
        }
        
        isDocumentCurrentlyValid = false

        if (isCountdownActive) {
            Log.d(TAG, "No document detected during countdown - cancelling capture")
            cancelCountdown()
        }

        if (isWaitingForOCR) {
            Log.d(TAG, "No document detected during OCR analysis - cancelling OCR")
            cancelSequentialOCR()
        }

        // A zero count means stability must build up again from the next detection.
        detectionStabilityCount = 0
        lastDetectedCorners = null
        lastImageDimensions = null

        // Solo resetear detectedStampsType si no se está preservando
        if (!preserveDetectedType) {
            detectedStampsType = StampsType.UNKNOWN
        } else {
            Log.d(TAG, "Preservando tipo de documento para segunda foto: $detectedStampsType")
        }

        updateInstructionsWithDetection(false)
        updateCornerFrames(CornerValidationResult())
        updateGuidanceWithCorners(CornerValidationResult())

        // Ocultar el icono de completado cuando no hay documento
        binding.ivCompletedIcon.visibility = View.GONE

        cancelCountdown()
    }

    /**
     * Maps a box from analyzer-image pixels to preview pixels, rotating it only when both the
     * image and the preview are portrait.
     */
    private fun scaleCoordinates(bounds: RectF, imageWidth: Int, imageHeight: Int): RectF {
        val previewWidth = binding.previewView.width.toFloat()
        val previewHeight = binding.previewView.height.toFloat()

        Log.d(TAG, "Original bounds: $bounds")
        Log.d(TAG, "Image size: ${imageWidth}x${imageHeight}")
        Log.d(TAG, "Preview size: ${previewWidth}x${previewHeight}")

        // Use rotated coordinates when both image and preview are in portrait
        val useRotatedCoordinates = imageHeight > imageWidth && previewHeight > previewWidth

        // Example: image 480x640, preview 1080x1440, bounds (10,20,110,220). The rotated box is
        // (20,370,220,470); the scales are 1080/640=1.6875 and 1440/480=3, giving
        // (33.75,1110,371.25,1410).
        val finalBounds = if (useRotatedCoordinates) {
            // Rotar 90° en sentido horario: (x,y) -> (y, imageWidth-x)
            val rotatedLeft = bounds.top
            val rotatedTop = imageWidth - bounds.right
            val rotatedRight = bounds.bottom
            val rotatedBottom = imageWidth - bounds.left

            // After rotation the box's x axis runs along the image height, so the divisors swap.
            val scaleX = previewWidth / imageHeight
            val scaleY = previewHeight / imageWidth

            RectF(
                rotatedLeft * scaleX,
                rotatedTop * scaleY,
                rotatedRight * scaleX,
                rotatedBottom * scaleY
            )
        } else {
            // No rotation needed, simple scaling
            val scaleX = previewWidth / imageWidth
            // Each axis is scaled on its own, so the box stretches if the image and preview aspect
            // ratios differ.
            val scaleY = previewHeight / imageHeight

            RectF(
                bounds.left * scaleX,
                bounds.top * scaleY,
                bounds.right * scaleX,
                bounds.bottom * scaleY
            )
        }

        Log.d(TAG, "Final scaled bounds: $finalBounds")
        return finalBounds
    }

    /**
     * Maps corner points to preview pixels and rotates them when the image is landscape and the
     * preview is portrait. The results are truncated to Int.
     */
    private fun scaleCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int): List<Point> {
        val previewWidth = binding.previewView.width.toFloat()
        val previewHeight = binding.previewView.height.toFloat()

        Log.d(TAG, "Original corners: $corners")
        Log.d(TAG, "Image size: ${imageWidth}x${imageHeight}")
        Log.d(TAG, "Preview size: ${previewWidth}x${previewHeight}")

        // Check if we need 90-degree rotation (image in landscape, preview in portrait)
        val needsRotation = imageWidth > imageHeight && previewHeight > previewWidth
        Log.d(TAG, "Needs rotation: $needsRotation")

        // Account for centering offsets (letterboxing/pillarboxing)
        val scaledCorners = if (needsRotation) {
            // Example: image 640x480, preview 1080x1920. scaleX=2.25 and scaleY=3, so corner
            // (100,200) becomes (1080-450, 300) = (630,300).
            val scaleX = previewWidth / imageHeight
            val scaleY = previewHeight / imageWidth

            // Calculate the actual scaled image dimensions and centering offsets
            val scaledImageWidth = imageHeight * scaleX
            val scaledImageHeight = imageWidth * scaleY

            // Because each scale is preview size divided by the matching image side, the scaled
            // image fills the preview exactly and both offsets come out 0.
            val offsetX = (previewWidth - scaledImageWidth) / 2
            val offsetY = (previewHeight - scaledImageHeight) / 2

            Log.d(TAG, "Scaled image dimensions: ${scaledImageWidth}x${scaledImageHeight}")
            Log.d(TAG, "Centering offsets: offsetX=$offsetX, offsetY=$offsetY")

            corners.map { corner ->
                Point(
                    (previewWidth - corner.y * scaleX - offsetX).toInt(),
                    (corner.x * scaleY + offsetY).toInt()
                )
            }
        } else {
            // Here x and y scale separately. For a 640x480 image in a 1280x960 preview, both
            // scales are 2 and (100,200) becomes (200,400).
            val scaleX = previewWidth / imageWidth
            val scaleY = previewHeight / imageHeight

            // Calculate the actual scaled image dimensions and centering offsets
            val scaledImageWidth = imageWidth * scaleX
            val scaledImageHeight = imageHeight * scaleY

            val offsetX = (previewWidth - scaledImageWidth) / 2
            val offsetY = (previewHeight - scaledImageHeight) / 2

            Log.d(TAG, "Scaled image dimensions: ${scaledImageWidth}x${scaledImageHeight}")
            Log.d(TAG, "Centering offsets: offsetX=$offsetX, offsetY=$offsetY")

            corners.map { corner ->
                Point(
                    (corner.x * scaleX + offsetX).toInt(),
                    (corner.y * scaleY + offsetY).toInt()
                )
            }
        }

        Log.d(TAG, "Final scaled corners: $scaledCorners")
        return scaledCorners
    }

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
        val isINE_byONNX = preValidationResult?.stampsType == StampsType.INE_IFE
        // The safe call gives null when no text result exists, and null never equals INE_IFE, so
        // that case counts as not INE by OCR.
        val isINE_byOCR = preValidationResult?.textClassificationResult?.documentType == StampsType.INE_IFE

        // Si ya se capturó el FRONT y ahora estamos esperando BACK, permitir validación
        val isINE_byFirstCapture = (currentScanState == ScanState.SCANNING_BACK && firstCaptureDocumentType == StampsType.INE_IFE)

        // Any one of the three sources is enough to treat the document as an INE.
        val isINE = isINE_byONNX || isINE_byOCR || isINE_byFirstCapture
        // The front is always validated. Example: a passport on the back pass, with no INE signal
        // and a non-INE first capture, gives false here and skips the side check.
        val shouldValidate = isINE || (currentScanState == ScanState.SCANNING_FRONT)

        Log.d(TAG, "  Tipo documento ONNX: ${preValidationResult?.stampsType}")
        Log.d(TAG, "  Tipo documento OCR: ${preValidationResult?.textClassificationResult?.documentType}")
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
        val ocrResult = lastStampsResult?.textClassificationResult
        // A text result comes only from an assigned detection result, so the assertion below
        // cannot fail.
        if (ocrResult != null) {
            val detectedType = lastStampsResult!!.stampsType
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
            if (!isActivityDestroyed && currentScanState == ScanState.SCANNING_FRONT) {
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
                    countdownHandler.postDelayed(this, COUNTDOWN_INTERVAL_MS)
                } else {
                    Log.d(TAG, "✅ Countdown finished, capturing photo")
                    finishCountdown()
                    captureDocument()
                }
            }
        }

        // The first tick comes one second after the start, so the capture falls currentCountdown
        // seconds after this call.
        countdownHandler.postDelayed(countdownRunnable!!, COUNTDOWN_INTERVAL_MS)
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
            val isINE_byONNX = lastStampsResult?.stampsType == StampsType.INE_IFE
            // The safe call makes a missing text classification compare as false rather than
            // throw.
            val isINE_byOCR = lastStampsResult?.textClassificationResult?.documentType == StampsType.INE_IFE

            val isINE = isINE_byONNX || isINE_byOCR || detectedStampsType == StampsType.INE_IFE

            Log.d(TAG, "  lastStampsResult tipo ONNX: ${lastStampsResult?.stampsType}")
            Log.d(TAG, "  lastStampsResult tipo OCR: ${lastStampsResult?.textClassificationResult?.documentType}")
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
                CaptureDocumentCallback(this, photoFile)
            )
        }
    }

    /*
     * Runs a camera scan of an identity document in up to two captures (front, then optionally back)
     * and decides after the front capture how the flow continues. handleImageCaptured is the entry
     * point for every finished capture: it stores the image URIs for the current side and moves
     * currentScanState forward. It then schedules delayed UI steps on the main looper that reset
     * detection for the next side, or calls returnResults once scanning is complete. The front capture
     * also starts extractFaceFromFrontImage, which runs on an IO coroutine and writes frontFaceCropUri
     * whenever it finishes, independent of those delays.
     */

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
                    val preliminaryType = lastStampsResult?.textClassificationResult?.documentType ?: detectedStampsType
                    firstCaptureDocumentType = preliminaryType
                    Log.d("ScanStampsActivity", "💾 Guardado tipo de primera captura para validación: $firstCaptureDocumentType (OCR: ${lastStampsResult?.textClassificationResult?.documentType}, ONNX: $detectedStampsType)")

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
                    val timeStamp = SimpleDateFormat(FILENAME_FORMAT, Locale.US)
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

    /*
     * Collects the captured document images (front and back, originals and crops, plus a face crop)
     * and returns them to the calling activity. The images are size-checked through ImageCompressor
     * and sent back as Intent extras with RESULT_OK. It also drives the four on-screen corner frames,
     * a brief white flash overlay, and geometry helpers for margins and corner ordering. The
     * isLowEndDevice and isFlipAnimationActive flags are shared state that decides whether corner
     * frames react to detection. The URI fields must be filled before returnResults runs, because it
     * reads them once and then finishes the activity.
     */

    /**
     * Everything runs inside the TelemetryHelper trace block, so the span covers compression, the
     * optional toast, setting the result and finish(). A field that is still null is passed
     * through to ImageCompressor as null and then written to the extras as it comes back.
     */
    private fun returnResults() {
        TelemetryHelper.trace("stamps.camera.processing.end") { span ->
        Log.d("ScanStampsActivity", "=== RETURNING RESULTS ===")
        Log.d("ScanStampsActivity", "Front Original URI: $frontOriginalUri")
        Log.d("ScanStampsActivity", "Front Crop URI: $frontCropUri")
        Log.d("ScanStampsActivity", "Back Original URI: $backOriginalUri")
        Log.d("ScanStampsActivity", "Back Crop URI: $backCropUri")
        Log.d("ScanStampsActivity", "🎭 Front Face Crop URI: $frontFaceCropUri")
        
        // A missing face crop only logs a warning. The other images are still returned.
        if (frontFaceCropUri == null) {
            Log.w("ScanStampsActivity", "⚠️ ADVERTENCIA: frontFaceCropUri es NULL - la extracción del rostro puede no haber terminado o falló")
        } else {
            Log.d("ScanStampsActivity", "✅ Rostro extraído disponible para devolver")
        }

        // Validar y comprimir tamaños de imágenes (pares y cara)
        Log.d("ScanStampsActivity", "=== VALIDANDO TAMAÑOS DE IMÁGENES ===")
        // Originals and crops are validated as two separate front/back pairs. The destructured
        // results, not the fields, are what go into the extras.
        val (compressedFrontOriginal, compressedBackOriginal) = ImageCompressor.validateAndCompressPairIfNeeded(
            context = this,
            uri1 = frontOriginalUri,
            uri2 = backOriginalUri,
            label = "Originales"
        )
        val (compressedFrontCrop, compressedBackCrop) = ImageCompressor.validateAndCompressPairIfNeeded(
            context = this,
            uri1 = frontCropUri,
            uri2 = backCropUri,
            label = "Crops"
        )
        val compressedFaceCrop = ImageCompressor.validateAndCompressSingleIfNeeded(
            context = this,
            uri = frontFaceCropUri,
            label = "Rostro"
        )
        Log.d("ScanStampsActivity", "=== VALIDACIÓN COMPLETADA ===")

        // Mostrar Toast con el peso de las imágenes (opcional)
        if (Constants.SHOW_IMAGE_SIZE) {
            // Sizes are measured on the crops returned by the compressor, so the toast reflects
            // what the caller receives.
            showImageSizeToast(compressedFrontCrop, compressedBackCrop)
        }

        Log.d("ScanStampsActivity", "✅ Captura completada - Retornando URIs al integrador")
        Toast.makeText(this, "Imágenes obtenidas exitosamente", Toast.LENGTH_SHORT).show()

        // These extra keys are what the caller reads. Renaming one breaks the integration.
        val resultIntent = Intent().apply {
            putExtra("uri_front_original", compressedFrontOriginal)
            putExtra("uri_front_crop", compressedFrontCrop)
            putExtra("uri_back_original", compressedBackOriginal)
            putExtra("uri_back_crop", compressedBackCrop)
            putExtra("uri_front_face_crop", compressedFaceCrop) // Rostro recortado
        }
        // setResult must come before finish() so the result reaches the caller.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        }
    }

    /**
     * The low-end check runs first and resets all four frames to the plain drawables even if the
     * validation reports detections. The flip check returns without touching the views, so they
     * keep whatever they last showed.
     */
    private fun updateCornerFrames(cornerValidation: CornerValidationResult) {
        // En gama baja mantener esquinas grises (captura manual, sin detección)
        if (isLowEndDevice) {
            Log.d("ScanStampsActivity", "Dispositivo gama baja: manteniendo esquinas grises (captura manual)")
            binding.ivCornerTopLeft.setImageResource(R.drawable.corner_top_left)
            binding.ivCornerTopRight.setImageResource(R.drawable.corner_top_right)
            binding.ivCornerBottomLeft.setImageResource(R.drawable.corner_bottom_left)
            binding.ivCornerBottomRight.setImageResource(R.drawable.corner_bottom_right)
            return
        }
        // Si hay una animación de flip activa, mantener las esquinas grises (no actualizar)
        if (isFlipAnimationActive) {
            Log.d("ScanStampsActivity", "🔴 Flip animation active - keeping corners GRAY (not updating)")
            return
        }

        // Each corner is chosen independently. For example, topLeft = true with the rest false
        // highlights only the top-left frame.
        val cornerTopLeft = if (cornerValidation.topLeft)
            R.drawable.corner_top_left_detected else R.drawable.corner_top_left
        val cornerTopRight = if (cornerValidation.topRight)
            R.drawable.corner_top_right_detected else R.drawable.corner_top_right
        val cornerBottomLeft = if (cornerValidation.bottomLeft)
            R.drawable.corner_bottom_left_detected else R.drawable.corner_bottom_left
        val cornerBottomRight = if (cornerValidation.bottomRight)
            R.drawable.corner_bottom_right_detected else R.drawable.corner_bottom_right

        binding.ivCornerTopLeft.setImageResource(cornerTopLeft)
        binding.ivCornerTopRight.setImageResource(cornerTopRight)
        binding.ivCornerBottomLeft.setImageResource(cornerBottomLeft)
        binding.ivCornerBottomRight.setImageResource(cornerBottomRight)

        Log.d("ScanStampsActivity", "Corner frames updated: TL=${cornerValidation.topLeft}, TR=${cornerValidation.topRight}, BL=${cornerValidation.bottomLeft}, BR=${cornerValidation.bottomRight}")
    }

    /**
     * Spreads one boolean to all four corners. On low-end devices it is forced to false before
     * delegating to the per-corner overload.
     */
    private fun updateCornerFrames(isDetected: Boolean) {
        // En gama baja mantener esquinas grises; en gama alta comportamiento normal
        val useDetection = if (isLowEndDevice) false else isDetected
        val defaultValidation = CornerValidationResult(
            topLeft = useDetection,
            topRight = useDetection,
            bottomLeft = useDetection,
            bottomRight = useDetection
        )
        updateCornerFrames(defaultValidation)
    }

    /**
     * Calcula y muestra el peso total de las imágenes recortadas en un Toast
     */
    private fun showImageSizeToast(frontCropUri: Uri?, backCropUri: Uri?) {
        // Any exception from the size lookups is logged and swallowed, so a failed measurement
        // never stops returnResults from finishing.
        try {
            var totalSizeMB = 0.0
            var imageCount = 0

            // Calcular peso de imagen frontal
            frontCropUri?.let { uri ->
                val sizeMB = Utils.getImageSizeInMB(contentResolver, uri)
                totalSizeMB += sizeMB
                imageCount++
                Log.d("ScanStampsActivity", "Peso imagen frontal recortada: $sizeMB MB")
            }

            // Calcular peso de imagen trasera
            backCropUri?.let { uri ->
                val sizeMB = Utils.getImageSizeInMB(contentResolver, uri)
                totalSizeMB += sizeMB
                imageCount++
                Log.d("ScanStampsActivity", "Peso imagen trasera recortada: $sizeMB MB")
            }

            // Mostrar Toast si hay al menos una imagen
            if (imageCount > 0) {
                // Example: a front of 1.2 MB and a back of 0.8 MB gives a count of 2 and the
                // plural message with the unrounded Double total. If one URI is null, the count is
                // 1 and the singular wording is used.
                val message = if (imageCount == 1) {
                    "El peso de la imagen es $totalSizeMB MB"
                } else {
                    "El peso de las imágenes es $totalSizeMB MB"
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                Log.d("ScanStampsActivity", "Toast mostrado: $message")
            }

        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "Error al mostrar peso de imágenes: ${e.message}", e)
        }
    }

    /**
     * Alpha is reset to 0 before each run, so repeated captures always fade in from transparent.
     * The overlay goes to 0.8 over 150 ms, back to 0 over 150 ms, then becomes GONE (300 ms in
     * total).
     */
    private fun showFlashAnimation() {
        binding.flashOverlay.visibility = View.VISIBLE
        binding.flashOverlay.alpha = 0f

        binding.flashOverlay.animate()
            .alpha(0.8f)
            .setDuration(150)
            .withEndAction {
                binding.flashOverlay.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction {
                        binding.flashOverlay.visibility = View.GONE
                    }
            }
    }

    /**
     * Calcula el margen adaptativo según el tipo de documento y sus proporciones
     */
    private fun calculateAdaptiveMargin(aspectRatio: Float, stampsType: StampsType): Float {
        // Returns the margin as a fraction, chosen by checking the thresholds in order with strict
        // comparisons. For example, an INE_IFE ratio of 1.58 fails > 1.8 and passes > 1.4, giving
        // 0.12, while exactly 1.4 falls through to 0.15.
        return when (stampsType) {
            StampsType.INE_IFE -> {
                when {
                    aspectRatio > 1.8f -> 0.08f // Documentos muy anchos
                    aspectRatio > 1.4f -> 0.12f // INE/IFE típico (ratio ~1.58)
                    aspectRatio > 1.0f -> 0.15f // Documentos cuadrados
                    else -> 0.18f // Documentos verticales
                }
            }
            // Passport thresholds rise from the narrowest case, so a ratio of 0.7 fails < 0.6,
            // passes < 0.8, and gets 0.14.
            StampsType.PASSPORT -> {
                when {
                    aspectRatio < 0.6f -> 0.10f
                    aspectRatio < 0.8f -> 0.14f
                    aspectRatio < 1.0f -> 0.16f // Documentos más cuadrados
                    else -> 0.20f // Documentos horizontales
                }
            }
            // For UNKNOWN, the margin peaks at 0.16 for ratios between 0.7 and 1.0 and shrinks
            // toward both very wide and very tall shapes.
            StampsType.UNKNOWN -> {
                // Para tipo desconocido, márgenes según la proporción
                when {
                    aspectRatio > 2.0f -> 0.10f
                    aspectRatio > 1.5f -> 0.12f
                    aspectRatio > 1.0f -> 0.15f
                    aspectRatio > 0.7f -> 0.16f
                    aspectRatio > 0.5f -> 0.14f
                    else -> 0.12f
                }
            }
        }
    }

    /**
     * Ordena las esquinas para asegurar orden consistente: topLeft, topRight, bottomRight, bottomLeft
     */
    private fun sortCorners(corners: List<Point>): List<Point> {
        // Corners are classified by their offset from the centroid: smallest x+y is top-left,
        // largest is bottom-right, largest x−y is top-right, smallest is bottom-left. For example,
        // (0,0), (10,0), (10,5), (0,5) have centre (5, 2.5) and sort as TL (0,0), TR (10,0), BR
        // (10,5), BL (0,5). An empty list makes the non-null assertions throw.
        val centerX = corners.map { it.x }.average()
        val centerY = corners.map { it.y }.average()

        val topLeft = corners.minByOrNull { (it.x - centerX) + (it.y - centerY) }!!
        val topRight = corners.maxByOrNull { (it.x - centerX) - (it.y - centerY) }!!
        val bottomRight = corners.maxByOrNull { (it.x - centerX) + (it.y - centerY) }!!
        val bottomLeft = corners.minByOrNull { (it.x - centerX) - (it.y - centerY) }!!

        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    /**
     * Converts to Double before squaring so large pixel differences cannot overflow Int. For
     * example, (0,0) to (3,4) gives 5.0.
     */
    private fun distance(p1: Point, p2: Point): Double {
        val dx = (p1.x - p2.x).toDouble()
        val dy = (p1.y - p2.y).toDouble()
        return sqrt((dx * dx) + (dy * dy))
    }

    /*
     * Checks detected document corners, given as image-pixel Points, before a stamp is accepted, and
     * drives the flash and camera switching of the scanning screen. One check judges the bounding box
     * by size, centering and aspect ratio per StampsType, and the corner angles by rectangularity; it
     * returns a confidence score. Two more checks compare each corner with guideline quadrants and
     * each bounding-box edge with the guideline edges, both derived from getGuidelinePercentages.
     * Accepted corners can be warped into an upright rectangle. The flash and camera controls share
     * the camera reference, the isFlashOn flag and the process-wide Constants.CAMERA_FACING value.
     */

    /**
     * Applies perspective correction to straighten the document.
     * This transforms the detected trapezoid/quadrilateral into a perfect rectangle.
     */
    private fun perspectiveCorrection(bitmap: Bitmap, corners: List<Point>): Bitmap {
        // The whole body runs inside try, so any failure returns the input bitmap unchanged. This
        // covers fewer than four corners, which throws on the index access, and a zero width or
        // height, which Bitmap.createBitmap rejects.
        try {
            Log.d("ScanStampsActivity", "=== PERSPECTIVE CORRECTION ===")
            Log.d("ScanStampsActivity", "Original corners: $corners")

            // Sort corners to standard order: [topLeft, topRight, bottomRight, bottomLeft]
            val sortedCorners = sortCorners(corners)
            Log.d("ScanStampsActivity", "Sorted corners: $sortedCorners")

            // Calculate the dimensions of the corrected document
            val topWidth = distance(sortedCorners[0], sortedCorners[1])
            // The bottom width runs from bottom-left (index 3) to bottom-right (index 2), which
            // follows the sorted order top-left, top-right, bottom-right, bottom-left.
            val bottomWidth = distance(sortedCorners[3], sortedCorners[2])
            val leftHeight = distance(sortedCorners[0], sortedCorners[3])
            val rightHeight = distance(sortedCorners[1], sortedCorners[2])

            // Use the maximum dimensions to ensure we don't lose information
            val finalWidth = kotlin.math.max(topWidth, bottomWidth).toInt()
            // Taking the longer opposite side keeps the output from shrinking either axis; top 400
            // px and bottom 380 px give a width of 400, and Double.toInt truncates any fraction.
            val finalHeight = kotlin.math.max(leftHeight, rightHeight).toInt()

            Log.d("ScanStampsActivity", "Final document size: ${finalWidth}x${finalHeight}")

            // Define source points (detected corners)
            val srcPoints = floatArrayOf(
                sortedCorners[0].x.toFloat(), sortedCorners[0].y.toFloat(), // top-left
                sortedCorners[1].x.toFloat(), sortedCorners[1].y.toFloat(), // top-right
                sortedCorners[2].x.toFloat(), sortedCorners[2].y.toFloat(), // bottom-right
                sortedCorners[3].x.toFloat(), sortedCorners[3].y.toFloat()  // bottom-left
            )

            // Define destination points (perfect rectangle)
            val dstPoints = floatArrayOf(
                0f, 0f,                           // top-left
                finalWidth.toFloat(), 0f,         // top-right
                finalWidth.toFloat(), finalHeight.toFloat(), // bottom-right
                0f, finalHeight.toFloat()         // bottom-left
            )

            // Calculate perspective transformation matrix
            val matrix = Matrix()
            // With four point pairs setPolyToPoly builds a full perspective transform, which maps
            // each detected corner onto the matching corner of the output rectangle; the source
            // and destination arrays must list corners in the same order.
            val success = matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4)

            if (!success) {
                Log.w("ScanStampsActivity", "Failed to create perspective transformation matrix")
                // The caller cannot tell this fallback from a corrected image except by its size.
                return bitmap // Return original if transformation fails
            }

            // Apply the transformation
            val correctedBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(correctedBitmap)
            // Drawing the whole source through the matrix leaves only the quadrilateral inside the
            // new bitmap; everything outside it falls off the canvas and is clipped.
            canvas.drawBitmap(bitmap, matrix, null)

            Log.d("ScanStampsActivity", "Perspective correction completed")
            Log.d("ScanStampsActivity", "=== END PERSPECTIVE CORRECTION ===")

            return correctedBitmap

        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "Error in perspective correction: ${e.message}", e)
            return bitmap // Return original if correction fails
        }
    }

    /**
     * Validation of document geometry to determine if it can be cropped correctly.
     * Validates: size, position, aspect ratio and rectangularity.
     */
    private fun validateDocumentGeometry(
        corners: List<Point>, 
        imageWidth: Int, 
        imageHeight: Int,
        stampsType: StampsType
    ): GeometryValidationResult {
        // Errors end up in the catch below as an invalid result. An empty corner list is one
        // example, because minOf throws on it. The checks run in order and the first failing one
        // returns its message.
        try {
            // 1. COMPUTE DOCUMENT BOUNDING BOX
            val docMinX = corners.minOf { it.x }
            val docMinY = corners.minOf { it.y }
            val docMaxX = corners.maxOf { it.x }
            val docMaxY = corners.maxOf { it.y }
            
            val docWidth = docMaxX - docMinX
            val docHeight = docMaxY - docMinY
            // Integer division, so centres are rounded down to whole pixels.
            val docCenterX = (docMinX + docMaxX) / 2
            val docCenterY = (docMinY + docMaxY) / 2
            
            val imageCenterX = imageWidth / 2
            val imageCenterY = imageHeight / 2
            
            // 2. BASIC CONDITION VALIDATION
            val MIN_DOC_SIZE = 100  // Minimum size in pixels
            val MAX_SIZE_RATIO_X = 0.95f  // Maximum 95% of frame width
            val MAX_SIZE_RATIO_Y = 0.95f  // Maximum 95% of frame height
            
            // Check if document is too small
            if (docWidth < MIN_DOC_SIZE || docHeight < MIN_DOC_SIZE) {
                // Both sides must reach 100 px; a 90x300 box fails on its width alone.
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Document too small: ${docWidth}x${docHeight}"
                )
            }
            
            // Check if document is too large (would be cropped)
            if (docWidth > imageWidth * MAX_SIZE_RATIO_X || docHeight > imageHeight * MAX_SIZE_RATIO_Y) {
                // In a 1000x800 image the box may be at most 950 px wide and 760 px tall.
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Document too large: ${docWidth}x${docHeight}"
                )
            }
            
            // 3. POSITION AND ALIGNMENT VALIDATION
            val CENTER_TOLERANCE = 0.4f  // 40% of the smaller image side
            // For a 1080x1920 frame the limit is 1080 × 0.4 = 432 px, and it applies separately to
            // the horizontal and vertical offsets of the box centre.
            val maxDistance = kotlin.math.min(imageWidth, imageHeight) * CENTER_TOLERANCE
            
            val centerDeviationX = kotlin.math.abs(docCenterX - imageCenterX)
            val centerDeviationY = kotlin.math.abs(docCenterY - imageCenterY)
            
            // Check if document is centered within tolerance
            if (centerDeviationX > maxDistance || centerDeviationY > maxDistance) {
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Document not centered: distance ($centerDeviationX, $centerDeviationY)"
                )
            }
            
            // 4. ASPECT RATIO VALIDATION (according to document type)
            val aspectRatio = docWidth.toFloat() / docHeight.toFloat()
            // Each type accepts an open range of width/height ratios. A 500x320 box gives 1.5625,
            // which passes for INE_IFE and UNKNOWN but fails for PASSPORT, whose range stops below
            // 1.2.
            val isValidAspectRatio = when (stampsType) {
                StampsType.INE_IFE -> {
                    aspectRatio > 1.0f && aspectRatio < 2.5f
                }
                StampsType.PASSPORT -> {
                    aspectRatio > 0.6f && aspectRatio < 1.2f
                }
                StampsType.UNKNOWN -> {
                    aspectRatio > 0.5f && aspectRatio < 3.0f
                }
            }
            
            if (!isValidAspectRatio) {
                return GeometryValidationResult(
                    isValid = false,
                    errorMessage = "Invalid aspect ratio for ${stampsType}: $aspectRatio"
                )
            }
            
            // 5. RECTANGULARITY VALIDATION (basic check)
            if (corners.size >= 4) {
                // Uses the sorted corner order, so each angle is measured at the middle corner
                // between its two neighbours around the quadrilateral.
                val sortedCorners = sortCorners(corners)
                val angles = listOf(
                    calculateAngle(sortedCorners[0], sortedCorners[1], sortedCorners[2]),
                    calculateAngle(sortedCorners[1], sortedCorners[2], sortedCorners[3]),
                    calculateAngle(sortedCorners[2], sortedCorners[3], sortedCorners[0]),
                    calculateAngle(sortedCorners[3], sortedCorners[0], sortedCorners[1])
                )
                
                // Only the mean of the four angles is tested; an average of 125° is 35° off 90 and
                // is rejected.
                val avgAngle = angles.sum() / 4
                val ANGLE_TOLERANCE = 30.0  // Degrees tolerance
                
                if (kotlin.math.abs(avgAngle - 90.0) > ANGLE_TOLERANCE) {
                    return GeometryValidationResult(
                        isValid = false,
                        errorMessage = "Document not rectangular: average angle ${avgAngle}°"
                    )
                }
            }
            
            // 6. CALCULATE CONFIDENCE SCORE
            val sizeScore = kotlin.math.min(docWidth / (imageWidth * 0.6f), 1.0f)  // Better score for reasonable size
            // Subtracts the combined offset as a share of width plus height; offsets of 50 and 30
            // in a 1000x1000 image give 1 − 80/2000 = 0.96.
            val centerScore = 1f - ((centerDeviationX + centerDeviationY).toFloat() / (imageWidth + imageHeight).toFloat())
            val aspectScore = when (stampsType) {
                StampsType.INE_IFE -> if (aspectRatio in 1.4f..1.8f) 1.0f else 0.7f
                StampsType.PASSPORT -> if (aspectRatio in 0.7f..0.9f) 1.0f else 0.7f
                else -> 0.8f
            }
            
            // Plain mean of the three scores; 0.8, 0.96 and 1.0 give 0.92. The result is only
            // computed for valid geometry.
            val confidence = (sizeScore + centerScore + aspectScore) / 3.0f
            
            return GeometryValidationResult(
                isValid = true,
                errorMessage = "Valid geometry",
                confidence = confidence
            )
            
        } catch (e: Exception) {
            return GeometryValidationResult(
                isValid = false,
                errorMessage = "Validation error: ${e.message}"
            )
        }
    }
    
    /**
     * Calculate angle between three points (for rectangularity check).
     */
    private fun calculateAngle(p1: Point, p2: Point, p3: Point): Double {
        // The angle is measured at p2, between the vectors p2→p1 and p2→p3; the coordinates stay
        // Int until the square roots.
        val v1x = p1.x - p2.x
        val v1y = p1.y - p2.y
        val v2x = p3.x - p2.x
        val v2y = p3.y - p2.y
        
        val dot = v1x * v2x + v1y * v2y
        // The product of the two vector lengths, the denominator of the cosine.
        val lengthProduct = sqrt((v1x * v1x + v1y * v1y).toDouble()) * sqrt((v2x * v2x + v2y * v2y).toDouble())
        
        // A zero-length vector (p2 equal to a neighbour) has no angle and counts as a right angle.
        if (lengthProduct == 0.0) return 90.0  // Avoid division by zero
        
        // Rounding can push the ratio just past ±1, where acos would return NaN. For p1 (0,10), p2
        // (0,0) and p3 (10,0), dot is 0 and the result is 90°.
        val angle = kotlin.math.acos((dot / lengthProduct).coerceIn(-1.0, 1.0))
        return Math.toDegrees(angle)
    }

    /**
     * Check each corner individually against its corresponding guideline quadrant.
     * This is more precise than just checking the bounding box.
     */
    private fun validateIndividualCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int): CornerValidationResult {
        // Fewer than four corners gives the default CornerValidationResult and logs nothing.
        if (corners.size < 4) {
            return CornerValidationResult()
        }

        // The guideline values are multiplied by the image size, so they act as fractions of it.
        val percentages = getGuidelinePercentages()
        
        // Calculate pixel boundaries based on guidelines
        val leftBoundary = imageWidth * percentages.left
        val rightBoundary = imageWidth * percentages.right
        val topBoundary = imageHeight * percentages.top
        val bottomBoundary = imageHeight * percentages.bottom
        
        // Calculate center point for quadrant division
        val centerX = imageWidth * 0.5f
        // Splits the quadrants at mid-width and halfway between the top and bottom guidelines.
        // With a height of 1000, top 0.3 and bottom 0.7, the split is at y = 500 and the top bound
        // at 300.
        val centerY = imageHeight * ((percentages.top + percentages.bottom) / 2)
        
        Log.d("ScanStampsActivity", "=== INDIVIDUAL CORNER VALIDATION ===")
        Log.d("ScanStampsActivity", "Image size: ${imageWidth}x${imageHeight}")
        Log.d("ScanStampsActivity", "Guidelines boundaries: left=$leftBoundary, right=$rightBoundary, top=$topBoundary, bottom=$bottomBoundary")
        Log.d("ScanStampsActivity", "Center point: $centerX, $centerY")
        
        // Sort corners to get proper organization
        val sortedCorners = sortCorners(corners)
        
        // Check top-left corner (should be in top-left quadrant)
        val topLeftValid = sortedCorners[0].let { corner ->
            val valid = corner.x >= leftBoundary && corner.x <= centerX && 
                       corner.y >= topBoundary && corner.y <= centerY
            // Bounds are inclusive, so a corner lying exactly on a centre line satisfies both
            // quadrants that meet there.
            Log.d("ScanStampsActivity", "Top-left corner $corner: valid=$valid")
            valid
        }
        
        // Check top-right corner (should be in top-right quadrant)
        val topRightValid = sortedCorners[1].let { corner ->
            val valid = corner.x >= centerX && corner.x <= rightBoundary && 
                       corner.y >= topBoundary && corner.y <= centerY
            Log.d("ScanStampsActivity", "Top-right corner $corner: valid=$valid")
            valid
        }
        
        // Check bottom-right corner (should be in bottom-right quadrant)
        val bottomRightValid = sortedCorners[2].let { corner ->
            val valid = corner.x >= centerX && corner.x <= rightBoundary && 
                       corner.y >= centerY && corner.y <= bottomBoundary
            Log.d("ScanStampsActivity", "Bottom-right corner $corner: valid=$valid")
            valid
        }
        
        // Check bottom-left corner (should be in bottom-left quadrant)
        val bottomLeftValid = sortedCorners[3].let { corner ->
            val valid = corner.x >= leftBoundary && corner.x <= centerX && 
                       corner.y >= centerY && corner.y <= bottomBoundary
            Log.d("ScanStampsActivity", "Bottom-left corner $corner: valid=$valid")
            valid
        }
        
        // Arguments are passed as top-left, top-right, bottom-left, bottom-right, so the bottom
        // pair appears in the opposite order to sortedCorners indices 2 and 3.
        val result = CornerValidationResult(topLeftValid, topRightValid, bottomLeftValid, bottomRightValid)
        Log.d("ScanStampsActivity", "Corner validation result: $result")
        Log.d("ScanStampsActivity", "Valid corners: ${result.validCornerCount}/4")
        Log.d("ScanStampsActivity", "All corners valid: ${result.allCornersValid}")
        Log.d("ScanStampsActivity", "=== END INDIVIDUAL CORNER VALIDATION ===")
        
        return result
    }

    /**
     * Check if the document is properly aligned with the guidelines.
     * This validates that the document bounding box edges lie near the guideline edges.
     */
    private fun isDocumentInGuidelines(corners: List<Point>, imageWidth: Int, imageHeight: Int): Boolean {
        // Unlike the other checks this has no try and no size guard, so an empty corner list
        // throws from minOf to the caller.
        val percentages = getGuidelinePercentages()
        
        // Calculate pixel positions based on percentages
        val leftPixel = imageWidth * percentages.left
        val rightPixel = imageWidth * percentages.right
        val topPixel = imageHeight * percentages.top
        val bottomPixel = imageHeight * percentages.bottom
        
        Log.d("ScanStampsActivity", "=== GUIDELINES VALIDATION ===")
        Log.d("ScanStampsActivity", "Image size: ${imageWidth}x${imageHeight}")
        Log.d("ScanStampsActivity", "Guidelines boundaries: left=$leftPixel, right=$rightPixel, top=$topPixel, bottom=$bottomPixel")
        Log.d("ScanStampsActivity", "Document corners: $corners")
        
        // Get the bounding box of the document corners
        val minX = corners.minOf { it.x }
        val maxX = corners.maxOf { it.x }
        val minY = corners.minOf { it.y }
        val maxY = corners.maxOf { it.y }
        
        // Define tolerance for alignment (how far each document edge may be from the guideline edge)
        val toleranceInner = 300f // pixels inside the guidelines that are acceptable
        // Edges may sit up to 300 px inside a guideline but only 150 px outside it. With a left
        // guideline at 100, minX is accepted from −50 to 400.
        val toleranceOuter = 150f // pixels outside the guidelines that are acceptable
        
        Log.d("ScanStampsActivity", "Document bounds: minX=$minX, maxX=$maxX, minY=$minY, maxY=$maxY")
        Log.d("ScanStampsActivity", "Mask boundaries: left=$leftPixel, right=$rightPixel, top=$topPixel, bottom=$bottomPixel")
        Log.d("ScanStampsActivity", "Inner margin: ${toleranceInner}px (allows document inside)")
        Log.d("ScanStampsActivity", "Outer margin: ${toleranceOuter}px (allows document outside)")
        
        // Check if each document edge lies near the matching guideline edge
        val isLeftAligned = minX >= leftPixel - toleranceOuter && minX <= leftPixel + toleranceInner
        // The right and bottom checks mirror the left and top ones: inward means smaller x or y,
        // so the 300 px margin is subtracted and the 150 px margin added.
        val isRightAligned = maxX <= rightPixel + toleranceOuter && maxX >= rightPixel - toleranceInner
        val isTopAligned = minY >= topPixel - toleranceOuter && minY <= topPixel + toleranceInner
        val isBottomAligned = maxY <= bottomPixel + toleranceOuter && maxY >= bottomPixel - toleranceInner
        
        // Document should not be too small
        val documentWidth = maxX - minX
        val documentHeight = maxY - minY
        val expectedWidth = rightPixel - leftPixel
        val expectedHeight = bottomPixel - topPixel
        
        // The box area is divided by the guideline area. A 200x100 box inside a 600x400 guideline
        // gives 20000/240000 ≈ 0.083, which clears the 0.05 minimum.
        val docAreaRatio = documentWidth * documentHeight / (expectedWidth * expectedHeight)
        
        // Document area should be at least 5% of the guideline area
        val minSizeRatio = 0.05f
        
        Log.d("ScanStampsActivity", "Alignment check: left=$isLeftAligned, right=$isRightAligned, top=$isTopAligned, bottom=$isBottomAligned")
        Log.d("ScanStampsActivity", "Document area ratio: $docAreaRatio (min required: $minSizeRatio), hasMinSize=${docAreaRatio >= minSizeRatio}")
        
        // All four edges must be aligned; a box that fits three guidelines but falls short on the
        // fourth is rejected.
        val basicAlignment = isLeftAligned && isRightAligned && isTopAligned && isBottomAligned
        val sizeValid = docAreaRatio >= minSizeRatio
        
        val finalResult = basicAlignment && sizeValid
        
        Log.d("ScanStampsActivity", "Alignment result: leftAligned=$isLeftAligned, rightAligned=$isRightAligned, topAligned=$isTopAligned, bottomAligned=$isBottomAligned, hasMinSize=$sizeValid, Final result: $finalResult")
        Log.d("ScanStampsActivity", "=== END GUIDELINES VALIDATION ===")
        
        return finalResult
    }

    /**
     * Toggles the camera flash (only for rear camera).
     * Front camera doesn't have flash, so this method is ignored.
     */
    private fun toggleFlash() {
        // Only toggle flash for rear camera
        if (Constants.CAMERA_FACING == CameraFacing.FRONT) {
            // The facing is read from the shared Constants value, so after switchCamera selects
            // the front camera every toggle is ignored.
            Log.d("ScanStampsActivity", "Flash toggle ignored - front camera doesn't support flash")
            return
        }

        // The flag is flipped before the torch call and the icon follows it straight away, without
        // waiting for the returned future to finish.
        camera?.let { camera ->
            isFlashOn = !isFlashOn
            camera.cameraControl.enableTorch(isFlashOn)
            updateFlashIcon()
            Log.d("ScanStampsActivity", "Flash toggled: ${if (isFlashOn) "ON" else "OFF"}")
        }
    }

    /**
     * Updates the flash icon based on current flash state.
     */
    private fun updateFlashIcon() {
        // Chooses between the filled and outlined flash icons; isFlashOn must already hold the new
        // state, as toggleFlash ensures.
        val iconRes = if (isFlashOn) {
            R.drawable.baseline_flash_on_24 // Flash ON icon
        } else {
            R.drawable.outline_flash_off_24 // Flash OFF icon
        }
        binding.btnFlash.setImageResource(iconRes)
    }

    /**
     * Switches between front and back camera.
     */
    private fun switchCamera() {
        // Toggle camera facing
        Constants.CAMERA_FACING = when (Constants.CAMERA_FACING) {
            // Flips the process-wide facing value, which toggleFlash also reads; the two-branch
            // when covers both CameraFacing values.
            CameraFacing.BACK -> CameraFacing.FRONT
            CameraFacing.FRONT -> CameraFacing.BACK
        }

        Log.d("ScanStampsActivity", "Switching camera to: ${Constants.CAMERA_FACING}")

        // Handle flash visibility based on new camera type
        handleFlashForCameraType()

        // Refresh configuration panel to reflect changes
        if (Constants.SHOW_CONFIG_PANEL) {
            // The panel is refreshed only when the shared SHOW_CONFIG_PANEL flag is set.
            updateConfigPanelContent()
        }

        // Rebind camera with new facing direction
        bindCameraUseCases()
    }

    /*
     * Tunes camera scanning to the device and works out the on-screen scan box. Manufacturer and model
     * strings, total RAM and CPU core count sort the device into tiers. Those tiers set how many
     * stable frames are required and how often frames are processed. The scan box comes from the four
     * layout guidelines: it is rebuilt from Constants.MASK_SIZE around fixed margins, then widened by
     * Constants.ALIGNMENT_TOLERANCE. The flash button follows Constants.CAMERA_FACING and shares the
     * camera and isFlashOn fields, so binding must be set before these helpers run.
     */

    /**
     * Calculate required stability count based on device capabilities
     */
    private fun calculateRequiredStabilityCount(): Int {

        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()


        // Branch order matters: ZTE wins before any hardware check, and the ultra-low test (≤2.5
        // GB and ≤8 cores) comes before isLowEndDevice. A 2 GB, 8-core phone therefore gets 1
        // frame, not 2. isLowEndDevice also matches ZTE, but that branch is never reached for ZTE
        // here.
        when {
            manufacturer.contains("zte") -> {
                Log.d(TAG, "ZTE device detected - using ultra-relaxed stability (1 frame)")
                return 1
            }
            isUltraLowPerformanceDevice() -> {
                Log.d(TAG, "Ultra low-performance device detected - using ultra-relaxed stability (1 frame)")
                return 1
            }
            isLowEndDevice() -> {
                Log.d(TAG, "Low-end device detected - using relaxed stability (2 frames)")
                return 2
            }
            else -> {
                Log.d(TAG, "Standard device detected - using strict stability (3 frames)")
                return 3  // Strict stability for high-end devices
            }
        }
    }

    /**
     * Detect if this is a low-end device with specific performance issues
     */
    private fun isLowEndDevice(): Boolean {
        // All three Build strings are lowercased so the substring checks below ignore case.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val device = Build.DEVICE.lowercase()

        // Specific detection for known low-end devices

        // ZTE devices
        if (manufacturer.contains("zte")) {
            Log.d(TAG, "Detected ZTE device - using relaxed stability (2 frames)")
            return true
        }

        // Specific models known for low performance - usando device
        if (manufacturer.contains("xiaomi") && (model.contains("redmi") || model.contains("mi a") || device.contains("redmi"))) {
            Log.d(TAG, "Detected Xiaomi low-end device - using relaxed stability (2 frames)")
            return true
        }

        if (manufacturer.contains("samsung") && (model.contains("galaxy a") || model.contains("galaxy j") || model.contains("galaxy m"))) {
            Log.d(TAG, "Detected Samsung low-end device - using relaxed stability (2 frames)")
            return true
        }

        // A single-letter fragment like "y" matches any Huawei model string with that letter
        // anywhere in it.
        if (manufacturer.contains("huawei") && (model.contains("y") || model.contains("lite") || model.contains("nova lite"))) {
            Log.d(TAG, "Detected Huawei low-end device - using relaxed stability (2 frames)")
            return true
        }

        // OPPO/OnePlus usando model
        if ((manufacturer.contains("oppo") || manufacturer.contains("oneplus")) && (model.contains("a") || model.contains("nord n"))) {
            Log.d(TAG, "Detected OPPO/OnePlus low-end device - using relaxed stability (2 frames)")
            return true
        }

        // Additional detection based on performance characteristics
        if (isLowPerformanceDevice()) {
            Log.d(TAG, "Detected low-performance device - using relaxed stability (2 frames)")
            return true
        }

        // Reached only when neither a brand rule nor the RAM check matched.
        Log.d(TAG, "Standard device detected - using strict stability (3 frames)")
        return false
    }

    /**
     * Check if device has low performance based on specific metrics
     */
    private fun isLowPerformanceDevice(): Boolean {
        // Any failure while querying memory drops to the final return false, treating the device
        // as not low-end.
        try {
            // Check available RAM
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)

            // totalMem is in bytes and is divided by 1024³, so this is binary gigabytes. For
            // example, 3221225472 bytes gives exactly 3.0, which is not below the 3.0 cutoff.
            val totalMemoryGB = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)

            // Check CPU cores using Runtime
            val cpuCores = Runtime.getRuntime().availableProcessors()

            // Check device specific characteristics
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            // Devices with 2.5GB RAM or less AND 8 or less cores are likely low-end
            val isUltraLowEnd = totalMemoryGB <= 2.5 && cpuCores <= 8
            // Only total RAM decides the result. For example, 2.8 GB returns true whatever the
            // core count. isUltraLowEnd is just logged here.
            val isLowEnd = totalMemoryGB < 3.0

            Log.d(TAG, "Device performance analysis:")
            Log.d(TAG, "- Device: $deviceInfo")
            Log.d(TAG, "- RAM: ${String.format("%.1f", totalMemoryGB)}GB")
            Log.d(TAG, "- CPU cores: $cpuCores")
            Log.d(TAG, "- Ultra low-end: $isUltraLowEnd")
            Log.d(TAG, "- Low-end: $isLowEnd")

            // Returns the RAM-only verdict, not the combined RAM-and-cores one.
            return isLowEnd

        } catch (e: Exception) {
            Log.w(TAG, "Could not determine device performance: ${e.message}")
        }

        return false // Default to high-end if we can't determine
    }

    /**
     * Check if device is ultra-low performance (needs most relaxed settings)
     */
    private fun isUltraLowPerformanceDevice(): Boolean {
        try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)

            // Same binary-gigabyte conversion as isLowPerformanceDevice, so the two tests agree on
            // units.
            val totalMemoryGB = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
            val cpuCores = Runtime.getRuntime().availableProcessors()

            // Very strict thresholds for ultra-low end devices
            val isUltraLowEnd = totalMemoryGB <= 2.5 && cpuCores <= 8

            if (isUltraLowEnd) {
                val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
                Log.w(TAG, "Ultra low-end device detected: $deviceInfo")
                Log.w(TAG, "RAM: ${String.format("%.1f", totalMemoryGB)}GB, Cores: $cpuCores")
                Log.w(TAG, "Applying ultra-relaxed stability (1 frame) due to hardware limitations")
            }

            return isUltraLowEnd

        } catch (e: Exception) {
            Log.w(TAG, "Could not determine ultra performance: ${e.message}")
        }

        // Reached only if the memory query threw, so failures never select the 1-frame setting.
        return false
    }

    /**
     * Handle flash availability based on camera type
     * - Back camera: flash enabled
     * - Front camera: flash disabled (forced off)
     */
    private fun handleFlashForCameraType() {
        // Reads the global Constants.CAMERA_FACING instead of the camera's actual state, so call
        // it again whenever that constant changes.
        when (Constants.CAMERA_FACING) {
            CameraFacing.BACK -> {
                binding.btnFlash.isEnabled = true
                binding.btnFlash.alpha = 1.0f

                // Refreshes the icon from the current isFlashOn value, since the front-camera
                // branch may have replaced it with the off icon.
                updateFlashIcon()
                Log.d(TAG, "Flash button ENABLED for back camera")
            }

            CameraFacing.FRONT -> {
                // The torch is switched off before the button is disabled. Otherwise the user
                // could no longer turn it off.
                if (isFlashOn) {
                    isFlashOn = false
                    // Safe-call: if no camera is bound yet, only the flag is cleared.
                    camera?.cameraControl?.enableTorch(false)
                    Log.d(TAG, "Flash turned OFF - switching to front camera")
                }

                binding.btnFlash.isEnabled = false
                binding.btnFlash.alpha = 0.5f
                binding.btnFlash.setImageResource(R.drawable.outline_flash_off_24)
                Log.d(TAG, "Flash button DISABLED for front camera")
            }
        }
    }

    /**
     * Uses baseContext for the permission check, and is true only when every entry in
     * REQUIRED_PERMISSIONS is granted.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Detecta la capacidad del dispositivo y devuelve el intervalo óptimo de procesamiento
     */
    private fun getFrameProcessingInterval(): Int {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        // Integer division to whole megabytes; remainders are dropped before the percentage is
        // computed.
        val totalMemoryMB = memInfo.totalMem / (1024 * 1024)
        val availableMemoryMB = memInfo.availMem / (1024 * 1024)
        // Share of RAM in use. For example, 6144 MB total with 2048 MB available gives 66.7%.
        val memoryUsagePercent = ((totalMemoryMB - availableMemoryMB).toDouble() / totalMemoryMB) * 100

        // Tiers are checked top-down on both size and load. With 8192 MB at 60% usage the first
        // branch fails but the second passes, giving 3. With 6144 MB at 66.7% the result is also
        // 3. Any device with at least 2048 MB gets at most 4, whatever its load.
        return when {
            // Dispositivos de gama alta (8GB RAM o más, bajo uso de memoria)
            totalMemoryMB >= 8192 && memoryUsagePercent < 50 -> {
                Log.d(TAG, "🚀 Dispositivo de gama alta detectado - procesando cada 2 frames")
                2
            }

            // Dispositivos de gama media (4-8GB RAM)
            totalMemoryMB >= 4096 && memoryUsagePercent < 70 -> {
                Log.d(TAG, "💼 Dispositivo de gama media detectado - procesando cada 3 frames")
                3
            }

            // Dispositivos de gama media-baja (2-4GB RAM)
            totalMemoryMB >= 2048 -> {
                Log.d(TAG, "📱 Dispositivo de gama media-baja detectado - procesando cada 4 frames")
                4
            }

            // Dispositivos de gama baja (<2GB RAM)
            else -> {
                Log.w(TAG, "⚠️ Dispositivo con recursos limitados - procesando cada 5 frames")
                5
            }
        }
    }

    /**
     * Order matters: mask sizing sets the box first, and tolerance then widens it. Reversing them
     * would lose the tolerance, because the mask step rebuilds the box from fixed margins.
     */
    private fun getGuidelinePercentages(): GuidelinePercentages {
        val baseGuidelines = getBaseGuidelinePercentages()

        // Aplicar MASK_SIZE - ajusta el tamaño de las guidelines
        val guidelinesWithMaskSize = calculateGuidelinesWithMaskSize(baseGuidelines, Constants.MASK_SIZE)

        // Aplicar tolerancia de alineación  
        return calculateGuidelinesWithTolerance(guidelinesWithMaskSize, Constants.ALIGNMENT_TOLERANCE)
    }

    /**
     * Must run after the layout with these ids is inflated. A missing view or non-ConstraintLayout
     * params throws, and the catch supplies the fallback box instead.
     */
    private fun getBaseGuidelinePercentages(): GuidelinePercentages {
        return try {
            val glLeft = findViewById<Guideline>(R.id.glLeft)
            val glRight = findViewById<Guideline>(R.id.glRight) 
            val glTop = findViewById<Guideline>(R.id.glTop)
            val glBottom = findViewById<Guideline>(R.id.glBottom)
            
            // Convertir los guidePercent de las guidelines a formato normalizado [0,1]
            val leftParams = glLeft!!.layoutParams as ConstraintLayout.LayoutParams
            val rightParams = glRight!!.layoutParams as ConstraintLayout.LayoutParams
            val topParams = glTop!!.layoutParams as ConstraintLayout.LayoutParams
            val bottomParams = glBottom!!.layoutParams as ConstraintLayout.LayoutParams
            
            val guidelines = GuidelinePercentages(
                left = leftParams.guidePercent,
                right = rightParams.guidePercent,
                top = topParams.guidePercent,
                bottom = bottomParams.guidePercent
            )
            
            Log.d(TAG, "Base guidelines from XML: left=${guidelines.left}, right=${guidelines.right}, " +
                     "top=${guidelines.top}, bottom=${guidelines.bottom}")
            
            guidelines
        } catch (e: Exception) {
            // Fallback box: 10–90% across and 35–70% down.
            Log.e(TAG, "Error reading guidelines from XML, using fallback values: ${e.message}")
            // Valores de respaldo
            GuidelinePercentages(
                left = 0.10f,    // glLeft
                right = 0.9f,    // glRight
                top = 0.35f,     // glTop
                bottom = 0.7f    // glBottom
            )
        }
    }

    /**
     * Moves every edge outward by tolerance × 0.15 / 100. For example, tolerance 20 gives 0.03, so
     * the 70% mask box (0.185, 0.815, 0.325, 0.675) becomes (0.155, 0.845, 0.295, 0.705). The
     * clamps cap growth at 0.02/0.98 horizontally and 0.15/0.85 vertically.
     */
    private fun calculateGuidelinesWithTolerance(baseGuidelines: GuidelinePercentages, tolerance: Int): GuidelinePercentages {
        // Convertir tolerancia de porcentaje a factor normalizado
        val toleranceFactor = tolerance / 100f

        // Factor de ajuste basado en la tolerancia (más tolerancia = guidelines más anchas)
        val adjustmentFactor = toleranceFactor * 0.15f // Escalamos para que sea razonable

        // Aplicar la tolerancia expandiendo las guidelines
        val newLeft = (baseGuidelines.left - adjustmentFactor).coerceAtLeast(0.02f)   // No salirse por la izquierda
        val newRight = (baseGuidelines.right + adjustmentFactor).coerceAtMost(0.98f)  // No salirse por la derecha
        val newTop = (baseGuidelines.top - adjustmentFactor).coerceAtLeast(0.15f)     // No salirse por arriba
        val newBottom = (baseGuidelines.bottom + adjustmentFactor).coerceAtMost(0.85f) // No salirse por abajo

        val result = GuidelinePercentages(
            left = newLeft,
            right = newRight,
            top = newTop,
            bottom = newBottom
        )
        
        Log.d(TAG, "Tolerance applied: $tolerance -> left=${result.left}, right=${result.right}, " +
                 "top=${result.top}, bottom=${result.bottom}")
        
        return result
    }

    /**
     * Calcula las coordenadas de guidelines usando MASK_SIZE y márgenes fijos
     * MASK_SIZE define el área total como porcentaje del área máxima
     * Las guidelines se centran en esa área con márgenes fijos específicos
     */
    private fun calculateGuidelinesWithMaskSize(baseGuidelines: GuidelinePercentages, maskSize: Int): GuidelinePercentages {
        // Márgenes fijos que definen el área máxima disponible
        val marginLeft = 0.05f   // 5% de margen izquierdo
        // The maximum area spans 0.05–0.95 across and 0.25–0.75 down, so maskSize 100 reproduces
        // exactly these margins.
        val marginRight = 0.95f  // 95% para el derecho derecho
        val marginTop = 0.25f    // 25% desde arriba
        val marginBottom = 0.75f // 75% para el borde inferior

        // MASK_SIZE como factor de reducción respecto al área máxima
        // 70% significa usar el 70% del área máxima
        val sizeFactor = maskSize / 100.0f

        // Área máxima disponible entre márgenes
        val maxWidth = marginRight - marginLeft
        // maxWidth is 0.9 and maxHeight is 0.5.
        val maxHeight = marginBottom - marginTop

        // Nuevas dimensiones según MASK_SIZE
        val newWidth = maxWidth * sizeFactor
        // With maskSize 70, the box is 0.63 wide and 0.35 high.
        val newHeight = maxHeight * sizeFactor

        // Centrar en el área disponible
        val centerX = (marginLeft + marginRight) / 2f
        // Both centres are 0.5, so the box is always centred on screen; the base guideline
        // positions play no part.
        val centerY = (marginTop + marginBottom) / 2f

        // Calcular guidelines finales centradas
        val left = (centerX - newWidth / 2f).coerceAtLeast(0.02f)
        // Worked case for maskSize 70: left 0.185, right 0.815, top 0.325, bottom 0.675. The
        // clamps only act above maskSize about 107 horizontally and 140 vertically.
        val right = (centerX + newWidth / 2f).coerceAtMost(0.98f)
        val top = (centerY - newHeight / 2f).coerceAtLeast(0.15f)
        val bottom = (centerY + newHeight / 2f).coerceAtMost(0.85f)

        return GuidelinePercentages(
            left = left,
            right = right,
            top = top,
            bottom = bottom
        )
    }

    /**
     * Calcula guidelines usando CROP_MARGIN
     * 0% = área 1.5 veces más grande (guidelines más alejadas del centro)
     * 100% = guidelines sin ajuste
     * Valores > 100% = área más pequeña (guidelines más cerca del centro), hasta un factor de 0.72
     */
    private fun calculateGuidelinesWithCropMargin(baseGuidelines: GuidelinePercentages, cropMargin: Int): GuidelinePercentages {
        // Calcular dimensiones actuales de las guidelines base
        val currentWidth = baseGuidelines.right - baseGuidelines.left
        // Width and height of the incoming box; the box is later resized around its own centre.
        val currentHeight = baseGuidelines.bottom - baseGuidelines.top

        // Centro de las guidelines como referencia
        val centerX = (baseGuidelines.left + baseGuidelines.right) / 2f
        val centerY = (baseGuidelines.top + baseGuidelines.bottom) / 2f

        // Convertir CROP_MARGIN a factor de ajuste de tamaño
        // 0% = factor 1.5
        // 100% = factor 1.0 (sin ajuste)
        // 170% o más = factor 0.72
        val adjustmentFactor = when {
            // Integer maths before the float division. cropMargin 0 gives 50/100 → factor 1.5; 50
            // gives 75 → 1.25; 33 gives 66 → 1.34 after truncation.
            cropMargin < 100 -> {
                // Valores < 100: 0% = factor 1.5, 100% = sin ajuste
                val zoomFactor = (50 + (cropMargin * 50 / 100)) / 100f  // Mapeo: 0->50%, 100->100%
                (1.0f + (1.0f - zoomFactor))  // Invertir para que 0% sea el área más grande
            }
            // Exactly 100 leaves the size unchanged, apart from the clamps below.
            cropMargin == 100 -> {
                // Valor neutro: sin ajuste
                1.0f
            }
            else -> {
                // Valores > 100: reduce el área un 0.4% por punto
                val zoomOutFactor = (cropMargin - 100).coerceAtMost(70) // Máximo 70 puntos
                // Each point over 100 shrinks the box by 0.4%, capped at 70 points. So 150 gives
                // 0.8, and 170 or more gives 0.72.
                1.0f - zoomOutFactor * 0.004f
            }
        }

        // Calcular nuevas dimensiones
        val newWidth = (currentWidth * adjustmentFactor).coerceIn(0.2f, 0.9f)
        // Size limits apply before centring. The fallback box (0.8 × 0.35) at factor 1.5 becomes
        // 0.9 × 0.525 after the width clamp.
        val newHeight = (currentHeight * adjustmentFactor).coerceIn(0.15f, 0.7f)

        // Centrar en la posición original
        val left = (centerX - newWidth / 2f).coerceAtLeast(0.01f)
        val right = (centerX + newWidth / 2f).coerceAtMost(0.99f)
        val top = (centerY - newHeight / 2f).coerceAtLeast(0.05f)
        // Continuing that case: the centre is (0.5, 0.525), which gives left 0.05, right 0.95, top
        // 0.2625, bottom 0.7875. The edge clamps act only near the screen borders.
        val bottom = (centerY + newHeight / 2f).coerceAtMost(0.95f)

        Log.d(TAG, "CropMargin=$cropMargin -> adjustFactor=$adjustmentFactor -> area: ${(newWidth*100).toInt()}%x${(newHeight*100).toInt()}%")

        return GuidelinePercentages(
            left = left,
            right = right,
            top = top,
            bottom = bottom
        )
    }

    /*
     * Drives the stamp-scanning screen: it switches a flip-card overlay on and off, crops a captured
     * image to fixed guideline fractions, and stops analysis on back press. The two crop methods
     * decode the file and pass it through orientation correction. They cut the area given by the
     * margin-adjusted guidelines, write it as a JPEG beside the source, and return a FileProvider
     * content Uri. On any exception they return a Uri for the uncropped file instead. binding and
     * stampsDetector are lateinit, so they must be assigned before any method here reads them, or an
     * UninitializedPropertyAccessException is thrown.
     */

    /**
     * Shows flip card animation after document detection disappears
     */
    private fun showFlipAnimation() {
        // The flag changes before any view does, so it already reads true while the overlay is
        // being set up.
        isFlipAnimationActive = true
        Log.d("ScanStampsActivity", "Flip animation started - document detection stopped")
        
        // Hide the scanning message
        binding.tvCenterMessage.visibility = View.GONE
        
        // Hide manual capture button during flip animation
        if (isLowEndDevice) {
            // The manual capture button is toggled only when isLowEndDevice is true; otherwise its
            // visibility is left alone.
            binding.fabManualCapture.visibility = View.GONE
        }
        
        // Show the flip animation
        binding.ivFlipAnimation.visibility = View.VISIBLE
        binding.tvFlipInstruction.visibility = View.VISIBLE
        
        // Add continuous flip rotation
        val flipAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_animation)
        // The animation is loaded fresh from the resource on each call and replaces any animation
        // already running on the view.
        binding.ivFlipAnimation.startAnimation(flipAnimation)
        
        // Fade in the instruction text
        binding.tvFlipInstruction.alpha = 0f
        // Alpha is reset to 0 first, so the 500 ms fade-in starts from invisible even if a
        // previous call left the text opaque.
        binding.tvFlipInstruction.animate()
            .alpha(1f)
            .setDuration(500)
            .start()
    }
    
    /**
     * Hides flip card animation (called when document detection resumes)
     */
    private fun hideFlipAnimation() {
        // Reverses showFlipAnimation step for step, so calling it when no overlay is showing just
        // re-applies the resting visibilities.
        isFlipAnimationActive = false
        Log.d("ScanStampsActivity", "Flip animation ended - document detection resumed")
        
        binding.ivFlipAnimation.visibility = View.GONE
        binding.tvFlipInstruction.visibility = View.GONE
        binding.tvCenterMessage.visibility = View.VISIBLE
        
        // Restore manual capture button visibility for low-end devices
        if (isLowEndDevice) {
            // Mirrors the hide in showFlipAnimation, under the same isLowEndDevice condition.
            binding.fabManualCapture.visibility = View.VISIBLE
        }
        
        // Stop the animation
        binding.ivFlipAnimation.clearAnimation()
    }

    /**
     * Applies cropping based on visual guidelines with EXIF orientation correction
     */
    internal fun applyCropBasedOnGuidelines(imageFile: File): Uri {
        // Guideline edges are fractions of the corrected bitmap's size, so the crop scales with
        // any resolution. Decode failure, a bad crop rectangle or an I/O error is caught below and
        // replaced by the original file's Uri.
        return try {
            Log.d("ScanStampsActivity", "=== APPLYING GUIDELINES CROP ===")
            
            // Load the image and correct EXIF orientation
            val rawBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: throw IllegalStateException("Could not decode image file")
            
            Log.d("ScanStampsActivity", "Raw image size: ${rawBitmap.width}x${rawBitmap.height}")
            
            // Correct EXIF orientation
            val originalBitmap = correctImageOrientation(rawBitmap, imageFile.absolutePath)
            Log.d("ScanStampsActivity", "Corrected image size: ${originalBitmap.width}x${originalBitmap.height}")
            
            // Clean up raw bitmap if it's different from corrected one
            if (originalBitmap != rawBitmap) {
                // Recycled only when correctImageOrientation returned a new bitmap; recycling the
                // same object here would break the crop below.
                rawBitmap.recycle()
                Log.d("ScanStampsActivity", "Applied EXIF orientation correction")
            }
            
            // Use guidelines to calculate crop coordinates
            val baseGuidelines = getGuidelinePercentages()
            // The crop uses the margin-adjusted edges, while the logs below print the base edges,
            // so the logged percentages can differ from the real crop.
            val guidelines = calculateGuidelinesWithCropMargin(baseGuidelines, Constants.CROP_MARGIN)
            
            // Calculate crop coordinates
            val cropX = (originalBitmap.width * guidelines.left).toInt()
            val cropY = (originalBitmap.height * guidelines.top).toInt()
            // Example: width 1000, left 0.1, right 0.9 gives cropX 100 and cropWidth 800; toInt
            // truncates toward zero.
            val cropWidth = (originalBitmap.width * (guidelines.right - guidelines.left)).toInt()
            val cropHeight = (originalBitmap.height * (guidelines.bottom - guidelines.top)).toInt()
            
            // Ensure coordinates are within bounds
            val finalCropX = cropX.coerceAtLeast(0)
            val finalCropY = cropY.coerceAtLeast(0)
            // Only the left/top edges are clamped at 0 and the size at the remaining space. A
            // width or height that ends up zero or negative makes createBitmap throw, and the
            // catch handles it.
            val finalCropWidth = cropWidth.coerceAtMost(originalBitmap.width - finalCropX)
            val finalCropHeight = cropHeight.coerceAtMost(originalBitmap.height - finalCropY)
            
            Log.d("ScanStampsActivity", "Guidelines crop coordinates:")
            // Reports base guideline percentages for comparison with the final pixel coordinates.
            Log.d("ScanStampsActivity", "  X: $finalCropX (${(baseGuidelines.left * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Y: $finalCropY (${(baseGuidelines.top * 100).toInt()}% of ${originalBitmap.height})")
            Log.d("ScanStampsActivity", "  Width: $finalCropWidth (${((baseGuidelines.right - baseGuidelines.left) * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Height: $finalCropHeight (${((baseGuidelines.bottom - baseGuidelines.top) * 100).toInt()}% of ${originalBitmap.height})")
            
            // Create cropped bitmap
            val croppedBitmap = Bitmap.createBitmap(originalBitmap, finalCropX, finalCropY, finalCropWidth, finalCropHeight)
            
            // Create cropped file
            val croppedFile = File(imageFile.parent, "cropped_${imageFile.name}")
            // The output goes to "cropped_" plus the source name in the same directory; an
            // existing file of that name is truncated and overwritten. use closes the stream even
            // if compress throws.
            croppedFile.outputStream().use { outputStream ->
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            }
            
            // The orientation correction has already been applied to the bitmap
            Log.d("ScanStampsActivity", "EXIF orientation correction applied - image ready for crop")
            
            Log.d("ScanStampsActivity", "Cropped image saved: ${croppedFile.absolutePath}")
            Log.d("ScanStampsActivity", "Final size: ${croppedBitmap.width}x${croppedBitmap.height}")
            Log.d("ScanStampsActivity", "=== END GUIDELINES CROP ===")
            
            // Clean up bitmaps
            originalBitmap.recycle()
            // Both bitmaps are recycled only after the JPEG is written; nothing may use them after
            // this point.
            croppedBitmap.recycle()
            
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under its configured paths, or getUriForFile throws IllegalArgumentException.
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                croppedFile
            )
        } catch (e: Exception) {
            // The fallback runs getUriForFile on the untouched source file. An exception thrown
            // inside this catch is not caught again and reaches the caller.
            Log.e("ScanStampsActivity", "⚠️ CROP FAILED - Returning original image instead", e)
            Log.e("ScanStampsActivity", "Crop failure cause: ${e.javaClass.simpleName} - ${e.message}")
            Log.e("ScanStampsActivity", "This means the crop image will be identical to the original image")
            e.printStackTrace()
            
            // Return original image as fallback (will be identical to preview)
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                imageFile
            )
        }
    }
    
    /**
     * Crops the document from the captured image - using guidelines coordinates
     */
    private fun cropDocumentFromImage(imageFile: File, corners: List<Point>, imageDimensions: Pair<Int, Int>): Uri {
        // Produces the same result as applyCropBasedOnGuidelines: corners are never read, and
        // imageDimensions only appears in a log line.
        return try {
            Log.d("ScanStampsActivity", "=== GUIDELINES CROP ===")
            Log.d("ScanStampsActivity", "Ignoring TensorFlow corners, using fixed guidelines crop")
            Log.d("ScanStampsActivity", "ImageProxy dimensions: ${imageDimensions.first}x${imageDimensions.second}")
            
            val rawBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: throw IllegalStateException("Could not decode image file")
            
            Log.d("ScanStampsActivity", "Raw image size: ${rawBitmap.width}x${rawBitmap.height}")
            
            // Correct EXIF orientation for crop to match preview
            val originalBitmap = correctImageOrientation(rawBitmap, imageFile.absolutePath)
            
            Log.d("ScanStampsActivity", "Corrected image size: ${originalBitmap.width}x${originalBitmap.height}")
            
            // Clean up raw bitmap if it's different from corrected one
            if (originalBitmap != rawBitmap) {
                rawBitmap.recycle()
                Log.d("ScanStampsActivity", "Applied EXIF orientation correction")
            }
            
            // Use guidelines to calculate crop coordinates
            val baseGuidelines = getGuidelinePercentages()
            val guidelines = calculateGuidelinesWithCropMargin(baseGuidelines, Constants.CROP_MARGIN)
            
            // Calculate crop coordinates using corrected bitmap dimensions
            val cropX = (originalBitmap.width * guidelines.left).toInt()
            val cropY = (originalBitmap.height * guidelines.top).toInt()
            val cropWidth = (originalBitmap.width * (guidelines.right - guidelines.left)).toInt()
            val cropHeight = (originalBitmap.height * (guidelines.bottom - guidelines.top)).toInt()
            
            // Ensure coordinates are within bounds
            val finalCropX = cropX.coerceAtLeast(0)
            val finalCropY = cropY.coerceAtLeast(0)
            val finalCropWidth = cropWidth.coerceAtMost(originalBitmap.width - finalCropX)
            val finalCropHeight = cropHeight.coerceAtMost(originalBitmap.height - finalCropY)
            
            Log.d("ScanStampsActivity", "Guidelines crop coordinates:")
            Log.d("ScanStampsActivity", "  X: $finalCropX (${(baseGuidelines.left * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Y: $finalCropY (${(baseGuidelines.top * 100).toInt()}% of ${originalBitmap.height})")
            Log.d("ScanStampsActivity", "  Width: $finalCropWidth (${((baseGuidelines.right - baseGuidelines.left) * 100).toInt()}% of ${originalBitmap.width})")
            Log.d("ScanStampsActivity", "  Height: $finalCropHeight (${((baseGuidelines.bottom - baseGuidelines.top) * 100).toInt()}% of ${originalBitmap.height})")
            
            // Create simple crop without perspective correction
            val croppedBitmap = Bitmap.createBitmap(originalBitmap, finalCropX, finalCropY, finalCropWidth, finalCropHeight)
            // Only an alias; no further transformation is applied, so finalBitmap and
            // croppedBitmap are the same object.
            val finalBitmap = croppedBitmap
            
            // Create output file
            val croppedFile = File(imageFile.parent, "cropped_${imageFile.name}")
            
            croppedFile.outputStream().use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            
            Log.d("ScanStampsActivity", "Cropped image saved: ${croppedFile.absolutePath}")
            Log.d("ScanStampsActivity", "Final size: ${finalBitmap.width}x${finalBitmap.height}")
            Log.d("ScanStampsActivity", "=== END GUIDELINES CROP ===")
            
            // Clean up bitmaps
            originalBitmap.recycle()
            finalBitmap.recycle()
            
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                croppedFile
            )
            
        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "⚠️ CROP FAILED - Returning original image instead", e)
            Log.e("ScanStampsActivity", "Crop failure cause: ${e.javaClass.simpleName} - ${e.message}")
            Log.e("ScanStampsActivity", "This means the crop image will be identical to the original image")
            e.printStackTrace()
            
            // Return original image as fallback (will be identical to preview)
            FileProvider.getUriForFile(
                applicationContext,
                "${packageName}.stampssdk.provider",
                imageFile
            )
        }
    }
    
    /**
     * Adds a small margin around detected document corners
     */
    private fun addMarginToCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int, marginFactor: Float): List<Point> {
        // An empty corners list makes minOf throw NoSuchElementException.
        val minX = corners.minOf { it.x }
        val minY = corners.minOf { it.y }
        val maxX = corners.maxOf { it.x }
        val maxY = corners.maxOf { it.y }
        
        val docWidth = maxX - minX
        val docHeight = maxY - minY
        
        // Example: x from 100 to 500 with marginFactor 0.05 gives docWidth 400 and marginX 20, so
        // the box spans 80 to 520 before clamping.
        val marginX = (docWidth * marginFactor).toInt()
        val marginY = (docHeight * marginFactor).toInt()
        
        // Expand the bounding box
        val expandedMinX = (minX - marginX).coerceAtLeast(0)
        val expandedMinY = (minY - marginY).coerceAtLeast(0)
        // Maximum edges are clamped to imageWidth/imageHeight themselves, not minus one. The
        // result is always an axis-aligned rectangle in top-left, top-right, bottom-right,
        // bottom-left order, whatever the input order.
        val expandedMaxX = (maxX + marginX).coerceAtMost(imageWidth)
        val expandedMaxY = (maxY + marginY).coerceAtMost(imageHeight)
        
        // Return the 4 corners of the expanded box
        return listOf(
            Point(expandedMinX, expandedMinY), // top-left
            Point(expandedMaxX, expandedMinY), // top-right  
            Point(expandedMaxX, expandedMaxY), // bottom-right
            Point(expandedMinX, expandedMaxY)  // bottom-left
        )
    }
    
    /**
     * Expands corner points slightly to ensure full document capture
     */
    private fun expandCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int): List<Point> {
        // The centre is the plain average of the corner coordinates. Every point is pushed away
        // from it by 5 percent, and the input order is kept.
        val centerX = corners.map { it.x }.average()
        val centerY = corners.map { it.y }.average()
        val expansionFactor = 1.05f // 5% expansion
        
        return corners.map { corner ->
            val deltaX = corner.x - centerX
            val deltaY = corner.y - centerY
            
            // Example: centre x 300, corner x 100 gives deltaX -200, so newX is 300 - 210 = 90.
            val newX = (centerX + deltaX * expansionFactor).toInt()
            val newY = (centerY + deltaY * expansionFactor).toInt()
            
            // Clamped to the last valid pixel, 0 to size minus one, unlike addMarginToCorners,
            // which allows the full size.
            Point(
                newX.coerceIn(0, imageWidth - 1),
                newY.coerceIn(0, imageHeight - 1)
            )
        }
    }
    
    /**
     * Handle back press with immediate stop of camera analysis
     */
    override fun onBackPressed() {
        // Set flags to immediately stop analysis
        isActivityDestroyed = true
        // Both flags are set before super runs, so analysis is told to stop before the activity
        // starts finishing.
        stampsDetector.setDestroyed(true)
        
        // Log for debugging
        Log.d("ScanStampsActivity", "Back button pressed - stopping analysis immediately")
        
        // Call super to handle normal back press behavior
        try {
            // If the default back handling throws, finish() still closes the activity.
            super.onBackPressed()
        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "Error during back press: ${e.message}")
            // Force finish if normal back press fails
            finish()
        }
    }

    override fun onPause() {
        // Apart from super, this only logs; it changes no flag or detector state.
        super.onPause()
        Log.d("ScanStampsActivity", "Activity paused - stopping document analysis")
    }

    /*
     * Turns a captured photo into an upright, size-capped JPEG shared through a FileProvider URI, and
     * runs camera permissions, shutdown cleanup and rate-limited toasts for the scanning screen. A
     * photo goes through processOriginalWithSameLogic, which calls correctImageOrientation, and that
     * in turn calls rotateBitmap or flipBitmap when the EXIF tag asks for it. The permission callback
     * starts the camera only once CAMERA is granted. onDestroy raises the destroyed flags before any
     * resource is released. The toast fields are shared state between showControlledToast and
     * onDestroy.
     */

    /**
     * The destroyed flags are set before super.onDestroy and before the release steps below, so
     * the detector is marked destroyed even if a later step throws.
     */
    override fun onDestroy() {
        isActivityDestroyed = true
        stampsDetector.setDestroyed(true)
        super.onDestroy()

        // A single try covers every release step, so the first exception skips all the steps after
        // it and is only logged.
        try {
            // Detener el executor de la cámara
            cameraExecutor.shutdown()

            // Cerrar el detector
            stampsDetector.close()
            ineSideClassifier.destroy()

            // Cancelar el countdown
            cancelCountdown()

            // Limpiar la animación
            binding.ivFlipAnimation.clearAnimation()

            // Liberar el sonido de cámara
            cameraSound?.release()
            // Nulled after release so a repeated cleanup does not touch a released player.
            cameraSound = null

            // Limpiar el Toast
            currentToast?.cancel()
            currentToast = null
            // Cleared together with currentToast so the toast state matches what
            // showControlledToast expects.
            isToastShowing = false

            // Limpiar bitmaps
            lastAnalyzedBitmap?.recycle()
            // The recycled bitmap is dropped at once so nothing can draw from it afterwards.
            lastAnalyzedBitmap = null

            // Limpiar handler de mensajes
            lowEndMessageRunnable?.let {
                lowEndMessageHandler.removeCallbacks(it)
            }
            // The pending runnable is removed from the handler first, then the reference is
            // dropped.
            lowEndMessageRunnable = null

            Log.d(TAG, "ScanStampsActivity destroyed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error during activity destruction: ${e.message}")
        }
    }
    /**
     * Decodes the file, makes it upright from its EXIF tag, copies it at full size, caps the
     * longest side at 2000 px, writes it as JPEG, and returns a content URI for the result; any
     * exception returns a URI for the untouched input file instead.
     */
    internal fun processOriginalWithSameLogic(imageFile: File): Uri {
        return try {
            Log.d(TAG, "=== HUAWEI FIX: PROCESSING ORIGINAL WITH FULL RESAMPLING ===")

            val rawBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: throw IllegalStateException("Could not decode image file")

            Log.d(TAG, "Raw image size: ${rawBitmap.width}x${rawBitmap.height}")

            // May return rawBitmap itself when no correction applies or EXIF cannot be read.
            val originalBitmap = correctImageOrientation(rawBitmap, imageFile.absolutePath)
            Log.d(TAG, "Corrected image size: ${originalBitmap.width}x${originalBitmap.height}")

            // Only a newly built upright bitmap allows the decoded one to be recycled.
            if (originalBitmap != rawBitmap) {
                rawBitmap.recycle()
                Log.d(TAG, "Applied EXIF orientation correction")
            }

            // Crear una nueva copia del bitmap (resampling completo)
            Log.d(TAG, "HUAWEI_FIX: Creating resampled bitmap with full dimensions")
            // Full-size copy starting at origin 0,0 with the same width and height, so no cropping
            // occurs.
            val resampledBitmap = Bitmap.createBitmap(
                originalBitmap,
                0, 0,
                originalBitmap.width,
                originalBitmap.height
            )

            Log.d(TAG, "HUAWEI_FIX: Resampling completed - size: ${resampledBitmap.width}x${resampledBitmap.height}")

            // Verificar si necesita reescalado por tamaño máximo
            val maxDimension = 2000
            // Strictly greater than, so a side of exactly 2000 is kept. For 4000x3000, scaleFactor
            // = min(0.5, 0.667) = 0.5, which gives 2000x1500 with the aspect ratio preserved;
            // toInt truncates any fraction.
            val finalBitmap = if (resampledBitmap.width > maxDimension || resampledBitmap.height > maxDimension) {
                val scaleFactor = minOf(
                    maxDimension.toFloat() / resampledBitmap.width,
                    maxDimension.toFloat() / resampledBitmap.height
                )
                val newWidth = (resampledBitmap.width * scaleFactor).toInt()
                val newHeight = (resampledBitmap.height * scaleFactor).toInt()

                Log.d(TAG, "HUAWEI_FIX: Scaling down from ${resampledBitmap.width}x${resampledBitmap.height} to ${newWidth}x${newHeight}")

                val scaledBitmap = Bitmap.createScaledBitmap(resampledBitmap, newWidth, newHeight, true)
                resampledBitmap.recycle() // Liberar el bitmap resampleado
                scaledBitmap
            } else {
                Log.d(TAG, "HUAWEI_FIX: No scaling needed, size already acceptable")
                resampledBitmap
            }

            Log.d(TAG, "HUAWEI_FIX: Final bitmap size: ${finalBitmap.width}x${finalBitmap.height}")

            // Guardar el bitmap procesado con resampling
            val processedFile = File(
                imageFile.parent,
                "processed_${imageFile.name}"
            )

            // Written next to the source as "processed_" plus its name at JPEG quality 100,
            // replacing any earlier file with that name.
            FileOutputStream(processedFile).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }

            Log.d(TAG, "HUAWEI_FIX: Processed original saved: ${processedFile.absolutePath}")
            Log.d(TAG, "HUAWEI_FIX: Final size: ${finalBitmap.width}x${finalBitmap.height}")
            Log.d(TAG, "HUAWEI_PATH: ${processedFile.absolutePath}")
            Log.d(TAG, "=== END HUAWEI FIX PROCESSING ===")

            // Liberar memoria
            originalBitmap.recycle()
            finalBitmap.recycle()

            // The authority is the host package name plus ".stampssdk.provider", and it must match
            // a provider declared in the app manifest.
            FileProvider.getUriForFile(applicationContext, "$packageName.stampssdk.provider", processedFile)
        } catch (e: Exception) {
            // The fallback URI points at the original, unprocessed capture.
            Log.e(TAG, "Error in processOriginalWithSameLogic: ${e.message}", e)
            // Fallback: devolver el archivo original si hay error
            FileProvider.getUriForFile(applicationContext, "$packageName.stampssdk.provider", imageFile)
        }
    }
    /**
     * Manejo de orientación EXIF
     */
    private fun correctImageOrientation(bitmap: Bitmap, imagePath: String): Bitmap {
        // Returns either a new bitmap or the input instance, so callers compare the result with
        // the input before recycling.
        return try {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            Log.d(TAG, "=== EXIF ORIENTATION CORRECTION ===")
            Log.d(TAG, "EXIF orientation value: $orientation")

            // Only rotate 90/180/270 and the two flips are handled; transpose, transverse, normal
            // and undefined values all return the input unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    Log.d(TAG, "Rotating bitmap 90° (Samsung A72 style correction)")
                    rotateBitmap(bitmap, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    Log.d(TAG, "Rotating bitmap 180°")
                    rotateBitmap(bitmap, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    Log.d(TAG, "Rotating bitmap 270°")
                    rotateBitmap(bitmap, 270f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    Log.d(TAG, "Flipping bitmap horizontally")
                    flipBitmap(bitmap, horizontal = true)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    Log.d(TAG, "Flipping bitmap vertically")
                    flipBitmap(bitmap, horizontal = false)
                }
                else -> {
                    Log.d(TAG, "No orientation correction needed (EXIF: $orientation)")
                    bitmap
                }
            }
        } catch (e: Exception) {
            // Unreadable EXIF is treated like no orientation tag at all.
            Log.w(TAG, "Error reading EXIF data, using original bitmap: ${e.message}")
            bitmap
        }
    }
    /**
     * Rotates about the origin, then shifts the content back into view. For 4000x3000 at 90°, the
     * corners map to x in [-3000, 0] and y in [0, 4000], giving a 3000x4000 result shifted right
     * by 3000.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }

        // Calculate rotated dimensions
        val corners = floatArrayOf(
            0f, 0f, // top-left
            bitmap.width.toFloat(), 0f, // top-right
            bitmap.width.toFloat(), bitmap.height.toFloat(), // bottom-right
            0f, bitmap.height.toFloat() // bottom-left
        )
        matrix.mapPoints(corners)

        // X values sit at even indices and Y values at odd ones in the mapped corner array; their
        // extremes give the bounding box of the rotated image.
        val minX = (corners.indices step 2).minOf { corners[it] }
        val minY = (corners.indices step 2).minOf { corners[it + 1] }
        val maxX = (corners.indices step 2).maxOf { corners[it] }
        val maxY = (corners.indices step 2).maxOf { corners[it + 1] }

        val rotatedWidth = (maxX - minX).toInt()
        val rotatedHeight = (maxY - minY).toInt()

        // Moves the bounding box's top-left to 0,0; without it, rotated pixels would land at
        // negative coordinates and be clipped off the canvas.
        matrix.postTranslate(-minX, -minY)

        // Create bitmap with correct dimensions
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // Always ARGB_8888, whatever the source config is.
        val rotatedBitmap = Bitmap.createBitmap(rotatedWidth, rotatedHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rotatedBitmap)
        canvas.drawBitmap(bitmap, matrix, paint)

        return rotatedBitmap
    }
    /**
     * Mirrors through a -1 scale on one axis; the width and height stay the same, and filtering is
     * on.
     */
    private fun flipBitmap(bitmap: Bitmap, horizontal: Boolean): Bitmap {
        val matrix = Matrix().apply {
            if (horizontal) {
                postScale(-1f, 1f)
            } else {
                postScale(1f, -1f)
            }
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun showControlledToast(message: String) {
        // Si ya hay un Toast mostrándose, no mostrar otro
        if (isToastShowing) {
            // While a toast is marked as showing, new messages are dropped, not queued.
            Log.d(TAG, "Toast already showing, skipping new toast message")
            return
        }

        // Cancelar cualquier Toast anterior que pueda estar activo
        currentToast?.cancel()

        // Crear y mostrar el nuevo Toast
        currentToast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        currentToast?.show()

        // The flag is set right after show and stays set until the delayed reset runs.
        isToastShowing = true
        Log.d(TAG, "Showing controlled toast: $message")

        // The reset runs on the main looper 3500 ms later, no matter when the toast itself
        // disappears.
        Handler(Looper.getMainLooper()).postDelayed({
            isToastShowing = false
            currentToast = null
            Log.d(TAG, "Toast finished, resetting flag")
        }, 3500)
    }
    /**
     * Data class to track which corners are detected and if they're valid
     */
    data class CornerValidationResult(
        val topLeft: Boolean = false,
        val topRight: Boolean = false,
        val bottomLeft: Boolean = false,
        val bottomRight: Boolean = false
    ) {
        /**
         * True only when all four corners are true; the default instance has every corner false.
         */
        val allCornersValid: Boolean
            get() = topLeft && topRight && bottomLeft && bottomRight

        /**
         * Ranges from 0 to 4; with topLeft and bottomRight true it is 2, and allCornersValid stays
         * false.
         */
        val validCornerCount: Int
            get() = listOf(topLeft, topRight, bottomLeft, bottomRight).count { it }
    }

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

    /**
     * Analizador de frames para detección en tiempo real de documentos
     *
     * Camera frame analyzer, bound to this activity as an inner class, that keeps its own frame
     * count.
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
         *
         * Set once, when the analyzer is constructed, because it is a property initializer.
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
                    if (stampsResult.isDetected && stampsResult.isGoodQuality && stampsResult.confidence > DETECTION_THRESHOLD && stampsResult.corners != null) {
                        
                        // Convertir coordenadas del modelo a coordenadas de pantalla
                        val displayCorners = scaleCorners(stampsResult.corners, imageProxy.width, imageProxy.height)
                        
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
                                Log.d(TAG, "Valid document detected. Stability count: $detectionStabilityCount/${requiredStabilityCount}")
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
                                if (detectionStabilityCount >= requiredStabilityCount && !isCapturing && !isCountdownActive && !isWaitingForOCR) {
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
                                        Log.w(TAG, "🔍 CAPTURA NO INICIADA: Estabilidad $detectionStabilityCount/${requiredStabilityCount}, Capturando: $isCapturing, Countdown: $isCountdownActive, WaitingOCR: $isWaitingForOCR")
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

    /*
     * Declares a Hilt-injected Android activity with the types behind a front-and-back document scan:
     * a scan-state enum, guideline percentages, a geometry validation result and a camera frame
     * analyzer.
     */

    data class GuidelinePercentages(
        val left: Float,
        val right: Float,
        val top: Float,
        val bottom: Float,
    )

    /**
     * The error message and confidence default to empty and zero, so a result can be built from
     * isValid alone.
     */
    data class GeometryValidationResult(
        val isValid: Boolean,
        val errorMessage: String = "",
        val confidence: Float = 0f,
    )
}
