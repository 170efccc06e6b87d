/*
 * Parses a W3C traceparent string into a remote OpenTelemetry context kept in one process-wide
 * field, so later telemetry can share the backend's trace ID. setRemoteTraceContext writes that
 * field, getRemoteTraceContext returns it, and clear empties it. getCurrentTraceId reads the trace
 * ID from the stored context or, when none is stored, from the current context.
 */
package com.alnolix.stampssdk.utils

import android.util.Log
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.TraceFlags
import io.opentelemetry.api.trace.TraceState
import io.opentelemetry.context.Context

/**
 * Manages the remote trace context received from the backend during license validation.
 * This allows all subsequent telemetry to maintain the same trace ID as initiated by the remote service.
 */
object TraceContextManager {

    private const val TAG = "TraceContextManager"

    @Volatile
    private var remoteTraceContext: Context? = null

    /**
     * Parse and set the remote trace context from the "traceparent" header.
     *
     * @param traceparent The value of the "traceparent" HTTP header (W3C Trace Context format)
     *                    Format: 00-{traceId}-{spanId}-{traceFlags}
     */
    fun setRemoteTraceContext(traceparent: String?) {
        // Null or blank input clears the stored context, while the format checks below return
        // early and leave any earlier context in place.
        if (traceparent.isNullOrBlank()) {
            Log.w(TAG, "⚠️ No traceparent header received from license validation")
            remoteTraceContext = null
            return
        }

        try {
            val parts = traceparent.split("-")
            // Exactly four dash-separated fields are required, as in "00-" followed by 32 hex
            // characters, "-", 16 hex characters and "-01".
            if (parts.size != 4) {
                Log.e(TAG, "❌ Invalid traceparent format: $traceparent")
                return
            }

            // Only the lengths of traceId and spanId are checked. The flags count as sampled only
            // when they equal "01", so "03" gets default flags.
            val version = parts[0]
            val traceId = parts[1]
            val spanId = parts[2]
            val traceFlags = parts[3]

            // A version other than "00" is only logged, and parsing goes on.
            if (version != "00") {
                Log.w(TAG, "⚠️ Unsupported traceparent version: $version")
            }

            // Validate trace ID (16 bytes = 32 hex characters)
            if (traceId.length != 32 || spanId.length != 16) {
                Log.e(TAG, "❌ Invalid traceId or spanId length")
                return
            }

            // Create a SpanContext from the remote trace information
            val spanContext = SpanContext.createFromRemoteParent(
                traceId,
                spanId,
                if (traceFlags == "01") TraceFlags.getSampled() else TraceFlags.getDefault(),
                TraceState.getDefault()
            )

            // Create a Context with this span context
            val spanFromRemote = Span.wrap(spanContext)
            // The wrapped span is added on top of whatever Context.current() holds at the time of
            // this call.
            remoteTraceContext = Context.current().with(spanFromRemote)

            Log.i(TAG, "✅ Remote trace context stored - TraceID: $traceId (full: $traceId)")
            Log.i(TAG, "   SpanID: $spanId | Sampled: ${traceFlags == "01"}")
            Log.i(TAG, "   🔗 All subsequent operations will use this TraceID")

        } catch (e: Exception) {
            // Any exception thrown while parsing clears the stored context.
            Log.e(TAG, "❌ Error parsing traceparent: ${e.message}", e)
            remoteTraceContext = null
        }
    }

    /**
     * Get the current remote trace context.
     *
     * @return Context with remote trace ID, or null if none is set
     */
    fun getRemoteTraceContext(): Context? {
        return remoteTraceContext
    }

    /**
     * Clear the remote trace context.
     */
    fun clear() {
        // The ID is read before the field is set to null so the log shows the trace being dropped.
        val oldTraceId = getCurrentTraceId()
        Log.i(TAG, "🧹 Clearing remote trace context (was TraceID: $oldTraceId)")
        remoteTraceContext = null
    }

    /**
     * Get the current trace ID from the remote context (if any), otherwise from the current context
     */
    fun getCurrentTraceId(): String? {
        val context = remoteTraceContext ?: Context.current()
        val span = Span.fromContext(context)
        // Returns null when the span context is invalid, such as after clear when no span is
        // active.
        return if (span.spanContext.isValid) {
            span.spanContext.traceId
        } else {
            null
        }
    }
}
