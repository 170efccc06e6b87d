/*
 * Classifies which side of an INE card a bitmap shows by running an ONNX image model loaded from
 * the app assets. The constructor loads the model once into the inherited environment and session
 * fields. classifyINESide then resizes the bitmap and converts it to a float buffer, runs the
 * session, turns the two output scores into probabilities and picks the larger one. Failures in
 * loading or inference are logged rather than thrown, and the caller gets an UNKNOWN result with
 * zero confidence instead.
 */
package com.alnolix.stampssdk.utils

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.alnolix.stampssdk.ml.BaseOnnxModel
import com.alnolix.stampssdk.ml.ImagePreprocessor
import com.alnolix.stampssdk.ml.MathUtils
import java.io.IOException
import java.nio.FloatBuffer

/**
 * Clasificador especializado para INE que determina el lado (frente/atrás)
 * 
 * Extiende BaseOnnxModel para aprovechar la infraestructura compartida
 * de gestión de modelos ONNX.
 */
internal class INESideClassifier(context: Context) : BaseOnnxModel(context) {
    
    companion object {
        private const val TAG = "INESideClassifier"
        private const val MODEL_PATH = "mobilenetv3_ines_fp32.onnx"
        private const val INPUT_SIZE = 224
        /**
         * The winning probability must reach this value, or the side is reported as UNKNOWN; for
         * example, 0.55 yields UNKNOWN while 0.6 passes.
         */
        private const val CONFIDENCE_THRESHOLD = 0.6f
    }
    
    private val preprocessor = ImagePreprocessor()
    
    /**
     * Loading runs in the constructor so the session exists before the first classification.
     * Errors are swallowed here, which leaves the instance constructed but not ready.
     */
    init {
        try {
            load()
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing INE Side classifier: ${e.message}")
        }
    }
    
    override fun load() {
        try {
            ortEnvironment = OrtEnvironment.getEnvironment()
            
            // The whole model is read into memory as bytes and handed to createSession, so the
            // asset must be a plain file at this path in the assets folder.
            val modelBytes = context.assets.open(MODEL_PATH).use { it.readBytes() }
            
            val sessionOptions = OrtSession.SessionOptions().apply {
                // Limits a single operator's parallel work to four threads.
                setIntraOpNumThreads(4)
            }
            ortSession = ortEnvironment!!.createSession(modelBytes, sessionOptions)
            
            logModelInfo()
            Log.d(TAG, "✅ Modelo float32 cargado exitosamente")
        } catch (e: IOException) {
            Log.e(TAG, "❌ Error loading ONNX model: ${e.message}")
            Log.e(TAG, "Make sure '$MODEL_PATH' exists in assets folder")
            Log.e(TAG, "IMPORTANTE: Usar modelo float32, NO float16")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error creating ONNX session: ${e.message}")
        }
    }
    
    private fun logModelInfo() {
        // This is only called right after createSession succeeds, so the non-null assertion holds
        // here.
        val session = ortSession!!
        val inputInfo = session.inputInfo
        val outputInfo = session.outputInfo
        Log.d(TAG, "=== INE SIDE MODEL INFO ===")
        Log.d(TAG, "Model loaded: $MODEL_PATH")
        Log.d(TAG, "Input names: ${inputInfo.keys}")
        Log.d(TAG, "Output names: ${outputInfo.keys}")
        inputInfo.forEach { (key, value) ->
            Log.d(TAG, "Input '$key': ${value.info}")
        }
        outputInfo.forEach { (key, value) ->
            Log.d(TAG, "Output '$key': ${value.info}")
        }
        Log.d(TAG, "=== END MODEL INFO ===")
    }
    
    /**
     * Clasifica el lado del INE (frente o atrás) en una imagen
     */
    fun classifyINESide(bitmap: Bitmap): INESideResult {
        // This check guards the non-null assertions in runInference. With no session, the result
        // is UNKNOWN with zero inference time.
        if (!isReady()) {
            Log.e(TAG, "Model not ready for classification")
            return createEmptyResult()
        }
        
        val startTime = System.currentTimeMillis()
        
        return try {
            val preprocessedBitmap = preprocessor.preprocessForMobileNet(bitmap, INPUT_SIZE)
            val inputBuffer = preprocessor.bitmapToFloatBuffer(preprocessedBitmap, INPUT_SIZE)
            
            logInferenceStart(inputBuffer)
            
            val probabilities = runInference(inputBuffer)
            
            val (side, confidence) = determineINESide(probabilities)
            val inferenceTime = System.currentTimeMillis() - startTime
            
            logInferenceResult(side, confidence, probabilities, inferenceTime)
            
            // Confidence is reported even when the side is downgraded to UNKNOWN, so callers can
            // see how close the score came to the threshold.
            INESideResult(
                side = if (confidence >= CONFIDENCE_THRESHOLD) side else INESide.UNKNOWN,
                confidence = confidence,
                inferenceTimeMs = inferenceTime
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error during inference: ${e.message}", e)
            createEmptyResult(System.currentTimeMillis() - startTime)
        }
    }
    
    private fun runInference(inputBuffer: FloatBuffer): FloatArray {
        val session = ortSession!!
        // Feeds only the first input name the session declares.
        val inputName = session.inputNames.iterator().next()
        // The shape is batch of one, three channels, 224 by 224, which corresponds to the 150528
        // floats logged as the expected size.
        val inputShape = longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong())
        
        // Rewinds so the tensor reads from position zero, in case filling the buffer left its
        // position advanced.
        inputBuffer.rewind()
        val inputTensor = OnnxTensor.createTensor(ortEnvironment!!, inputBuffer, inputShape)
        val results = session.run(mapOf(inputName to inputTensor))
        
        // Takes batch row 0 as a float array of raw class scores before the tensor and results are
        // closed.
        val output = (results[0].value as Array<*>)[0] as FloatArray
        
        inputTensor.close()
        results.close()
        
        return MathUtils.softmax(output)
    }
    
    private fun determineINESide(probabilities: FloatArray): Pair<INESide, Float> {
        // Index 0 maps to BACK and index 1 maps to FRONT, and a tie goes to FRONT. For example,
        // probabilities of 0.3 and 0.7 give FRONT at 0.7, which clears the 0.6 threshold.
        return if (probabilities[0] > probabilities[1]) {
            Pair(INESide.BACK, probabilities[0])
        } else {
            Pair(INESide.FRONT, probabilities[1])
        }
    }
    
    private fun createEmptyResult(inferenceTimeMs: Long = 0): INESideResult {
        return INESideResult(INESide.UNKNOWN, 0f, inferenceTimeMs)
    }
    
    private fun logInferenceStart(inputBuffer: FloatBuffer) {
        Log.d(TAG, "=== INE SIDE INFERENCE ===")
        // remaining() is read before runInference rewinds, so it reflects the buffer's position as
        // the preprocessor left it.
        Log.d(TAG, "Input buffer size: ${inputBuffer.remaining()}")
        Log.d(TAG, "Expected size: ${3 * INPUT_SIZE * INPUT_SIZE}")
        Log.d(TAG, "Input shape: [1, 3, $INPUT_SIZE, $INPUT_SIZE]")
    }
    
    private fun logInferenceResult(
        side: INESide, 
        confidence: Float, 
        probabilities: FloatArray,
        inferenceTime: Long
    ) {
        Log.d(TAG, "After softmax:")
        Log.d(TAG, "  FRONT probability: ${probabilities[1]}")
        Log.d(TAG, "  BACK probability: ${probabilities[0]}")
        Log.d(TAG, "=== RESULTADO FINAL ===")
        Log.d(TAG, "Lado detectado: $side")
        Log.d(TAG, "Confianza: ${String.format("%.2f%%", confidence * 100)}")
        Log.d(TAG, "Tiempo de inferencia: ${inferenceTime}ms")
        Log.d(TAG, "=== END INFERENCE ===")
    }
}
