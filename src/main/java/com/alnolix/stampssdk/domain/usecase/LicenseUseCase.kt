/*
 * Validates a license for the view model by delegating to LicenseRepository, which asks the
 * license server. The repository's Result is returned unchanged, so a license the server refuses
 * stays a failure.
 */
package com.alnolix.stampssdk.domain.usecase

import com.alnolix.stampssdk.data.model.license.LicenseResponse
import com.alnolix.stampssdk.data.repository.LicenseRepository
import javax.inject.Inject

class LicenseUseCase @Inject constructor(
    private val licenseRepository: LicenseRepository
) {
    suspend fun validateLicense(license: String): Result<LicenseResponse> {
        return licenseRepository.validateLicense(license)
    }
}
