/*
 * Exports OpenTelemetry spans by hand-building an OTLP JSON payload and POSTing it synchronously
 * to the given endpoint with a bearer token. export turns the batch into a string through
 * createOTLPPayload. That method nests every span under one fixed resource and scope and hands
 * each span to writeSpan and each key/value pair to writeAttribute. All of them write into one
 * shared JsonWriter in strict open/close order. The HTTP outcome becomes the
 * CompletableResultCode; flush does nothing, and shutdown stops the client's dispatcher.
 */
package com.alnolix.stampssdk.telemetry

import android.util.JsonWriter
import android.util.Log

import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter

import java.io.StringWriter
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Custom span exporter with diagnostic logging
 */
class DiagnosticSpanExporter(
    private val endpoint: String,
    private val authToken: String
) : SpanExporter {

    companion object {
        private const val TAG = "DiagnosticSpanExporter"
    }

    /**
     * Each exporter owns its own client with 30-second timeouts. The interceptor checks for the
     * endpoint's own host, so it logs the traffic to this collector again.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(endpoint.toHttpUrlOrNull()?.let { CollectorDiagnosticInterceptor(it.host) } ?: CollectorDiagnosticInterceptor())
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun export(spans: Collection<SpanData>): CompletableResultCode {
        // An empty batch reports success without any network call.
        if (spans.isEmpty()) {
            Log.d(TAG, "📭 No spans to export")
            return CompletableResultCode.ofSuccess()
        }

        Log.d(TAG, "📤 Exporting ${spans.size} spans to collector...")

        // Any exception, from serialization or I/O, becomes a failed result. The result is always
        // already complete when returned, because the call blocks.
        return try {
            // Convert spans to JSON string (OTLP format)
            val otlpPayload = createOTLPPayload(spans)

            // Create HTTP request
            val request = Request.Builder()
                .url(endpoint)
                .post(otlpPayload.toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer $authToken")
                .addHeader("Content-Type", "application/json")
                .build()

            Log.d(TAG, "🌐 Sending request to: $endpoint")
            Log.d(TAG, "🔑 Auth: Bearer ***")

            // Execute request
            val response = client.newCall(request).execute()
            // Only the status is read: closing the body at once hands the connection back.
            response.close()

            if (response.isSuccessful) {
                Log.d(TAG, "✅ Successfully exported ${spans.size} spans")
                CompletableResultCode.ofSuccess()
            } else {
                Log.e(TAG, "❌ Failed to export spans: ${response.code} ${response.message}")
                CompletableResultCode.ofFailure()
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception during export: ${e.message}", e)
            CompletableResultCode.ofFailure()
        }
    }

    /**
     * Create OTLP JSON payload from spans
     */
    private fun createOTLPPayload(spans: Collection<SpanData>): String {
        // The output shape is
        // {resourceSpans:[{resource:{attributes},scopeSpans:[{scope,spans:[...]}]}]}. Every span
        // lands in that single resource and scope, whatever its own resource is.
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter)

        jsonWriter.beginObject()
        jsonWriter.name("resourceSpans")
        jsonWriter.beginArray()
        jsonWriter.beginObject()

        jsonWriter.name("resource")
        jsonWriter.beginObject()
        jsonWriter.name("attributes")
        jsonWriter.beginArray()
        // These resource attributes are fixed strings, not read from the spans.
        writeAttribute(jsonWriter, "service.name", "example-sdk-android")
        writeAttribute(jsonWriter, "service.version", "1.2.0-beta.1")
        jsonWriter.endArray()
        jsonWriter.endObject()

        jsonWriter.name("scopeSpans")
        jsonWriter.beginArray()
        jsonWriter.beginObject()
        jsonWriter.name("scope")
        jsonWriter.beginObject()
        jsonWriter.name("name").value("example-sdk")
        jsonWriter.name("version").value("1.2.0-beta.1")
        jsonWriter.endObject()

        jsonWriter.name("spans")
        jsonWriter.beginArray()
        // Write each span and log it individually
        spans.forEach { span ->
            writeSpan(jsonWriter, span)
            Log.d(TAG, "🔍 Span: ${span.name}")
            Log.d(TAG, "  📊 TraceID: ${span.traceId}")
            Log.d(TAG, "  🆔 SpanID: ${span.spanId}")
            Log.d(TAG, "  👨‍👦 Parent: ${span.parentSpanId}")
        }
        jsonWriter.endArray()

        // The five closes mirror the opens above in reverse: scopeSpans object, scopeSpans array,
        // resourceSpans object, resourceSpans array, root object. JsonWriter rejects a mismatched
        // close.
        jsonWriter.endObject()
        jsonWriter.endArray()
        jsonWriter.endObject()
        jsonWriter.endArray()
        jsonWriter.endObject()
        jsonWriter.close()

        Log.d(TAG, "📦 Created OTLP payload with ${spans.size} spans")

        return stringWriter.toString()
    }

    private fun writeSpan(jsonWriter: JsonWriter, spanData: SpanData) {
        jsonWriter.beginObject()
        jsonWriter.name("traceId").value(spanData.traceId)
        jsonWriter.name("spanId").value(spanData.spanId)
        jsonWriter.name("parentSpanId").value(spanData.parentSpanId)
        jsonWriter.name("name").value(spanData.name)
        // OTLP numbers kinds from 1 (internal) in the order of the SpanKind enum, whose ordinals
        // start at 0; 0 is OTLP's unspecified kind.
        jsonWriter.name("kind").value(spanData.kind.ordinal + 1L)
        // The nanosecond timestamps are written as decimal strings, not JSON numbers, so full
        // 64-bit values survive.
        jsonWriter.name("startTimeUnixNano").value(spanData.startEpochNanos.toString())
        jsonWriter.name("endTimeUnixNano").value(spanData.endEpochNanos.toString())

        jsonWriter.name("attributes")
        jsonWriter.beginArray()
        spanData.attributes.forEach { attributeKey, attributeValue ->
            writeAttribute(jsonWriter, attributeKey.key, attributeValue!!)
        }
        jsonWriter.endArray()

        jsonWriter.name("events")
        jsonWriter.beginArray()
        // Each event repeats the span's pattern: a name, a time as a string, and an attribute
        // array.
        spanData.events.forEach { eventData ->
            jsonWriter.beginObject()
            jsonWriter.name("name").value(eventData.name)
            jsonWriter.name("timeUnixNano").value(eventData.epochNanos.toString())
            jsonWriter.name("attributes")
            jsonWriter.beginArray()
            eventData.attributes.forEach { attributeKey, attributeValue ->
                writeAttribute(jsonWriter, attributeKey.key, attributeValue!!)
            }
            jsonWriter.endArray()
            jsonWriter.endObject()
        }
        jsonWriter.endArray()

        jsonWriter.name("status")
        jsonWriter.beginObject()
        // OTLP status codes: 0 = unset, 1 = ok, 2 = error
        jsonWriter.name("code").value(
            when (spanData.status.statusCode) {
                // UNSET and any other code fall through to 0. A span with ERROR status writes code
                // 2.
                StatusCode.OK -> 1L
                StatusCode.ERROR -> 2L
                else -> 0L
            }
        )
        // The message key is left out entirely when the description is null.
        spanData.status.description?.let {
            jsonWriter.name("message").value(it)
        }
        jsonWriter.endObject()
        jsonWriter.endObject()
    }

    /**
     * Maps a Kotlin value to one typed OTLP value field. Int widens to intValue and Float to
     * doubleValue. Any other type, such as a list, is written as its toString(), so ["a","b"]
     * becomes stringValue "[a, b]".
     */
    private fun writeAttribute(jsonWriter: JsonWriter, key: String, value: Any) {
        jsonWriter.beginObject()
        jsonWriter.name("key").value(key)
        jsonWriter.name("value")
        jsonWriter.beginObject()
        when (value) {
            is String -> jsonWriter.name("stringValue").value(value)
            is Boolean -> jsonWriter.name("boolValue").value(value)
            is Long -> jsonWriter.name("intValue").value(value)
            is Double -> jsonWriter.name("doubleValue").value(value)
            is Int -> jsonWriter.name("intValue").value(value.toLong())
            is Float -> jsonWriter.name("doubleValue").value(value.toDouble())
            else -> jsonWriter.name("stringValue").value(value.toString())
        }
        jsonWriter.endObject()
        jsonWriter.endObject()
    }

    /**
     * Nothing is buffered, since export already sends synchronously, so there is nothing to flush.
     */
    override fun flush(): CompletableResultCode {
        Log.d(TAG, "🔄 Flushing span exporter...")
        return CompletableResultCode.ofSuccess()
    }

    override fun shutdown(): CompletableResultCode {
        Log.d(TAG, "🔴 Shutting down span exporter...")
        // This stops the dispatcher's thread pool and returns success at once, without waiting for
        // it to terminate.
        client.dispatcher.executorService.shutdown()
        return CompletableResultCode.ofSuccess()
    }
}
