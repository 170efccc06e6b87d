/*
 * Part of the CameraX stand-ins (no camera here): an already completed ListenableFuture, as
 * returned by ProcessCameraProvider.getInstance and CameraControl.enableTorch. Listeners run on the
 * executor they were given.
 */
package androidx.camera.core

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class DoneFuture<V>(private val value: V, private val error: Throwable? = null) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    override fun get(): V = if (error != null) throw ExecutionException(error) else value
    override fun get(timeout: Long, unit: TimeUnit): V = get()
}
