/*
 * Sends the captured document images and the device location to the KYC verification endpoint
 * through the injected API service, with the caller's token as the Authorization header. The HTTP
 * response is mapped to a Kotlin Result: success only for a 2xx response with a non-null body.
 */
package com.alnolix.stampssdk.data.repository

import android.util.Log
import com.alnolix.stampssdk.data.model.kyc.KycVerifyRequest
import com.alnolix.stampssdk.data.model.kyc.KycVerifyResponse
import com.alnolix.stampssdk.data.network.StampsApiService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class KycRepository @Inject constructor(
    private val apiService: StampsApiService
) {
    companion object {
        private const val TAG = "KycRepository"
    }

    /**
     * A non-2xx response or an empty body gives a failure whose message carries the status code;
     * transport errors from the call come back as their original exception.
     */
    suspend fun verifyKyc(
        token: String,
        frontImageBase64: String,
        backImageBase64: String?,
        lat: Double,
        lon: Double
    ): Result<KycVerifyResponse> {
        return try {
            val request = KycVerifyRequest(
                frontImage = frontImageBase64,
                backImage = backImageBase64,
                latitude = lat,
                longitude = lon
            )
            val response = apiService.verifyKyc(bearerToken = token, request = request)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Log.d(TAG, "✅ KYC verification completed - HTTP ${response.code()}")
                Result.success(body)
            } else {
                val error = "KYC verification failed: HTTP ${response.code()}"
                Log.e(TAG, "❌ $error")
                Result.failure(Exception(error))
            }
        } catch (exception: Exception) {
            Log.e(TAG, "❌ KYC verification error: ${exception.message}", exception)
            Result.failure(exception)
        }
    }
}
