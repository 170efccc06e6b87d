/*
 * Stand-in for CameraX's androidx.camera.core.Preview (no camera here): the use case that shows
 * what the stand-in camera sees. Its SurfaceProvider (PreviewView's) is handed each new frame.
 */
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {
    @Volatile
    internal var frameReceiver: SurfaceProvider? = null

    /** The frame last handed to [frameReceiver], so each frame is shown once. */
    internal var shown: Pair<SurfaceProvider, Bitmap>? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        frameReceiver = surfaceProvider
    }

    /** Receives the stand-in camera's frames, on the camera's own thread. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this

        fun build(): Preview = Preview()
    }
}
