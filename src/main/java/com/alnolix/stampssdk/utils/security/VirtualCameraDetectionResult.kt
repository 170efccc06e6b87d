package com.alnolix.stampssdk.utils.security

/**
 * Resultado de la detección de cámara virtual
 */
data class VirtualCameraDetectionResult(
    val isVirtual: Boolean,
    val suspicionScore: Float, // 0.0 - 1.0
    val checks: List<CameraCheck>,
    val suspiciousCount: Int
)
