/*
 * Stand-in for CameraX's androidx.camera.core.ImageCaptureException (no camera here): why the
 * stand-in camera could not save a picture (an ImageCapture.ERROR_* code and a message).
 */
package androidx.camera.core

class ImageCaptureException(
    val imageCaptureError: Int,
    message: String,
    cause: Throwable?
) : Exception(message, cause)
