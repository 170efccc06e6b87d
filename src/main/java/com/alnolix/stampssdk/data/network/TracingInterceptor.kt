/*
 * Intercepts every OkHttp request to attach a W3C traceparent header and wraps the network call in
 * a CLIENT span. The header comes from the active trace context, or from the SDK session root span
 * when there is no active context. It is built before the HTTP span exists, so downstream services
 * see the caller's context as parent, not the HTTP span. That span then receives request
 * attributes up front, and response or failure details once the request finishes.
 */
package com.alnolix.stampssdk.data.network

import android.content.Context
import android.util.Log
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.telemetry.TelemetryService
import com.alnolix.stampssdk.utils.TelemetryHelper
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp interceptor that creates spans for HTTP requests and propagates
 * W3C traceparent headers for distributed tracing.
 */
internal class TracingInterceptor(private val context: Context) : Interceptor {

    companion object {
        private const val TAG = "TracingInterceptor"
        private const val TRACEPARENT_HEADER = "traceparent"
    }

    private val telemetryService by lazy { TelemetryService.getInstance(context) }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        Log.d(TAG, "🌐 Intercepting HTTP request: ${originalRequest.method} ${originalRequest.url}")

        // Inspect the current span context for logging
        val currentSpan = Span.current()
        // With no active span, the trace and span IDs are logged as "INVALID". They are used only
        // for logging, never for the header.
        val isSpanValid = currentSpan.spanContext.isValid
        val traceId = if (isSpanValid) currentSpan.spanContext.traceId else "INVALID"
        val spanId = if (isSpanValid) currentSpan.spanContext.spanId else "INVALID"

        Log.d(TAG, "🔍 Current span valid: $isSpanValid")
        Log.d(TAG, "🔍 Current trace ID: $traceId")
        Log.d(TAG, "🔍 Current span ID: $spanId")

        // Get current trace context for propagation
        var traceparent = TelemetryHelper.getTraceparentHeader()

        // If no current traceparent but we have a session root span, use that
        if (traceparent == null) {
            // Fallback: the session root span supplies the trace context, but only when it is
            // non-null and has a valid span context.
            val sessionRootSpan = StampsSDK.getSessionRootSpan()
            if (sessionRootSpan != null && sessionRootSpan.spanContext.isValid) {
                val sessionTraceId = sessionRootSpan.spanContext.traceId
                val sessionSpanId = sessionRootSpan.spanContext.spanId
                // Builds the traceparent format version-traceId-spanId-flags by hand. A sampled
                // session span gives "00-<32 hex trace id>-<16 hex span id>-01", and an unsampled
                // one ends in "-00".
                traceparent = "00-${sessionTraceId}-${sessionSpanId}-${if (sessionRootSpan.spanContext.isSampled) "01" else "00"}"
                Log.d(TAG, "🔄 Using session root span for traceparent")
            }
        }

        // Add traceparent header if we have valid context
        val tracedRequest = originalRequest.newBuilder().apply {
            // When neither source yields a context, the request is still sent, just without the
            // header.
            if (traceparent != null) {
                addHeader(TRACEPARENT_HEADER, traceparent!!)
                Log.d(TAG, "✅ Added traceparent header: $traceparent")
            } else {
                Log.w(TAG, "⚠️ No span context available - HTTP request will not have traceparent")
                Log.w(TAG, "⚠️ Current span valid: $isSpanValid, TraceID: $traceId, SpanID: $spanId")
            }
        }.build()

        // Create the HTTP span with proper context
        return createHttpSpan(tracedRequest) { span ->
            executeRequest(chain, tracedRequest, span)
        }
    }

    /**
     * Collects request attributes using OpenTelemetry HTTP attribute names. It runs the operation
     * through TelemetryHelper.trace and returns the operation's result unchanged, which here is
     * the OkHttp Response.
     */
    private fun <T> createHttpSpan(request: Request, operation: (Span) -> T): T {
        val spanName = "HTTP ${request.method}"
        val url = request.url.toString()

        // http.target joins the encoded path and query. For example, path /api/v1/kyc/verify with
        // query a=1 becomes "/api/v1/kyc/verify?a=1". A missing User-Agent header is recorded as
        // "unknown".
        val attributes = mutableMapOf<String, Any>(
            "http.method" to request.method,
            "http.url" to url,
            "http.scheme" to request.url.scheme,
            "http.host" to request.url.host,
            "http.target" to request.url.encodedPath + if (request.url.encodedQuery != null) "?${request.url.encodedQuery}" else "",
            "http.user_agent" to (request.header("User-Agent") ?: "unknown")
        )

        // Add content length if available
        request.body?.contentLength()?.let { length ->
            if (length != -1L) {
                // contentLength() returns -1 when the length is unknown, so the attribute is
                // recorded only for known sizes.
                attributes["http.request_content_length"] = length
            }
        }

        // Add content type if available
        request.body?.contentType()?.let { contentType ->
            attributes["http.request_content_type"] = contentType.toString()
        }

        // The span is passed through to executeRequest, which sets status and attributes on it
        // while the request runs.
        return TelemetryHelper.trace(spanName, SpanKind.CLIENT, attributes) { span ->
            operation(span)
        }
    }

    private fun executeRequest(chain: Interceptor.Chain, request: Request, span: Span): Response {
        // Wall-clock milliseconds. Every branch below, success or failure, records the same
        // elapsed duration.
        val startTime = System.currentTimeMillis()

        try {
            val response = chain.proceed(request)
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime

            // Add response attributes
            span.setAttribute("http.status_code", response.code.toLong())
            span.setAttribute("http.response_time_ms", duration)

            // Add response body size if available
            response.body?.contentLength()?.let { length ->
                if (length != -1L) {
                    span.setAttribute("http.response_content_length", length)
                }
            }

            // Add response content type
            response.header("Content-Type")?.let { contentType ->
                span.setAttribute("http.response_content_type", contentType)
            }

            // Set span status based on HTTP response code
            when {
                // Only 2xx responses mark the span OK. Codes from 300 to 399, and any code under
                // 200, fall to the else branch, which leaves the status unset.
                response.code in 200..299 -> {
                    span.setStatus(StatusCode.OK)
                    Log.d(TAG, "✅ HTTP ${request.method} ${response.code} - ${duration}ms")
                }
                // Both 4xx and 5xx mark the span as an error. The response is still returned
                // normally, so callers receive it rather than an exception.
                response.code >= 400 -> {
                    span.setStatus(StatusCode.ERROR, "HTTP ${response.code}")
                    span.setAttribute("error.type", "http_error")
                    span.setAttribute("error.message", "HTTP ${response.code} ${response.message}")
                    Log.w(TAG, "⚠️ HTTP ${request.method} ${response.code} ${response.message} - ${duration}ms")
                }
                else -> {
                    Log.d(TAG, "ℹ️ HTTP ${request.method} ${response.code} - ${duration}ms")
                }
            }

            // Add response event
            span.addEvent("http.response.received")

            return response

        } catch (e: IOException) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime

            // Record exception and set error status
            span.setStatus(StatusCode.ERROR, e.message ?: "Network error")
            span.recordException(e)
            span.setAttribute("error.type", "network_error")
            span.setAttribute("error.message", e.message ?: "Unknown network error")
            span.setAttribute("http.response_time_ms", duration)

            Log.e(TAG, "❌ HTTP ${request.method} failed after ${duration}ms: ${e.message}", e)
            throw e

        } catch (e: Exception) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime

            // Record exception and set error status
            span.setStatus(StatusCode.ERROR, e.message ?: "Unknown error")
            span.recordException(e)
            span.setAttribute("error.type", e.javaClass.simpleName)
            span.setAttribute("error.message", e.message ?: "Unknown error")
            span.setAttribute("http.response_time_ms", duration)

            Log.e(TAG, "❌ HTTP ${request.method} error after ${duration}ms: ${e.message}", e)
            throw e
        }
    }
}
