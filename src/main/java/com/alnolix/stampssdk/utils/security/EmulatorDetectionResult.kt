package com.alnolix.stampssdk.utils.security

// ============ CLASES DE DATOS ============

/**
 * Resultado de la detección de emulador
 */
data class EmulatorDetectionResult(
    val isEmulator: Boolean,
    val suspicionScore: Float, // 0.0 - 1.0
    val checks: List<EmulatorCheck>,
    val suspiciousCount: Int
)
