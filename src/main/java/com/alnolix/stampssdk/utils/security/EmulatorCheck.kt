package com.alnolix.stampssdk.utils.security

/**
 * Datos de cada verificación individual
 */
data class EmulatorCheck(
    val name: String,
    val isSuspicious: Boolean,
    val details: List<String>,
    val description: String
)
