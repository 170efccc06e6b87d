/*
 * Turns image URIs into Base64 strings, fixes document orientation, and crops the largest face out
 * of a document photo using ML Kit face detection. uriToBase64 reads the image bounds and byte
 * count first, then either encodes the raw bytes or decodes a downsampled bitmap and re-encodes it
 * as JPEG. The orientation helpers compare width against height, taken either from a bitmap or
 * from four corner points, and rotate a portrait bitmap by 90 degrees. extractFaceFromDocument
 * wraps the ML Kit callback task in a coroutine through detectFaces, picks the biggest face and
 * crops it with a margin.
 */
package com.alnolix.stampssdk.utils

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object Utils {

    /**
     * Returns null on any exception or when the URI cannot be opened, so callers get either a
     * usable Base64 string or null.
     */
    fun uriToBase64(contentResolver: ContentResolver, uri: Uri): String? {
        return try {
            // Obtener información de la imagen sin cargarla completamente en memoria
            val options = BitmapFactory.Options().apply {
                // With this flag only outWidth and outHeight are filled and no pixel memory is
                // allocated; if decoding fails both stay at -1, which still passes the size check
                // below.
                inJustDecodeBounds = true
            }

            contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }

            val width = options.outWidth
            val height = options.outHeight
            // This comes from available() on a fresh stream, so it is a byte count, not megabytes
            // as the log text says.
            val fileSize = getFileSizeFromUri(contentResolver, uri)

            Log.d("Utils", "Image dimensions: ${width}x${height}, file size: ${fileSize}MB")

            // Si la imagen es pequeña (menor a 1920px y menor a 8MB), convertir directamente
            if (width <= 1920 && height <= 1920 && fileSize <= 8388608L) {
                return uriToBase64Original(contentResolver, uri)
            }

            // Para imágenes grandes, usar método optimizado
            return uriToBase64Optimized(contentResolver, uri)

        } catch (e: Exception) {
            Log.e("Utils", "Error converting URI to Base64: ${e.message}", e)
            null
        }
    }

    /**
     * The whole file is read into memory and encoded as-is, so the original format and metadata
     * are kept; only IOException is caught here, and other errors reach the caller's catch.
     */
    private fun uriToBase64Original(contentResolver: ContentResolver, uri: Uri): String? {
        return try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val bytes = inputStream.readBytes()
                // Base64.DEFAULT inserts line breaks in the output, so consumers must accept
                // wrapped Base64.
                Base64.encodeToString(bytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The output is always JPEG, even for PNG input, and the stream is opened again after
     * calculateInSampleSize has already read the bounds.
     */
    private fun uriToBase64Optimized(contentResolver: ContentResolver, uri: Uri): String? {
        return try {
            // Configurar opciones de decodificación con sampling
            val options = BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(contentResolver, uri, 1920, 1920)
            }

            val bitmap = contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }

            if (bitmap != null) {
                val outputStream = ByteArrayOutputStream()

                // 85% calidad para balance entre tamaño y calidad
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)

                val bytes = outputStream.toByteArray()

                // Liberar memoria del bitmap
                bitmap.recycle()

                Base64.encodeToString(bytes, Base64.DEFAULT)
            } else null

        } catch (e: Exception) {
            Log.e("Utils", "Error in optimized conversion: ${e.message}", e)
            null
        }
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the requested
     * size, so the decoded image is never smaller than about reqWidth by reqHeight.
     */
    private fun calculateInSampleSize(contentResolver: ContentResolver, uri: Uri, reqWidth: Int, reqHeight: Int): Int {
        // Obtener dimensiones originales sin cargar la imagen
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        }

        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Both sides must still fit for another doubling; for 8000x6000 the halves are
            // 4000x3000, step 1 passes, step 2 gives 1500 below 1920, so the result is 2 and
            // decoding yields about 4000x3000.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        Log.d("Utils", "Calculated sample size: $inSampleSize for dimensions ${width}x${height}")
        return inSampleSize
    }

    private fun getFileSizeFromUri(contentResolver: ContentResolver, uri: Uri): Long {
        return try {
            // When openInputStream returns null the elvis yields 0, which counts as small in
            // uriToBase64.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.available().toLong()
            } ?: 0L
        } catch (e: Exception) {
            Log.w("Utils", "Could not get file size: ${e.message}")
            0L
        }
    }

    // Método para obtener el tamaño en MB
    fun getImageSizeInMB(contentResolver: ContentResolver, uri: Uri): Double {
        return try {
            val sizeInBytes = getFileSizeFromUri(contentResolver, uri)
            val sizeInMB = sizeInBytes / (1024.0 * 1024.0)
            String.format(Locale.US, "%.2f", sizeInMB).toDouble()
        } catch (e: Exception) {
            Log.e("Utils", "Error calculating image size: ${e.message}")
            0.0
        }
    }

    /**
     * Verifica si un documento está en orientación correcta (landscape/horizontal)
     */
    fun isDocumentInCorrectOrientation(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        // A square image gives 1.0 and counts as correct, so only strictly taller-than-wide
        // bitmaps are rotated.
        val aspectRatio = width.toFloat() / height

        Log.d("Utils", "Document orientation check - Width: $width, Height: $height, AspectRatio: $aspectRatio")

        // Documento correcto: ancho > alto (landscape) o aspecto ratio >= 1.0
        return aspectRatio >= 1.0f
    }

    /**
     * Rota un documento 90 grados de vertical (portrait) a horizontal (landscape)
     */
    fun rotateDocumentToLandscape(bitmap: Bitmap): Bitmap {
        Log.d("Utils", "Rotating document from portrait to landscape")

        val matrix = Matrix().apply {
            postRotate(90f) // Rotar 90 grados en sentido horario
        }

        // Filtering is enabled for smoother pixels; a 1200x1800 input comes back as 1800x1200, and
        // the input bitmap is neither recycled nor changed.
        val rotatedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )

        Log.d("Utils", "Document rotated - New dimensions: ${rotatedBitmap.width}x${rotatedBitmap.height}")
        return rotatedBitmap
    }

    /**
     * Procesa un documento para asegurar orientación correcta
     * Retorna el bitmap en orientación horizontal si es necesario
     */
    fun correctDocumentOrientation(bitmap: Bitmap): Bitmap {
        // Returns either the same instance or a new rotated one, so callers should not assume a
        // copy was made.
        return if (!isDocumentInCorrectOrientation(bitmap)) {
            Log.d("Utils", "Document is in portrait, rotating to landscape")
            rotateDocumentToLandscape(bitmap)
        } else {
            Log.d("Utils", "Document is already in correct orientation (landscape)")
            bitmap
        }
    }

    /**
     * Verifica la orientación de un documento usando coordenadas de esquinas
     * Basado en las esquinas detectadas (si están disponibles)
     */
    fun isDocumentOrientationCorrect(corners: List<android.graphics.PointF>): Boolean {
        // Any list that is not exactly four points is treated as correct, so no rotation is
        // triggered without full corner data.
        if (corners.size != 4) return true // No se puede determinar

        // Calcular dimensiones del rectángulo del documento
        val topLeft = corners[0]
        val topRight = corners[1]
        val bottomRight = corners[2]
        val bottomLeft = corners[3]

        val width = kotlin.math.max(
            kotlin.math.abs(topRight.x - topLeft.x),
            kotlin.math.abs(bottomRight.x - bottomLeft.x)
        )

        val height = kotlin.math.max(
            kotlin.math.abs(bottomLeft.y - topLeft.y),
            kotlin.math.abs(bottomRight.y - topRight.y )
        )

        // For corners (0,0), (400,10), (405,260), (5,250) the width is 400 and the height 250, a
        // ratio of 1.6, so it counts as landscape.
        val aspectRatio = width / height

        Log.d("Utils", "Document orientation from corners - Width: $width, Height: $height, AspectRatio: $aspectRatio")

        return aspectRatio >= 1.0f
    }

    /**
     * Extrae el rostro principal de un documento utilizando ML Kit Face Detection
     * Devuelve un Bitmap recortado del rostro detectado o null si no se detecta ningún rostro
     */
    suspend fun extractFaceFromDocument(bitmap: Bitmap): Bitmap? {
        return try {
            // The timer stops right after detection, so the logged time covers detector setup and
            // detection but not the crop.
            val startTime = System.currentTimeMillis()
            
            Log.d("Utils", "=== INICIANDO EXTRACCIÓN DE ROSTRO ===")
            Log.d("Utils", "Dimensiones imagen documento: ${bitmap.width}x${bitmap.height}")

            // Configurar opciones del detector de rostros
            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) // Priorizar precisión sobre velocidad para documentos
                .setMinFaceSize(0.1f) // Tamaño mínimo del rostro (10% de la imagen)
                .build()
            
            // A new detector is created on each call and closed on every return path inside the
            // try block.
            val detector = FaceDetection.getClient(options)
            
            // Crear InputImage desde bitmap
            val image = InputImage.fromBitmap(bitmap, 0)
            
            // Detectar rostros
            val faces = detectFaces(detector, image)
            
            val processingTime = System.currentTimeMillis() - startTime
            
            if (faces.isEmpty()) {
                Log.w("Utils", "No se detectó ningún rostro en la imagen")
                detector.close()
                return null
            }
            
            // Obtener el rostro más grande
            val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
            
            if (face == null) {
                Log.w("Utils", "No se pudo obtener el rostro más grande")
                detector.close()
                return null
            }
            
            // Obtener coordenadas del rostro
            val boundingBox = face.boundingBox
            Log.d("Utils", "Rostro detectado - BoundingBox: [x=${boundingBox.left}, y=${boundingBox.top}, width=${boundingBox.width()}, height=${boundingBox.height()}]")
            
            // Calcular el recorte con un margen para incluir más contexto del rostro
            val marginPercent = 0.2f // 20% de margen
            val marginX = (boundingBox.width() * marginPercent).toInt()
            val marginY = (boundingBox.height() * marginPercent).toInt()
            
            // Margins grow the box by 20 percent on each side and are clipped to the bitmap; a box
            // at left 100, top 80, size 200x250 becomes x 60, y 30, 280x350 unless the image edge
            // cuts it.
            val x = (boundingBox.left - marginX).coerceAtLeast(0)
            val y = (boundingBox.top - marginY).coerceAtLeast(0)
            // Width and height are capped against the already clamped x and y so the crop
            // rectangle stays inside the bitmap, as createBitmap requires.
            val width = (boundingBox.width() + 2 * marginX).coerceAtMost(bitmap.width - x)
            val height = (boundingBox.height() + 2 * marginY).coerceAtMost(bitmap.height - y)
            
            Log.d("Utils", "Recortando rostro con margen: [x=$x, y=$y, width=$width, height=$height]")
            
            // Crear el recorte
            val faceBitmap = Bitmap.createBitmap(bitmap, x, y, width, height)
            
            Log.d("Utils", "Rostro extraído exitosamente - Dimensiones: ${faceBitmap.width}x${faceBitmap.height}")
            Log.d("Utils", "Tiempo de procesamiento: ${processingTime}ms")
            Log.d("Utils", "=== FIN EXTRACCIÓN DE ROSTRO ===")
            
            // Limpiar recursos
            detector.close()
            
            return faceBitmap
            
        } catch (e: Exception) {
            Log.e("Utils", "Error extrayendo rostro de documento: ${e.message}", e)
            return null
        }
    }

    /**
     * Helper function para manejar callbacks de ML Kit usando corrutinas
     */
    private suspend fun detectFaces(detector: FaceDetector, image: InputImage): List<Face> {
        // A failed detection resumes with an empty list instead of throwing, so
        // extractFaceFromDocument treats it like an image with no face and returns null.
        return suspendCancellableCoroutine { continuation ->
            detector.process(image)
                .addOnSuccessListener { faces ->
                    continuation.resume(faces)
                }
                .addOnFailureListener { exception ->
                    Log.e("Utils", "Error en detección de rostros: ${exception.message}")
                    continuation.resume(emptyList())
                }
        }
    }
}
