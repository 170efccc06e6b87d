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
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PorterDuff
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.data.network.StampsApiService
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.telemetry.PerformanceMonitor
import com.alnolix.stampssdk.telemetry.UserFlowTracker
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.DevicePerformanceDetector
import com.alnolix.stampssdk.utils.INESideClassifier
import com.alnolix.stampssdk.utils.StampsDetectionResult
import com.alnolix.stampssdk.utils.StampsDetector
import com.alnolix.stampssdk.utils.StampsType
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject

@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {

    @Inject lateinit var apiService: StampsApiService


    /**
     * These are all assigned in onCreate or setupUI's callers; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityScanStampsBinding
    private lateinit var outputDirectory: File
    /**
     * A single-thread executor runs the tasks submitted to it one at a time, in the order they
     * were submitted.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var stampsDetector: StampsDetector
    private lateinit var ineSideClassifier: INESideClassifier
    private lateinit var userFlowTracker: UserFlowTracker
    private lateinit var performanceMonitor: PerformanceMonitor

    /**
     * These stay null until the camera is bound, so every use has to handle null.
     */
    private var imageCapture: ImageCapture? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    private var isFlashOn = false
    private var isCapturing = false
    private var isCountdownActive = false
    private var isFlipAnimationActive = false

    /**
     * Posts to the main looper, so its runnables may touch views; countdownRunnable is kept so
     * that the same instance can be removed later.
     */
    private var countdownHandler = Handler(Looper.getMainLooper())
    private var countdownRunnable: Runnable? = null
    private var currentCountdown = 0
    /**
     * The back button sets this to true before finish() so that frame work can see the exit at
     * once.
     */
    private var isActivityDestroyed = false

    private var cameraSound: MediaActionSound? = null

    private var lowEndMessageHandler = Handler(Looper.getMainLooper())
    private var lowEndMessageRunnable: Runnable? = null
    /**
     * Guards the low-end message so it is shown at most once while this flag stays true.
     */
    private var hasShowLowEndMessage = false

    private var isWaitingForOCR = false
    private var ocrStartTime = 0L
    private var pendingCaptureType: StampsType? = null
    private var firstCaptureDocumentType: StampsType? = null

    private var currentScanState = ScanState.SCANNING_FRONT
    private var totalCapturedDocuments = 0

    private var lastFrameTime = 0L
    private var frameCount = 0
    private var fpsCounter = 0f
    private var lastFpsUpdate = 0L

    private var totalDetections = 0
    private var successfulDetections = 0
    private var lastStampsResult: StampsDetectionResult? = null
    private var lastInferenceTime = 0L

    private var lastFrameProcessTime = 0L

    private var isLowEndDevice = false

    private var lastDetectionScore = 0f

    /**
     * Result URIs for each side, in both the original and the cropped form; they are null until
     * that side is captured.
     */
    private var frontOriginalUri: Uri? = null
    private var frontCropUri: Uri? = null
    private var backOriginalUri: Uri? = null
    private var backCropUri: Uri? = null

    private var frontFaceCropUri: Uri? = null

    private var detectionStabilityCount = 0
    /**
     * This is a computed getter, so each read calls calculateRequiredStabilityCount again instead
     * of caching a value.
     */
    private val requiredStabilityCount: Int get() = calculateRequiredStabilityCount()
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
    private var lastDetectedCorners: List<Point>? = null
    private var lastImageDimensions: Pair<Int, Int>? = null

    /**
     * Starts as UNKNOWN. updateInstructions compares it with INE_IFE to decide whether the
     * skip-back button is shown.
     */
    private var detectedStampsType = StampsType.UNKNOWN

    private var lastAnalyzedBitmap: Bitmap? = null

    private var isToastShowing = false
    private var currentToast: Toast? = null

    enum class ScanState {
        SCANNING_FRONT,
        SCANNING_BACK,
        COMPLETED
    }

    companion object {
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
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    /**
     * It is registered as a property initializer, so it exists before the activity is started,
     * which registerForActivityResult requires. The callback ignores the result map and checks
     * again with allPermissionsGranted. On denial it shows a Spanish toast and closes the screen.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(
                    this,
                    "Se requieren permisos de cámara para escanear identificaciones",
                    Toast.LENGTH_LONG
                ).show()
                finish()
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
    private fun updateInstructions() {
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
}
