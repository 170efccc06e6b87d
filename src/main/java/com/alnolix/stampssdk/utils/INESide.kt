/*
 * Which side of an INE card was detected, or unknown.
 */
package com.alnolix.stampssdk.utils

/**
 * Lado detectado de la INE
 */
enum class INESide {
    FRONT,  // Lado frontal
    BACK,   // Lado posterior
    UNKNOWN // No se pudo determinar
}
