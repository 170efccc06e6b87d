/*
 * Records a stamp-validation session as telemetry spans: a single shared tracker remembers when the
 * session started, which steps ran and how long they took, and its current flow state. Each public
 * track method builds an attribute map, decides whether the event is worth recording, and then
 * passes the map to TelemetryHelper.trace with a block that adds events, extra attributes and a
 * debug log line to the span. startFlow is expected first and completeFlow last. State changes,
 * step timings and the abandonment risk are kept in fields, so steps reported earlier shape the
 * summary that completeFlow sends.
 */
package com.alnolix.stampssdk.telemetry

import android.content.Context
import android.util.Log
import com.alnolix.stampssdk.utils.TelemetryHelper
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import java.util.concurrent.ConcurrentHashMap

/**
 * User Flow Tracker
 *
 * Tracks user interaction flows and system state transitions during stamp validation.
 *
 * FEATURES:
 * - Session-based flow tracking with timing analytics
 * - Flow state transitions
 * - Sampling to limit telemetry overhead
 * - Abandonment risk estimation
 */
class UserFlowTracker private constructor(private val context: Context) {

    /**
     * Holds the sampling thresholds and the process-wide instance, so every caller shares one set
     * of step timings and one flow state.
     */
    companion object {
        private const val TAG = "UserFlowTracker"

        // Sampling intervals to reduce telemetry overhead
        private const val INFERENCE_SAMPLING_INTERVAL = 20L // Seconds between sampled inferences
        /**
         * Inferences slower than this are always tracked, but the exact value still lands in the
         * "poor" bucket, since that bucket covers anything not under 200 ms.
         */
        private const val SLOW_INFERENCE_THRESHOLD_MS = 200L

        @Volatile
        private var instance: UserFlowTracker? = null

        /**
         * Uses double-checked locking on the volatile field so only one instance is built even
         * under concurrent first calls; it keeps the application context, not the context passed
         * in, and later calls ignore their argument.
         */
        fun getInstance(context: Context): UserFlowTracker {
            return instance ?: synchronized(this) {
                instance ?: UserFlowTracker(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Looked up once at construction; the device helpers below read model, tier, memory and
     * storage from sdkInfoService.
     */
    private val telemetryService = TelemetryService.getInstance(context)
    private val sdkInfoService = SDKInfoService.getInstance(context)

    // Flow state tracking
    private var flowStartTime = System.currentTimeMillis()
    /**
     * Keyed by step name, so reporting the same name twice overwrites its time and completeFlow
     * counts distinct names, not calls.
     */
    private val stepTimestamps = ConcurrentHashMap<String, Long>()
    /**
     * Only steps that ran an action taking at least 1 ms get an entry here.
     */
    private val stepDurations = ConcurrentHashMap<String, Long>()
    private var currentStep: String? = null
    /**
     * Written by startFlow, updateFlowState and completeFlow; updateFlowState reports the value it
     * replaces as the previous state.
     */
    private var flowState = FlowState.NOT_STARTED

    // Performance and abandonment tracking
    private val performanceMetrics = mutableMapOf<String, Any>()
    /**
     * Recomputed by updateAbandonmentRisk each time a step is traced; untracked steps leave the
     * last value in place.
     */
    private var abandonmentRisk = 0.0

    enum class FlowState {
        NOT_STARTED, INITIALIZING, LICENSE_VALIDATION, SECURITY_CHECK, CAMERA_SETUP,
        DOCUMENT_DETECTION, CAPTURE_IN_PROGRESS, IMAGE_PROCESSING, VALIDATION_SERVICE,
        COMPLETED, ABANDONED, ERROR
    }

    enum class StepType {
        USER_ACTION,     // Button press, navigation
        SYSTEM_PROCESS,  // Background processing
        ML_INFERENCE,    // Model execution
        NETWORK_CALL,    // API requests
        UI_TRANSITION,   // Screen changes
        ERROR_HANDLING   // Error recovery
    }

    /**
     * Start tracking a new user flow session
     */
    fun startFlow(sessionId: String, mode: String = "standalone") {
        // Each session starts its clock, steps and risk afresh, so elapsed and duration values
        // are measured from here.
        flowStartTime = System.currentTimeMillis()
        stepTimestamps.clear()
        stepDurations.clear()
        currentStep = null
        abandonmentRisk = 0.0
        flowState = FlowState.INITIALIZING

        TelemetryHelper.trace(
            operationName = "user_flow.session_started",
            spanKind = SpanKind.INTERNAL,
            attributes = mapOf(
                "session.id" to sessionId,
                "sdk.mode" to mode,
                "flow.start_time" to flowStartTime,
                "device.info" to getDeviceContext()
            )
        ) { span ->
            span.addEvent("flow.initialization.started")
            // Device and memory details go on the session span so later spans don't need to repeat
            // them.
            captureDeviceMetrics(span)
            captureMemorySnapshot(span, "flow_start")

            Log.d(TAG, "🚀 User flow started - Session: $sessionId, Mode: $mode")
            span.addEvent("flow.initialization.completed")
        }
    }

    /**
     * Track a significant step in the user flow
     */
    fun trackStep(
        stepName: String,
        stepType: StepType,
        additionalData: Map<String, Any> = emptyMap(),
        action: (() -> Unit)? = null
    ) {
        // Taken before the action runs, so the stored timestamp marks when the step began, not
        // when it ended.
        val timestamp = System.currentTimeMillis()
        val previousStep = currentStep
        // Set before the action runs; if the action throws, the exception propagates and no
        // timestamp or duration is stored for the step.
        currentStep = stepName

        // Execute action if provided
        var duration = 0L
        // The action runs on the caller's thread, and its wall-clock time becomes the step
        // duration.
        if (action != null) {
            val actionStart = System.currentTimeMillis()
            action.invoke()
            duration = System.currentTimeMillis() - actionStart
        }

        // Store timing information
        stepTimestamps[stepName] = timestamp
        // A zero duration, whether from no action or one finishing within the same millisecond, is
        // not stored, which keeps instant steps out of the per-step breakdown in completeFlow.
        if (duration > 0) stepDurations[stepName] = duration

        // Smart sampling - only track important steps
        val importantSteps = listOf(
            "camera_setup", "first_detection", "capture_success",
            "validation_complete", "error_occurred"
        )

        // A step is sent only if its name is on the list above, it is error handling, or its
        // action took over one second; for example, a 1500 ms "load_model" step is traced but a
        // 900 ms one is not.
        val shouldTrack = importantSteps.contains(stepName) ||
                stepType == StepType.ERROR_HANDLING ||
                duration > 1000L // Track slow operations

        if (shouldTrack) {
            val attributes = mutableMapOf<String, Any>(
                "step.name" to stepName,
                "step.type" to stepType.name,
                "flow.elapsed_ms" to (timestamp - flowStartTime)
            )

            if (duration > 0) attributes["step.duration_ms"] = duration
            // Caller data goes in last, so a caller key equal to a built-in one such as
            // "step.name" replaces it.
            attributes.putAll(additionalData)

            TelemetryHelper.trace(
                operationName = "user_flow.step.$stepName",
                spanKind = SpanKind.INTERNAL,
                attributes = attributes
            ) { span ->
                // Update abandonment risk based on step timing
                updateAbandonmentRisk(stepName, stepType, timestamp)

                // Add performance context
                if (abandonmentRisk > 0.7) {
                    // Only the 0.8 and 0.9 risk levels pass this check; 0.7 is not greater than
                    // 0.7, so a flow between two and five minutes old gets no risk attribute.
                    span.setAttribute("abandonment.risk", abandonmentRisk)
                }

                Log.d(TAG, "📊 Step tracked: $stepName (${stepType.name}) - Duration: ${duration}ms")
            }
        }
    }

    /**
     * Track ML model inference with smart sampling
     */
    fun trackModelInference(
        modelName: String,
        inputSize: String,
        confidenceThreshold: Float,
        detectedObjects: Int = 0,
        inferenceTimeMs: Long = 0L,
        memoryUsageMB: Float = 0f,
        additionalData: Map<String, Any> = emptyMap()
    ) {
        // Smart sampling - track important cases and slow inferences
        val shouldTrack = detectedObjects > 0 ||
                inferenceTimeMs > SLOW_INFERENCE_THRESHOLD_MS ||
                System.currentTimeMillis() / 1000 % INFERENCE_SAMPLING_INTERVAL == 0L

        // Tracked when anything was detected, when the inference is slower than the threshold, or
        // when the current epoch second is a multiple of 20, which lets every call made during
        // roughly one second in twenty through.
        if (shouldTrack) {
            // Buckets by upper bound; for example, 150 ms is not under 50 or 100 but is under 200,
            // so it is "acceptable".
            val performanceCategory = when {
                inferenceTimeMs < 50 -> "excellent"
                inferenceTimeMs < 100 -> "good"
                inferenceTimeMs < 200 -> "acceptable"
                else -> "poor"
            }

            val attributes = mutableMapOf<String, Any>(
                "ml.model.name" to modelName,
                "ml.detected.objects" to detectedObjects.toLong(),
                "ml.inference.time_ms" to inferenceTimeMs,
                "ml.performance.category" to performanceCategory
            )

            // Memory is attached only when it exceeds 100 MB; the 0 default never does.
            if (memoryUsageMB > 100f) {
                attributes["ml.memory.usage_mb"] = memoryUsageMB.toDouble()
            }
            attributes.putAll(additionalData)

            TelemetryHelper.trace(
                operationName = "ml.inference.$modelName",
                spanKind = SpanKind.INTERNAL,
                attributes = attributes
            ) { span ->
                Log.d(TAG, "🤖 ML Inference: $modelName - ${inferenceTimeMs}ms, ${detectedObjects} objects")
            }
        }
    }

    /**
     * Track document detection progress with quality metrics
     */
    fun trackDocumentDetection(
        attempt: Int,
        detected: Boolean,
        confidence: Float = 0f,
        alignmentScore: Float = 0f,
        overlapRatio: Float = 0f,
        corners: List<Pair<Float, Float>>? = null,
        qualityIssues: List<String> = emptyList(),
        frameResolution: String = "",
        additionalData: Map<String, Any> = emptyMap()
    ) {
        // Calculate quality score based on multiple factors
        val qualityScore = calculateQualityScore(confidence, alignmentScore, overlapRatio, qualityIssues.size)

        // Thresholds are inclusive lower bounds on the score from calculateQualityScore, so
        // exactly 0.8 is "excellent".
        val qualityCategory = when {
            qualityScore >= 0.8 -> "excellent"
            qualityScore >= 0.6 -> "good"
            qualityScore >= 0.4 -> "acceptable"
            else -> "poor"
        }

        // Smart sampling - only track interesting events
        val shouldTrack = detected || // New detections
                attempt % 10 == 0 || // Milestone attempts
                attempt >= 30 // Persistent failures

        // Undetected attempts pass only on multiples of ten or from attempt 30 on; for example,
        // attempts 10 and 20 are sent and 11 through 19 are skipped, but every detected attempt is
        // sent.
        if (shouldTrack) {
            // Any failed attempt falls through to "difficult"; a success on attempt 2 or 3 is
            // "moderate" and one on attempt 4 or 5 is "challenging".
            val difficulty = when {
                attempt == 1 && detected -> "easy"
                attempt <= 3 && detected -> "moderate"
                attempt <= 5 && detected -> "challenging"
                else -> "difficult"
            }

            val attributes = mutableMapOf<String, Any>(
                "detection.attempt" to attempt.toLong(),
                "detection.detected" to detected,
                "detection.confidence" to confidence.toDouble(),
                "detection.quality.category" to qualityCategory,
                "detection.difficulty" to difficulty
            )

            // The issue count is added only for successful detections, even though the issues
            // always lower the quality score.
            if (detected && qualityIssues.isNotEmpty()) {
                attributes["detection.quality.issues_count"] = qualityIssues.size.toLong()
            }
            attributes.putAll(additionalData)

            TelemetryHelper.trace(
                operationName = "detection.document_detection",
                spanKind = SpanKind.INTERNAL,
                attributes = attributes
            ) { span ->
                Log.d(TAG, "📷 Detection attempt $attempt: detected=$detected, confidence=$confidence, quality=$qualityCategory")
            }
        }
    }

    /**
     * Track network API calls with performance monitoring
     */
    fun trackNetworkCall(
        endpoint: String,
        method: String,
        statusCode: Int,
        responseTimeMs: Long,
        requestSizeBytes: Long = 0,
        responseSizeBytes: Long = 0,
        retryCount: Int = 0,
        additionalData: Map<String, Any> = emptyMap()
    ) {
        // Network calls are not sampled; every call reports all fields, with sizes and retries
        // defaulting to 0.
        val attributes = mutableMapOf<String, Any>(
            "http.endpoint" to endpoint,
            "http.method" to method,
            "http.status_code" to statusCode.toLong(),
            "http.response_time_ms" to responseTimeMs,
            "http.request_size_bytes" to requestSizeBytes,
            "http.response_size_bytes" to responseSizeBytes,
            "http.retry_count" to retryCount.toLong()
        )
        attributes.putAll(additionalData)

        TelemetryHelper.trace(
            operationName = "network.api_call",
            spanKind = SpanKind.CLIENT,
            attributes = attributes
        ) { span ->
            span.addEvent("network.request.started")

            // Add performance classification
            val performanceCategory = when {
                // Classified on the reported response time, not on any timing taken inside the
                // span.
                responseTimeMs < 500 -> "excellent"
                responseTimeMs < 1000 -> "good"
                responseTimeMs < 2000 -> "acceptable"
                else -> "poor"
            }
            span.setAttribute("network.performance.category", performanceCategory)

            // Add success/failure categorization
            val success = statusCode in 200..299
            // Success means a 2xx status; redirects, client errors and server errors all count as
            // failures.
            span.setAttribute("network.success", success)

            // Calculate throughput if possible
            if (requestSizeBytes > 0 && responseSizeBytes > 0 && responseTimeMs > 0) {
                // Total bytes in both directions divided by seconds; for example, 2,000 bytes sent
                // plus 8,000 received in 500 ms gives 10,000 / 0.5 = 20,000 bytes per second.
                val throughput = (requestSizeBytes + responseSizeBytes) / (responseTimeMs / 1000.0)
                span.setAttribute("network.throughput_bytes_per_second", throughput)
            }

            Log.d(TAG, "🌐 Network: $method $endpoint - $statusCode in ${responseTimeMs}ms ($performanceCategory)")
            span.addEvent("network.request.completed")
        }
    }

    /**
     * Update flow state and calculate flow metrics
     */
    fun updateFlowState(
        newState: FlowState,
        reason: String = "",
        additionalData: Map<String, Any> = emptyMap()
    ) {
        // The previous state is captured before the field is overwritten so the span can report
        // both ends of the transition.
        val previousState = flowState
        flowState = newState

        val attributes = mutableMapOf<String, Any>(
            "flow.state.previous" to previousState.name,
            "flow.state.current" to newState.name,
            "flow.state.transition_reason" to reason,
            "flow.elapsed_ms" to (System.currentTimeMillis() - flowStartTime)
        )
        attributes.putAll(additionalData)

        TelemetryHelper.trace(
            operationName = "user_flow.state_transition",
            spanKind = SpanKind.INTERNAL,
            attributes = attributes
        ) { span ->
            span.addEvent("flow.state.transition")

            Log.d(TAG, "🔄 Flow state: ${previousState.name} → ${newState.name} ($reason)")
            span.addEvent("flow.state.updated")
        }
    }

    /**
     * Complete flow tracking with final analytics
     */
    fun completeFlow(
        success: Boolean,
        finalResult: String = "",
        additionalData: Map<String, Any> = emptyMap()
    ) {
        val completionTime = System.currentTimeMillis()
        val totalDuration = completionTime - flowStartTime

        // Failure always maps to ERROR; ABANDONED is reached only through updateFlowState.
        flowState = if (success) FlowState.COMPLETED else FlowState.ERROR

        val attributes = mutableMapOf<String, Any>(
            "flow.success" to success,
            "flow.result" to finalResult,
            "flow.total_duration_ms" to totalDuration,
            "flow.steps_completed" to stepTimestamps.size.toLong(),
            "flow.completion_time" to completionTime
        )

        // Add step duration breakdown
        val stepDurationsMap = stepDurations.map { "flow.step_duration.${it.key}" to it.value }
        // Adds one attribute per timed step, named after the step, so the span's attribute count
        // grows with the number of distinct timed steps.
        stepDurationsMap.forEach { (key, value) -> attributes[key] = value }

        // Add performance metrics
        val averageStepTime = if (stepTimestamps.isNotEmpty()) totalDuration / stepTimestamps.size else 0L
        attributes["flow.average_step_time_ms"] = averageStepTime
        attributes.putAll(additionalData)

        TelemetryHelper.trace(
            operationName = "user_flow.completed",
            spanKind = SpanKind.INTERNAL,
            attributes = attributes
        ) { span ->
            span.addEvent("flow.completion.started")
            captureMemorySnapshot(span, "flow_completion")

            // Add completion category
            val successCategory = if (success) {
                when {
                    // A successful flow is "quick" under 30 s, "normal" under 60 s and "slow"
                    // otherwise; every failure is "failure" whatever its duration.
                    totalDuration < 30_000 -> "quick_success"
                    totalDuration < 60_000 -> "normal_success"
                    else -> "slow_success"
                }
            } else {
                "failure"
            }
            span.setAttribute("flow.completion.category", successCategory)

            Log.d(TAG, "🏁 Flow completed: success=$success, duration=${totalDuration}ms, steps=${stepTimestamps.size}")
            span.addEvent("flow.completion.finished")
        }
    }

    // Helper methods

    private fun getDeviceContext(): Map<String, Any> {
        // These values are placed under one "device.info" attribute when a session starts.
        return mapOf(
            "device_model" to sdkInfoService.deviceModel,
            "device_tier" to sdkInfoService.deviceTier,
            "os_version" to sdkInfoService.osVersion,
            "available_memory_mb" to sdkInfoService.availableMemoryMB,
            "cpu_cores" to sdkInfoService.cpuCores
        )
    }

    /**
     * Records the same kind of device facts as separate span attributes, plus total memory and
     * free storage.
     */
    private fun captureDeviceMetrics(span: Span) {
        span.setAttribute("device.model", sdkInfoService.deviceModel)
        span.setAttribute("device.tier", sdkInfoService.deviceTier)
        span.setAttribute("device.cpu_cores", sdkInfoService.cpuCores.toLong())
        span.setAttribute("device.memory.total_mb", sdkInfoService.totalMemoryMB)
        span.setAttribute("device.memory.available_mb", sdkInfoService.availableMemoryMB)
        span.setAttribute("device.storage.available_gb", sdkInfoService.availableStorageGB)
    }

    /**
     * Measures heap use against the runtime's maximum, in whole megabytes after integer division.
     */
    private fun captureMemorySnapshot(span: Span, phase: String) {
        val runtime = Runtime.getRuntime()
        val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
        val maxMemory = runtime.maxMemory() / 1024 / 1024
        val memoryUsage = (usedMemory.toDouble() / maxMemory * 100)

        // Reports only when the heap is over 70% used; for example, 180 MB used of 256 MB is about
        // 70.3%, so it is recorded.
        if (memoryUsage > 70) {
            span.setAttribute("memory.usage_percent", memoryUsage)
            span.setAttribute("memory.used_mb", usedMemory)
        }
    }

    /**
     * stepTimestamps already includes the current step, because trackStep stores it before
     * tracing.
     */
    private fun updateAbandonmentRisk(stepName: String, stepType: StepType, timestamp: Long) {
        val timeSpentMs = timestamp - flowStartTime
        val stepCount = stepTimestamps.size

        // The first matching case wins, so elapsed time outranks everything else: an
        // error-handling step 90 s in scores 0.5, not 0.8, and the step-count and error cases
        // apply only within the first minute.
        abandonmentRisk = when {
            timeSpentMs > 300_000 -> 0.9 // 5+ minutes
            timeSpentMs > 120_000 -> 0.7 // 2+ minutes
            timeSpentMs > 60_000 -> 0.5  // 1+ minute
            stepCount > 10 -> 0.6
            stepType == StepType.ERROR_HANDLING -> 0.8
            else -> 0.2
        }.coerceIn(0.0, 1.0)
    }

    /**
     * Averages the three factors and subtracts 0.1 per issue, then clamps to 0..1; for example,
     * inputs of 1, 1 and 1 with three issues give 1.0 - 0.3 = 0.7, which is "good".
     */
    private fun calculateQualityScore(confidence: Float, alignment: Float, overlap: Float, issueCount: Int): Double {
        val baseScore = (confidence + alignment + overlap) / 3.0
        val issuesPenalty = issueCount * 0.1
        return (baseScore - issuesPenalty).coerceIn(0.0, 1.0)
    }
}
