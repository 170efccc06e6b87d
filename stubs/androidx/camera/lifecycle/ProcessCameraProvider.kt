/*
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (no camera here): the
 * process-wide provider of the stand-in camera (androidx.camera.core.StandInCamera, whose frames
 * are image files named by standin.CameraFrames). getInstance's future is already complete.
 * bindToLifecycle (on the main thread, as in CameraX) binds the use cases to the back or front
 * stand-in camera for that lifecycle owner; unbindAll and the owner's destruction stop it.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DoneFuture
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private var camera: StandInCamera? = null

    @Synchronized
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase?
    ): Camera {
        require(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            "Trying to create use case mediator with destroyed lifecycle."
        }
        val current = camera
        val target = if (current != null && current.owner === lifecycleOwner && current.isFront == cameraSelector.isFront) {
            current
        } else {
            current?.close()
            StandInCamera(lifecycleOwner, cameraSelector.isFront) { destroyed -> release(destroyed) }
                .also { camera = it }
        }
        useCases.filterNotNull().forEach { target.attach(it) }
        return target
    }

    @Synchronized
    fun unbindAll() {
        camera?.close()
        camera = null
    }

    @Synchronized
    private fun release(destroyed: StandInCamera) {
        destroyed.close()
        if (camera === destroyed) camera = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }
}
