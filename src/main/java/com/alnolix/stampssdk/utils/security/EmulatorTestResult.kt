package com.alnolix.stampssdk.utils.security

/**
 * Resultado específico para pruebas de detección de emulador
 */
data class EmulatorTestResult(
    val detectionResult: EmulatorDetectionResult,
    val expectedEmulator: Boolean,
    val isCorrectDetection: Boolean,
    val testPassed: Boolean
)
