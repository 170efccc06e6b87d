package com.alnolix.stampssdk.utils

/**
 * Classification result for stamps type
 */
data class StampsClassificationResult(
    val stampsType: StampsType,
    val confidence: Float,
    val inferenceTimeMs: Long
)
