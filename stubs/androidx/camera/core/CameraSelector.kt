/*
 * Stand-in for CameraX's androidx.camera.core.CameraSelector (no camera here): picks the back or
 * the front camera, i.e. which image list of standin.CameraFrames the stand-in camera shows.
 */
package androidx.camera.core

class CameraSelector private constructor(internal val isFront: Boolean) {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(false)

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(true)
    }
}
