/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit needs Android-only native
 * libraries): a bitmap and its rotation, which the text and face stand-ins write to a temporary
 * image file for the Debian command line tools they call.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class InputImage private constructor(private val bitmap: Bitmap, private val rotationDegrees: Int) {

    /** The image turned upright (by [rotationDegrees] clockwise), as ML Kit reads it. */
    internal fun upright(): Bitmap =
        if (rotationDegrees % 360 == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}

/** Writes [image] as a PNG temporary file, which the caller deletes. */
internal fun writeTempPng(image: Bitmap, prefix: String): File {
    val file = File.createTempFile(prefix, ".png")
    FileOutputStream(file).use { out ->
        if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("PNG encoding failed")
    }
    return file
}
