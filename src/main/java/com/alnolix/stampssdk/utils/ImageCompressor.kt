/*
 * Checks whether one or two images referenced by content URIs exceed a 10 MB budget and, only in
 * that case, re-encodes them as JPEG files in the app cache. The public validate methods measure
 * sizes through getFileSizeFromUri. They then divide a 9.5 MB target by the measured total and
 * pass that ratio to compressImage. compressImage maps the ratio to a JPEG quality and returns a
 * FileProvider URI for the new file. Sizes are measured again afterwards, but only for logging.
 * Failures fall back to the original URI or a size of zero instead of throwing, so callers get a
 * URI back for every non-null input.
 */
package com.alnolix.stampssdk.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Utilidad para comprimir imágenes cuando exceden el tamaño máximo permitido.
 */
object ImageCompressor {
    
    private const val TAG = "ImageCompressor"

    
    /**
     * Tamaño máximo combinado de las imágenes en bytes.
     */
    private const val MAX_COMBINED_SIZE_BYTES = 10 * 1024 * 1024 // 10MB
    
    /**
     * Calidad inicial de compresión JPEG (0-100).
     */
    private const val INITIAL_QUALITY = 90
    
    /**
     * Calidad mínima de compresión JPEG para casos extremos.
     */
    private const val MIN_QUALITY = 75
    
    /**
     * Paso de reducción de calidad.
     */
    private const val QUALITY_STEP = 5
    
    /**
     * Comprime un par de URIs de imágenes SOLO si el tamaño combinado excede el límite.
     * Si el total es <= 10MB, retorna las URIs originales sin comprimir.
     * 
     * @param context Contexto de la aplicación
     * @param uri1 URI de la primera imagen (puede ser null)
     * @param uri2 URI de la segunda imagen (puede ser null)
     * @param label Nombre para logging
     * @return Pair de URIs (comprimidas solo si era necesario, o las originales)
     */
    fun validateAndCompressPairIfNeeded(
        context: Context,
        uri1: Uri?,
        uri2: Uri?,
        label: String
    ): Pair<Uri?, Uri?> {
        // Si ambos son null, no hay nada que validar
        if (uri1 == null && uri2 == null) {
            Log.d(TAG, "[$label] Ambos URIs son null, no hay nada que validar")
            return Pair(null, null)
        }
        
        // Calcular tamaño actual
        val size1 = if (uri1 != null) getFileSizeFromUri(context.contentResolver, uri1) else 0L
        // A URI whose size can't be read counts as 0 bytes, which lowers the total and can let the
        // pair pass the limit without compression.
        val size2 = if (uri2 != null) getFileSizeFromUri(context.contentResolver, uri2) else 0L
        val totalSize = size1 + size2
        
        Log.d(TAG, "[$label] Tamaño imagen 1: ${formatSize(size1)}")
        Log.d(TAG, "[$label] Tamaño imagen 2: ${formatSize(size2)}")
        Log.d(TAG, "[$label] Tamaño total: ${formatSize(totalSize)}")
        
        // Si el tamaño total está dentro del límite, retornar las URIs originales
        if (totalSize <= MAX_COMBINED_SIZE_BYTES) {
            Log.d(TAG, "[$label] ✅ Tamaño OK (${formatSize(totalSize)} <= 10MB) - No se requiere compresión")
            return Pair(uri1, uri2)
        }
        
        // El tamaño excede el límite, comprimir
        Log.w(TAG, "[$label] ⚠️ Tamaño excede límite (${formatSize(totalSize)} > 10MB) - Aplicando compresión")
        
        // Calcular el ratio de compresión necesario
        // Objetivo: reducir a ~9.5MB para tener margen de seguridad
        val targetSize = (MAX_COMBINED_SIZE_BYTES - 512 * 1024).toLong() // 9.5MB
        // The target leaves 512 KB below the limit: 10485760 - 524288 = 9961472 bytes. For a 15 MB
        // total (15728640 bytes) the ratio is about 0.63, which compressImage turns into quality
        // 85. Both images get this same ratio, even when one of them is small on its own.
        val compressionRatio = targetSize.toFloat() / totalSize.toFloat()
        
        Log.d(TAG, "[$label] Ratio de compresión necesario: ${"%.2f".format(compressionRatio)}")
        
        // Comprimir cada imagen proporcionalmente
        val compressedUri1 = if (uri1 != null) {
            // The label gets _1 or _2 appended, so the two cache files of a pair get different
            // names.
            compressImage(context, uri1, compressionRatio, "${label}_1")
        } else null
        
        val compressedUri2 = if (uri2 != null) {
            compressImage(context, uri2, compressionRatio, "${label}_2")
        } else null
        
        // Verificar tamaño final
        val finalSize1 = if (compressedUri1 != null) getFileSizeFromUri(context.contentResolver, compressedUri1) else 0L
        // These sizes feed only the log lines below, and nothing here acts on them.
        val finalSize2 = if (compressedUri2 != null) getFileSizeFromUri(context.contentResolver, compressedUri2) else 0L
        val finalTotalSize = finalSize1 + finalSize2
        
        Log.d(TAG, "[$label] ✅ Compresión completada - Tamaño final: ${formatSize(finalTotalSize)}")
        // On this path totalSize is above 10 MB, so the percentage never divides by zero.
        Log.d(TAG, "[$label] Reducción lograda: ${formatSize(totalSize - finalTotalSize)} (${"%.1f".format((totalSize - finalTotalSize) * 100f / totalSize)}%)")
        
        return Pair(compressedUri1, compressedUri2)
    }
    
    /**
     * Comprime una única imagen SOLO si el tamaño excede el límite.
     * @return URI de la imagen (comprimida si era necesario, o la original)
     */
    fun validateAndCompressSingleIfNeeded(
        context: Context,
        uri: Uri?,
        label: String
    ): Uri? {
        if (uri == null) {
            Log.d(TAG, "[$label] URI es null, no hay nada que validar")
            return null
        }
        
        // A size of 0 from a failed read falls under the limit, so the original URI is returned
        // unchanged.
        val size = getFileSizeFromUri(context.contentResolver, uri)
        Log.d(TAG, "[$label] Tamaño: ${formatSize(size)}")
        
        // Si está dentro del límite, retornar la URI original
        if (size <= MAX_COMBINED_SIZE_BYTES) {
            Log.d(TAG, "[$label] ✅ Tamaño OK (${formatSize(size)} <= 10MB) - No se requiere compresión")
            return uri
        }
        
        // Comprimir
        Log.w(TAG, "[$label] ⚠️ Tamaño excede límite (${formatSize(size)} > 10MB) - Aplicando compresión")
        
        val targetSize = (MAX_COMBINED_SIZE_BYTES - 512 * 1024).toLong() // 9.5MB
        // The single-image check uses the same 10 MB constant as pairs. For a 20 MB file (20971520
        // bytes) the ratio is 9961472 / 20971520 ≈ 0.475, which gives JPEG quality 80.
        val compressionRatio = targetSize.toFloat() / size.toFloat()
        
        Log.d(TAG, "[$label] Ratio de compresión necesario: ${"%.2f".format(compressionRatio)}")
        
        val compressedUri = compressImage(context, uri, compressionRatio, label)
        val finalSize = getFileSizeFromUri(context.contentResolver, compressedUri)
        
        Log.d(TAG, "[$label] ✅ Compresión completada - Tamaño final: ${formatSize(finalSize)}")
        // size is above 10 MB on this path, so the divisor is never zero.
        Log.d(TAG, "[$label] Reducción lograda: ${formatSize(size - finalSize)} (${"%.1f".format((size - finalSize) * 100f / size)}%)")
        
        return compressedUri
    }
    
    /**
     * Comprime una imagen desde URI usando el ratio calculado
     */
    private fun compressImage(
        context: Context,
        uri: Uri,
        compressionRatio: Float,
        label: String
    ): Uri {
        try {
            val inputStream = context.contentResolver.openInputStream(uri)
            // The image is decoded at full resolution. The ratio only selects the quality, so the
            // output keeps the original width and height.
            val originalBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalStateException("No se pudo decodificar la imagen")
            
            Log.d(TAG, "[$label] Bitmap original: ${originalBitmap.width}x${originalBitmap.height}")
            
            // Calcular calidad basada en reducción necesaria
            val quality = when {
                // Quality drops as the needed reduction grows. Ratios of 0.8 and above keep 90,
                // 0.6 up to 0.8 use 85, 0.4 up to 0.6 use 80, and anything lower falls to
                // MIN_QUALITY (75).
                compressionRatio >= 0.8f -> INITIAL_QUALITY
                compressionRatio >= 0.6f -> 85
                compressionRatio >= 0.4f -> 80
                else -> MIN_QUALITY
            }
            
            Log.d(TAG, "[$label] Aplicando calidad JPEG: $quality%")
            
            // Comprimir con la calidad calculada
            val outputFile = File(context.cacheDir, "compressed_${System.currentTimeMillis()}_$label.jpg")
            // Each call writes a new file in the cache directory, named with the current time in
            // milliseconds and the label. use closes the stream even if compress throws.
            FileOutputStream(outputFile).use { out ->
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            
            // Recycling frees the bitmap's pixel memory, so it has to happen after compress has
            // finished writing.
            originalBitmap.recycle()
            
            // Retornar URI usando FileProvider
            return FileProvider.getUriForFile(
                context,
                "${context.packageName}.stampssdk.provider",
                outputFile
            )
        } catch (e: OutOfMemoryError) {
            // A full-resolution decode that does not fit in memory also returns the original URI.
            Log.e(TAG, "[$label] Sin memoria para comprimir la imagen: ${e.message}", e)
            return uri
        } catch (e: Exception) {
            // Any failure lands here and the caller gets the original, uncompressed URI back. That
            // includes an unreadable stream, a null decode, and FileProvider rejecting a file
            // outside its configured paths or an authority with no matching provider. The
            // authority is the package name plus ".stampssdk.provider".
            Log.e(TAG, "[$label] Error comprimiendo imagen: ${e.message}", e)
            return uri // Retornar URI original en caso de error
        }
    }
    
    /**
     * Obtiene el tamaño de un archivo desde su URI
     */
    private fun getFileSizeFromUri(contentResolver: ContentResolver, uri: Uri): Long {
        // The descriptor's statSize is tried first, and it can be -1 when the size is unknown. If
        // openFileDescriptor returns null, the stream's available byte count is used instead. If
        // neither can be opened, the result is 0.
        return try {
            // Intentar obtener el tamaño desde el file descriptor
            contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                pfd.statSize
            } ?: run {
                // Fallback: usar el InputStream
                contentResolver.openInputStream(uri)?.use { stream ->
                    stream.available().toLong()
                } ?: 0L
            }
        } catch (e: Exception) {
            // Exceptions such as a missing file or a revoked permission become 0 bytes, so size
            // checks never throw.
            Log.w(TAG, "No se pudo obtener tamaño del archivo: ${e.message}")
            0L
        }
    }
    
    /**
     * Formatea el tamaño en bytes a una cadena legible
     */
    private fun formatSize(bytes: Long): String {
        return when {
            // Sizes use binary units and the default locale: 1536 bytes gives "1.50 KB" and
            // 1048576 gives "1.00 MB", though the decimal separator depends on the locale.
            bytes >= 1024 * 1024 -> "%.2f MB".format(bytes / (1024f * 1024f))
            bytes >= 1024 -> "%.2f KB".format(bytes / 1024f)
            else -> "$bytes bytes"
        }
    }
}
