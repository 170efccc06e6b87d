/*
 * Validates a license key against the backend through the injected API service and wraps the whole
 * exchange in a client trace span. The request is built with fixed platform and package values,
 * and the HTTP response is mapped to a Kotlin Result. Every outcome, including exceptions thrown
 * inside the traced block, is recorded as span events and attributes and returned as a failure
 * Result instead of being thrown. Callers get a success Result only for a 2xx response with a
 * non-null body.
 */
package com.alnolix.stampssdk.data.repository

import android.util.Log
import com.alnolix.stampssdk.data.model.license.LicenseMetadata
import com.alnolix.stampssdk.data.model.license.LicenseRequest
import com.alnolix.stampssdk.data.model.license.LicenseResponse
import com.alnolix.stampssdk.data.network.StampsApiService
import com.alnolix.stampssdk.utils.TelemetryHelper
import io.opentelemetry.api.trace.SpanKind
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LicenseRepository @Inject constructor(
    private val apiService: StampsApiService
) {
    companion object {
        private const val TAG = "LicenseRepository"
    }

    /**
     * A non-2xx response or an empty body gives a failure whose message carries the status code,
     * so a 401 reads "License validation failed: HTTP 401"; transport errors from the call come
     * back as their original exception.
     */
    suspend fun validateLicense(license: String): Result<LicenseResponse> {
        return TelemetryHelper.traceAsync(
            operationName = "license.validate.flow",
            spanKind = SpanKind.CLIENT,
            attributes = mapOf(
                "license.prefix" to license.take(4),
                "license.suffix" to license.takeLast(4),
                "app.id" to "com.alnolix.stampssdk",
                "sdk.version" to "1.2.0-beta.1"
            )
        ) { span ->
            try {
                Log.d(TAG, "🔑 Starting license validation: ${license.take(4)}...${license.takeLast(4)}")
                span.addEvent("license.validation.started")

                val request = LicenseRequest(
                    license = license,
                    origin = "android",
                    productVersion = "1.2.0-beta.1",
                    appId = "com.alnolix.stampssdk",
                    metadata = LicenseMetadata(
                        ip = null,
                        sdkVersion = "1.2.0-beta.1"
                    )
                )

                // The call returns a Response object, so HTTP error statuses arrive here as
                // ordinary values; only I/O or conversion failures throw and end up in the catch
                // block.
                val response = apiService.validateLicense(request = request)
                span.setAttribute("http.status_code", response.code().toLong())

                // Both checks are needed because a 2xx response without a body, such as a 204,
                // must count as a failure; the null check is what makes the non-null assertion
                // below hold.
                if (response.isSuccessful && response.body() != null) {
                    span.addEvent("license.validation.completed")
                    val body = response.body()!!
                    span.setAttribute("session.id", body.sessionId)
                    span.setAttribute("license.valid", true)
                    Log.d(TAG, "✅ License validated successfully - Session ID: ${body.sessionId}")
                    Result.success(body)
                } else {
                    span.addEvent("license.validation.failed")
                    span.setAttribute("http.status_code", response.code().toLong())
                    span.setAttribute("license.valid", false)
                    val error = "License validation failed: HTTP ${response.code()}"
                    Log.e(TAG, "❌ $error")
                    Result.failure(Exception(error))
                }
            } catch (exception: Exception) {
                span.addEvent("license.validation.error")
                span.setAttribute("error.type", exception.javaClass.simpleName)
                span.setAttribute("error.message", exception.message ?: "Unknown error")
                Log.e(TAG, "❌ License validation error: ${exception.message}", exception)
                Result.failure(exception)
            }
        }
    }

}
