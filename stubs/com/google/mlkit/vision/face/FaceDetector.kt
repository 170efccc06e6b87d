/*
 * Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (ML Kit needs Android-only native
 * libraries): process() hands the image, via a temporary PNG, to OpenCV's frontal-face detector
 * from Debian (the /usr/bin/facedetect command of package facedetect, which prints one
 * "x y width height" line per face), on a background thread. The returned Task completes with each
 * face's bounding box in the image's pixels, keeping faces at least minFaceSize x the image width
 * wide, or fails when the command cannot run or exits non-zero. As with ML Kit, listeners added
 * without an executor run on the main thread.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.runOnImage

interface FaceDetector : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>>

    override fun close()
}

internal class OpenCvFaceDetector(private val options: FaceDetectorOptions) : FaceDetector {
    @Volatile
    private var closed = false

    override fun process(image: InputImage): Task<List<Face>> {
        val upright = image.upright()
        val minWidth = options.minFaceSize * upright.width
        return runOnImage(upright, "standin-facedetect", closed, { png -> listOf(FACEDETECT, png) }) { output ->
            output.lines().mapNotNull { line ->
                val v = line.trim().split(Regex("\\s+")).mapNotNull { it.toIntOrNull() }
                if (v.size == 4) Rect(v[0], v[1], v[0] + v[2], v[1] + v[3]) else null
            }.filter { it.width() >= minWidth }.map { Face(it) }
        }
    }

    override fun close() {
        closed = true
    }

    private companion object {
        const val FACEDETECT = "/usr/bin/facedetect"
    }
}
