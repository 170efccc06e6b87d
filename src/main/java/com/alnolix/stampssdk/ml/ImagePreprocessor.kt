/*
 * Turns a bitmap into the input of a MobileNet-style ONNX model: a size×size bitmap, then a planar
 * float buffer in NCHW order (the R plane, then G, then B, each row by row) with every channel
 * scaled from 0–255 to 0–1.
 */
package com.alnolix.stampssdk.ml

import android.graphics.Bitmap
import java.nio.FloatBuffer

internal class ImagePreprocessor {

    fun preprocessForMobileNet(bitmap: Bitmap, size: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, size, size, true)
    }

    /**
     * Returns 3 × size × size floats with the position rewound to 0, ready for a [1, 3, size, size]
     * tensor. A bitmap of another size is scaled to size×size first.
     */
    fun bitmapToFloatBuffer(bitmap: Bitmap, size: Int): FloatBuffer {
        val source = if (bitmap.width == size && bitmap.height == size) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, size, size, true)
        }
        val pixels = IntArray(size * size)
        source.getPixels(pixels, 0, size, 0, 0, size, size)

        val buffer = FloatBuffer.allocate(3 * size * size)
        // Shift 16 is red, 8 is green and 0 is blue in a packed ARGB pixel.
        for (shift in intArrayOf(16, 8, 0)) {
            for (pixel in pixels) {
                buffer.put(((pixel shr shift) and 0xFF) / 255.0f)
            }
        }
        buffer.rewind()
        return buffer
    }
}
