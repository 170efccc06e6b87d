/*
 * Turns a captured photo into an upright, size-capped JPEG shared through a FileProvider URI, and
 * runs camera permissions, shutdown cleanup and rate-limited toasts for the scanning screen. A
 * photo goes through processOriginalWithSameLogic, which calls correctImageOrientation, and that
 * in turn calls rotateBitmap or flipBitmap when the EXIF tag asks for it. The permission callback
 * starts the camera only once CAMERA is granted. onDestroy raises the destroyed flags before any
 * resource is released. The toast fields are shared state between showControlledToast and
 * onDestroy.
 */
package com.alnolix.stampssdk.sdk

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageAnalysis
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.utils.INESideClassifier
import com.alnolix.stampssdk.utils.StampsDetector
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {

    /**
     * Both are lateinit and are used without checks in onDestroy, so they must be assigned before
     * the activity can be destroyed.
     */
    private lateinit var stampsDetector: StampsDetector
    private lateinit var ineSideClassifier: INESideClassifier

    /**
     * Raised at the very start of onDestroy, before any resource is released.
     */
    private var isActivityDestroyed: Boolean = false

    // Solo se exige que los permisos de REQUIRED_PERMISSIONS estén concedidos
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        var permissionGranted = true
        // Only keys listed in REQUIRED_PERMISSIONS can clear the flag, so extra denied permissions
        // are ignored, and an empty result map leaves the flag true.
        permissions.entries.forEach {
            if (REQUIRED_PERMISSIONS.contains(it.key) && !it.value) {
                permissionGranted = false
            }
        }

        // A denial shows a short toast and closes the screen; otherwise the camera starts from
        // this callback.
        if (!permissionGranted) {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            startCamera()
        }
    }

    companion object {
        private const val TAG = "ScanStampsActivity"

        /**
         * Holds CAMERA alone; the callback above checks grants against this array.
         */
        private val REQUIRED_PERMISSIONS = buildList {
            add(Manifest.permission.CAMERA)
        }.toTypedArray()
    }

    /**
     * Camera frame analyzer, bound to this activity as an inner class, that keeps its own frame
     * count.
     */
    private inner class DocumentAnalyzer : ImageAnalysis.Analyzer {

        private var frameCounter = 0
    }

    /**
     * The destroyed flags are set before super.onDestroy and before the release steps below, so
     * the detector is marked destroyed even if a later step throws.
     */
    override fun onDestroy() {
        isActivityDestroyed = true
        stampsDetector.setDestroyed(true)
        super.onDestroy()

        // A single try covers every release step, so the first exception skips all the steps after
        // it and is only logged.
        try {
            // Detener el executor de la cámara
            cameraExecutor.shutdown()

            // Cerrar el detector
            stampsDetector.close()
            ineSideClassifier.destroy()

            // Cancelar el countdown
            cancelCountdown()

            // Limpiar la animación
            binding.ivFlipAnimation.clearAnimation()

            // Liberar el sonido de cámara
            cameraSound?.release()
            // Nulled after release so a repeated cleanup does not touch a released player.
            cameraSound = null

            // Limpiar el Toast
            currentToast?.cancel()
            currentToast = null
            // Cleared together with currentToast so the toast state matches what
            // showControlledToast expects.
            isToastShowing = false

            // Limpiar bitmaps
            lastAnalyzedBitmap?.recycle()
            // The recycled bitmap is dropped at once so nothing can draw from it afterwards.
            lastAnalyzedBitmap = null

            // Limpiar handler de mensajes
            lowEndMessageRunnable?.let {
                lowEndMessageHandler.removeCallbacks(it)
            }
            // The pending runnable is removed from the handler first, then the reference is
            // dropped.
            lowEndMessageRunnable = null

            Log.d(TAG, "ScanStampsActivity destroyed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error during activity destruction: ${e.message}")
        }
    }
    /**
     * Decodes the file, makes it upright from its EXIF tag, copies it at full size, caps the
     * longest side at 2000 px, writes it as JPEG, and returns a content URI for the result; any
     * exception returns a URI for the untouched input file instead.
     */
    private fun processOriginalWithSameLogic(imageFile: File): Uri {
        return try {
            Log.d(TAG, "=== HUAWEI FIX: PROCESSING ORIGINAL WITH FULL RESAMPLING ===")

            val rawBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: throw IllegalStateException("Could not decode image file")

            Log.d(TAG, "Raw image size: ${rawBitmap.width}x${rawBitmap.height}")

            // May return rawBitmap itself when no correction applies or EXIF cannot be read.
            val originalBitmap = correctImageOrientation(rawBitmap, imageFile.absolutePath)
            Log.d(TAG, "Corrected image size: ${originalBitmap.width}x${originalBitmap.height}")

            // Only a newly built upright bitmap allows the decoded one to be recycled.
            if (originalBitmap != rawBitmap) {
                rawBitmap.recycle()
                Log.d(TAG, "Applied EXIF orientation correction")
            }

            // Crear una nueva copia del bitmap (resampling completo)
            Log.d(TAG, "HUAWEI_FIX: Creating resampled bitmap with full dimensions")
            // Full-size copy starting at origin 0,0 with the same width and height, so no cropping
            // occurs.
            val resampledBitmap = Bitmap.createBitmap(
                originalBitmap,
                0, 0,
                originalBitmap.width,
                originalBitmap.height
            )

            Log.d(TAG, "HUAWEI_FIX: Resampling completed - size: ${resampledBitmap.width}x${resampledBitmap.height}")

            // Verificar si necesita reescalado por tamaño máximo
            val maxDimension = 2000
            // Strictly greater than, so a side of exactly 2000 is kept. For 4000x3000, scaleFactor
            // = min(0.5, 0.667) = 0.5, which gives 2000x1500 with the aspect ratio preserved;
            // toInt truncates any fraction.
            val finalBitmap = if (resampledBitmap.width > maxDimension || resampledBitmap.height > maxDimension) {
                val scaleFactor = minOf(
                    maxDimension.toFloat() / resampledBitmap.width,
                    maxDimension.toFloat() / resampledBitmap.height
                )
                val newWidth = (resampledBitmap.width * scaleFactor).toInt()
                val newHeight = (resampledBitmap.height * scaleFactor).toInt()

                Log.d(TAG, "HUAWEI_FIX: Scaling down from ${resampledBitmap.width}x${resampledBitmap.height} to ${newWidth}x${newHeight}")

                val scaledBitmap = Bitmap.createScaledBitmap(resampledBitmap, newWidth, newHeight, true)
                resampledBitmap.recycle() // Liberar el bitmap resampleado
                scaledBitmap
            } else {
                Log.d(TAG, "HUAWEI_FIX: No scaling needed, size already acceptable")
                resampledBitmap
            }

            Log.d(TAG, "HUAWEI_FIX: Final bitmap size: ${finalBitmap.width}x${finalBitmap.height}")

            // Guardar el bitmap procesado con resampling
            val processedFile = File(
                imageFile.parent,
                "processed_${imageFile.name}"
            )

            // Written next to the source as "processed_" plus its name at JPEG quality 100,
            // replacing any earlier file with that name.
            java.io.FileOutputStream(processedFile).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }

            Log.d(TAG, "HUAWEI_FIX: Processed original saved: ${processedFile.absolutePath}")
            Log.d(TAG, "HUAWEI_FIX: Final size: ${finalBitmap.width}x${finalBitmap.height}")
            Log.d(TAG, "HUAWEI_PATH: ${processedFile.absolutePath}")
            Log.d(TAG, "=== END HUAWEI FIX PROCESSING ===")

            // Liberar memoria
            originalBitmap.recycle()
            finalBitmap.recycle()

            // The authority is the host package name plus ".stampssdk.provider", and it must match
            // a provider declared in the app manifest.
            FileProvider.getUriForFile(applicationContext, "$packageName.stampssdk.provider", processedFile)
        } catch (e: Exception) {
            // The fallback URI points at the original, unprocessed capture.
            Log.e(TAG, "Error in processOriginalWithSameLogic: ${e.message}", e)
            // Fallback: devolver el archivo original si hay error
            FileProvider.getUriForFile(applicationContext, "$packageName.stampssdk.provider", imageFile)
        }
    }
    /**
     * Manejo de orientación EXIF
     */
    private fun correctImageOrientation(bitmap: Bitmap, imagePath: String): Bitmap {
        // Returns either a new bitmap or the input instance, so callers compare the result with
        // the input before recycling.
        return try {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            Log.d(TAG, "=== EXIF ORIENTATION CORRECTION ===")
            Log.d(TAG, "EXIF orientation value: $orientation")

            // Only rotate 90/180/270 and the two flips are handled; transpose, transverse, normal
            // and undefined values all return the input unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    Log.d(TAG, "Rotating bitmap 90° (Samsung A72 style correction)")
                    rotateBitmap(bitmap, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    Log.d(TAG, "Rotating bitmap 180°")
                    rotateBitmap(bitmap, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    Log.d(TAG, "Rotating bitmap 270°")
                    rotateBitmap(bitmap, 270f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    Log.d(TAG, "Flipping bitmap horizontally")
                    flipBitmap(bitmap, horizontal = true)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    Log.d(TAG, "Flipping bitmap vertically")
                    flipBitmap(bitmap, horizontal = false)
                }
                else -> {
                    Log.d(TAG, "No orientation correction needed (EXIF: $orientation)")
                    bitmap
                }
            }
        } catch (e: Exception) {
            // Unreadable EXIF is treated like no orientation tag at all.
            Log.w(TAG, "Error reading EXIF data, using original bitmap: ${e.message}")
            bitmap
        }
    }
    /**
     * Rotates about the origin, then shifts the content back into view. For 4000x3000 at 90°, the
     * corners map to x in [-3000, 0] and y in [0, 4000], giving a 3000x4000 result shifted right
     * by 3000.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }

        // Calculate rotated dimensions
        val corners = floatArrayOf(
            0f, 0f, // top-left
            bitmap.width.toFloat(), 0f, // top-right
            bitmap.width.toFloat(), bitmap.height.toFloat(), // bottom-right
            0f, bitmap.height.toFloat() // bottom-left
        )
        matrix.mapPoints(corners)

        // X values sit at even indices and Y values at odd ones in the mapped corner array; their
        // extremes give the bounding box of the rotated image.
        val minX = (corners.indices step 2).minOf { corners[it] }
        val minY = (corners.indices step 2).minOf { corners[it + 1] }
        val maxX = (corners.indices step 2).maxOf { corners[it] }
        val maxY = (corners.indices step 2).maxOf { corners[it + 1] }

        val rotatedWidth = (maxX - minX).toInt()
        val rotatedHeight = (maxY - minY).toInt()

        // Moves the bounding box's top-left to 0,0; without it, rotated pixels would land at
        // negative coordinates and be clipped off the canvas.
        matrix.postTranslate(-minX, -minY)

        // Create bitmap with correct dimensions
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // Always ARGB_8888, whatever the source config is.
        val rotatedBitmap = Bitmap.createBitmap(rotatedWidth, rotatedHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rotatedBitmap)
        canvas.drawBitmap(bitmap, matrix, paint)

        return rotatedBitmap
    }
    /**
     * Mirrors through a -1 scale on one axis; the width and height stay the same, and filtering is
     * on.
     */
    private fun flipBitmap(bitmap: Bitmap, horizontal: Boolean): Bitmap {
        val matrix = Matrix().apply {
            if (horizontal) {
                postScale(-1f, 1f)
            } else {
                postScale(1f, -1f)
            }
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    /**
     * Shared between showControlledToast, its delayed reset and onDestroy.
     */
    private var isToastShowing = false
    private var currentToast: Toast? = null

    private fun showControlledToast(message: String) {
        // Si ya hay un Toast mostrándose, no mostrar otro
        if (isToastShowing) {
            // While a toast is marked as showing, new messages are dropped, not queued.
            Log.d(TAG, "Toast already showing, skipping new toast message")
            return
        }

        // Cancelar cualquier Toast anterior que pueda estar activo
        currentToast?.cancel()

        // Crear y mostrar el nuevo Toast
        currentToast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        currentToast?.show()

        // The flag is set right after show and stays set until the delayed reset runs.
        isToastShowing = true
        Log.d(TAG, "Showing controlled toast: $message")

        // The reset runs on the main looper 3500 ms later, no matter when the toast itself
        // disappears.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            isToastShowing = false
            currentToast = null
            Log.d(TAG, "Toast finished, resetting flag")
        }, 3500)
    }
    /**
     * Data class to track which corners are detected and if they're valid
     */
    data class CornerValidationResult(
        val topLeft: Boolean = false,
        val topRight: Boolean = false,
        val bottomLeft: Boolean = false,
        val bottomRight: Boolean = false
    ) {
        /**
         * True only when all four corners are true; the default instance has every corner false.
         */
        val allCornersValid: Boolean
            get() = topLeft && topRight && bottomLeft && bottomRight

        /**
         * Ranges from 0 to 4; with topLeft and bottomRight true it is 2, and allCornersValid stays
         * false.
         */
        val validCornerCount: Int
            get() = listOf(topLeft, topRight, bottomLeft, bottomRight).count { it }
    }}
