package com.alnolix.stampssdk.utils

// Classe para resultado de classificação de texto
data class TextClassificationResult(
    val documentType: StampsType,
    val confidence: Float,
    val recognizedText: String,
    val foundKeywords: List<String>,
    val processingTimeMs: Long
)
