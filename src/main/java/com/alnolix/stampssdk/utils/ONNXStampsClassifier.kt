/*
 * Classifies a bitmap of stamps as INE/IFE, passport or unknown by running a two-class ONNX model
 * from the app assets. The session is built once in the constructor, and each classifyStamps call
 * then does all its work in order. It boosts contrast on a copy of the image, scales it to 224×224
 * and packs it as a planar float tensor. It runs the session, applies softmax, and checks the top
 * probability against a threshold set by camera side and by the gap between the two probabilities.
 * The isDestroyed flag is shared by classifyStamps, setDestroyed and close, and it makes calls
 * after close return UNKNOWN at once.
 */
package com.alnolix.stampssdk.utils

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import java.io.IOException
import java.nio.FloatBuffer
import kotlin.math.exp

/**
 * Keeps the Context only to read the model file from its assets in loadModel.
 */
class ONNXStampsClassifier(private val context: Context) {

    companion object {
        private const val TAG = "ONNXStampsClassifier"
        private const val MODEL_PATH = "squeezenet_new_fp32.onnx"
        /**
         * Side length used both when scaling the bitmap and in the tensor shape, so the packed
         * buffer holds exactly 3 × 224 × 224 floats.
         */
        private const val INPUT_SIZE = 224
    }

    /**
     * Stays null if loading fails; classifyStamps checks this and the session before any work.
     */
    private var ortEnvironment: OrtEnvironment? = null
    private var ortSession: OrtSession? = null
    
    /**
     * Set by close or setDestroyed and read at the top of classifyStamps to skip inference.
     */
    private var isDestroyed = false

    /**
     * Any failure is only logged, so construction never throws and a failed load shows up later as
     * UNKNOWN results with zero time.
     */
    init {
        try {
            loadModel()
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing ONNX classifier: ${e.message}")
        }
    }

    private fun loadModel() {
        try {
            ortEnvironment = OrtEnvironment.getEnvironment()

            // Reads the whole model into memory because the session is built from a byte array,
            // not a file path.
            val modelBytes = context.assets.open(MODEL_PATH).use { it.readBytes() }
            ortSession = ortEnvironment!!.createSession(modelBytes)

            // Print input and output info for debugging
            val inputInfo = ortSession!!.inputInfo
            val outputInfo = ortSession!!.outputInfo
            
            Log.d(TAG, "=== ONNX MODEL INFO ===")
            Log.d(TAG, "Model loaded: $MODEL_PATH")
            Log.d(TAG, "Input names: ${inputInfo.keys}")
            Log.d(TAG, "Output names: ${outputInfo.keys}")
            

            
            // Logs each input and output's type and shape, which is where the expected [1, 3, 224,
            // 224] input can be checked against the model.
            for ((name, info) in inputInfo) {
                Log.d(TAG, "Input '$name': ${info.info}")
            }
            for ((name, info) in outputInfo) {
                Log.d(TAG, "Output '$name': ${info.info}")
            }
            Log.d(TAG, "=== END MODEL INFO ===")

        } catch (e: IOException) {
            Log.e(TAG, "Error loading ONNX model: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error creating ONNX session: ${e.message}")
        }
    }

    /**
     * Clasifica si los sellos son de INE/IFE o Pasaporte
     */
    fun classifyStamps(bitmap: Bitmap, cameraFacing: String = "UNKNOWN"): StampsClassificationResult {
        // Returns at once with zero confidence and zero time, without touching the native session
        // that close may have released.
        if (isDestroyed) {
            Log.d(TAG, "ONNXStampsClassifier está siendo destruido, saltando clasificación")
            return StampsClassificationResult(StampsType.UNKNOWN, 0f, 0L)
        }
        
        // Covers a model that failed to load in the constructor; the elapsed time is 0 because no
        // work was done.
        if (ortSession == null || ortEnvironment == null) {
            Log.e(TAG, "ONNX model not loaded")
            return StampsClassificationResult(StampsType.UNKNOWN, 0f, 0L)
        }

        // Taken before preprocessing, so the returned time covers enhancement, scaling, inference
        // and post-processing; only the model run itself is logged separately.
        val startTime = System.currentTimeMillis()

        try {
            // Preprocess bitmap
            val processedBitmap = preprocessImage(bitmap)

            // Convert bitmap to float array
            val inputBuffer = bitmapToFloatBuffer(processedBitmap)

            Log.d(TAG, "=== ONNX INFERENCE ===")
            Log.d(TAG, "Input buffer size: ${inputBuffer.remaining()}")
            Log.d(TAG, "Expected size: ${1 * 3 * INPUT_SIZE * INPUT_SIZE}")
            Log.d(TAG, "Input shape: [1, 3, $INPUT_SIZE, $INPUT_SIZE]")

            // Create input tensor
            val inputName = ortSession!!.inputNames.iterator().next()
            // NCHW shape that must match the order bitmapToFloatBuffer writes in: one batch, then
            // the R, G and B planes, each row by row.
            val shape = longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong())
            val inputTensor = OnnxTensor.createTensor(ortEnvironment!!, inputBuffer, shape)
            Log.d(TAG, "Input name: $inputName")
            Log.d(TAG, "Tensor shape: ${shape.contentToString()}")

            // Run inference
            val inferenceStart = System.currentTimeMillis()
            // Feeds the tensor under the model's first input name, so a model with one input is
            // expected.
            val results = ortSession!!.run(mapOf(inputName to inputTensor))
            val inferenceEnd = System.currentTimeMillis()

            // Get output
            val outputName = ortSession!!.outputNames.iterator().next()
            // Takes the first output; get() unwraps the Optional returned by the result lookup.
            val output = results.get(outputName).get() as OnnxTensor
            val outputArray = output.floatBuffer.array()
            Log.d(TAG, "Output name: $outputName")
            Log.d(TAG, "Output array size: ${outputArray.size}")
            Log.d(TAG, "Raw output: ${outputArray.contentToString()}")

            // Apply softmax to get probabilities
            val probabilities = applySoftmax(outputArray)
            Log.d(TAG, "Probabilities after softmax: ${probabilities.contentToString()}")
            // Index 0 is treated as INE/IFE and index 1 as passport everywhere below.
            Log.d(TAG, "Probability for index 0: ${(probabilities[0] * 100).toInt()}%")
            Log.d(TAG, "Probability for index 1: ${(probabilities[1] * 100).toInt()}%")

            // Find the index with highest probability
            val maxIndex = probabilities.indices.maxByOrNull { probabilities[it] } ?: 0
            // The top softmax value, always at least 0.5 when there are two classes.
            val confidence = probabilities[maxIndex]
            
            Log.d(TAG, "Predicted class index: $maxIndex")
            Log.d(TAG, "Confidence: $confidence")

            // Umbral por tipo de documento con ajustes por tipo de cámara
            val baseThreshold = when (cameraFacing) {
                "FRONT" -> {
                    // Cámara frontal: umbral ajustado por tipo de documento
                    when (maxIndex) {
                        // The front camera gets lower base thresholds than the back, and INE/IFE
                        // gets lower thresholds than passport on both sides; any other camera
                        // string gets 0.62 whatever the index.
                        0 -> 0.55f  // INE/IFE: umbral más bajo
                        1 -> 0.60f  // Pasaporte: umbral más alto
                        else -> 0.58f
                    }
                }
                "BACK" -> {
                    // Cámara trasera: umbral ajustado por tipo de documento
                    when (maxIndex) {
                        0 -> 0.58f  // INE/IFE: umbral más bajo
                        1 -> 0.62f  // Pasaporte: umbral más alto
                        else -> 0.60f
                    }
                }
                else -> {
                    // Cámara desconocida: umbral conservador
                    0.62f
                }
            }
            
            // Umbral ajustado basado en la diferencia entre probabilidades
            val probabilityGap = kotlin.math.abs(probabilities[0] - probabilities[1])
            // Widens or narrows the threshold by how decisive the model was. For FRONT with
            // probabilities [0.52, 0.48], the gap is 0.04, so 0.05 is added to 0.55, giving 0.60,
            // and 0.52 falls below it. For BACK with [0.2, 0.8], the gap is 0.6, so 0.62 − 0.03 =
            // 0.59 and 0.8 passes.
            val gapAdjustment = when (cameraFacing) {
                "BACK" -> when {
                    probabilityGap < 0.1f -> -0.02f  // Diferencia pequeña en BACK: umbral más bajo
                    probabilityGap > 0.3f -> -0.03f  // Diferencia grande en BACK: umbral más bajo
                    else -> 0f
                }
                "FRONT" -> when {
                    probabilityGap < 0.1f -> 0.05f   // Diferencia pequeña en FRONT: umbral más alto
                    probabilityGap > 0.3f -> -0.05f  // Diferencia grande en FRONT: umbral más bajo
                    else -> 0f
                }
                else -> when {
                    probabilityGap < 0.1f -> 0.02f   // Diferencia pequeña en desconocida: umbral ligeramente más alto
                    probabilityGap > 0.3f -> -0.03f  // Diferencia grande en desconocida: umbral más bajo
                    else -> 0f
                }
            }
            
            val adjustedThreshold = baseThreshold + gapAdjustment
            
            // Holds the final threshold within 0.45 to 0.80 whatever the base and gap adjustment
            // add up to.
            val minConfidenceThreshold = adjustedThreshold.coerceIn(0.45f, 0.80f)
            
            // Log del umbral que se está usando para debug
            val documentTypeStr = when (maxIndex) {
                0 -> "INE_IFE"
                1 -> "PASSPORT"
                else -> "UNKNOWN"
            }
            Log.d(TAG, "Umbral para $documentTypeStr con cámara $cameraFacing: base=${(baseThreshold*100).toInt()}%, final=${(minConfidenceThreshold*100).toInt()}%")
            
            // A confidence exactly equal to the threshold passes; only strictly lower values
            // become UNKNOWN.
            val stampsType = if (confidence < minConfidenceThreshold) {
                Log.w(TAG, "Confianza muy baja ($confidence < $minConfidenceThreshold) - clasificando como UNKNOWN")
                StampsType.UNKNOWN
            } else {
                // Índice 0: INE/IFE, índice 1: Pasaporte
                when (maxIndex) {
                    0 -> {
                        Log.d(TAG, "Clasificado como INE_IFE (index 0 - confianza suficiente: ${(confidence*100).toInt()}%)")
                        StampsType.INE_IFE
                    }
                    1 -> {
                        Log.d(TAG, "Clasificado como PASSPORT (index 1 - confianza suficiente: ${(confidence*100).toInt()}%)")
                        StampsType.PASSPORT
                    }
                    else -> {
                        Log.w(TAG, "Índice desconocido: $maxIndex")
                        StampsType.UNKNOWN
                    }
                }
            }
            
            Log.d(TAG, "=== RESULTADO FINAL ===")
            Log.d(TAG, "Tipo de sellos: $stampsType")
            Log.d(TAG, "Confianza: ${(confidence*100).toInt()}%")
            Log.d(TAG, "Tiempo de inferencia: ${inferenceEnd - inferenceStart}ms")
            Log.d(TAG, "=== END ONNX INFERENCE ===")

            // Clean up tensors
            inputTensor.close()
            // Releases the native memory of the outputs; both this and the input tensor close are
            // skipped if an exception jumps to the catch block.
            results.close()

            val endTime = System.currentTimeMillis()
            // Confidence is returned even when the type was forced to UNKNOWN by the threshold, so
            // callers can see how close it came.
            return StampsClassificationResult(
                stampsType,
                confidence,
                endTime - startTime
            )

        } catch (e: Exception) {
            // Any failure in preprocessing, tensor creation or inference ends here, returning
            // UNKNOWN with zero confidence but the real elapsed time.
            Log.e(TAG, "Error during ONNX classification: ${e.message}", e)
            val endTime = System.currentTimeMillis()
            return StampsClassificationResult(StampsType.UNKNOWN, 0f, endTime - startTime)
        }
    }

    /**
     * Preprocesa la imagen para mejorar la calidad y compatibilidad con el modelo
     */
    private fun preprocessImage(bitmap: Bitmap): Bitmap {
        // Aplicar mejoras de calidad de imagen
        val enhancedBitmap = enhanceImageQuality(bitmap)
        
        // Redimensionar al tamaño de entrada del modelo
        return Bitmap.createScaledBitmap(
            enhancedBitmap,
            INPUT_SIZE,
            INPUT_SIZE,
            true
        )
    }

    /**
     * Mejora la calidad de la imagen para mejor detección de sellos
     */
    private fun enhanceImageQuality(bitmap: Bitmap): Bitmap {
        // Draws the original through a color filter onto a mutable copy, so the caller's bitmap is
        // left unchanged.
        return try {
            // Crear una copia mutable del bitmap con configuración segura
            val config = bitmap.config ?: Bitmap.Config.ARGB_8888
            // The copy must be mutable for the Canvas to draw into it; a null config falls back to
            // ARGB_8888.
            val enhancedBitmap = bitmap.copy(config, true)
            val canvas = Canvas(enhancedBitmap)
            val paint = Paint()
            
            // Aplicar ajustes de color para mejorar contraste
            val colorMatrix = ColorMatrix()
            
            // Aumentar ligeramente la saturación
            colorMatrix.setSaturation(1.1f)
            
            // Ajustar contraste y brillo
            val contrastMatrix = ColorMatrix()
            // Scales each color channel by 1.2 and adds 10 on the 0–255 scale, leaving alpha
            // alone. For example 100 becomes 130, and any value above about 204 clips to 255.
            contrastMatrix.set(floatArrayOf(
                1.2f, 0f, 0f, 0f, 10f,
                0f, 1.2f, 0f, 0f, 10f,
                0f, 0f, 1.2f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f
            ))
            
            // Combinar matrices
            colorMatrix.postConcat(contrastMatrix)
            
            // Aplicar el filtro de color
            val colorFilter = ColorMatrixColorFilter(colorMatrix)
            // postConcat made the combined matrix apply the 1.1 saturation first and the contrast
            // step second.
            paint.colorFilter = colorFilter
            
            // Dibujar la imagen con las mejoras
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            
            Log.d(TAG, "Imagen mejorada - contraste y brillo ajustados")
            enhancedBitmap
        } catch (e: Exception) {
            Log.w(TAG, "Error mejorando imagen, usando original: ${e.message}")
            // On any failure the unenhanced input goes on to scaling, so classification still
            // runs.
            bitmap
        }
    }

    /**
     * Convierte bitmap a buffer flotante en formato NCHW (Batch, Channels, Height, Width)
     */
    private fun bitmapToFloatBuffer(bitmap: Bitmap): FloatBuffer {
        // Takes the size from the bitmap, which is 224×224 after preprocessImage; the three loops
        // below work for any size.
        val width = bitmap.width
        val height = bitmap.height

        val pixels = IntArray(width * height)
        // Fills pixels as packed ARGB ints, row by row with a stride equal to the width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // NCHW format: [1, 3, 224, 224] = 1 * 3 * 224 * 224 = 150528
        val bufferSize = 3 * height * width
        // Heap-backed buffer, so its array can be wrapped into the tensor as a direct copy source.
        val buffer = FloatBuffer.allocate(bufferSize)

        // Organizar en formato NCHW: todos los valores R primero, luego G, luego B
        // Canal R (Red) - todos los píxeles rojos primero
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Index y * width + x walks pixels in the same row-major order within each plane,
                // giving the HW part of NCHW.
                val pixel = pixels[y * width + x]
                // Shifts red out of ARGB and scales it to 0–1. For pixel 0xFF336699, red is 0x33 =
                // 51, which gives 0.2.
                val r = ((pixel shr 16) and 0xFF) / 255.0f
                buffer.put(r)
            }
        }

        // Canal G (Green) - todos los píxeles verdes después
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val g = ((pixel shr 8) and 0xFF) / 255.0f
                buffer.put(g)
            }
        }

        // Canal B (Blue) - todos los píxeles azules al final
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                // Blue needs no shift because it sits in the lowest byte.
                val b = (pixel and 0xFF) / 255.0f
                buffer.put(b)
            }
        }

        // Sets the position back to 0 after the puts; without it remaining() would be 0 and the
        // tensor would be built from an empty buffer.
        buffer.rewind()
        return buffer
    }

    /**
     * Aplica la función softmax
     */
    private fun applySoftmax(input: FloatArray): FloatArray {
        // Subtracting the maximum keeps exp from overflowing on large logits without changing the
        // result. An empty input gives an empty output.
        val maxVal = input.maxOrNull() ?: 0f
        
        // Exponencial desplazada por el máximo para estabilidad numérica
        val expValues = input.map { exp((it - maxVal).toDouble()) }
        
        // For logits [2, 0], the shifted exps are 1 and 0.1353, the sum is 1.1353, and the
        // probabilities are about [0.881, 0.119].
        val sumExp = expValues.sum()

        // Divides in double precision and narrows to float only at the end, so the values add up
        // to 1 within float rounding.
        return expValues.map { (it / sumExp).toFloat() }.toFloatArray()
    }

    /**
     * Marca el classifier como destruido para evitar operaciones después del cierre
     */
    fun setDestroyed(destroyed: Boolean) {
        // Unlike close, this only flips the flag; passing false lets classifyStamps run again as
        // long as the session was not closed.
        this.isDestroyed = destroyed
        Log.d(TAG, "ONNXStampsClassifier destroyed state set to: $destroyed")
    }

    fun close() {
        // Set before releasing the session so that classifyStamps calls made after close return at
        // the first check.
        isDestroyed = true
        Log.d(TAG, "Closing ONNXStampsClassifier - marking as destroyed")
        try {
            // The fields keep their references after closing, so the null check in classifyStamps
            // does not detect a closed session; the flag does.
            ortSession?.close()
            ortEnvironment?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing ONNX resources: ${e.message}")
        }
    }
}
