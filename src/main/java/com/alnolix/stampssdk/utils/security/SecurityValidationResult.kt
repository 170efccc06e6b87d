/*
 * Outcome of a device security validation: whether the device may continue, its status band, the
 * final score and confidence, a reason text and, when the detectors ran, their results (null on
 * the whitelist and trusted-brand paths).
 */
package com.alnolix.stampssdk.utils.security

data class SecurityValidationResult(
    val isAllowed: Boolean,
    val validationStatus: SecurityStatus,
    val finalScore: Float,
    val confidence: Float,
    val reason: String,
    val emulatorResult: EmulatorDetectionResult? = null,
    val virtualCameraResult: VirtualCameraDetectionResult? = null
)
