/*
 * Names the five outcomes a device security check can report, ranging from plain approval through
 * a warning to blocking or full validation.
 */
package com.alnolix.stampssdk.utils.security

/**
 * Estados posibles de seguridad
 */
enum class SecurityStatus {
    ALLOWED,                    // Permitido - todo normal
    ALLOWED_TRUSTED_BRAND,     // Permitido - marca confiable
    ALLOWED_WITH_WARNING,      // Permitido pero con advertencia
    BLOCKED,                   // Bloqueado por seguridad
    REQUIRES_FULL_VALIDATION   // Requiere validación completa
}
