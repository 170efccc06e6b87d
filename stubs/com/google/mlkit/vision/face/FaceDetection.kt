/*
 * Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (ML Kit needs Android-only
 * native libraries): getClient gives a detector backed by Debian's facedetect (see FaceDetector.kt).
 */
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = OpenCvFaceDetector(options)
}
