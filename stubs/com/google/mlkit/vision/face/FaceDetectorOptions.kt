/*
 * Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (ML Kit needs Android-only
 * native libraries): the settings the face detector stand-in honours. minFaceSize is, as in ML Kit,
 * the smallest face width wanted as a proportion of the image width (default 0.1); the performance
 * mode is accepted (OpenCV's detector has one mode).
 */
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(internal val minFaceSize: Float) {

    class Builder {
        private var minFaceSize = 0.1f

        fun setPerformanceMode(performanceMode: Int): Builder = this

        fun setMinFaceSize(minFaceSize: Float): Builder {
            this.minFaceSize = minFaceSize
            return this
        }

        fun build(): FaceDetectorOptions = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}
