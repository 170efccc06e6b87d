/*
 * Stand-in for CameraX's androidx.camera.core.CameraControl (no camera here): the torch of the
 * stand-in camera (see StandInCamera in Camera.kt and standin.CameraFrames.torchOn).
 */
package androidx.camera.core

import com.google.common.util.concurrent.ListenableFuture

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}
