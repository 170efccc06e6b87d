/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit needs Android-only native
 * libraries): a bitmap and its rotation, which the text and face stand-ins write to a temporary
 * image file for the Debian command line tools they call.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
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

/**
 * Runs [command] (given the path of [image] written as a temporary PNG) on a background thread and
 * completes the returned Task with [parse] of its standard output, or fails it when the command
 * cannot run or exits non-zero, or when [closed]. Listeners added without an executor run on the
 * main thread, as with ML Kit.
 */
internal fun <T> runOnImage(
    image: Bitmap, name: String, closed: Boolean, command: (String) -> List<String>, parse: (String) -> T
): Task<T> {
    val source = TaskCompletionSource<T>()
    if (closed) {
        source.setException(IllegalStateException("This detector is already closed!"))
        return source.task
    }
    Thread({
        val png = File.createTempFile(name, ".png")
        val errors = File.createTempFile(name, ".err")
        try {
            FileOutputStream(png).use { out ->
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("PNG encoding failed")
            }
            val process = ProcessBuilder(command(png.path)).redirectError(errors).start()
            val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val exit = process.waitFor()
            if (exit != 0) throw IOException("$name exited with $exit: ${errors.readText().trim()}")
            source.setResult(parse(output))
        } catch (e: Exception) {
            source.setException(e)
        } finally {
            png.delete()
            errors.delete()
        }
    }, name).apply { isDaemon = true }.start()
    return source.task
}
