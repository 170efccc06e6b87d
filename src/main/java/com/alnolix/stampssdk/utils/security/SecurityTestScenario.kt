/*
 * Three device profiles, each mapped to one fixed simulated validation result.
 */
package com.alnolix.stampssdk.utils.security

/**
 * Escenarios de seguridad para testing
 */
enum class SecurityTestScenario {
    TRUSTED_DEVICE,
    SUSPICIOUS_DEVICE, 
    BORDERLINE_DEVICE
}
