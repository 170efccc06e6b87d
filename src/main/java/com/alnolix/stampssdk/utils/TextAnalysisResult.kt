package com.alnolix.stampssdk.utils

// Classe para resultado de análise de texto
internal data class TextAnalysisResult(
    val documentType: StampsType,
    val confidence: Float,
    val foundKeywords: List<String>
)
