/*
 * Wraps a host activity to run a document capture flow and reports the resulting image URIs or an
 * error message to a StampsListener. The companion holds process-wide state: the mode (standalone
 * with a license, or embedded with a parent token and session id), the environment, and one
 * telemetry session made of a root span and its scope. startStamps opens that session, then either
 * launches the license activity and waits on the license listener, or goes straight on in embedded
 * mode. continueWithSecurityAndCamera runs the device check and camera permission,
 * launchStampsScanner starts the capture activity, and its result reaches successStamps or
 * errorStamps, which end the session before notifying the listener. Most setters write shared
 * Constants fields, so they affect every instance.
 */
package com.alnolix.stampssdk.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.telemetry.TelemetryService
import com.alnolix.stampssdk.ui.adapter.StampsLicenseListener
import com.alnolix.stampssdk.ui.adapter.StampsListener
import com.alnolix.stampssdk.ui.view.ValidationLicenseActivity
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.SecurityLevel
import com.alnolix.stampssdk.utils.TelemetryHelper
import com.alnolix.stampssdk.utils.security.DeviceSecurityValidator
import com.alnolix.stampssdk.utils.security.SecurityStatus
import com.alnolix.stampssdk.utils.security.SecurityTestReport
import com.alnolix.stampssdk.utils.security.SecurityTestUtils
import com.alnolix.stampssdk.utils.security.SecurityValidationResult
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.context.Scope
import io.opentelemetry.sdk.OpenTelemetrySdk
import java.util.concurrent.TimeUnit

/**
 * StampsSDK - Librería para captura de imágenes de documentos
 */
class StampsSDK(private val activity: AppCompatActivity, private val listener: StampsListener?) {

    /**
     * Receives the StampsActivity result. It is assigned in init because AndroidX requires
     * registerForActivityResult before the activity reaches STARTED, so the SDK must be
     * constructed early, such as in the host's onCreate.
     */
    private lateinit var scannerLauncher: ActivityResultLauncher<Intent>
    /**
     * Asks for the CAMERA permission at runtime. Its callback resumes the capture held in
     * pendingProcess.
     */
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * One validator per instance, bound to the host activity. It serves both the capture flow and
     * the public validateDeviceSecurity method.
     */
    private val securityValidator = DeviceSecurityValidator(activity)


    /**
     * Holds the process code waiting for camera permission. -1 means nothing is pending. It is set
     * just before the permission request and reset to -1 by the callback whether permission is
     * granted or denied.
     */
    private var pendingProcess: Int = -1
    
    /**
     * These fields live on the class, not on an instance, so every StampsSDK object shares them.
     * initialize and initializeEmbedded each switch the mode but leave the other mode's fields
     * alone: a license survives initializeEmbedded, and a token and session id survive initialize.
     */
    companion object {
        /**
         * Until initializeEmbedded is called, startStamps follows the standalone path, which fails
         * at once if no license is set.
         */
        private var mode: Mode = Mode.STANDALONE

        private var license: String? = null
        /**
         * Set by initializeEmbedded or setAccessToken. In embedded mode it is also shortened into
         * the telemetry customer id.
         */
        private var accessToken: String? = null  // Token de acceso para operaciones embedded
        /**
         * When non-null it is appended to telemetry session names and added as a span attribute,
         * in either mode.
         */
        private var sessionId: String? = null  // ID de sesión para modo embebido
        /**
         * Replaced on every standalone startStamps. Only the most recent instance's listener hears
         * the license result.
         */
        private var licenseListener: StampsLicenseListener? = null
        /**
         * Held in memory only. setEnvironment also writes a base URL to preferences, but this
         * field itself returns to QA in a new process.
         */
        private var currentEnvironment: Environment = Environment.QA  // Ambiente actual (QA por defecto)
        /**
         * Only initialize sets this. In embedded-only use it stays null, so startTelemetrySession
         * and endTelemetrySession take their fallback paths.
         */
        private var appContext: Context? = null  // Contexto usado para la telemetría
        /**
         * Paired with sessionScope. Both are set together in startTelemetrySession and cleared
         * together in endTelemetrySession.
         */
        private var sessionRootSpan: Span? = null  // Root span for enhanced telemetry session
        private var sessionScope: Scope? = null  // Scope for context propagation in enhanced telemetry
        
        // Componentes de telemetría
        internal var openTelemetrySdk: OpenTelemetrySdk? = null

        /**
         * Chooses the branch in startStamps: STANDALONE launches license validation, EMBEDDED
         * skips it.
         */
        private enum class Mode {
            STANDALONE,
            EMBEDDED
        }

        /**
         * Inicializa el SDK en modo STANDALONE con licencia
         * Este modo realiza validación de licencia y usa QA como ambiente por defecto
         *
         * @param license Licencia de acceso
         * @param context Contexto para la telemetría (opcional)
         */
        @JvmStatic
        fun initialize(license: String, context: Context? = null) {
            // Overwrites any earlier license. No validation happens here; that happens only when
            // startStamps launches ValidationLicenseActivity.
            this.license = license
            mode = Mode.STANDALONE
            // A null context is accepted and also clears any context stored by an earlier call,
            // which sends later telemetry sessions to the fallback tracer.
            this.appContext = context

            // Logs only the length, so the license text never reaches logcat.
            Log.d("StampsSDK", "✅ SDK initialized in STANDALONE mode with license (length: ${license.length})")
        }

        /**
         * Configura el ambiente de trabajo
         *
         * @param environment Ambiente de trabajo (PRODUCTION, QA, SANDBOX, DEV)
         * @param context Context requerido para persistir la preferencia
         */
        @JvmStatic
        fun setEnvironment(environment: Environment, context: Context) {
            // Takes effect at once for getEnvironment, independent of the preference write below.
            currentEnvironment = environment

            // The when covers every Environment constant with no else branch, so adding a constant
            // fails to compile until it gets a URL here.
            val baseUrl = when (environment) {
                Environment.PRODUCTION -> "https://services.api.vendor.example/"
                Environment.QA -> "https://api.qa.vendor.example/"
                Environment.SANDBOX -> "https://sandbox.api.vendor.example/"
                Environment.DEV -> "https://api.dev.vendor.example/"
            }

            // Guardar en SharedPreferences
            val prefs = context.getSharedPreferences("stamps_sdk_prefs", Context.MODE_PRIVATE)
            // commit writes synchronously and returns only after the value is on disk, so a
            // process restarted right after this call still reads the new URL. apply could lose
            // it. The file and key names must match wherever the base URL is read.
            prefs.edit().putString("api_base_url", baseUrl).commit()  // Usar commit() en lugar de apply()

            Log.d("StampsSDK", "🌍 Environment set to: $environment")
            Log.d("StampsSDK", "🌍 BaseURL configured: $baseUrl")
            // The URL is only persisted here and not pushed to any live client, so components
            // built earlier keep their old URL.
            Log.d("StampsSDK", "⚠️ NOTA: Necesitas reiniciar la app para que el cambio de ambiente tome efecto completo")
        }

        /**
         * Obtiene el ambiente actualmente configurado
         */
        @JvmStatic
        fun getEnvironment(): Environment {
            // Returns the in-memory value, which is QA in a fresh process even when a different
            // URL was persisted earlier.
            return currentEnvironment
        }

        /**
         * Inicializa el SDK en modo EMBEDDED con Access Token y Session ID
         * Este modo omite la validación de licencia y usa el token y session ID del app padre
         *
         * @param token Access token del app padre
         * @param sessionId Identificador de sesión del app padre
         */
        @JvmStatic
        fun initializeEmbedded(token: String, sessionId: String) {
            // Stores the parent credentials. No license is needed or checked in this mode.
            accessToken = token
            this.sessionId = sessionId
            // Mode is set last. If startStamps runs after this point it sees the token and session
            // id already in place.
            mode = Mode.EMBEDDED
            Log.d("StampsSDK", "✅ SDK initialized in EMBEDDED mode (parent token length: ${token.length}, sessionId: $sessionId)")
        }

        /**
         * Obtiene la licencia actual (para uso interno de la SDK)
         */
        @JvmStatic
        fun getLicense(): String? {
            // Null until initialize is called. startStamps treats null as the only missing-license
            // case, so an empty string passes its check.
            return license
        }

        /**
         * Verifica si el SDK está en modo embebido
         */
        @JvmStatic
        fun isEmbeddedMode(): Boolean {
            // Used by startStamps and by both telemetry span attributes to pick "embedded" or
            // "standalone".
            return mode == Mode.EMBEDDED
        }

        /**
         * Configura el token de acceso (uso interno de la SDK)
         */
        @JvmStatic
        internal fun setAccessToken(token: String, sessionId: String) {
            // Unlike initializeEmbedded, this leaves the mode unchanged, so a standalone session
            // can hold a token too.
            accessToken = token
            this.sessionId = sessionId
            Log.d("StampsSDK", "Access token stored (length: ${token.length})")
        }

        /**
         * Obtiene el token de acceso actual (para uso interno de la SDK)
         */
        @JvmStatic
        internal fun getAccessToken(): String? {
            // Null until initializeEmbedded or setAccessToken runs, and again after
            // clearAccessToken.
            return accessToken
        }

        /**
         * Obtiene el session ID actual (para uso interno de la SDK)
         */
        @JvmStatic
        internal fun getSessionId(): String? {
            // Also read by the standalone license-validated span, which writes an empty string
            // when this is null.
            return sessionId
        }

        /**
         * Limpia el token de acceso (uso interno de la SDK)
         */
        @JvmStatic
        internal fun clearAccessToken() {
            // Clears both values together, so later telemetry names drop the session suffix and
            // the customer id is no longer set.
            accessToken = null
            sessionId = null
            Log.d("StampsSDK", "🗑️ Access token and session ID cleared")
        }

        /**
         * Notifica éxito de validación de licencia (uso interno)
         */
        @JvmStatic
        internal fun notifyLicenseValidated() {
            Log.d("StampsSDK", "✅ License validated successfully")
            // With no listener registered the call only logs. In the standalone flow this is what
            // moves capture on to the security and camera checks.
            licenseListener?.onLicenseValidated()
        }

        /**
         * Notifica error de validación de licencia (uso interno)
         */
        @JvmStatic
        internal fun notifyLicenseError(errorMessage: String) {
            Log.e("StampsSDK", "❌ License validation failed: $errorMessage")
            // The listener set by startStamps turns this message into errorStamps, which ends the
            // telemetry session.
            licenseListener?.onLicenseError(errorMessage)
        }

        /**
         * Configura el listener de validación de licencia (uso interno)
         */
        @JvmStatic
        internal fun setLicenseListener(listener: StampsLicenseListener?) {
            // Passing null detaches the listener, after which notifyLicenseValidated and
            // notifyLicenseError only log.
            licenseListener = listener
        }


        /**
         * Gets the root span for the current session trace (for child span creation)
         *
         * @return Root span for session-level tracing, null if no active session
         */
        @JvmStatic
        internal fun getSessionRootSpan(): Span? = sessionRootSpan

        /**
         * Starts a new telemetry session using the enhanced TelemetryService
         * This creates the root span for the entire session
         */
        @JvmStatic
        internal fun startTelemetrySession(sessionName: String = "stamps.session") {
            // Two paths: with a context it uses TelemetryService and a root span with attributes;
            // without one it builds a plain span from TelemetryHelper's tracer. Either way any
            // earlier session is ended first, so only one root span is open at a time.
            appContext?.let { context ->
                val telemetryService = TelemetryService.getInstance(context)
                
                // Ensure any existing session is properly closed
                endTelemetrySession()
                
                // Initialize telemetry service if not already done
                if (!telemetryService.isReady()) {
                    // Initialization runs at most once per service instance, guarded by isReady,
                    // so repeated sessions reuse the same setup.
                    telemetryService.initialize()
                }
                
                // Start new trace for this session
                val fullSessionName = if (sessionId != null) "$sessionName.$sessionId" else sessionName
                telemetryService.startNewTrace(fullSessionName)
                
                // Set customer ID if in embedded mode
                if (isEmbeddedMode() && accessToken != null) {
                    // Keeps only the first and last 8 characters of the token. A 20-character
                    // token "ABCDEFGH1234QRSTUVWX" gives "ABCDEFGH...QRSTUVWX". A token of 8
                    // characters or fewer appears whole on both sides of the dots.
                    val customerId = "${accessToken?.take(8)}...${accessToken?.takeLast(8)}"
                    telemetryService.setCustomerId(customerId)
                }

                // Create root span for the session
                sessionRootSpan = telemetryService.createSpan(
                    operationName = fullSessionName,
                    spanKind = SpanKind.INTERNAL,
                    attributes = mapOf(
                        "sdk.mode" to if (isEmbeddedMode()) "embedded" else "standalone",
                        "session.type" to "stamps.session",
                        "session.id" to (sessionId ?: "unknown")
                    )
                )
                
                // Make the root span current for context propagation
                sessionScope = sessionRootSpan?.makeCurrent()
                
                // The trace id logged here is the same one logged when endTelemetrySession closes
                // this span, which lets start and end be matched in logcat.
                Log.d("StampsSDK", "🔵 Enhanced telemetry session started - Trace ID: ${sessionRootSpan?.spanContext?.traceId}")
                Log.d("StampsSDK", "📊 Telemetry status: ${telemetryService.getStatus()}")
            } ?: run {
                // Fallback if no context available
                Log.w("StampsSDK", "⚠️ App context not available, using fallback telemetry")
                // Clears any open session just as the context branch does, so a missing context
                // never leaves two root spans open.
                endTelemetrySession() // Ensure clean state
                // The fallback span carries no mode or session attributes and uses the passed name
                // with no session suffix.
                sessionRootSpan = TelemetryHelper.tracer.spanBuilder(sessionName)
                    .setSpanKind(SpanKind.INTERNAL)
                    .startSpan()
                // makeCurrent attaches the span to the calling thread's context. The scope must be
                // closed on that same thread for the context to be restored correctly.
                sessionScope = sessionRootSpan?.makeCurrent()
            }
        }

        /**
         * Ends the current telemetry session and flushes all traces
         * This closes the scope and root span, then forces a flush
         */
        @JvmStatic
        internal fun endTelemetrySession() {
            // When no root span is open, the method skips closing and flushing and only nulls the
            // references. Calling it twice in a row therefore flushes once.
            if (sessionRootSpan != null) {
                Log.d("StampsSDK", "🔵 Enhanced telemetry session ending - Trace ID: ${sessionRootSpan?.spanContext?.traceId}")
                
                // Close the scope first to properly detach context
                sessionScope?.close()
                
                // End the root span
                sessionRootSpan?.end()
                
                // Force flush using the enhanced TelemetryService
                appContext?.let { context ->
                    try {
                        // The flush goes through the same TelemetryService singleton that
                        // startTelemetrySession used, so the spans just ended are the ones
                        // exported.
                        val telemetryService = TelemetryService.getInstance(context)
                        
                        Log.d("StampsSDK", "🔵 Forcing OpenTelemetry flush via TelemetryService...")
                        // forceFlush returns false on timeout or failure. That case is only logged
                        // and still counts as a finished session.
                        val flushSuccess = telemetryService.forceFlush()
                        
                        if (flushSuccess) {
                            Log.d("StampsSDK", "✅ Enhanced telemetry flush completed successfully - Trace ID: ${sessionRootSpan?.spanContext?.traceId}")
                        } else {
                            Log.w("StampsSDK", "⚠️ Enhanced telemetry flush timed out or failed - Trace ID: ${sessionRootSpan?.spanContext?.traceId}")
                        }
                        
                    } catch (e: Exception) {
                        Log.e("StampsSDK", "❌ Error during enhanced telemetry flush: ${e.message}", e)
                        // Only an exception from TelemetryService triggers the direct SDK flush. A
                        // plain false result does not.
                        fallbackFlush(sessionRootSpan?.spanContext?.traceId)
                    }
                } ?: run {
                    // Fallback if no context available
                    fallbackFlush(sessionRootSpan?.spanContext?.traceId)
                }
            }
            
            // Clear references
            sessionScope = null
            // Both references are dropped on every path, including when the flush failed. The next
            // startTelemetrySession always begins a new root span.
            sessionRootSpan = null
        }

        /**
         * Fallback flush directly on the OpenTelemetry SDK
         */
        private fun fallbackFlush(traceId: String?) {
            // When openTelemetrySdk is null the chain yields null, which is logged as timed out or
            // failed. join blocks the calling thread for up to 5 seconds waiting for the export.
            try {
                Log.d("StampsSDK", "🔵 Using fallback flush...")
                val flushResult = openTelemetrySdk?.sdkTracerProvider?.forceFlush()?.join(5, TimeUnit.SECONDS)
                
                // isSuccess is compared to true so that a null result, meaning no SDK, falls into
                // the failure log.
                if (flushResult?.isSuccess == true) {
                    Log.d("StampsSDK", "✅ Fallback flush completed successfully - Trace ID: $traceId")
                } else {
                    Log.w("StampsSDK", "⚠️ Fallback flush timed out or failed - Trace ID: $traceId")
                }
            } catch (e: Exception) {
                Log.e("StampsSDK", "❌ Error during fallback flush: ${e.message}", e)
            }
        }
    }

    /**
     * Chosen through setEnvironment. Each constant maps to one base URL there.
     */
    enum class Environment {
        PRODUCTION,
        QA,
        SANDBOX,
        DEV
    }

    /**
     * Registers both launchers as soon as the object is built. The AndroidX timing rule noted on
     * scannerLauncher applies here.
     */
    init {
        initLaunchers()
    }

    private fun initLaunchers() {
        // Any result code other than RESULT_OK (the user backed out, or the capture failed) ends
        // the flow through errorStamps, with the capture's error message when it sent one.
        scannerLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                // On API 33 and above the typed getParcelableExtra is used. Below that, the
                // deprecated untyped call plus as? Uri turns a missing or non-Uri extra into null
                // instead of throwing. The next four extras follow the same pattern.
                val uriFrontOriginal: Uri? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra("uri_front_original", Uri::class.java)
                    else @Suppress("DEPRECATION") (data?.getParcelableExtra<Parcelable>("uri_front_original") as? Uri)

                val uriFrontCrop: Uri? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra("uri_front_crop", Uri::class.java)
                    else @Suppress("DEPRECATION") (data?.getParcelableExtra<Parcelable>("uri_front_crop") as? Uri)

                val uriBackOriginal: Uri? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra("uri_back_original", Uri::class.java)
                    else @Suppress("DEPRECATION") (data?.getParcelableExtra<Parcelable>("uri_back_original") as? Uri)

                val uriBackCrop: Uri? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra("uri_back_crop", Uri::class.java)
                    else @Suppress("DEPRECATION") (data?.getParcelableExtra<Parcelable>("uri_back_crop") as? Uri)

                // The face crop is optional and is passed on as null when the capture activity did
                // not set it.
                val uriFrontFaceCrop: Uri? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra("uri_front_face_crop", Uri::class.java)
                    else @Suppress("DEPRECATION") (data?.getParcelableExtra<Parcelable>("uri_front_face_crop") as? Uri)

                // Defaults to 0 when the extra is absent. It is null only when the result carries
                // no Intent at all.
                val typeProcessBase64 = data?.getIntExtra("proccess_base64", 0)

                // The front original URI is the only required output. Back and crop URIs may be
                // null and are forwarded as they are.
                if (uriFrontOriginal != null) {
                    successStamps(typeProcessBase64!!, uriFrontOriginal, uriFrontCrop, uriBackOriginal, uriBackCrop, uriFrontFaceCrop)
                } else {
                    // A missing front image reaches the listener as an error and ends the
                    // telemetry session.
                    errorStamps("There was an error with the URI")
                }
            } else {
                errorStamps(result.data?.getStringExtra("error_message") ?: "Capture cancelled")
            }
        }

        /**
         * Permisos de camara
         */
        cameraPermissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Shown on grant before capture resumes automatically from pendingProcess.
                Toast.makeText(
                    activity,
                    activity.getString(R.string.camera_permission_granted_try_again), Toast.LENGTH_SHORT
                ).show()
                // Resumes only a capture that continueWithSecurityAndCamera deferred. The reset
                // afterwards keeps a later grant from starting the same process again.
                if (pendingProcess != -1) {
                    launchStampsScanner(pendingProcess)
                    pendingProcess = -1
                }
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.camera_permission_required),
                    Toast.LENGTH_LONG
                ).show()
                // On denial the pending process is dropped and the flow ends through errorStamps.
                pendingProcess = -1
                errorStamps(activity.getString(R.string.camera_permission_required))
            }
        }
    }

    /**
     * Callbacks de éxito o error durante el proceso de captura
     */

    fun successStamps(typeProcessBase64: Int, frontOriginalUri: Uri?,frontCropUri: Uri?, backOriginalUri: Uri?,backCropUri: Uri?,frontFaceCropUri: Uri? = null) {
        // End telemetry session on successful completion
        endTelemetrySession()
        // Arguments are forwarded in the same order they arrive. The session is ended before the
        // listener runs, so telemetry the listener starts is outside this trace.
        listener?.onSuccessStamps(typeProcessBase64,frontOriginalUri,frontCropUri,backOriginalUri, backCropUri,frontFaceCropUri)
    }

    /**
     * Every failure path in the flow ends here, so each one also closes the telemetry session.
     */
    fun errorStamps(result: String) {
        // End telemetry session on error
        endTelemetrySession()
        listener?.onErrorStamps(result)
    }


    /**
     * Inicia el proceso de captura de escaneo de documetos
     * @param process tipo de proceso que se realiza
     */
    fun startStamps(process: Int) {
        // Start telemetry session
        val sessionName = if (sessionId != null) "stamps.session.$sessionId" else "stamps.session"
        // The session opens before the mode check, so even the missing-license error is recorded
        // and then closed by errorStamps. Because startTelemetrySession appends the session id
        // again, a stored id appears twice in the resulting name.
        startTelemetrySession(sessionName)
        
        // Everything below runs inside the "stamps.start" span. The return@trace label exits this
        // lambda, not startStamps.
        TelemetryHelper.trace("stamps.start") { span ->
            val modeString = if (isEmbeddedMode()) "embedded" else "standalone"
            span.setAttribute("sdk.mode", modeString)
            span.setAttribute("process", process.toLong())
            sessionId?.let { span.setAttribute("session.id", it) }
            span.addEvent("stamps.start.mode_determined")
            
            Log.d("StampsSDK", "startStamps() called - Mode: ${modeString.uppercase()}, Process: $process")

            // The mode is read once here. A later initialize or initializeEmbedded call does not
            // change a flow already started.
            when (mode) {
                Mode.STANDALONE -> {
                    span.addEvent("stamps.standalone.start")
                    // Only null counts as missing. The error goes straight through errorStamps
                    // without launching any activity.
                    if (license == null) {
                        span.setAttribute("error", "license_not_configured")
                        span.addEvent("stamps.standalone.error_no_license")
                        Log.e("StampsSDK", "❌ License not configured. Call StampsSDK.initialize(license) first.")
                        errorStamps("License not configured. Call StampsSDK.initialize(license) before starting.")
                        return@trace
                    }
                    
                    span.setAttribute("has_license", true)
                    span.addEvent("stamps.standalone.launching_license_validation")
                    Log.d("StampsSDK", "🔑 STANDALONE mode - Launching license validation activity")

                    // En modo STANDALONE, lanzar ValidationLicenseActivity
                    val licenseIntent = Intent(activity, ValidationLicenseActivity::class.java).apply {
                        // NEW_TASK starts the validation screen in its own task. It reports back
                        // through the static license listener, not through an activity result.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    // Configurar listener para continuar después de validación
                    setLicenseListener(object : StampsLicenseListener {
                        // Runs when notifyLicenseValidated is called after the validation activity
                        // succeeds, and only then continues the capture flow.
                        override fun onLicenseValidated() {
                            TelemetryHelper.trace("stamps.standalone.license_validated") { licenseSpan ->
                                licenseSpan.setAttribute("session_id", getSessionId() ?: "")
                                licenseSpan.addEvent("stamps.standalone.continuing_to_security_camera")
                                Log.d("StampsSDK", "License validated, continuing with security and camera checks")
                                // Runs inside the license span, so the security check, permission
                                // request and scanner launch are traced as its children.
                                continueWithSecurityAndCamera(process)
                            }
                        }

                        // Called through notifyLicenseError. The capture never starts, and
                        // errorStamps ends the session.
                        override fun onLicenseError(errorMessage: String) {
                            TelemetryHelper.trace("stamps.standalone.license_error") { errorSpan ->
                                errorSpan.setAttribute("error.message", errorMessage)
                                errorSpan.setAttribute("result", "failed")
                                errorSpan.addEvent("stamps.standalone.notifying_license_error")
                                Log.e("StampsSDK", "License validation failed: $errorMessage")
                                // The this@StampsSDK label targets the enclosing SDK instance from
                                // inside the anonymous listener object.
                                this@StampsSDK.errorStamps("License validation failed: $errorMessage")
                            }
                        }
                    })

                    // The listener is registered before this call so that a quick result from the
                    // validation activity already finds it in place.
                    activity.startActivity(licenseIntent)
                }

                // No license check and no separate activity. The token is only recorded as present
                // or absent and never validated here.
                Mode.EMBEDDED -> {
                    span.addEvent("stamps.embedded.start")
                    span.setAttribute("parent.session_id", sessionId ?: "")
                    // Records whether a token is present but never its value.
                    span.setAttribute("parent.token_present", accessToken != null)
                    span.addEvent("stamps.embedded.using_parent_token")
                    Log.d("StampsSDK", "🔗 EMBEDDED mode - Using parent token (sessionId: $sessionId)")
                    Log.d("StampsSDK", "Skipping license validation, proceeding directly to security and camera")
                    
                    span.addEvent("stamps.embedded.proceeding_to_security_camera")
                    // Called inside the start span, unlike the standalone path, which continues
                    // later from the license callback.
                    continueWithSecurityAndCamera(process)
                }
            }
        }
    }

    /**
     * Continúa con validación de seguridad y cámara (después de validación de licencia si aplica)
     */
    private fun continueWithSecurityAndCamera(process: Int) {
        Log.d("StampsSDK", "Continuing with security and camera validation for process: $process")
        // When the global flag is off, the device check is skipped entirely and the flow goes
        // straight to the camera permission.
        if (Constants.ENABLE_SECURITY_VALIDATION) {
            val securityResult = securityValidator.validateDeviceSecurity()

            if (!securityResult.isAllowed) {
                // Branch order matters: the combined case must come first. Emulator true with
                // virtual camera true gives the combined message; virtual camera alone gives the
                // second; emulator alone the third; any other denial uses the validator's reason
                // text.
                val (userMessage, internalMessage) = when {
                    securityResult.emulatorResult?.isEmulator == true && securityResult.virtualCameraResult?.isVirtual == true ->
                        Pair(
                            activity.getString(R.string.security_access_denied_emulator_virtual_camera),
                            "Device security validation failed: Emulator with virtual camera detected"
                        )
                    securityResult.virtualCameraResult?.isVirtual == true ->
                        Pair(
                            activity.getString(R.string.security_access_denied_virtual_camera),
                            "Device security validation failed: Virtual camera detected"
                        )
                    securityResult.emulatorResult?.isEmulator == true ->
                        Pair(
                            activity.getString(R.string.security_access_denied_emulator),
                            "Device security validation failed: Emulator detected"
                        )
                    else ->
                        Pair(
                            activity.getString(R.string.security_access_denied_device_unauthorized),
                            "Device security validation failed: ${securityResult.reason}"
                        )
                }

                // The user sees the localized message, while the listener receives the internal
                // English message.
                Toast.makeText(activity, userMessage, Toast.LENGTH_LONG).show()

                // Denial stops the flow here, before any permission prompt or scanner launch.
                errorStamps(internalMessage)
                return
            }

            // A warning status still proceeds to the camera after a short toast.
            if (securityResult.validationStatus == SecurityStatus.ALLOWED_WITH_WARNING) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.security_warning_proceed_with_caution),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        // With permission already granted, the scanner starts at once. Otherwise the process waits
        // in pendingProcess for the permission callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchStampsScanner(process)
        } else {
            // Must be stored before launch, because the permission callback reads it to resume the
            // capture.
            pendingProcess = process
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Lanza el scanner
     */
    private fun launchStampsScanner(process: Int) {
        // StampsActivity receives the process code under "init_process". Its result comes back to
        // scannerLauncher's callback.
        val intent = Intent(activity, StampsActivity::class.java)
        intent.putExtra("init_process", process)
        // The only place capture starts. Both the direct path and the permission callback come
        // here.
        scannerLauncher.launch(intent)
    }

    /**
     * Función pública para controlar la tolerancia de alineación
     * @param tolerance Valor entre 0 y 100
     */
    fun setAlignmentTolerance(tolerance: Int) {
        // Clamped rather than rejected: 150 becomes 100 and -5 becomes 0.
        val validTolerance = tolerance.coerceIn(0, 100)
        // Written to a global field, so every instance and later scans see the new value.
        Constants.ALIGNMENT_TOLERANCE = validTolerance

    }

    /**
     * Función pública para obtener la tolerancia actual
     */
    fun getAlignmentTolerance(): Int = Constants.ALIGNMENT_TOLERANCE

    // CONTROL DE PARÁMETROS DE CONFIGURACIÓN

    /**
     * Configura el tamaño de la máscara de alineación
     * @param maskSize Valor entre 50 y 100
     */
    fun setMaskSize(maskSize: Int) {
        // Clamped to 50 through 100: 30 becomes 50 and 120 becomes 100.
        val validSize = maskSize.coerceIn(50, 100)
        Constants.MASK_SIZE = validSize
    }

    /**
     * Obtiene el tamaño actual de la máscara de alineación
     */
    fun getMaskSize(): Int = Constants.MASK_SIZE

    /**
     * Configura el margen de recorte de las imágenes
     * @param cropMargin Valor entre 0 y 170
     */
    fun setCropMargin(cropMargin: Int) {
        // Clamped to 0 through 170: 200 becomes 170.
        val validMargin = cropMargin.coerceIn(0, 170)
        Constants.CROP_MARGIN = validMargin
    }

    /**
     * Obtiene el margen de recorte actual
     */
    fun getCropMargin(): Int = Constants.CROP_MARGIN

    /**
     * Configura el tiempo de espera antes de capturar automáticamente
     * @param captureDelay Valor en milisegundos entre 0 y 10000
     */
    fun setCaptureDelay(captureDelay: Int) {
        // Milliseconds, clamped to 0 through 10000: 15000 becomes 10000 and -1 becomes 0.
        val validDelay = captureDelay.coerceIn(0, 10000)
        Constants.CAPTURE_DELAY = validDelay
    }

    /**
     * Obtiene el tiempo de espera actual para captura automática
     */
    fun getCaptureDelay(): Int = Constants.CAPTURE_DELAY

    /**
     * Configura la cámara a utilizar
     * @param cameraFacing CameraFacing.BACK (trasera) o CameraFacing.FRONT (frontal)
     */
    fun setCameraFacing(cameraFacing: CameraFacing) {
        // Stored globally with no validation. The scanner reads it when it opens the camera.
        Constants.CAMERA_FACING = cameraFacing
    }

    /**
     * Obtiene la cámara actualmente configurada
     */
    fun getCameraFacing(): CameraFacing = Constants.CAMERA_FACING

    /**
     * Configura si se muestra el panel de configuración en el scanner
     * @param showConfigPanel true para mostrar el panel, false para ocultarlo
     */
    fun setShowConfigPanel(showConfigPanel: Boolean) {
        // A global flag shared by every SDK instance.
        Constants.SHOW_CONFIG_PANEL = showConfigPanel
    }

    /**
     * Verifica si el panel de configuración está habilitado
     */
    fun getShowConfigPanel(): Boolean = Constants.SHOW_CONFIG_PANEL

    /**
     * Configura si se muestra el modo debug en el scanner
     * @param showDebugMode true para mostrar información de debug, false para ocultarla
     */
    fun setShowDebugMode(showDebugMode: Boolean) {
        // A global flag, separate from SECURITY_DEBUG_MODE.
        Constants.SHOW_DEBUG_MODE = showDebugMode
    }

    /**
     * Verifica si el modo debug está habilitado
     */
    fun getShowDebugMode(): Boolean = Constants.SHOW_DEBUG_MODE

    /**
     * Configura si se debe realizar clasificación automática de documentos usando OCR
     * @param autoClassification true para activar clasificación automática, false para usar clasificación manual
     */
    fun setAutoStampsClassification(autoClassification: Boolean) {
        // Writes the same field as setAutoClassificationEnabled, which differs only by logging.
        Constants.AUTO_STAMPS_CLASSIFICATION = autoClassification
    }

    /**
     * Obtiene el estado actual de la clasificación automática
     */
    fun getAutoStampsClassification(): Boolean = Constants.AUTO_STAMPS_CLASSIFICATION

    // CONFIGURACIÓN DE SEGURIDAD

    /**
     * Configura si la validación de seguridad está habilitada
     * @param enabled true para habilitar, false para deshabilitar
     */
    fun setSecurityValidationEnabled(enabled: Boolean) {
        // Read by continueWithSecurityAndCamera on each start. It does not affect
        // validateDeviceSecurity below.
        Constants.ENABLE_SECURITY_VALIDATION = enabled
    }

    /**
     * Verifica si la validación de seguridad está habilitada
     */
    fun isSecurityValidationEnabled(): Boolean = Constants.ENABLE_SECURITY_VALIDATION

    /**
     * Configura el nivel de seguridad para cámaras virtuales
     * @param level Nivel de seguridad deseado
     */
    fun setVirtualCameraSecurityLevel(level: SecurityLevel) {
        // Stored globally for the validator to read. No clamping applies to enum values.
        Constants.VIRTUAL_CAMERA_SECURITY_LEVEL = level
    }

    /**
     * Obtiene el nivel de seguridad configurado para cámaras virtuales
     */
    fun getVirtualCameraSecurityLevel(): SecurityLevel = Constants.VIRTUAL_CAMERA_SECURITY_LEVEL

    /**
     * Configura el nivel de seguridad para emuladores
     * @param level Nivel de seguridad deseado
     */
    fun setEmulatorSecurityLevel(level: SecurityLevel) {
        // Stored globally alongside the virtual camera level.
        Constants.EMULATOR_SECURITY_LEVEL = level
    }

    /**
     * Obtiene el nivel de seguridad configurado para emuladores
     */
    fun getEmulatorSecurityLevel(): SecurityLevel = Constants.EMULATOR_SECURITY_LEVEL

    /**
     * Configura el modo debug de seguridad
     * @param enabled true para habilitar, false para deshabilitar
     */
    fun setSecurityDebugMode(enabled: Boolean) {
        // A global flag, separate from SHOW_DEBUG_MODE.
        Constants.SECURITY_DEBUG_MODE = enabled
    }

    /**
     * Verifica si el modo debug de seguridad está habilitado
     */
    fun isSecurityDebugModeEnabled(): Boolean = Constants.SECURITY_DEBUG_MODE

    /**
     * @deprecated Preview permanentemente desactivado. Siempre deshabilitado.
     * Este método será removido en v2.0.0
     * @param showPreview ignorado
     */
    @Deprecated("Preview permanentemente desactivado. Este método será removido en v2.0.0", ReplaceWith(""))
    fun setShowPreview(showPreview: Boolean) {
        // Preview permanentemente desactivado
        Constants.SHOW_PREVIEW = false
    }

    /**
     * @deprecated Preview permanentemente desactivado. Siempre retorna false.
     * @return false (preview siempre desactivado)
     */
    @Deprecated("Preview permanentemente desactivado. Siempre retorna false", ReplaceWith("false"))
    fun isShowPreviewEnabled(): Boolean = false

    /**
     * Habilita o deshabilita la clasificación automática de documentos (OCR)
     * @param enabled true para habilitar, false para deshabilitar
     */
    fun setAutoClassificationEnabled(enabled: Boolean) {
        // Same field as setAutoStampsClassification. The log level marks the enabled case as
        // slower.
        Constants.AUTO_STAMPS_CLASSIFICATION = enabled
        if (enabled) {
            Log.w("StampsSDK", "⚠️ Auto classification (OCR) HABILITADO - Esto aumentará los tiempos de captura")
        } else {
            Log.d("StampsSDK", "✅ Auto classification (OCR) DESHABILITADO - Captura rápida")
        }
    }

    /**
     * Verifica si la clasificación automática de documentos (OCR) está habilitada
     * @return true si está habilitada, false si está deshabilitada
     */
    fun isAutoClassificationEnabled(): Boolean = Constants.AUTO_STAMPS_CLASSIFICATION

    /**
     * Habilita o deshabilita la clasificación de lado de documentos INE
     * @param enabled true para habilitar, false para deshabilitar
     */
    fun setINESideClassificationEnabled(enabled: Boolean) {
        // A global flag. Enabling it is logged as a warning because it lengthens capture.
        Constants.ENABLE_INE_SIDE_CLASSIFICATION = enabled
        if (enabled) {
            Log.w("StampsSDK", "⚠️ INE Side classification HABILITADO - Esto aumentará los tiempos de captura")
        } else {
            Log.d("StampsSDK", "✅ INE Side classification DESHABILITADO - Captura rápida")
        }
    }

    /**
     * Verifica si la clasificación de lado de documentos INE está habilitada
     * @return true si está habilitada, false si está deshabilitada
     */
    fun isINESideClassificationEnabled(): Boolean = Constants.ENABLE_INE_SIDE_CLASSIFICATION

    /**
     * Habilita o deshabilita la visualización del tamaño de la imagen capturada
     * @param showImageSize true para mostrar el tamaño de imagen, false para ocultarlo
     */
    fun setShowImageSize(showImageSize: Boolean) {
        // A global display flag read by the scanner.
        Constants.SHOW_IMAGE_SIZE = showImageSize
    }

    /**
     * Verifica si la visualización del tamaño de imagen está habilitada
     * @return true si está habilitada, false si está deshabilitada
     */
    fun isShowImageSizeEnabled(): Boolean = Constants.SHOW_IMAGE_SIZE

    // ================= PUBLIC SECURITY TESTING METHODS =================

    /**
     * Ejecuta la suite de pruebas de seguridad
     * @return SecurityTestReport
     */
    fun runSecurityTestSuite(): SecurityTestReport {
        // Delegates to SecurityTestUtils with the host activity and returns its report directly.
        return SecurityTestUtils.runSecurityTestSuite(activity)
    }

    /**
     * Ejecuta una validación de seguridad única y retorna el resultado
     * @return SecurityValidationResult
     */
    fun validateDeviceSecurity(): SecurityValidationResult {
        // Runs the same validator as the capture flow but ignores ENABLE_SECURITY_VALIDATION and
        // shows no toast.
        return securityValidator.validateDeviceSecurity()
    }
}
