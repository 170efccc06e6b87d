/*
 * Configures OpenTelemetry tracing once per process and hands out spans enriched with session,
 * customer and, for license or validation operations, device attributes. initialize builds a
 * resource from SDKInfoService data, wraps a DiagnosticSpanExporter in a batch processor, builds
 * the tracer provider and SDK, then registers the SDK both globally and with StampsSDK; if any
 * step throws, a no-op tracer is used instead. createSpan calls initialize lazily, and every span
 * it returns is kept in activeSpans until startNewTrace clears the list or shutdown ends each one.
 * Session and customer IDs are shared state: they reach the resource only if set before
 * initialize, but they reach every span created afterwards. shutdown ends the spans, flushes, then
 * shuts the provider down, in that order so the ended spans are still exported.
 */
package com.alnolix.stampssdk.telemetry

import android.content.Context
import android.util.Log

import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.utils.ProfileManager
import com.alnolix.stampssdk.utils.TelemetryHelper

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.sdk.trace.samplers.Sampler
import io.opentelemetry.semconv.ResourceAttributes

import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Singleton that configures OpenTelemetry tracing for the SDK.
 * Provides distributed tracing with batch export and diagnostics.
 */
class TelemetryService private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "TelemetryService"
        
        @Volatile
        private var instance: TelemetryService? = null
        
        fun getInstance(context: Context): TelemetryService {
            return instance ?: synchronized(this) {
                instance ?: TelemetryService(context.applicationContext).also { instance = it }
            }
        }
        
        private val COLLECTOR_TOKEN = ""
        private const val SERVICE_NAME = "example-stamps-sdk-android"
        /**
         * Upper bound on spans sent to the exporter in one export call.
         */
        private const val BATCH_SIZE = 512
        /**
         * BatchSpanProcessor drops newly ended spans once this many are already waiting for
         * export.
         */
        private const val MAX_QUEUE_SIZE = 2048
        /**
         * Spans are exported at least this often even when a full batch has not built up.
         */
        private const val SCHEDULED_DELAY_MILLIS = 5000L  // 5 seconds
        private const val EXPORT_TIMEOUT_MILLIS = 30000L  // 30 seconds
        /**
         * With traceIdRatioBased, 1.0 keeps every trace; 0.25 would keep roughly one trace in
         * four, chosen by trace ID.
         */
        private const val SAMPLING_RATIO = 1.0  // 100% sampling
    }
    
    private val sdkInfoService = SDKInfoService.getInstance(context)
    // The collector address is the otel.collector.endpoint setting, a base URL without the path.
    private val collectorEndpoint = ProfileManager(context).getOtelCollectorEndpoint() + "/v1/traces"
    /**
     * Becomes true only after every step of initialize succeeds; after the no-op fallback it stays
     * false, so the next createSpan calls initialize again.
     */
    private var isInitialized = false
    private lateinit var openTelemetry: OpenTelemetry
    private lateinit var tracer: Tracer
    
    // Span tracking for operations
    private var currentTraceId: String? = null
    private var currentSessionId: String? = null
    private var currentCustomerId: String? = null
    /**
     * Holds every span returned by createSpan so that shutdown can end the ones still open.
     */
    private val activeSpans = java.util.concurrent.CopyOnWriteArrayList<Span>()
    
    /**
     * Initialize OpenTelemetry with a batch span processor and a diagnostic exporter
     */
    @Synchronized
    fun initialize() {
        // Repeated calls return here, so the provider and the global registration are built only
        // once per successful initialization.
        if (isInitialized) {
            Log.d(TAG, "\u2705 TelemetryService already initialized")
            return
        }
        
        try {
            Log.d(TAG, "\ud83d\udd27 Initializing TelemetryService...")
            
            // Create diagnostic resource with all common attributes
            val resource = createResource()
            
            // Create diagnostic span exporter
            val spanExporter = DiagnosticSpanExporter(
                endpoint = collectorEndpoint,
                authToken = COLLECTOR_TOKEN
            )
            
            Log.d(TAG, "\ud83c\udf10 Diagnostic Span Exporter configured:")
            Log.d(TAG, "\ud83d\udccd Endpoint: $collectorEndpoint")
            // The token is masked rather than printed, so it does not reach logcat.
            Log.d(TAG, "\ud83d\udd11 Auth header: Bearer ****")
            Log.d(TAG, "\ud83d\udce6 Content-Type: application/json")
            
            // Configure batch span processor
            val batchSpanProcessor = BatchSpanProcessor.builder(spanExporter)
                .setMaxExportBatchSize(BATCH_SIZE)
                .setMaxQueueSize(MAX_QUEUE_SIZE)
                .setScheduleDelay(Duration.ofMillis(SCHEDULED_DELAY_MILLIS))
                .build()
            
            // Create tracer provider with sampling
            val tracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(batchSpanProcessor)
                .setResource(resource)
                .setSampler(Sampler.traceIdRatioBased(SAMPLING_RATIO))
                .build()
            
            // Build OpenTelemetry SDK
            val openTelemetrySdk = OpenTelemetrySdk.builder()
                .setTracerProvider(tracerProvider)
                .build()
            
            // Set as global instance. The global can be set only once per process: after a
            // shutdown, or when OpenTelemetryModule set it first, it keeps the earlier instance.
            try {
                GlobalOpenTelemetry.set(openTelemetrySdk)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "GlobalOpenTelemetry already set")
            }
            this.openTelemetry = openTelemetrySdk
            // The full SDK version is passed as the instrumentation version, so it is recorded on
            // every span from this tracer.
            this.tracer = openTelemetry.getTracer(SERVICE_NAME, sdkInfoService.fullSDKVersion)
            
            // Set global OpenTelemetry instance in StampsSDK for TelemetryHelper
            StampsSDK.openTelemetrySdk = openTelemetrySdk
            
            // Set only after the global and StampsSDK registrations, so a throw in any earlier
            // step leaves it false.
            isInitialized = true
            
            Log.d(TAG, "\u2705 TelemetryService initialized successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to initialize TelemetryService: ${e.message}", e)
            // Fall back to a no-op implementation so the SDK keeps working if telemetry fails
            openTelemetry = OpenTelemetry.noop()
            // The no-op tracer returns non-recording spans, so createSpan callers still receive a
            // usable Span when setup fails.
            tracer = openTelemetry.getTracer(SERVICE_NAME)
        }
    }
    
    /**
     * Create OpenTelemetry resource with all SDK attributes
     */
    private fun createResource(): Resource {
        // toMutableMap makes a new map, so the keys added below do not alter the map returned by
        // SDKInfoService.
        val attributes = sdkInfoService.getAllAttributes().toMutableMap()
        
        // Add service-specific attributes
        attributes[ResourceAttributes.SERVICE_NAME.key] = SERVICE_NAME
        attributes[ResourceAttributes.SERVICE_VERSION.key] = sdkInfoService.fullSDKVersion
        // The device ID serves as the instance ID, so all spans from one device share it.
        attributes[ResourceAttributes.SERVICE_INSTANCE_ID.key] = sdkInfoService.deviceId
        
        // Add session ID if available
        currentSessionId?.let { sessionId ->
            attributes["session.id"] = sessionId
        }
        
        // Add customer ID if available
        currentCustomerId?.let { customerId ->
            attributes["customer.id"] = customerId
        }
        
        // Starting from the default resource keeps its attributes, while keys put below override
        // any default with the same name.
        return Resource.getDefault().toBuilder()
            .apply {
                // Values are mapped to OpenTelemetry attribute types: an Int 42 becomes the long
                // 42, a Float becomes a double, and any other type is stored as its toString text.
                attributes.forEach { (key, value) ->
                    when (value) {
                        is String -> put(key, value)
                        is Long -> put(key, value)
                        is Double -> put(key, value)
                        is Boolean -> put(key, value)
                        is Int -> put(key, value.toLong())
                        is Float -> put(key, value.toDouble())
                        else -> put(key, value.toString())
                    }
                }
            }
            .build()
    }
    
    /**
     * Start a new trace context, generating a session ID when none is given
     */
    fun startNewTrace(sessionId: String? = null) {
        Log.d(TAG, "\ud83d\udd35 Starting new trace context (sessionId: $sessionId)")
        
        // Starting a trace resets the IDs and drops tracking of earlier spans without ending them.
        currentTraceId = null
        currentSessionId = sessionId
        
        // Clear any active spans from previous traces
        activeSpans.clear()
        
        // After this check currentSessionId is never null, so every later span carries a
        // session.id.
        if (currentSessionId == null) {
            currentSessionId = generateSessionId()
        }
    }
    
    /**
     * Set customer ID for tracking
     */
    fun setCustomerId(customerId: String?) {
        // Only stored here; createSpan applies it to spans made from now on, and it reaches the
        // resource only if initialize has not yet run.
        currentCustomerId = customerId
        Log.d(TAG, "\ud83d\udc64 Customer ID set: $customerId")
    }
    
    /**
     * Get current trace ID from TelemetryHelper
     */
    fun getCurrentTraceId(): String? {
        // The value comes from TelemetryHelper, not from any field of this class.
        return TelemetryHelper.getCurrentTraceId()
    }
    
    /**
     * Get current span ID from TelemetryHelper
     */
    fun getCurrentSpanId(): String? {
        return TelemetryHelper.getCurrentSpanId()
    }
    
    /**
     * Get traceparent header from TelemetryHelper
     */
    fun getTraceparentHeader(): String? {
        return TelemetryHelper.getTraceparentHeader()
    }
    
    /**
     * Create and track a span, adding session, customer and device context
     */
    fun createSpan(
        operationName: String,
        spanKind: SpanKind = SpanKind.INTERNAL,
        attributes: Map<String, Any> = emptyMap()
    ): Span {
        // Lazy setup lets callers create spans without calling initialize first.
        if (!isInitialized) {
            initialize()
        }
        
        // Add session and customer context to all spans
        val combinedAttributes = attributes.toMutableMap().apply {
            // Put after the caller's attributes, so these values override any session.id or
            // customer.id the caller supplied.
            currentSessionId?.let { put("session.id", it) }
            currentCustomerId?.let { put("customer.id", it) }
            
            // Add device info for license validation spans
            if (operationName.contains("license") || operationName.contains("validation")) {
                // The match is case-sensitive: "licenseCheck" adds device data, "LicenseCheck"
                // does not.
                putAll(mapOf(
                    "device.model" to sdkInfoService.deviceModel,
                    "device.tier" to sdkInfoService.deviceTier,
                    "os.version" to sdkInfoService.osVersion
                ))
            }
        }
        
        // When a span is current in the thread's Context, the new span becomes its child;
        // otherwise it starts a new trace.
        val span = tracer.spanBuilder(operationName)
            .setSpanKind(spanKind)
            .setParent(io.opentelemetry.context.Context.current()) // Inherit from current context for proper distributed tracing
            .startSpan()
        
        // Add attributes individually
        TelemetryHelper.addAttributesToSpan(span, combinedAttributes)
        
        // Track active span
        activeSpans.add(span)
        
        // The caller owns the span and must end it for it to be exported; it still stays in
        // activeSpans.
        return span
    }
        
    /**
     * Flush all pending telemetry
     */
    fun forceFlush(): Boolean {
        return try {
            // isInitialized is tested first, so the lateinit openTelemetry is not read before it
            // is assigned; after the no-op fallback the type test fails and false is returned.
            if (!isInitialized || openTelemetry !is OpenTelemetrySdk) {
                Log.w(TAG, "\u26a0\ufe0f TelemetryService not initialized or using no-op")
                return false
            }
            
            Log.d(TAG, "\ud83d\udd35 Forcing OpenTelemetry flush...")
            
            val sdk = openTelemetry as OpenTelemetrySdk
            // Blocks the calling thread for up to 5 seconds; isSuccess is false both on timeout
            // and on exporter failure.
            val result = sdk.sdkTracerProvider.forceFlush().join(5, TimeUnit.SECONDS)
            
            if (result.isSuccess) {
                Log.d(TAG, "\u2705 OpenTelemetry flush completed successfully")
                true
            } else {
                Log.w(TAG, "\u26a0\ufe0f OpenTelemetry flush timed out or failed")
                false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error during OpenTelemetry flush: ${e.message}", e)
            false
        }
    }
    
    /**
     * Shutdown TelemetryService
     */
    fun shutdown() {
        // Order matters: spans are ended first so the flush can export them, and the provider is
        // shut down last.
        try {
            Log.d(TAG, "\ud83d\udd34 Shutting down TelemetryService...")
            
            // End all active spans
            activeSpans.forEach { span ->
                try {
                    // Each end call is wrapped on its own, so one failing span does not keep the
                    // rest from ending.
                    span.end()
                } catch (e: Exception) {
                    Log.w(TAG, "Error ending span: ${e.message}")
                }
            }
            activeSpans.clear()
            
            // Flush any remaining telemetry
            forceFlush()
            
            // Shutdown the SDK
            if (isInitialized && openTelemetry is OpenTelemetrySdk) {
                val sdk = openTelemetry as OpenTelemetrySdk
                // Waits up to 10 seconds for the provider to finish exporting and release its
                // processor.
                sdk.sdkTracerProvider.shutdown().join(10, TimeUnit.SECONDS)
            }
            
            // Cleared even when the shutdown join times out, so a later createSpan would run
            // initialize again.
            isInitialized = false
            
            Log.d(TAG, "\u2705 TelemetryService shutdown complete")
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error during TelemetryService shutdown: ${e.message}", e)
        }
    }
    
    /**
     * Generate a session ID from the current time and a random UUID prefix
     */
    private fun generateSessionId(): String {
        // Produces "session_" followed by the current epoch milliseconds, an underscore, and the
        // first 8 hex digits of a random UUID, the part before its first hyphen.
        return "session_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
    }
    
    /**
     * Check if the service is ready for telemetry
     */
    fun isReady(): Boolean = isInitialized
    
    /**
     * Get diagnostic information about the telemetry service
     */
    fun getStatus(): Map<String, Any> {
        // active_spans_count counts every span tracked since the last clear, including spans
        // callers have already ended.
        return mapOf(
            "initialized" to isInitialized,
            "current_trace_id" to (getCurrentTraceId() ?: "none"),
            "current_session_id" to (currentSessionId ?: "none"),
            "current_customer_id" to (currentCustomerId ?: "none"),
            "active_spans_count" to activeSpans.size,
            "collector_endpoint" to collectorEndpoint,
            "service_name" to SERVICE_NAME,
            "sdk_version" to sdkInfoService.fullSDKVersion
        )
    }
}
