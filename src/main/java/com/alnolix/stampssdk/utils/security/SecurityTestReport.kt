package com.alnolix.stampssdk.utils.security

/**
 * Reporte completo de tests de seguridad
 */
data class SecurityTestReport(
    val emulatorTest: EmulatorTestResult,
    val cameraTest: VirtualCameraTestResult,
    val scoringTest: ScoringTestResult,
    val whitelistTest: WhitelistTestResult,
    val totalExecutionTime: Long,
    val timestamp: Long
)
