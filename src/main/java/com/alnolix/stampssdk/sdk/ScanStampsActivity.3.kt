/*
 * Runs a CameraX scanning screen: it shows a live preview, keeps a maximum-quality still capture
 * ready, and sends 4:3 RGBA frames to a DocumentAnalyzer on cameraExecutor. Control flows from
 * startCamera, which waits for the camera provider, to bindCameraUseCases, which attaches all
 * three use cases to this activity's lifecycle. Detection fields hold the detected type, a
 * stability counter, the last corners and the last frame size. resetDetection clears these fields
 * and cancels any countdown or OCR wait unless the scan is COMPLETED. The two scaling helpers turn
 * analyzer-frame coordinates into preview-view pixels for on-screen overlays.
 */
package com.alnolix.stampssdk.sdk

import android.graphics.Point
import android.graphics.RectF
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.StampsType
import com.alnolix.stampssdk.utils.TelemetryHelper
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.ExecutorService

@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityScanStampsBinding
    /**
     * Must be assigned before bindCameraUseCases runs, because the analyzer is attached to this
     * executor; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * These four stay null until the provider future completes and binding succeeds.
     */
    private var imageCapture: ImageCapture? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * resetDetection reads both flags to decide whether a pending capture countdown or OCR wait
     * must be cancelled.
     */
    private var isCountdownActive = false
    private var isWaitingForOCR = false

    // Estado del escaneo
    private var currentScanState = ScanState.SCANNING_FRONT
    
    companion object {
        private const val TAG = "ScanStampsActivity"
    }

    // Estados del escaneo
    enum class ScanState {
        SCANNING_FRONT,  // Escaneando primera cara
        SCANNING_BACK,   // Escaneando segunda cara
        COMPLETED        // Escaneo completado
    }

    /**
     * Binding is asynchronous: the provider is fetched through a future, and the use cases are
     * bound only when it completes.
     */
    private fun startCamera() {
        TelemetryHelper.trace("stamps.camera.start") { span ->
            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

            // The listener runs on the main executor, so get() returns an already-completed result
            // and binding happens on the UI thread.
            cameraProviderFuture.addListener({
                cameraProvider = cameraProviderFuture.get()
                bindCameraUseCases()
            }, ContextCompat.getMainExecutor(this))
        }
    }

    private fun bindCameraUseCases() {
        // Returns without doing anything if the provider has not been obtained yet.
        val cameraProvider = cameraProvider ?: return

        // The when is exhaustive over CameraFacing, so any new enum value must be given a selector
        // here.
        val cameraSelector = when (Constants.CAMERA_FACING) {
            CameraFacing.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
            CameraFacing.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
        }

        // One ratio is shared by preview, capture and analysis so that all three request the same
        // 4:3 framing.
        val aspectRatioStrategy = AspectRatio.RATIO_4_3

        val preview = Preview.Builder()
            .setTargetAspectRatio(aspectRatioStrategy)
            .build()
            .also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }

        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setTargetAspectRatio(aspectRatioStrategy)
            .build()

        // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped, and it
        // always receives the newest one.
        imageAnalyzer = ImageAnalysis.Builder()
            .setTargetAspectRatio(aspectRatioStrategy)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also {
                it.setAnalyzer(cameraExecutor, DocumentAnalyzer())
            }

        try {
            // Releases any earlier binding first, so rebinding does not fail because use cases are
            // still attached.
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalyzer
            )
            // Runs only after bindToLifecycle has returned a camera.
            handleFlashForCameraType()
        } catch (exc: Exception) {
            // On failure the error is only logged, and camera keeps its previous value.
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    /**
     * Detection state, changed from the analysis path and cleared by resetDetection.
     */
    private var detectedStampsType = StampsType.UNKNOWN
    private var detectionStabilityCount = 0

    private var isDocumentCurrentlyValid = false
    private var lastDetectedCorners: List<Point>? = null
    private var lastImageDimensions: Pair<Int, Int>? = null

    /**
     * Does nothing once the scan is COMPLETED. Otherwise it clears validity, the stability count,
     * corners and dimensions, cancels any active countdown or OCR wait, and resets guidance to an
     * empty CornerValidationResult. Passing true keeps detectedStampsType so the second side is
     * checked against the first.
     */
    private fun resetDetection(preserveDetectedType: Boolean = false) {
        // Si estamos en estado COMPLETED, no resetear nada
        if (currentScanState == ScanState.COMPLETED) {
            Log.d(TAG, "Skipping reset - already in COMPLETED state")
            return
        }
        
        isDocumentCurrentlyValid = false

        if (isCountdownActive) {
            Log.d(TAG, "No document detected during countdown - cancelling capture")
            cancelCountdown()
        }

        if (isWaitingForOCR) {
            Log.d(TAG, "No document detected during OCR analysis - cancelling OCR")
            cancelSequentialOCR()
        }

        // A zero count means stability must build up again from the next detection.
        detectionStabilityCount = 0
        lastDetectedCorners = null
        lastImageDimensions = null

        // Solo resetear detectedStampsType si no se está preservando
        if (!preserveDetectedType) {
            detectedStampsType = StampsType.UNKNOWN
        } else {
            Log.d(TAG, "Preservando tipo de documento para segunda foto: $detectedStampsType")
        }

        updateInstructionsWithDetection(false)
        updateCornerFrames(CornerValidationResult())
        updateGuidanceWithCorners(CornerValidationResult())

        // Ocultar el icono de completado cuando no hay documento
        binding.ivCompletedIcon.visibility = View.GONE

        cancelCountdown()
    }

    /**
     * Maps a box from analyzer-image pixels to preview pixels, rotating it only when both the
     * image and the preview are portrait.
     */
    private fun scaleCoordinates(bounds: RectF, imageWidth: Int, imageHeight: Int): RectF {
        val previewWidth = binding.previewView.width.toFloat()
        val previewHeight = binding.previewView.height.toFloat()

        Log.d(TAG, "Original bounds: $bounds")
        Log.d(TAG, "Image size: ${imageWidth}x${imageHeight}")
        Log.d(TAG, "Preview size: ${previewWidth}x${previewHeight}")

        // Use rotated coordinates when both image and preview are in portrait
        val useRotatedCoordinates = imageHeight > imageWidth && previewHeight > previewWidth

        // Example: image 480x640, preview 1080x1440, bounds (10,20,110,220). The rotated box is
        // (20,370,220,470); the scales are 1080/640=1.6875 and 1440/480=3, giving
        // (33.75,1110,371.25,1410).
        val finalBounds = if (useRotatedCoordinates) {
            // Rotar 90° en sentido horario: (x,y) -> (y, imageWidth-x)
            val rotatedLeft = bounds.top
            val rotatedTop = imageWidth - bounds.right
            val rotatedRight = bounds.bottom
            val rotatedBottom = imageWidth - bounds.left

            // After rotation the box's x axis runs along the image height, so the divisors swap.
            val scaleX = previewWidth / imageHeight
            val scaleY = previewHeight / imageWidth

            RectF(
                rotatedLeft * scaleX,
                rotatedTop * scaleY,
                rotatedRight * scaleX,
                rotatedBottom * scaleY
            )
        } else {
            // No rotation needed, simple scaling
            val scaleX = previewWidth / imageWidth
            // Each axis is scaled on its own, so the box stretches if the image and preview aspect
            // ratios differ.
            val scaleY = previewHeight / imageHeight

            RectF(
                bounds.left * scaleX,
                bounds.top * scaleY,
                bounds.right * scaleX,
                bounds.bottom * scaleY
            )
        }

        Log.d(TAG, "Final scaled bounds: $finalBounds")
        return finalBounds
    }

    /**
     * Maps corner points to preview pixels and rotates them when the image is landscape and the
     * preview is portrait. The results are truncated to Int.
     */
    private fun scaleCorners(corners: List<Point>, imageWidth: Int, imageHeight: Int): List<Point> {
        val previewWidth = binding.previewView.width.toFloat()
        val previewHeight = binding.previewView.height.toFloat()

        Log.d(TAG, "Original corners: $corners")
        Log.d(TAG, "Image size: ${imageWidth}x${imageHeight}")
        Log.d(TAG, "Preview size: ${previewWidth}x${previewHeight}")

        // Check if we need 90-degree rotation (image in landscape, preview in portrait)
        val needsRotation = imageWidth > imageHeight && previewHeight > previewWidth
        Log.d(TAG, "Needs rotation: $needsRotation")

        // Account for centering offsets (letterboxing/pillarboxing)
        val scaledCorners = if (needsRotation) {
            // Example: image 640x480, preview 1080x1920. scaleX=2.25 and scaleY=3, so corner
            // (100,200) becomes (1080-450, 300) = (630,300).
            val scaleX = previewWidth / imageHeight
            val scaleY = previewHeight / imageWidth

            // Calculate the actual scaled image dimensions and centering offsets
            val scaledImageWidth = imageHeight * scaleX
            val scaledImageHeight = imageWidth * scaleY

            // Because each scale is preview size divided by the matching image side, the scaled
            // image fills the preview exactly and both offsets come out 0.
            val offsetX = (previewWidth - scaledImageWidth) / 2
            val offsetY = (previewHeight - scaledImageHeight) / 2

            Log.d(TAG, "Scaled image dimensions: ${scaledImageWidth}x${scaledImageHeight}")
            Log.d(TAG, "Centering offsets: offsetX=$offsetX, offsetY=$offsetY")

            corners.map { corner ->
                val scaledPoint = Point(
                    (previewWidth - corner.y * scaleX - offsetX).toInt(),
                    (corner.x * scaleY + offsetY).toInt()
                )
                scaledPoint
            }
        } else {
            // Here x and y scale separately. For a 640x480 image in a 1280x960 preview, both
            // scales are 2 and (100,200) becomes (200,400).
            val scaleX = previewWidth / imageWidth
            val scaleY = previewHeight / imageHeight

            // Calculate the actual scaled image dimensions and centering offsets
            val scaledImageWidth = imageWidth * scaleX
            val scaledImageHeight = imageHeight * scaleY

            val offsetX = (previewWidth - scaledImageWidth) / 2
            val offsetY = (previewHeight - scaledImageHeight) / 2

            Log.d(TAG, "Scaled image dimensions: ${scaledImageWidth}x${scaledImageHeight}")
            Log.d(TAG, "Centering offsets: offsetX=$offsetX, offsetY=$offsetY")

            corners.map { corner ->
                val scaledPoint = Point(
                    (corner.x * scaleX + offsetX).toInt(),
                    (corner.y * scaleY + offsetY).toInt()
                )
                scaledPoint
            }
        }

        Log.d(TAG, "Final scaled corners: $scaledCorners")
        return scaledCorners
    }
}
