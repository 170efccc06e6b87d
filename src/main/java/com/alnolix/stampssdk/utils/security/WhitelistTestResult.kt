package com.alnolix.stampssdk.utils.security

/**
 * Rezultat testa whiteliste za trenutni device.
 *
 * Property-ji:
 * - currentDevice: trenutni device
 * - isInKnownGood: da li je device među poznato ispravnim device-ima
 * - validationResult: SecurityValidationResult objekt
 * - correctWhitelisting: da li je device ispravno whitelisted
 * - testPassed: da li je test prošao
 */
data class WhitelistTestResult(
    val currentDevice: String,
    val isInKnownGood: Boolean,
    val validationResult: SecurityValidationResult,
    val correctWhitelisting: Boolean,
    val testPassed: Boolean,
)
