/*
 * Stand-in for CameraX's androidx.camera.core.AspectRatio (no camera here): the ratio constant the
 * scan screen asks for. The stand-in camera keeps each image file's own proportions.
 */
package androidx.camera.core

object AspectRatio {
    const val RATIO_4_3 = 0
}
