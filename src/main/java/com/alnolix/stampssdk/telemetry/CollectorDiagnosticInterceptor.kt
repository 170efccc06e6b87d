/*
 * An OkHttp interceptor that logs traffic to one collector host. Before the request it logs the
 * URL, the method and the headers with authorization masked, plus a text preview of the body and
 * any trace IDs found in it. After the call it logs the status and the round-trip time. Requests
 * to other hosts pass through without logging.
 */
package com.alnolix.stampssdk.telemetry

import android.util.Log

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer

/**
 * Diagnostic interceptor for OpenTelemetry collector requests
 * Helps debug what data is being sent to the collector
 */
class CollectorDiagnosticInterceptor(private val collectorHost: String = COLLECTOR_HOST) : Interceptor {

    companion object {
        private const val TAG = "CollectorDiagnostic"
        private const val COLLECTOR_HOST = "telemetry.example"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Hosts are matched without regard to case, so an upper-case spelling is logged too. Any
        // other host skips straight to proceed.
        if (request.url.host.equals(collectorHost, ignoreCase = true)) {
            Log.d(TAG, "🎯 COLLECTOR REQUEST DETECTED")
            Log.d(TAG, "📍 URL: ${request.url}")
            Log.d(TAG, "🔧 Method: ${request.method}")

            // Log headers
            Log.d(TAG, "📋 Headers:")
            request.headers.forEach { (name, value) ->
                // Mask authorization header for security
                if (name.equals("authorization", ignoreCase = true)) {
                    // The real value is hidden whatever its scheme, so a non-Bearer credential
                    // also prints as "Bearer ***".
                    Log.d(TAG, "  $name: Bearer ***")
                } else {
                    Log.d(TAG, "  $name: $value")
                }
            }

            // Log request body
            val requestBody = request.body
            if (requestBody != null) {
                try {
                    val buffer = Buffer()
                    // The body is copied into an in-memory Buffer for reading. The request that
                    // gets passed on is the original object.
                    requestBody.writeTo(buffer)
                    // The charset comes from the Content-Type parameter. It falls back to UTF-8
                    // when the type or its charset is absent.
                    val charset = requestBody.contentType()?.charset(Charset.forName("UTF-8"))
                        ?: Charset.forName("UTF-8")

                    val bodyString = buffer.readString(charset)
                    // This counts UTF-16 chars, not bytes sent on the wire.
                    Log.d(TAG, "📦 Request Body Length: ${bodyString.length} chars")
                    Log.d(TAG, "📄 Content-Type: ${requestBody.contentType()}")

                    // Log body content (truncated if too long)
                    val preview = if (bodyString.length > 500) {
                        // A 1200-char body logs its first 500 chars followed by the marker.
                        bodyString.take(500) + "... (truncated)"
                    } else {
                        bodyString
                    }
                    Log.d(TAG, "📝 Body Preview: $preview")

                    // Check for traceId in body
                    if (bodyString.contains("\"traceId\"")) {
                        Log.d(TAG, "✅ Found traceId in request body")
                        // Only exactly 32 lowercase hex digits are captured. An uppercase or
                        // differently sized ID passes the check above but yields no entries here.
                        val tracePattern = "\"traceId\":\\s*\"([a-f0-9]{32})\"".toRegex()
                        val traceIds = tracePattern.findAll(bodyString).map { it.groupValues[1] }.toList()
                        traceIds.forEachIndexed { index, traceId ->
                            Log.d(TAG, "🔍 TraceID $index: $traceId")
                        }
                    } else {
                        Log.w(TAG, "⚠️ NO traceId found in request body!")
                    }

                } catch (e: Exception) {
                    // A failure to read the body is only logged. The request still proceeds.
                    Log.e(TAG, "❌ Error reading request body: ${e.message}")
                }
            }
        }

        // Execute the request
        val response = chain.proceed(request)

        // The same host test is repeated on the original request, so the response is logged only
        // when the request was.
        if (request.url.host.equals(collectorHost, ignoreCase = true)) {
            Log.d(TAG, "📨 COLLECTOR RESPONSE")
            Log.d(TAG, "📊 Status: ${response.code} ${response.message}")
            // Both timestamps are set by OkHttp on the response. Their difference is the elapsed
            // time from send to headers received.
            Log.d(TAG, "⏱️ Response Time: ${response.receivedResponseAtMillis - response.sentRequestAtMillis}ms")

            if (response.isSuccessful) {
                Log.d(TAG, "✅ Telemetry data sent successfully!")
            } else {
                Log.w(TAG, "❌ Telemetry sending failed: ${response.code} ${response.message}")
            }
        }

        return response
    }
}
