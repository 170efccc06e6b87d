/*
 * Assembles the singleton OpenTelemetry SDK that the tracing code uses. A resource names the
 * service and tags spans with the current profile as the deployment environment, an OTLP gRPC
 * exporter sends spans to a fixed collector endpoint, and a batch processor feeds that exporter. A
 * tracer provider joins the resource and the processor. The finished SDK is also registered as the
 * process-wide global, so code that gets tracers through GlobalOpenTelemetry uses the same
 * pipeline.
 */
package com.alnolix.stampssdk.di

import android.app.Application
import android.util.Log
import com.alnolix.stampssdk.utils.ProfileManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object OpenTelemetryModule {

    private const val TAG = "OpenTelemetryModule"
    private const val OTLP_ENDPOINT = "https://collector.example"

    @Provides
    @Singleton
    fun provideOpenTelemetrySdk(
        application: Application,
        profileManager: ProfileManager
    ): OpenTelemetrySdk {
        Log.d(TAG, "Configuring OpenTelemetry SDK")
        Log.d(TAG, "OTLP Endpoint: $OTLP_ENDPOINT")

        // Resource definition
        val resource = Resource.create(
            Attributes.of(
                AttributeKey.stringKey("service.name"), "stamps-sdk",
                AttributeKey.stringKey("service.version"), "1.1.0",
                AttributeKey.stringKey("deployment.environment"), profileManager.getCurrentProfile()
            )
        )
        Log.d(TAG, "Resource configured: service.name=stamps-sdk, environment=${profileManager.getCurrentProfile()}")

        // OTLP exporter
        val spanExporter = OtlpGrpcSpanExporter.builder()
            .setEndpoint(OTLP_ENDPOINT)
            .setTimeout(10L, TimeUnit.SECONDS)
            .build()
        Log.d(TAG, "OTLP Exporter configured with endpoint: $OTLP_ENDPOINT")

        // Batch span processor
        val spanProcessor = BatchSpanProcessor.builder(spanExporter)
            .setScheduleDelay(1L, TimeUnit.SECONDS)
            .setMaxQueueSize(2048)
            .setMaxExportBatchSize(512)
            .setExporterTimeout(10L, TimeUnit.SECONDS)
            .build()
        Log.d(TAG, "BatchSpanProcessor configured (1s delay, 512 max batch size)")

        // Tracer provider
        val tracerProvider = SdkTracerProvider.builder()
            .setResource(resource)
            .addSpanProcessor(spanProcessor)
            .build()
        Log.d(TAG, "TracerProvider configured with BatchSpanProcessor")

        val sdk = OpenTelemetrySdk.builder()
            .setTracerProvider(tracerProvider)
            .build()

        // Set global instance (handles already set case in tests)
        try {
            // The global can be set only once per process, and a second set throws
            // IllegalStateException. That exception is caught, so building the SDK still succeeds
            // even when the global points at an earlier instance.
            GlobalOpenTelemetry.set(sdk)
            Log.d(TAG, "✅ OpenTelemetry SDK initialized and set as global")
        } catch (e: IllegalStateException) {
            Log.w(TAG, "GlobalOpenTelemetry already set (likely in tests)")
        }

        // This instance is what Hilt injects, whether or not the global registration above
        // succeeded.
        return sdk
    }
}
