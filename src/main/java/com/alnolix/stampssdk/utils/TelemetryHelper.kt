/*
 * Wraps SDK operations in OpenTelemetry spans from the global tracer and exposes the current
 * span's ids for manual correlation. trace and traceAsync follow the same sequence: start a child
 * of the current context, copy the caller's attributes, make the span current while the block
 * runs, mark it OK or ERROR, and always end it. The id and header getters read Span.current(), so
 * they return values only while some span is active, such as inside a traced block.
 */
package com.alnolix.stampssdk.utils

import android.util.Log
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import kotlinx.coroutines.withContext

/**
 * Helper para trabalhar com OpenTelemetry no SDK JAAK Stamps
 */
object TelemetryHelper {
    
    const val TAG = "TelemetryHelper"
    const val INSTRUMENTATION_NAME = "jaak-stamps-sdk"
    const val INSTRUMENTATION_VERSION = "1.1.1"
    
    // Atributos de erro registrados nos spans
    private const val ATTR_ERROR_TYPE = "error.type"
    private const val ATTR_ERROR_MESSAGE = "error.message"
    
    /**
     * Resolved on first access and cached, so every later span uses the tracer obtained at that
     * moment.
     */
    internal val tracer: Tracer by lazy {
        GlobalOpenTelemetry.getTracer(INSTRUMENTATION_NAME, INSTRUMENTATION_VERSION)
    }
    
    /**
     * Cria um span para uma operação síncrona
     */
    fun <T> trace(
        operationName: String,
        spanKind: SpanKind = SpanKind.INTERNAL,
        attributes: Map<String, Any> = emptyMap(),
        operation: (Span) -> T
    ): T {
        // Parenting on Context.current() makes a call nested inside another traced block a child
        // span of it; with no active span, a new trace starts.
        val span = tracer.spanBuilder(operationName)
            .setSpanKind(spanKind)
            .setParent(Context.current())
            .startSpan()
        
        // Adiciona os atributos fornecidos
        addAttributesToSpan(span, attributes)
        
        // Log do início do span
        Log.d(TAG, "📊 Starting span: $operationName (TraceID: ${span.spanContext.traceId})")
        
        return try {
            // The scope is closed when use exits, before catch and finally run, so the previous
            // current span is restored even when the block throws.
            span.makeCurrent().use {
                val result = operation(span)
                
                // Marca como sucesso
                span.setStatus(StatusCode.OK)
                Log.d(TAG, "✅ Span completed: $operationName")
                
                result
            }
        } catch (e: Exception) {
            // Marca como erro e registra a exceção
            span.setStatus(StatusCode.ERROR, e.message ?: "Unknown error")
            // Only Exception subclasses reach this branch; any other Throwable still passes
            // through finally, so the span is ended but its status is not set to ERROR.
            span.recordException(e)
            // These keys are set after the caller's attributes, so a caller attribute with the
            // same key is overwritten on failure.
            span.setAttribute(ATTR_ERROR_TYPE, e.javaClass.simpleName)
            span.setAttribute(ATTR_ERROR_MESSAGE, e.message ?: "Unknown error")
            
            Log.e(TAG, "❌ Span failed: $operationName - ${e.message}", e)
            // Rethrown unchanged, so callers see the same exception; the span only records it.
            throw e
        } finally {
            // Runs on both the success and failure paths, so each span is ended exactly once.
            span.end()
        }
    }
    
    /**
     * Cria um span para uma operação assíncrona
     */
    suspend fun <T> traceAsync(
        operationName: String,
        spanKind: SpanKind = SpanKind.INTERNAL,
        attributes: Map<String, Any> = emptyMap(),
        operation: suspend (Span) -> T
    ): T {
        val span = tracer.spanBuilder(operationName)
            .setSpanKind(spanKind)
            .setParent(Context.current())
            .startSpan()
        
        // Adiciona os atributos fornecidos
        addAttributesToSpan(span, attributes)
        
        // Log do início do span
        Log.d(TAG, "📊 Starting async span: $operationName (TraceID: ${span.spanContext.traceId})")
        
        return try {
            // Follows the same steps as trace, except that the span is made current as a coroutine
            // context element: it is current on whichever thread the block resumes, and only there.
            withContext(Context.current().with(span).asContextElement()) {
                val result = operation(span)
                
                // Marca como sucesso
                span.setStatus(StatusCode.OK)
                Log.d(TAG, "✅ Async span completed: $operationName")
                
                result
            }
        } catch (e: Exception) {
            // Marca como erro e registra a exceção
            span.setStatus(StatusCode.ERROR, e.message ?: "Unknown error")
            span.recordException(e)
            span.setAttribute(ATTR_ERROR_TYPE, e.javaClass.simpleName)
            span.setAttribute(ATTR_ERROR_MESSAGE, e.message ?: "Unknown error")
            
            Log.e(TAG, "❌ Async span failed: $operationName - ${e.message}", e)
            throw e
        } finally {
            span.end()
        }
    }
    
    /**
     * Obtém o Trace ID atual (útil para correlação manual)
     */
    fun getCurrentTraceId(): String? {
        val span = Span.current()
        // When no span is active, the context is invalid, and null is returned instead of an id.
        return if (span.spanContext.isValid) {
            span.spanContext.traceId
        } else {
            null
        }
    }
    
    /**
     * Obtém o Span ID atual
     */
    fun getCurrentSpanId(): String? {
        val span = Span.current()
        return if (span.spanContext.isValid) {
            span.spanContext.spanId
        } else {
            null
        }
    }
    
    /**
     * Obtém o header traceparent para propagação manual
     */
    fun getTraceparentHeader(): String? {
        val span = Span.current()
        if (!span.spanContext.isValid) return null
        
        val spanContext = span.spanContext
        // Builds a W3C traceparent value: version 00, then the trace id, the span id, and flags 01
        // when sampled or 00 otherwise, for example "00-<traceId>-<spanId>-01".
        return "00-${spanContext.traceId}-${spanContext.spanId}-${if (spanContext.isSampled) "01" else "00"}"
    }
    
    /**
     * Adiciona atributos ao span
     */
    internal fun addAttributesToSpan(span: Span, attributes: Map<String, Any>) {
        // Int is widened to Long and Float to Double so they match the setAttribute overloads. Any
        // other type, such as a List or an enum, is stored as its toString() text.
        attributes.forEach { (key, value) ->
            when (value) {
                is String -> span.setAttribute(key, value)
                is Long -> span.setAttribute(key, value)
                is Double -> span.setAttribute(key, value)
                is Boolean -> span.setAttribute(key, value)
                is Int -> span.setAttribute(key, value.toLong())
                is Float -> span.setAttribute(key, value.toDouble())
                else -> span.setAttribute(key, value.toString())
            }
        }
    }
}
