/*
 * Pairs a detection result with the expected verdict, plus correctness and pass flags.
 */
package com.alnolix.stampssdk.utils.security

data class VirtualCameraTestResult(
    val detectionResult: VirtualCameraDetectionResult,
    val expectedVirtual: Boolean,
    val isCorrectDetection: Boolean,
    val testPassed: Boolean
)
