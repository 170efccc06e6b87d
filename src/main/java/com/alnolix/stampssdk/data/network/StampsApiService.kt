/*
 * Declares the Retrofit endpoints for license validation and KYC verification. Both are suspend
 * calls that return the raw Retrofit Response, so non-2xx replies do not throw and callers must
 * check the status themselves.
 */
package com.alnolix.stampssdk.data.network

import com.alnolix.stampssdk.data.model.kyc.KycVerifyRequest
import com.alnolix.stampssdk.data.model.kyc.KycVerifyResponse
import com.alnolix.stampssdk.data.model.license.LicenseRequest
import com.alnolix.stampssdk.data.model.license.LicenseResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface StampsApiService {
    @POST("api/v1/license/validate")
    suspend fun validateLicense(
        @Body request: LicenseRequest
    ): Response<LicenseResponse>

    @POST("api/v1/kyc/verify")
    suspend fun verifyKyc(
        @Header("Authorization") bearerToken: String,
        @Body request: KycVerifyRequest
    ): Response<KycVerifyResponse>
}
