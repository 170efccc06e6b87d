/*
 * Collects the captured document images (front and back, originals and crops, plus a face crop)
 * and returns them to the calling activity. The images are size-checked through ImageCompressor
 * and sent back as Intent extras with RESULT_OK. It also drives the four on-screen corner frames,
 * a brief white flash overlay, and geometry helpers for margins and corner ordering. The
 * isLowEndDevice and isFlipAnimationActive flags are shared state that decides whether corner
 * frames react to detection. The URI fields must be filled before returnResults runs, because it
 * reads them once and then finishes the activity.
 */
package com.alnolix.stampssdk.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.databinding.ActivityScanStampsBinding
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.ImageCompressor
import com.alnolix.stampssdk.utils.StampsType
import com.alnolix.stampssdk.utils.TelemetryHelper
import com.alnolix.stampssdk.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import kotlin.math.sqrt

@AndroidEntryPoint
class ScanStampsActivity : AppCompatActivity() {

    companion object

    // UI
    private lateinit var binding: ActivityScanStampsBinding
    private var isFlipAnimationActive = false // Flag para evitar detección de esquinas durante flip
    /**
     * When true, the corner frames always show their default drawables, whatever detection result
     * is passed in.
     */
    private var isLowEndDevice = false

    // Resultados
    private var frontOriginalUri: Uri? = null // Sin procesar
    private var frontCropUri: Uri? = null // Con crop
    private var backOriginalUri: Uri? = null // Sin procesar (si aplica)
    private var backCropUri: Uri? = null // Con crop (si aplica)
    private var frontFaceCropUri: Uri? = null // Rostro recortado del documento (si aplica)

    /**
     * Everything runs inside the TelemetryHelper trace block, so the span covers compression, the
     * optional toast, setting the result and finish(). A field that is still null is passed
     * through to ImageCompressor as null and then written to the extras as it comes back.
     */
    private fun returnResults() {
        TelemetryHelper.trace("stamps.camera.processing.end") { span ->
        Log.d("ScanStampsActivity", "=== RETURNING RESULTS ===")
        Log.d("ScanStampsActivity", "Front Original URI: $frontOriginalUri")
        Log.d("ScanStampsActivity", "Front Crop URI: $frontCropUri")
        Log.d("ScanStampsActivity", "Back Original URI: $backOriginalUri")
        Log.d("ScanStampsActivity", "Back Crop URI: $backCropUri")
        Log.d("ScanStampsActivity", "🎭 Front Face Crop URI: $frontFaceCropUri")
        
        // A missing face crop only logs a warning. The other images are still returned.
        if (frontFaceCropUri == null) {
            Log.w("ScanStampsActivity", "⚠️ ADVERTENCIA: frontFaceCropUri es NULL - la extracción del rostro puede no haber terminado o falló")
        } else {
            Log.d("ScanStampsActivity", "✅ Rostro extraído disponible para devolver")
        }

        // Validar y comprimir tamaños de imágenes (pares y cara)
        Log.d("ScanStampsActivity", "=== VALIDANDO TAMAÑOS DE IMÁGENES ===")
        // Originals and crops are validated as two separate front/back pairs. The destructured
        // results, not the fields, are what go into the extras.
        val (compressedFrontOriginal, compressedBackOriginal) = ImageCompressor.validateAndCompressPairIfNeeded(
            context = this,
            frontUri = frontOriginalUri,
            backUri = backOriginalUri,
            label = "Originales"
        )
        val (compressedFrontCrop, compressedBackCrop) = ImageCompressor.validateAndCompressPairIfNeeded(
            context = this,
            frontUri = frontCropUri,
            backUri = backCropUri,
            label = "Crops"
        )
        val compressedFaceCrop = ImageCompressor.validateAndCompressSingleIfNeeded(
            context = this,
            uri = frontFaceCropUri,
            label = "Rostro"
        )
        Log.d("ScanStampsActivity", "=== VALIDACIÓN COMPLETADA ===")

        // Mostrar Toast con el peso de las imágenes (opcional)
        if (Constants.SHOW_IMAGE_SIZE) {
            // Sizes are measured on the crops returned by the compressor, so the toast reflects
            // what the caller receives.
            showImageSizeToast(compressedFrontCrop, compressedBackCrop)
        }

        Log.d("ScanStampsActivity", "✅ Captura completada - Retornando URIs al integrador")
        Toast.makeText(this, "Imágenes obtenidas exitosamente", Toast.LENGTH_SHORT).show()

        // These extra keys are what the caller reads. Renaming one breaks the integration.
        val resultIntent = Intent().apply {
            putExtra("uri_front_original", compressedFrontOriginal)
            putExtra("uri_front_crop", compressedFrontCrop)
            putExtra("uri_back_original", compressedBackOriginal)
            putExtra("uri_back_crop", compressedBackCrop)
            putExtra("uri_front_face_crop", compressedFaceCrop) // Rostro recortado
        }
        // setResult must come before finish() so the result reaches the caller.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        }
    }

    /**
     * The low-end check runs first and resets all four frames to the plain drawables even if the
     * validation reports detections. The flip check returns without touching the views, so they
     * keep whatever they last showed.
     */
    private fun updateCornerFrames(cornerValidation: CornerValidationResult) {
        // En gama baja mantener esquinas grises (captura manual, sin detección)
        if (isLowEndDevice) {
            Log.d("ScanStampsActivity", "Dispositivo gama baja: manteniendo esquinas grises (captura manual)")
            binding.ivCornerTopLeft.setImageResource(R.drawable.corner_top_left)
            binding.ivCornerTopRight.setImageResource(R.drawable.corner_top_right)
            binding.ivCornerBottomLeft.setImageResource(R.drawable.corner_bottom_left)
            binding.ivCornerBottomRight.setImageResource(R.drawable.corner_bottom_right)
            return
        }
        // Si hay una animación de flip activa, mantener las esquinas grises (no actualizar)
        if (isFlipAnimationActive) {
            Log.d("ScanStampsActivity", "🔴 Flip animation active - keeping corners GRAY (not updating)")
            return
        }

        // Each corner is chosen independently. For example, topLeft = true with the rest false
        // highlights only the top-left frame.
        val cornerTopLeft = if (cornerValidation.topLeft)
            R.drawable.corner_top_left_detected else R.drawable.corner_top_left
        val cornerTopRight = if (cornerValidation.topRight)
            R.drawable.corner_top_right_detected else R.drawable.corner_top_right
        val cornerBottomLeft = if (cornerValidation.bottomLeft)
            R.drawable.corner_bottom_left_detected else R.drawable.corner_bottom_left
        val cornerBottomRight = if (cornerValidation.bottomRight)
            R.drawable.corner_bottom_right_detected else R.drawable.corner_bottom_right

        binding.ivCornerTopLeft.setImageResource(cornerTopLeft)
        binding.ivCornerTopRight.setImageResource(cornerTopRight)
        binding.ivCornerBottomLeft.setImageResource(cornerBottomLeft)
        binding.ivCornerBottomRight.setImageResource(cornerBottomRight)

        Log.d("ScanStampsActivity", "Corner frames updated: TL=${cornerValidation.topLeft}, TR=${cornerValidation.topRight}, BL=${cornerValidation.bottomLeft}, BR=${cornerValidation.bottomRight}")
    }

    /**
     * Spreads one boolean to all four corners. On low-end devices it is forced to false before
     * delegating to the per-corner overload.
     */
    private fun updateCornerFrames(isDetected: Boolean) {
        // En gama baja mantener esquinas grises; en gama alta comportamiento normal
        val useDetection = if (isLowEndDevice) false else isDetected
        val defaultValidation = CornerValidationResult(
            topLeft = useDetection,
            topRight = useDetection,
            bottomLeft = useDetection,
            bottomRight = useDetection
        )
        updateCornerFrames(defaultValidation)
    }

    /**
     * Calcula y muestra el peso total de las imágenes recortadas en un Toast
     */
    private fun showImageSizeToast(frontCropUri: Uri?, backCropUri: Uri?) {
        // Any exception from the size lookups is logged and swallowed, so a failed measurement
        // never stops returnResults from finishing.
        try {
            var totalSizeMB = 0.0
            var imageCount = 0

            // Calcular peso de imagen frontal
            frontCropUri?.let { uri ->
                val sizeMB = Utils.getImageSizeInMB(contentResolver, uri)
                totalSizeMB += sizeMB
                imageCount++
                Log.d("ScanStampsActivity", "Peso imagen frontal recortada: $sizeMB MB")
            }

            // Calcular peso de imagen trasera
            backCropUri?.let { uri ->
                val sizeMB = Utils.getImageSizeInMB(contentResolver, uri)
                totalSizeMB += sizeMB
                imageCount++
                Log.d("ScanStampsActivity", "Peso imagen trasera recortada: $sizeMB MB")
            }

            // Mostrar Toast si hay al menos una imagen
            if (imageCount > 0) {
                // Example: a front of 1.2 MB and a back of 0.8 MB gives a count of 2 and the
                // plural message with the unrounded Double total. If one URI is null, the count is
                // 1 and the singular wording is used.
                val message = if (imageCount == 1) {
                    "El peso de la imagen es $totalSizeMB MB"
                } else {
                    "El peso de las imágenes es $totalSizeMB MB"
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                Log.d("ScanStampsActivity", "Toast mostrado: $message")
            }

        } catch (e: Exception) {
            Log.e("ScanStampsActivity", "Error al mostrar peso de imágenes: ${e.message}", e)
        }
    }

    /**
     * Alpha is reset to 0 before each run, so repeated captures always fade in from transparent.
     * The overlay goes to 0.8 over 150 ms, back to 0 over 150 ms, then becomes GONE (300 ms in
     * total).
     */
    private fun showFlashAnimation() {
        binding.flashOverlay.visibility = View.VISIBLE
        binding.flashOverlay.alpha = 0f

        binding.flashOverlay.animate()
            .alpha(0.8f)
            .setDuration(150)
            .withEndAction {
                binding.flashOverlay.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction {
                        binding.flashOverlay.visibility = View.GONE
                    }
            }
    }

    /**
     * Calcula el margen adaptativo según el tipo de documento y sus proporciones
     */
    private fun calculateAdaptiveMargin(aspectRatio: Float, stampsType: StampsType): Float {
        // Returns the margin as a fraction, chosen by checking the thresholds in order with strict
        // comparisons. For example, an INE_IFE ratio of 1.58 fails > 1.8 and passes > 1.4, giving
        // 0.12, while exactly 1.4 falls through to 0.15.
        return when (stampsType) {
            StampsType.INE_IFE -> {
                when {
                    aspectRatio > 1.8f -> 0.08f // Documentos muy anchos
                    aspectRatio > 1.4f -> 0.12f // INE/IFE típico (ratio ~1.58)
                    aspectRatio > 1.0f -> 0.15f // Documentos cuadrados
                    else -> 0.18f // Documentos verticales
                }
            }
            // Passport thresholds rise from the narrowest case, so a ratio of 0.7 fails < 0.6,
            // passes < 0.8, and gets 0.14.
            StampsType.PASSPORT -> {
                when {
                    aspectRatio < 0.6f -> 0.10f
                    aspectRatio < 0.8f -> 0.14f
                    aspectRatio < 1.0f -> 0.16f // Documentos más cuadrados
                    else -> 0.20f // Documentos horizontales
                }
            }
            // For UNKNOWN, the margin peaks at 0.16 for ratios between 0.7 and 1.0 and shrinks
            // toward both very wide and very tall shapes.
            StampsType.UNKNOWN -> {
                // Para tipo desconocido, márgenes según la proporción
                when {
                    aspectRatio > 2.0f -> 0.10f
                    aspectRatio > 1.5f -> 0.12f
                    aspectRatio > 1.0f -> 0.15f
                    aspectRatio > 0.7f -> 0.16f
                    aspectRatio > 0.5f -> 0.14f
                    else -> 0.12f
                }
            }
        }
    }

    /**
     * Ordena las esquinas para asegurar orden consistente: topLeft, topRight, bottomRight, bottomLeft
     */
    private fun sortCorners(corners: List<Point>): List<Point> {
        // Corners are classified by their offset from the centroid: smallest x+y is top-left,
        // largest is bottom-right, largest x−y is top-right, smallest is bottom-left. For example,
        // (0,0), (10,0), (10,5), (0,5) have centre (5, 2.5) and sort as TL (0,0), TR (10,0), BR
        // (10,5), BL (0,5). An empty list makes the non-null assertions throw.
        val centerX = corners.map { it.x }.average()
        val centerY = corners.map { it.y }.average()

        val topLeft = corners.minByOrNull { (it.x - centerX) + (it.y - centerY) }!!
        val topRight = corners.maxByOrNull { (it.x - centerX) - (it.y - centerY) }!!
        val bottomRight = corners.maxByOrNull { (it.x - centerX) + (it.y - centerY) }!!
        val bottomLeft = corners.minByOrNull { (it.x - centerX) - (it.y - centerY) }!!

        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    /**
     * Converts to Double before squaring so large pixel differences cannot overflow Int. For
     * example, (0,0) to (3,4) gives 5.0.
     */
    private fun distance(p1: Point, p2: Point): Double {
        val dx = (p1.x - p2.x).toDouble()
        val dy = (p1.y - p2.y).toDouble()
        return sqrt((dx * dx) + (dy * dy))
    }

}
