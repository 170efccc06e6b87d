/*
 * Receives CameraX's save result for one photo file and reports it back to ScanStampsActivity. On
 * failure it records the exception in a telemetry span, clears the capturing flag, hides the
 * progress bar and resets the instructions so that another capture can start. On success it builds
 * an original and a guideline-cropped image from the same saved file and passes both URIs to
 * handleImageCaptured.
 */
package com.alnolix.stampssdk.sdk

import android.util.Log
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.alnolix.stampssdk.utils.TelemetryHelper
import java.io.File

class CaptureDocumentCallback(
    private val activity: ScanStampsActivity,
    private val photoFile: File
) : ImageCapture.OnImageSavedCallback {

    override fun onError(exception: ImageCaptureException) {
        TelemetryHelper.trace("stamps.camera.recording.error") { errorSpan ->
            errorSpan.recordException(exception)
            Log.e("ScanStampsActivity", "Photo capture failed: ${exception.message}", exception)
        }
        activity.isCapturing = false
        activity.binding.progressBar.visibility = View.GONE
        activity.updateInstructions() // Resetear instrucciones
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        TelemetryHelper.trace("stamps.camera.recording.end") { endSpan ->
            Log.d("ScanStampsActivity", "Photo captured successfully: ${photoFile.absolutePath}")

            // 1. Versión original usando misma lógica
            val originalUri = activity.processOriginalWithSameLogic(photoFile)

            Log.d("ScanStampsActivity", "Creating cropped version")
            // 2. Versión cropped usando guías
            val croppedUri = activity.applyCropBasedOnGuidelines(photoFile)

            // 3. Pasar ambas URIs al proceso de navegación
            activity.handleImageCaptured(originalUri, croppedUri)
        }
    }
}
