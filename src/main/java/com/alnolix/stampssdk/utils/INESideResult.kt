package com.alnolix.stampssdk.utils

/**
 * Resultado de la clasificación del lado del INE
 */
data class INESideResult(
    val side: INESide,
    val confidence: Float,
    val inferenceTimeMs: Long
)
