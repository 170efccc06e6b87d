package com.alnolix.stampssdk.utils.security

// ============ TESTS DE REGLAS ============

/**
 * Resultado de pruebas de reglas de scoring
 */
data class ScoringTestResult(
    val validationResult: SecurityValidationResult,
    val scoreInRange: Boolean,
    val confidenceInRange: Boolean,
    val hasValidStatus: Boolean,
    val testPassed: Boolean
)
