/*
 * Stand-in for CameraX's androidx.camera.core.Camera (no camera here), and the stand-in camera
 * itself (StandInCamera), which ProcessCameraProvider.bindToLifecycle returns:
 * - what it sees is the current image of its standin.CameraFrames list (back or front);
 * - every standin.CameraFrames.frameIntervalMs, while its lifecycle is at least STARTED, it hands
 *   a new current image to the bound Preview's SurfaceProvider, and the current image, as an
 *   RGBA_8888 ImageProxy, to the bound ImageAnalysis's analyzer on the analyzer's executor;
 * - takePicture writes the current image as a JPEG, then the next image becomes current;
 * - like a phone's camera, whose sensor is landscape, it takes a landscape image shown on a portrait
 *   screen as turned 90° clockwise: PreviewView shows it so, and the picture is written so (upright
 *   as on screen); the analyzer gets the image as it is (sensor orientation). Portrait images on a
 *   portrait screen, and any image on a landscape screen, are shown and written as they are;
 * - it stops when unbound or when its lifecycle is destroyed.
 * Work runs on the stand-in's own daemon threads; results go to the executors the callers give.
 */
package androidx.camera.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import standin.CameraFrames
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

interface Camera {
    val cameraControl: CameraControl
}

internal class StandInCamera(
    internal val owner: LifecycleOwner,
    internal val isFront: Boolean,
    private val onDestroyed: (StandInCamera) -> Unit
) : Camera {

    /** One decoded image file: full size for preview and capture, and the analysis-size pixels. */
    private class Frame(val file: File, val stamp: Long, val full: Bitmap, val width: Int, val height: Int,
                        val pixels: IntArray, val rgba: ByteBuffer)

    private val useCases = CopyOnWriteArraySet<UseCase>()
    private var frame: Frame? = null
    private val ticker: ScheduledFuture<*>

    @Volatile
    private var closed = false

    /** Whether the screen of the bound activity is portrait, read when bound. */
    private val portraitScreen =
        (owner as? Context)?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) onDestroyed(this)
    }

    override val cameraControl: CameraControl = object : CameraControl {
        override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
            if (isFront) return DoneFuture(null, IllegalStateException("No flash unit"))
            if (!closed) CameraFrames.torchOn = torch
            return DoneFuture(null)
        }
    }

    init {
        CameraFrames.open(isFront, owner)
        owner.lifecycle.addObserver(lifecycleObserver)
        val interval = CameraFrames.frameIntervalMs.coerceAtLeast(1)
        ticker = worker.scheduleWithFixedDelay({ tick() }, 0, interval, TimeUnit.MILLISECONDS)
    }

    internal fun attach(useCase: UseCase) {
        useCase.boundCamera?.takeIf { it !== this }?.detach(useCase)
        useCase.boundCamera = this
        useCases.add(useCase)
    }

    private fun detach(useCase: UseCase) {
        useCases.remove(useCase)
        if (useCase.boundCamera === this) useCase.boundCamera = null
    }

    /** Unbinds every use case and stops the frames (called on the main thread). */
    internal fun close() {
        if (closed) return
        closed = true
        ticker.cancel(false)
        owner.lifecycle.removeObserver(lifecycleObserver)
        useCases.forEach { detach(it) }
        if (!isFront) CameraFrames.torchOn = false
    }

    /** The current image, decoded again only when the current file changes. */
    @Synchronized
    private fun currentFrame(): Frame? {
        val file = CameraFrames.current(isFront) ?: return null
        val stamp = file.lastModified()
        frame?.let { if (it.file == file && it.stamp == stamp) return it }
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val full = BitmapFactory.decodeFile(file.path, options)
            ?: throw IOException("Cannot decode camera frame image $file")
        val scale = minOf(1f, ANALYSIS_MAX_SIDE.toFloat() / maxOf(full.width, full.height))
        val small = if (scale < 1f) {
            Bitmap.createScaledBitmap(full, maxOf(1, Math.round(full.width * scale)), maxOf(1, Math.round(full.height * scale)), true)
        } else {
            full
        }
        val pixels = IntArray(small.width * small.height)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        val rgba = ByteBuffer.allocateDirect(pixels.size * 4)
        for (p in pixels) {
            rgba.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte()).put((p ushr 24).toByte())
        }
        rgba.rewind()
        return Frame(file, stamp, full, small.width, small.height, pixels, rgba).also { frame = it }
    }

    private fun tick() {
        try {
            if (closed || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
            val current = currentFrame() ?: return
            for (useCase in useCases) {
                when (useCase) {
                    is Preview -> showOnPreview(useCase, current)
                    is ImageAnalysis -> handToAnalyzer(useCase, current)
                    else -> {}
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Stand-in camera frame failed: ${e.message}")
        }
    }

    private fun showOnPreview(preview: Preview, current: Frame) {
        val receiver = preview.frameReceiver ?: return
        val shown = preview.shown
        if (shown != null && shown.first === receiver && shown.second === current.full) return
        preview.shown = Pair(receiver, current.full)
        receiver.onFrame(current.full)
    }

    private fun handToAnalyzer(analysis: ImageAnalysis, current: Frame) {
        val executor = analysis.analyzerExecutor ?: return
        val analyzer = analysis.analyzer ?: return
        // KEEP_ONLY_LATEST: no new frame while the previous one is still open.
        if (!analysis.frameOut.compareAndSet(false, true)) return
        val image = RgbaImageProxy(current.width, current.height, current.pixels, current.rgba) {
            analysis.frameOut.set(false)
        }
        try {
            executor.execute { analyzer.analyze(image) }
        } catch (e: RejectedExecutionException) {
            image.close()
        }
    }

    internal fun takePicture(file: File, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        capturer.execute {
            val outcome: Any = try {
                if (closed) throw ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "Camera is closed", null)
                val current = currentFrame() ?: throw ImageCaptureException(
                    ImageCapture.ERROR_CAPTURE_FAILED,
                    "No camera frames: set ${if (isFront) CameraFrames.FRONT_PROPERTY else CameraFrames.BACK_PROPERTY}",
                    null
                )
                val picture = if (portraitScreen && current.full.width > current.full.height) {
                    Bitmap.createBitmap(current.full, 0, 0, current.full.width, current.full.height,
                        Matrix().apply { postRotate(90f) }, true)
                } else {
                    current.full
                }
                FileOutputStream(file).use { out ->
                    if (!picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                        throw IOException("JPEG encoding failed")
                    }
                }
                CameraFrames.advance(isFront)
                ImageCapture.OutputFileResults(Uri.fromFile(file))
            } catch (e: ImageCaptureException) {
                e
            } catch (e: Exception) {
                ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Failed to write or close the file: ${e.message}", e)
            }
            executor.execute {
                if (outcome is ImageCapture.OutputFileResults) callback.onImageSaved(outcome)
                else callback.onError(outcome as ImageCaptureException)
            }
        }
    }

    companion object {
        private const val TAG = "StandInCamera"
        private const val ANALYSIS_MAX_SIDE = 640
        private const val JPEG_QUALITY = 95

        private val worker = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "standin-camera-frames").apply { isDaemon = true }
        }
        private val capturer = Executors.newSingleThreadExecutor { r ->
            Thread(r, "standin-camera-capture").apply { isDaemon = true }
        }
    }
}
