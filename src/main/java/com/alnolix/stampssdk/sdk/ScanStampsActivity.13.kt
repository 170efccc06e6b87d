/*
 * Declares a Hilt-injected Android activity with the types behind a front-and-back document scan:
 * a scan-state enum, guideline percentages, a geometry validation result and a camera frame
 * analyzer.
 */
package com.alnolix.stampssdk.sdk

import androidx.camera.core.ImageAnalysis
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ScanStampsActivity : Hilt_ScanStampsActivity() {
    enum class ScanState {
        SCANNING_FRONT,
        SCANNING_BACK,
        COMPLETED,
    }

    data class GuidelinePercentages(
        val left: Float,
        val right: Float,
        val top: Float,
        val bottom: Float,
    )

    /**
     * Reason and score default to empty and zero, so a result can be built from isValid alone.
     */
    data class GeometryValidationResult(
        val isValid: Boolean,
        val reason: String = "",
        val score: Float = 0f,
    )

    private inner class DocumentAnalyzer : ImageAnalysis.Analyzer {
        /**
         * Set once, when the analyzer is constructed, because it is a property initializer.
         */
        private val frameProcessingInterval = getFrameProcessingInterval()
    }

}
