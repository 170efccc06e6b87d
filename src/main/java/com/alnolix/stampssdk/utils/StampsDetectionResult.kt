package com.alnolix.stampssdk.utils

import android.graphics.Point
import android.graphics.RectF

/**
 * Detection result with processing time
 */
data class StampsDetectionResult(
    val isDetected: Boolean,
    val bounds: RectF?,
    val confidence: Float,
    val isGoodQuality: Boolean,
    val corners: List<Point>?,
    val stampsType: StampsType = StampsType.UNKNOWN,
    val inferenceTimeMs: Long = 0L,
    val processingTimeMs: Long = 0L,
    val textClassificationResult: TextClassificationResult? = null, // Resultado de clasificación específica de texto
    val documentArea: Int = 0, // Área del documento detectado
    val captureArea: Int = 0, // Área de captura total
    val documentAreaRatio: Float = 0f, // Proporción del área del documento vs captura
    val documentWidth: Int = 0,
    val documentHeight: Int = 0,
    val isTooFar: Boolean = false,
    // Métricas de iluminación
    val averageBrightness: Float = 0f, // Luminosidad promedio
    val overexposedPixelRatio: Float = 0f, // Ratio de píxeles sobreexpuestos
    val isOverexposed: Boolean = false, // Indica si la imagen está sobreexpuesta
    // Métricas de calidad
    val contrast: Double = 0.0,
    val sharpness: Double = 0.0,
    val edgeDensity: Float = 0f,
    val isNotLegible: Boolean = false // Indica si no cumple con los requisitos de calidad
)
