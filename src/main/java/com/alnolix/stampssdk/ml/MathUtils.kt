/*
 * Small numeric helpers for model outputs.
 */
package com.alnolix.stampssdk.ml

import kotlin.math.exp

internal object MathUtils {

    /**
     * Turns raw class scores into probabilities that add up to 1. The maximum is subtracted first
     * so exp cannot overflow on large scores; an empty input gives an empty output.
     */
    fun softmax(input: FloatArray): FloatArray {
        val maxVal = input.maxOrNull() ?: 0f
        val expValues = input.map { exp((it - maxVal).toDouble()) }
        val sumExp = expValues.sum()
        return expValues.map { (it / sumExp).toFloat() }.toFloatArray()
    }
}
