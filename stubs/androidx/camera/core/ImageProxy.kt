/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy (no camera here): one analysis frame of the
 * stand-in camera, in RGBA_8888 (one plane, 4 bytes a pixel, format PixelFormat.RGBA_8888), as
 * CameraX delivers with ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val format: Int
    val planes: Array<PlaneProxy>

    fun toBitmap(): Bitmap

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val pixelStride: Int
        val rowStride: Int
    }
}

/** A frame of [width] x [height] ARGB [pixels] and the same pixels as RGBA bytes; [onClose] runs once. */
internal class RgbaImageProxy(
    override val width: Int,
    override val height: Int,
    private val pixels: IntArray,
    rgba: ByteBuffer,
    private val onClose: () -> Unit
) : ImageProxy {
    private val closed = AtomicBoolean(false)

    override val format: Int = PixelFormat.RGBA_8888

    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = rgba.asReadOnlyBuffer()
        override val pixelStride: Int = 4
        override val rowStride: Int = width * 4
    })

    override fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}
