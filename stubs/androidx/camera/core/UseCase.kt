/*
 * Stand-in for CameraX's androidx.camera.core.UseCase (no camera here): the common base of Preview,
 * ImageCapture and ImageAnalysis, remembering the stand-in camera it is bound to.
 */
package androidx.camera.core

abstract class UseCase internal constructor() {
    @Volatile
    internal var boundCamera: StandInCamera? = null
}
