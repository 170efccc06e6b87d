/*
 * Finds an identity document in camera frames or bitmaps with a TensorFlow Lite detector, labels
 * it INE_IFE, PASSPORT or UNKNOWN, and grades the frame for capture. Each frame becomes a Bitmap
 * and is resized and normalized by the ImageProcessor built in loadModel. The interpreter then
 * scores it, and the highest-scoring row above the threshold becomes the document box. The box's
 * aspect ratio gives a geometric type, which an optional blocking OCR pass through
 * DocumentTextClassifier can override. Orientation, distance, brightness, contrast, sharpness and
 * edge checks then decide isGoodQuality. Every call updates shared counters and the inference-time
 * history and reports to UserFlowTracker; a missing model or any thrown error yields a result that
 * never reports a detection.
 */
package com.alnolix.stampssdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import com.alnolix.stampssdk.telemetry.PerformanceMonitor
import com.alnolix.stampssdk.telemetry.UserFlowTracker
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.runBlocking
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp

/**
 * Detects document stamps in real-time using TensorFlow Lite
 */
class StampsDetector(private val context: Context) {

    /**
     * INPUT_SIZE is read only when the model's input tensor has fewer than three dimensions.
     * CONFIDENCE_THRESHOLD is a strict lower bound on the score a row needs to be chosen.
     * MIN_AREA_THRESHOLD is the smallest share of the image a contour may cover in
     * findLargestRectangularContour.
     */
    companion object {
        private const val TAG = "StampsDetector"
        /**
         * Loaded from the app's assets through FileUtil.loadMappedFile; the same string is also
         * reported as model.path in telemetry.
         */
        private const val MODEL_PATH = "detector_yolov11_256sz_float16.tflite"
        private const val INPUT_SIZE = 256
        private const val CONFIDENCE_THRESHOLD = 0.3f
        private const val MIN_AREA_THRESHOLD = 0.1f
    }

    // Telemetry services
    private val userFlowTracker = UserFlowTracker.getInstance(context)
    /**
     * Snapshots from this monitor are taken at the start of each TensorFlow Lite attempt and
     * immediately before and after run(); the two around run() give the memory delta sent to
     * telemetry.
     */
    private val performanceMonitor = PerformanceMonitor.getInstance(context)
    /**
     * Incremented at the start of every TensorFlow Lite attempt, before anything can fail, so it
     * also counts frames that end in the fallback; it doubles as the frame number sent to
     * telemetry.
     */
    private var detectionAttempts = 0
    /**
     * Incremented only when a detection passes the orientation check and is returned as detected;
     * the reported success rate is successfulDetections / detectionAttempts, e.g. 3 of 12 gives
     * 0.25.
     */
    private var successfulDetections = 0

    // Performance tracking
    private val inferenceTimeHistory = mutableListOf<Long>()
    
    // Split classifiers architecture
    private var onnxClassifier: ONNXStampsClassifier? = null
    /**
     * Consulted only when Constants.AUTO_STAMPS_CLASSIFICATION is on and the caller did not pass
     * disableOCR; its suspend classifier is driven with runBlocking on the calling thread.
     */
    private var textClassifier: DocumentTextClassifier? = null
    
    // Classification stabilization
    private val classificationHistory = mutableListOf<StampsType>()
    /**
     * Upper bound on classificationHistory: addToClassificationHistory drops the oldest entries
     * past this size, so stabilization sees at most the last five ONNX results.
     */
    private val maxHistorySize = 5
    /**
     * Minimum count a type needs within the history to be returned as stable;
     * classifyStampsWithONNX overwrites it on every call from the camera facing, 2 for FRONT or
     * unknown and 3 for BACK.
     */
    private var minConsistentClassifications = 2
    
    // Passport keyword detection state
    private var hasDetectedPassportKeywords = false
    /**
     * Both this counter and hasDetectedPassportKeywords are cleared by resetPassportDetection,
     * which close also calls.
     */
    private var passportDetectionFrame = 0

    /**
     * Stays null when loadModel fails; detectStampsInBitmap checks this to choose between the
     * model path and the fallback result.
     */
    private var interpreter: Interpreter? = null
    /**
     * Built in loadModel only after the interpreter exists; if it is null, the TensorFlow Lite
     * path returns the fallback result.
     */
    private var imageProcessor: ImageProcessor? = null
    /**
     * Set by setDestroyed and close; classifyStampsWithONNX returns UNKNOWN as soon as it is true.
     */
    private var isDestroyed = false

    /**
     * loadModel catches every exception itself and leaves interpreter null on failure, so this
     * IOException handler covers only the classifier constructors. If one of them throws, any
     * classifier created after it stays null.
     */
    init {
        try {
            loadModel()
            // Initialize ONNX and Text classifiers
            onnxClassifier = ONNXStampsClassifier(context)
            textClassifier = DocumentTextClassifier()
        } catch (e: IOException) {
            Log.e(TAG, "Error loading model: ${e.message}")
        }
    }

    private fun loadModel() {
        try {
            // Memory-maps the model asset; a missing or unreadable asset throws, is caught below,
            // and leaves interpreter null.
            val modelBuffer = FileUtil.loadMappedFile(context, MODEL_PATH)
            
            val options = Interpreter.Options()
            // Four CPU threads are requested for each run() call.
            options.setNumThreads(4)
            
            interpreter = Interpreter(modelBuffer, options)
            
            // Get input tensor information
            val inputTensor = interpreter!!.getInputTensor(0)
            // The shape is read as [batch, height, width, channels], so index 1 is the height and
            // index 2 the width.
            val inputShape = inputTensor.shape()
            
            Log.d(TAG, "Model input shape: ${inputShape.contentToString()}")
            Log.d(TAG, "Model input data type: ${inputTensor.dataType()}")
            
            // With fewer than three dimensions the size cannot be read from the shape, so
            // INPUT_SIZE is used for both sides instead.
            if (inputShape.size >= 3) {
                // Create image processor with model's expected input size
                val inputHeight = inputShape[1]
                val inputWidth = inputShape[2]
                // Three values per pixel for an RGB input, e.g. 256x256x3 = 196608; this count is
                // only logged.
                val expectedElements = inputHeight * inputWidth * 3
                Log.d(TAG, "Expected elements: $expectedElements (${inputHeight}x${inputWidth}x3)")
                
                // Resizes with bilinear filtering to the model's input size, then NormalizeOp(0,
                // 255) computes (v - 0) / 255, mapping 0..255 pixel values into 0..1, e.g. 128
                // becomes about 0.502.
                imageProcessor = ImageProcessor.Builder()
                    .add(ResizeOp(inputWidth, inputHeight, ResizeOp.ResizeMethod.BILINEAR))
                    .add(NormalizeOp(0f, 255f)) // Normalize to [0, 1]
                    .build()
                
                Log.d(TAG, "Image processor created for size: ${inputWidth}x${inputHeight}")
            } else {
                // Fallback to default size if we can't determine from shape
                imageProcessor = ImageProcessor.Builder()
                    .add(ResizeOp(INPUT_SIZE, INPUT_SIZE, ResizeOp.ResizeMethod.BILINEAR))
                    .add(NormalizeOp(0f, 255f))
                    .build()
                
                Log.d(TAG, "Image processor created with fallback size: ${INPUT_SIZE}x${INPUT_SIZE}")
            }
            
            Log.d(TAG, "TensorFlow Lite model loaded successfully: detector_yolov11_256sz_float16.tflite")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading TensorFlow model: ${e.message}")
        }
    }

    /**
     * Detects stamps in an ImageProxy frame
     */
    fun detectStamps(imageProxy: ImageProxy, disableOCR: Boolean = false): StampsDetectionResult {
        // Convert ImageProxy to Bitmap
        val bitmap = imageProxyToBitmap(imageProxy)
        // The ImageProxy's own width and height, not the converted bitmap's, are the pixel space
        // that normalized model coordinates are scaled into; errors thrown by the conversion reach
        // the caller uncaught.
        return detectStampsInBitmap(bitmap, imageProxy.width, imageProxy.height, disableOCR)
    }
    
    /**
     * Convert ImageProxy to Bitmap
     */
    fun convertImageProxyToBitmap(imageProxy: ImageProxy): Bitmap {
        // Runs the same format-dependent conversion that detectStamps applies before detection.
        return imageProxyToBitmap(imageProxy)
    }
    
    /**
     * Detects stamps in a Bitmap
     */
    fun detectStampsFromBitmap(bitmap: Bitmap, disableOCR: Boolean = false): StampsDetectionResult {
        // Here the bitmap's own size is the coordinate space for corners, bounds and areas.
        return detectStampsInBitmap(bitmap, bitmap.width, bitmap.height, disableOCR)
    }

    /**
     * Chooses the model path whenever the interpreter loaded; originalWidth and originalHeight are
     * the pixel space that corner coordinates are scaled into.
     */
    private fun detectStampsInBitmap(bitmap: Bitmap, originalWidth: Int, originalHeight: Int, disableOCR: Boolean = false): StampsDetectionResult {
        return if (interpreter != null) {
            // Use TensorFlow Lite model for detection
            detectStampsWithTensorFlowLite(bitmap, originalWidth, originalHeight, disableOCR)
        } else {
            // Fallback to basic algorithm if model not available
            detectStampsWithBasicAlgorithm(bitmap)
        }
    }

    /**
     * Runs the model once on the bitmap and turns its best row into a StampsDetectionResult.
     * Everything after the attempt counter sits in one try block, so any exception, including one
     * thrown by telemetry calls, returns the fallback result with the elapsed times copied into
     * it.
     */
    private fun detectStampsWithTensorFlowLite(bitmap: Bitmap, originalWidth: Int, originalHeight: Int, disableOCR: Boolean = false): StampsDetectionResult {
        // Start of the whole-call timer; processingTimeMs in every result built below is measured
        // from here.
        val startTime = System.currentTimeMillis()
        // Both stay 0 until run() starts and ends; the reporting code below treats
        // inferenceEndTime > 0 as proof that inference completed.
        var inferenceStartTime = 0L
        var inferenceEndTime = 0L
        
        // Track detection attempt
        detectionAttempts++
        performanceMonitor.capturePerformanceSnapshot()
        
        try {
            // Check if imageProcessor is initialized
            if (imageProcessor == null) {
                Log.e(TAG, "ImageProcessor not initialized")
                // detectionAttempts has already been incremented, so a frame ending here lowers
                // the success rate without sending any telemetry.
                return detectStampsWithBasicAlgorithm(bitmap)
            }
            
            // Preprocess image - create TensorImage with FLOAT32 data type
            val tensorImage = TensorImage(DataType.FLOAT32)
            // Loading copies the bitmap's pixels into a FLOAT32 TensorImage, so the normalize step
            // can keep fractional values.
            tensorImage.load(bitmap)
            
            // Process the image
            val processedImage = imageProcessor!!.process(tensorImage)
            
            val inputTensor = interpreter!!.getInputTensor(0)
            val outputTensor = interpreter!!.getOutputTensor(0)
            // The output tensor must have three dimensions, since the Array below is sized
            // [d0][d1][d2] from this shape; a shape with fewer entries throws and ends in the
            // fallback.
            val outputShape = outputTensor.shape()
            
            Log.d(TAG, "Model output shape: ${outputShape.contentToString()}")
            
            // Use the ByteBuffer from processed image directly
            val inputBuffer: ByteBuffer = processedImage.buffer
            
            // Create output buffer with the dimensions of the output tensor
            val outputBuffer = Array(outputShape[0]) { Array(outputShape[1]) { FloatArray(outputShape[2]) } }
            
            Log.d(TAG, "Input buffer size: ${inputBuffer.remaining()} bytes")
            Log.d(TAG, "Expected buffer size: ${inputTensor.shape().contentToString()}")
            
            // Run inference with performance tracking
            inferenceStartTime = System.currentTimeMillis()
            // Snapshots bracket run() so that the memory delta reported to telemetry covers
            // inference only.
            val memoryBeforeInference = performanceMonitor.capturePerformanceSnapshot().memoryUsageMB
            
            // run() reads the normalized input buffer and fills outputBuffer in place.
            interpreter?.run(inputBuffer, outputBuffer)
            
            inferenceEndTime = System.currentTimeMillis()
            val memoryAfterInference = performanceMonitor.capturePerformanceSnapshot().memoryUsageMB
            
            val inferenceTime = inferenceEndTime - inferenceStartTime
            // Rolling window of the last 50 inference times: the oldest entry is removed once the
            // size reaches 51, and the mean feeds inference.avg_time_ms.
            inferenceTimeHistory.add(inferenceTime)
            
            // Keep only recent inference times
            if (inferenceTimeHistory.size > 50) {
                inferenceTimeHistory.removeAt(0)
            }
            
            // Verify output buffer contents
            Log.d(TAG, "=== INFERENCE VERIFICATION ===")
            Log.d(TAG, "Output buffer dimensions: ${outputBuffer.size} x ${outputBuffer[0].size} x ${outputBuffer[0][0].size}")
            Log.d(TAG, "Total detections available: ${outputBuffer[0].size}")
            Log.d(TAG, "Elements per detection: ${outputBuffer[0][0].size}")
            Log.d(TAG, "=== END INFERENCE VERIFICATION ===")
            
            // Parse detection results
            val detections = outputBuffer[0]
            // Selection keeps the first row with the highest score strictly above
            // CONFIDENCE_THRESHOLD. For example, scores 0.25, 0.62, 0.62, 0.41 pick the second
            // row, while scores all at or below 0.3 leave bestDetection null.
            var bestConfidence = 0f
            var bestDetection: FloatArray? = null
            
            // Log first few detections for debugging
            Log.d(TAG, "First 5 detections:")
            for (i in 0 until minOf(5, detections.size)) {
                Log.d(TAG, "Detection $i: ${detections[i].contentToString()}")
            }
            
            // Check all detections for debugging
            for (i in detections.indices) {
                val detection = detections[i]
                // Index 4 of every row is read as its score, so each row must hold at least five
                // values.
                val confidence = detection[4] // Confidence score at index 4
                
                // Log detection details for first 10 detections
                if (i < 10) {
                    Log.d(TAG, "Detection $i confidence: $confidence (threshold: $CONFIDENCE_THRESHOLD)")
                }
                
                if (confidence > bestConfidence && confidence > CONFIDENCE_THRESHOLD) {
                    bestConfidence = confidence
                    bestDetection = detection
                }
            }
            
            Log.d(TAG, "Best confidence found: $bestConfidence")
            
            if (bestDetection != null) {
                Log.d(TAG, "Raw detection: ${bestDetection.contentToString()}")
                Log.d(TAG, "Detection array size: ${bestDetection.size}")
                
                // DEBUG: Log ALL array elements to find document type indicator
                if (bestDetection.size >= 6) {
                    Log.d(TAG, "=== DOCUMENT TYPE ANALYSIS ===")
                    Log.d(TAG, "Detection array elements:")
                    for (i in 0 until bestDetection.size) {
                        Log.d(TAG, "  Index $i: ${bestDetection[i]}")
                    }
                    Log.d(TAG, "Class value (index 5): ${bestDetection[5]}")
                    Log.d(TAG, "Class as Int: ${bestDetection[5].toInt()}")
                    Log.d(TAG, "=== END DOCUMENT TYPE ANALYSIS ===")
                }
                
                // Convert normalized coordinates to pixel coordinates
                val corners = if (bestDetection.size >= 8) {
                    // Use corner points if available (indices 0-7)
                    listOf(
                        Point((bestDetection[0] * originalWidth).toInt(), (bestDetection[1] * originalHeight).toInt()),
                        Point((bestDetection[2] * originalWidth).toInt(), (bestDetection[3] * originalHeight).toInt()),
                        Point((bestDetection[4] * originalWidth).toInt(), (bestDetection[5] * originalHeight).toInt()),
                        Point((bestDetection[6] * originalWidth).toInt(), (bestDetection[7] * originalHeight).toInt())
                    )
                } else {
                    // Use bounding box otherwise
                    val x1 = (bestDetection[0] * originalWidth).toInt()
                    // In the bounding-box layout, indices 0..3 are read as x1, y1, x2, y2 in 0..1
                    // and scaled by the original size, e.g. x1 = 0.25 in a 1280-wide frame gives
                    // 320.
                    val y1 = (bestDetection[1] * originalHeight).toInt()
                    val x2 = (bestDetection[2] * originalWidth).toInt()
                    val y2 = (bestDetection[3] * originalHeight).toInt()
                    // Corners run clockwise from the top-left as (x1,y1), (x2,y1), (x2,y2),
                    // (x1,y2).
                    listOf(
                        Point(x1, y1),
                        Point(x2, y1),
                        Point(x2, y2),
                        Point(x1, y2)
                    )
                }
                
                // Validate corners are within bounds
                val validCorners = corners.map { corner ->
                    Point(
                        corner.x.coerceIn(0, originalWidth),
                        corner.y.coerceIn(0, originalHeight)
                    )
                }
                
                // Calculate bounds from corners
                val left = validCorners.minOf { it.x }.toFloat()
                // Bounds come from the clamped corners, so a four-point detection is reduced to
                // its enclosing axis-aligned rectangle.
                val top = validCorners.minOf { it.y }.toFloat()
                val right = validCorners.maxOf { it.x }.toFloat()
                val bottom = validCorners.maxOf { it.y }.toFloat()
                
                // RectF in the original frame's pixels, e.g. left 320, top 180, right 960, bottom
                // 540 for a centered box in a 1280x720 frame.
                val bounds = RectF(left, top, right, bottom)
                
                val docWidth = right - left
                val docHeight = bottom - top
                // Width over height of the clamped box, e.g. 960x600 gives 1.6. A zero height
                // gives an infinite or NaN ratio, which none of the ranges below accept, so the
                // type becomes UNKNOWN.
                val aspectRatio = docWidth / docHeight
                
                // Camera facing is read reflectively from Constants; the value is not used further
                val cameraFacingStr = try {
                    // Reads Constants.CAMERA_FACING by reflection; any failure, such as a missing
                    // field, yields "UNKNOWN".
                    val constantsClass = Class.forName("com.alnolix.stampssdk.utils.Constants")
                    val cameraFacingField = constantsClass.getDeclaredField("CAMERA_FACING")
                    val cameraFacing = cameraFacingField.get(null)
                    cameraFacing.toString()
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo obtener información de cámara: ${e.message}")
                    "UNKNOWN"
                }
                
                // Geometric classification: horizontal INE or vertical passport
                var stampsType = if (aspectRatio > 1.2f && aspectRatio < 2.0f) {
                    // Both ranges are open at each end: 1.2 < ratio < 2.0 is INE_IFE, 0.5 < ratio
                    // < 0.9 is PASSPORT, and everything else, including exactly 1.0 or 2.0, is
                    // UNKNOWN. For example, 1.6 gives INE_IFE, 0.7 gives PASSPORT and 1.0 gives
                    // UNKNOWN.
                    Log.d(TAG, "Documento HORIZONTAL tipo INE detectado (${String.format("%.2f", aspectRatio)}) → INE_IFE")
                    StampsType.INE_IFE
                } else if (aspectRatio > 0.5f && aspectRatio < 0.9f) {
                    Log.d(TAG, "Documento VERTICAL tipo PASSPORT detectado (${String.format("%.2f", aspectRatio)}) → PASSPORT")
                    StampsType.PASSPORT
                } else {
                    Log.w(TAG, "Documento con geometría NO válida (${String.format("%.2f", aspectRatio)}) → UNKNOWN")
                    Log.w(TAG, "Solo se aceptan INE horizontal (1.2-2.0) o PASSPORT vertical (0.5-0.9)")
                    StampsType.UNKNOWN
                }
                // Declared outside the OCR block so the returned result carries the raw OCR
                // output, or null when OCR did not run.
                var textResult: TextClassificationResult? = null
                
                Log.d(TAG, "=== CLASIFICACIÓN GEOMÉTRICA ===")
                Log.d(TAG, "Aspect ratio: $aspectRatio")
                Log.d(TAG, "Tipo detectado por geometría: $stampsType")
                Log.d(TAG, "=== FIN CLASIFICACIÓN GEOMÉTRICA ===")
                
                // OCR + geometric classification
                if (Constants.AUTO_STAMPS_CLASSIFICATION && textClassifier != null && !disableOCR) {
                    // OCR runs only when the configuration flag is on, a text classifier exists
                    // and the caller did not set disableOCR.
                    Log.d(TAG, "=== INICIANDO VALIDACIÓN OCR ===")
                    
                    // Crop to detected document bounds
                    val croppedBitmap = try {
                        // Crops to the detected box, with width and height capped so the crop
                        // stays inside the bitmap. A zero-size or otherwise rejected crop throws
                        // and falls back to the whole frame.
                        Bitmap.createBitmap(
                            bitmap,
                            left.toInt().coerceAtLeast(0),
                            top.toInt().coerceAtLeast(0),
                            docWidth.toInt().coerceAtMost(bitmap.width - left.toInt()),
                            docHeight.toInt().coerceAtMost(bitmap.height - top.toInt())
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Error recortando imagen para OCR, usando imagen completa: ${e.message}")
                        bitmap
                    }
                    
                    // runBlocking holds the calling thread until the suspend OCR call returns, so
                    // OCR time adds directly to this frame's processing time.
                    textResult = runBlocking {
                        textClassifier!!.classifyDocumentByText(croppedBitmap)
                    }
                    
                    Log.d(TAG, "Resultado OCR: ${textResult?.documentType}")
                    Log.d(TAG, "Confianza OCR: ${textResult?.confidence}%")
                    Log.d(TAG, "Palabras encontradas: ${textResult?.foundKeywords}")
                    Log.d(TAG, "Tiempo OCR: ${textResult?.processingTimeMs}ms")
                    
                    // If PASSPORT keywords detected, force passport classification
                    val hasPassportKeywordsNow = textResult?.let { ocrResult ->
                        checkForPassportKeywordsImmediate(ocrResult)
                    } ?: false
                    
                    // If passport keywords detected, override everything else
                    val finalOcrResult = if (hasPassportKeywordsNow && textResult != null) {
                        // The synthetic result fixes the type to PASSPORT with confidence 95 and
                        // appends a marker keyword. It feeds only the decision below; textResult
                        // keeps the unmodified OCR output that goes into the returned result.
                        Log.w(TAG, "🎯🎯🎯 DETECTANDO PASAPORTE EN ESTE FRAME - FORZANDO CLASIFICACIÓN 🎯🎯🎯")
                        Log.w(TAG, "🎯 Palabras de pasaporte encontradas: ${textResult.foundKeywords}")
                        TextClassificationResult(
                            documentType = StampsType.PASSPORT,
                            confidence = 95f,  // Artificially HIGH confidence
                            recognizedText = textResult.recognizedText,
                            foundKeywords = textResult.foundKeywords + "IMMEDIATE_PASSPORT_DETECTED",
                            processingTimeMs = textResult.processingTimeMs
                        )
                    } else textResult
                    
                    // DECISION LOGIC: OCR gets priority if available, geometric as fallback
                    stampsType = if (finalOcrResult == null) {
                        // OCR not available - use geometric result only
                        Log.w(TAG, "⚠️ OCR no disponible - usando clasificación geométrica: $stampsType")
                        // finalOcrResult is null only when textResult is null, because the
                        // passport override requires a non-null textResult.
                        stampsType
                    } else if (hasPassportKeywordsNow) {
                        // Passport keywords detected - immediate override
                        Log.w(TAG, "🎯 PALABRAS DE PASAPORTE DETECTADAS - USANDO OCR SIN IMPORTAR CONFIANZA: ${finalOcrResult.documentType}")
                        // Priority order: passport keywords win outright, then OCR above 60 wins.
                        // Between 30 and 60 OCR wins on agreement with geometry or on at least two
                        // keywords; otherwise geometry stands. At 30 or below geometry always
                        // stands.
                        finalOcrResult.documentType
                    } else if (finalOcrResult.confidence > 60f) {
                        // Trust OCR when it has high confidence
                        Log.d(TAG, "🔧 OCR alta confianza (${finalOcrResult.confidence}%) - usando resultado OCR: ${finalOcrResult.documentType}")
                        finalOcrResult.documentType
                    } else if (finalOcrResult.confidence > 30f) {
                        // Medium confidence - OCR + geometric validation
                        if (finalOcrResult.documentType == stampsType) {
                            // Both comparisons are strict, so a confidence of exactly 60 lands in
                            // this medium band and exactly 30 in the low band.
                            Log.d(TAG, "✅ OCR y geometría coinciden (${finalOcrResult.confidence}%) - resultado: $stampsType")
                            stampsType
                        } else {
                            // OCR differs from geometric; trust OCR if it found multiple keywords
                            if (finalOcrResult.foundKeywords.size >= 2) {
                                // For example, an OCR result of INE_IFE at 45% with two keywords
                                // against a geometric PASSPORT gives INE_IFE; with only one
                                // keyword, PASSPORT is kept.
                                Log.d(TAG, "🔧 OCR difiere de geometría pero tiene ${finalOcrResult.foundKeywords.size} palabras clave - usando OCR: ${finalOcrResult.documentType}")
                                finalOcrResult.documentType
                            } else {
                                // Conflict - geometry takes precedence for medium confidence
                                Log.d(TAG, "⚖️ OCR vs geometría incierto - manteniendo geometría: $stampsType")
                                stampsType
                            }
                        }
                    } else {
                        // Low confidence OCR - use geometric fallback
                        Log.d(TAG, "📐 OCR baja confianza (${finalOcrResult.confidence}%) - usando geometría: $stampsType")
                        // Low-confidence OCR is still returned in textClassificationResult, even
                        // though it had no effect on the type.
                        stampsType
                    }
                    
                    Log.d(TAG, "Clasificación final combinada: $stampsType")
                    Log.d(TAG, "=== FIN VALIDACIÓN OCR ===")
                } else {
                    // If auto classification is disabled or OCR disabled, use only geometric result
                    if (disableOCR) {
                        // disableOCR takes this branch even when AUTO_STAMPS_CLASSIFICATION is on,
                        // and stampsType stays the geometric result.
                        Log.w(TAG, "🚫 OCR DESHABILITADO (segunda foto INE) - usando solo clasificación geométrica: $stampsType")
                    } else {
                        Log.d(TAG, "OCR deshabilitado en configuración - usando solo clasificación geométrica: $stampsType")
                    }
                }
                
                // Orientation validation: Check document shape according to expected orientation
                val isInCorrectOrientation = when (stampsType) {
                    // INE_IFE passes only when the box's width is at most its height, i.e. ratio
                    // <= 1.0, so 0.8 passes and 1.6 fails; PASSPORT and UNKNOWN always pass.
                    StampsType.INE_IFE -> {
                        val isCorrect = aspectRatio <= 1.0f
                        Log.d(TAG, "INE_IFE detected -> validating orientation: $isCorrect")
                        isCorrect
                    }
                    StampsType.PASSPORT -> {
                        Log.d(TAG, "PASSPORT detected -> skipping orientation validation (trusting model)")
                        true
                    }
                    StampsType.UNKNOWN -> {
                        Log.d(TAG, "UNKNOWN document type -> skipping orientation validation (trusting model)")
                        true
                    }
                }
                
                Log.d(TAG, "Document orientation check:")
                Log.d(TAG, "  Document size: ${docWidth}x${docHeight}")
                Log.d(TAG, "  Aspect ratio: $aspectRatio")
                Log.d(TAG, "  Document type: $stampsType")
                Log.d(TAG, "  Is in correct orientation: $isInCorrectOrientation")
                Log.d(TAG, "=== END ORIENTATION VALIDATION DEBUG ===")
                
                // A failed orientation returns a not-detected result before the size and quality
                // checks, without telemetry and without counting a success; like the other empty
                // results, it sets isTooFar to true.
                if (!isInCorrectOrientation) {
                    val expectedOrientation = when (stampsType) {
                        StampsType.INE_IFE -> "horizontal (landscape)"
                        StampsType.PASSPORT -> "vertical (portrait)"
                        StampsType.UNKNOWN -> "depends on document shape"
                    }
                    Log.d(TAG, "Document is in incorrect orientation for $stampsType - expected $expectedOrientation")
                    val endTime = System.currentTimeMillis()
                    return StampsDetectionResult(
                        isDetected = false,
                        bounds = null,
                        confidence = 0f,
                        isGoodQuality = false,
                        corners = null,
                        stampsType = StampsType.UNKNOWN,
                        inferenceTimeMs = inferenceEndTime - inferenceStartTime,
                        processingTimeMs = endTime - startTime,
                        documentArea = 0,
                        captureArea = originalWidth * originalHeight,
                        documentAreaRatio = 0f,
                        documentWidth = 0,
                        documentHeight = 0,
                        isTooFar = true,
                        averageBrightness = 0f,
                        overexposedPixelRatio = 0f,
                        isOverexposed = false,
                        contrast = 0.0,
                        sharpness = 0.0,
                        edgeDensity = 0f,
                        isNotLegible = false
                    )
                }
                
                // Validate minimum document size
                val documentWidth = (right - left).toInt()
                // Both sides are truncated to whole pixels. With a 600x400 box in a 1280x720
                // frame, documentArea is 240000, captureArea 921600 and areaRatio about 0.26.
                val documentHeight = (bottom - top).toInt()
                val documentArea = documentWidth * documentHeight
                val captureArea = originalWidth * originalHeight
                val areaRatio = documentArea.toFloat() / captureArea
                
                // Any single failing measure marks the document as too far: too small a share of
                // the frame, or a width or height under the configured minimum.
                val documentTooFar = areaRatio < Constants.MIN_DOCUMENT_AREA_RATIO ||
                                   documentWidth < Constants.MIN_DOCUMENT_WIDTH ||
                                   documentHeight < Constants.MIN_DOCUMENT_HEIGHT
                                   
                Log.d(TAG, "=== VALIDACIÓN DE DISTANCIA ===")
                Log.d(TAG, "Dimensiones documento: ${documentWidth}x${documentHeight}")
                Log.d(TAG, "Área documento: $documentArea píxeles")
                Log.d(TAG, "Área total captura: $captureArea píxeles")
                Log.d(TAG, "Ratio área: ${String.format("%.3f", areaRatio)} (${(areaRatio*100).toInt()}%)")
                Log.d(TAG, "Umbral mínimo ratio: ${Constants.MIN_DOCUMENT_AREA_RATIO} (${(Constants.MIN_DOCUMENT_AREA_RATIO*100).toInt()}%)")
                Log.d(TAG, "Dimensiones mínimas: ${Constants.MIN_DOCUMENT_WIDTH}x${Constants.MIN_DOCUMENT_HEIGHT}")
                Log.d(TAG, "Documento muy lejos: $documentTooFar")
                Log.d(TAG, "=== FIN VALIDACIÓN DE DISTANCIA ===")
                
                // Analyze image quality metrics
                val (averageBrightness, overexposedRatio, isOverexposed) = analyzeBrightness(bitmap)
                // All four quality measures scan the whole frame rather than the cropped box, so
                // the background affects them; sharpness and edge density each build their own
                // grayscale copy first.
                val contrast = analyzeContrast(bitmap)
                val sharpness = analyzeSharpness(bitmap)
                // isNotLegible below is true when any of contrast, sharpness or edge density is
                // strictly under its threshold; a value exactly at a threshold counts as legible.
                val edgeDensity = analyzeEdgeDensity(bitmap)
                
                // Determine if image is not legible based on multiple factors
                val isNotLegible = contrast < Constants.MIN_CONTRAST_THRESHOLD ||
                                  sharpness < Constants.MIN_SHARPNESS_THRESHOLD ||
                                  edgeDensity < Constants.MIN_EDGE_DENSITY
                
                Log.d(TAG, "=== ANÁLISIS DE CALIDAD DE IMAGEN ===")
                Log.d(TAG, "Brillo promedio: ${String.format("%.1f", averageBrightness)}/255")
                Log.d(TAG, "Píxeles sobreexpuestos: ${(overexposedRatio*100).toInt()}%")
                Log.d(TAG, "Sobreexpuesta: $isOverexposed")
                Log.d(TAG, "Contraste: ${String.format("%.1f", contrast)} (mín: ${Constants.MIN_CONTRAST_THRESHOLD})")
                Log.d(TAG, "Nitidez: ${String.format("%.1f", sharpness)} (mín: ${Constants.MIN_SHARPNESS_THRESHOLD})")
                Log.d(TAG, "Densidad bordes: ${(edgeDensity*100).toInt()}% (mín: ${(Constants.MIN_EDGE_DENSITY*100).toInt()}%)")
                Log.d(TAG, "No legible: $isNotLegible")
                Log.d(TAG, "=== FIN ANÁLISIS DE CALIDAD ===")
                
                // Quality criteria: confidence, proper size, normal exposure, legible
                val isGoodQuality = bestConfidence > CONFIDENCE_THRESHOLD && 
                                  !documentTooFar && 
                                  !isOverexposed &&
                                  !isNotLegible
                
                // isGoodQuality needs a confidence above the threshold, which any selected row
                // already meets, plus not too far, not overexposed and legible.
                Log.d(TAG, "=== FINAL DETECTION RESULT ===")
                Log.d(TAG, "Stamps detected with TensorFlow: confidence=$bestConfidence")
                Log.d(TAG, "Stamps type final (geometría + OCR): $stampsType")
                Log.d(TAG, "Orientation validation passed: $isInCorrectOrientation")
                Log.d(TAG, "Valid corners: $validCorners")
                Log.d(TAG, "Bounds: $bounds")
                Log.d(TAG, "Image dimensions: ${originalWidth}x${originalHeight}")
                Log.d(TAG, "=== END FINAL DETECTION RESULT ===")
                
                val endTime = System.currentTimeMillis()
                val totalProcessingTime = endTime - startTime
                
                // Track successful detection
                successfulDetections++
                
                // Collect quality issues for telemetry
                val qualityIssues = mutableListOf<String>()
                // Issue tags are independent, so one frame can carry several. low_confidence uses
                // 0.7, stricter than the 0.3 selection threshold, so a row scoring 0.5 is returned
                // as detected but tagged.
                if (documentTooFar) qualityIssues.add("too_far")
                if (isOverexposed) qualityIssues.add("overexposed") 
                if (isNotLegible) qualityIssues.add("not_legible")
                if (bestConfidence < 0.7f) qualityIssues.add("low_confidence")
                
                // Calculate detection metrics
                val alignmentScore = calculateAlignmentScore(validCorners, originalWidth, originalHeight)
                // The document's share of the frame is reported as its overlap with the guide.
                val overlapRatio = areaRatio
                
                // Track document detection with comprehensive metrics
                userFlowTracker.trackDocumentDetection(
                    attempt = detectionAttempts,
                    detected = true,
                    confidence = bestConfidence,
                    alignmentScore = alignmentScore,
                    overlapRatio = overlapRatio,
                    corners = validCorners.map { Pair(it.x.toFloat(), it.y.toFloat()) },
                    qualityIssues = qualityIssues,
                    frameResolution = "${originalWidth}x${originalHeight}",
                    additionalData = mapOf(
                        "document.type" to stampsType.name,
                        "document.area_ratio" to areaRatio.toDouble(),
                        "document.width" to documentWidth.toLong(),
                        "document.height" to documentHeight.toLong(),
                        "image.brightness" to averageBrightness.toDouble(),
                        "image.contrast" to contrast,
                        "image.sharpness" to sharpness,
                        "image.edge_density" to edgeDensity.toDouble(),
                        "processing.total_time_ms" to totalProcessingTime,
                        "processing.success_rate" to (successfulDetections.toDouble() / detectionAttempts)
                    )
                )
                
                // Track model inference with performance data
                val avgInferenceTime = if (inferenceTimeHistory.isNotEmpty()) {
                    // The history already holds this frame's time at this point, so the mean
                    // always includes it and covers up to the last 50 runs.
                    inferenceTimeHistory.average().toLong()
                } else inferenceTime
                
                // inputSize is a fixed label, independent of the size the ImageProcessor
                // actually resized to.
                userFlowTracker.trackModelInference(
                    modelName = "YOLOv11_Stamps_Detector",
                    inputSize = "256x256",
                    confidenceThreshold = CONFIDENCE_THRESHOLD,
                    detectedObjects = 1, // Found one detection
                    inferenceTimeMs = inferenceTime,
                    memoryUsageMB = memoryAfterInference,
                    additionalData = mapOf(
                        "model.path" to MODEL_PATH,
                        "inference.avg_time_ms" to avgInferenceTime,
                        "inference.memory_delta_mb" to (memoryAfterInference - memoryBeforeInference).toDouble(),
                        "detection.attempt_number" to detectionAttempts.toLong(),
                        "detection.confidence_actual" to bestConfidence.toDouble(),
                        "detection.quality_good" to isGoodQuality,
                        "performance.fps_estimate" to if (totalProcessingTime > 0) 1000.0 / totalProcessingTime else 0.0
                    )
                )
                
                // detected only says a box was found and typed; isGoodQuality carries the combined
                // distance, exposure and legibility verdict.
                return StampsDetectionResult(
                    isDetected = true,
                    bounds = bounds,
                    confidence = bestConfidence,
                    isGoodQuality = isGoodQuality,
                    corners = validCorners,
                    stampsType = stampsType,
                    inferenceTimeMs = inferenceEndTime - inferenceStartTime,
                    processingTimeMs = endTime - startTime,
                    textClassificationResult = textResult,
                    documentArea = documentArea,
                    captureArea = captureArea,
                    documentAreaRatio = areaRatio,
                    documentWidth = documentWidth,
                    documentHeight = documentHeight,
                    isTooFar = documentTooFar,
                    averageBrightness = averageBrightness,
                    overexposedPixelRatio = overexposedRatio,
                    isOverexposed = isOverexposed,
                    contrast = contrast,
                    sharpness = sharpness,
                    edgeDensity = edgeDensity,
                    isNotLegible = isNotLegible
                )
            } else {
                // Reached when no row scored above the threshold. Inference did run here, so the
                // inferenceEndTime > 0 checks below report its full duration.
                Log.d(TAG, "No stamps detected by TensorFlow model")
                
                val endTime = System.currentTimeMillis()
                val totalProcessingTime = endTime - startTime
                
                // Track failed detection attempt
                userFlowTracker.trackDocumentDetection(
                    attempt = detectionAttempts,
                    detected = false,
                    confidence = 0f,
                    alignmentScore = 0f,
                    overlapRatio = 0f,
                    corners = null,
                    qualityIssues = listOf("not_detected"),
                    frameResolution = "${originalWidth}x${originalHeight}",
                    additionalData = mapOf(
                        "processing.total_time_ms" to totalProcessingTime,
                        "processing.success_rate" to (successfulDetections.toDouble() / detectionAttempts),
                        "failure.reason" to "no_document_detected",
                        "inference.time_ms" to if (inferenceEndTime > 0) (inferenceEndTime - inferenceStartTime) else 0L
                    )
                )
                
                // Track model inference attempt even if no detection
                if (inferenceEndTime > 0) {
                    userFlowTracker.trackModelInference(
                        modelName = "YOLOv11_Stamps_Detector",
                        inputSize = "256x256",
                        confidenceThreshold = CONFIDENCE_THRESHOLD,
                        detectedObjects = 0,
                        inferenceTimeMs = inferenceEndTime - inferenceStartTime,
                        memoryUsageMB = memoryAfterInference,
                        additionalData = mapOf(
                            "model.path" to MODEL_PATH,
                            "detection.result" to "no_detection",
                            "detection.attempt_number" to detectionAttempts.toLong(),
                            "inference.memory_delta_mb" to (memoryAfterInference - memoryBeforeInference).toDouble(),
                            "performance.fps_estimate" to if (totalProcessingTime > 0) 1000.0 / totalProcessingTime else 0.0
                        )
                    )
                }
                
                // Mirrors the fallback's empty result: no bounds or corners, UNKNOWN type, zeroed
                // metrics and isTooFar true.
                return StampsDetectionResult(
                    isDetected = false,
                    bounds = null,
                    confidence = 0f,
                    isGoodQuality = false,
                    corners = null,
                    stampsType = StampsType.UNKNOWN,
                    inferenceTimeMs = if (inferenceEndTime > 0) inferenceEndTime - inferenceStartTime else 0L,
                    processingTimeMs = endTime - startTime,
                    documentArea = 0,
                    captureArea = originalWidth * originalHeight,
                    documentAreaRatio = 0f,
                    documentWidth = 0,
                    documentHeight = 0,
                    isTooFar = true,
                    averageBrightness = 0f,
                    overexposedPixelRatio = 0f,
                    isOverexposed = false,
                    contrast = 0.0,
                    sharpness = 0.0,
                    edgeDensity = 0f,
                    isNotLegible = false
                )
            }
            
        } catch (e: Exception) {
            // Every failure after the counter increment lands here, including telemetry errors
            // after a successful detection, in which case that detection is discarded.
            Log.e(TAG, "Error during TensorFlow inference: ${e.message}")
            
            val endTime = System.currentTimeMillis()
            
            // Fall back to basic algorithm
            val fallbackResult = detectStampsWithBasicAlgorithm(bitmap)
            // copy keeps the fallback's not-detected fields and replaces only the timings;
            // inferenceTimeMs is 0 if the failure came before run() finished.
            return fallbackResult.copy(
                inferenceTimeMs = if (inferenceEndTime > 0) inferenceEndTime - inferenceStartTime else 0,
                processingTimeMs = endTime - startTime
            )
        }
    }

    /**
     * Returns a fixed not-detected result whatever the bitmap holds; only captureArea comes from
     * it, e.g. 1280x720 gives 921600.
     */
    private fun detectStampsWithBasicAlgorithm(bitmap: Bitmap): StampsDetectionResult {
        // Basic algorithm that doesn't trigger auto-capture without model confidence
        Log.d(TAG, "Using basic algorithm fallback - will not trigger auto-capture")
        
        return StampsDetectionResult(
            isDetected = false, // Never auto-capture with basic algorithm
            bounds = null,
            confidence = 0f,
            isGoodQuality = false,
            corners = null,
            stampsType = StampsType.UNKNOWN,
            documentArea = 0,
            captureArea = bitmap.width * bitmap.height,
            documentAreaRatio = 0f,
            documentWidth = 0,
            documentHeight = 0,
            isTooFar = true,
            averageBrightness = 0f,
            overexposedPixelRatio = 0f,
            isOverexposed = false,
            contrast = 0.0,
            sharpness = 0.0,
            edgeDensity = 0f,
            isNotLegible = false
        )
    }

    /**
     * Scores a row laid out as [x1, y1, x2, y2, ...] by box area instead of a model score.
     * Coordinates outside 0..1, or a box with no positive width or height, score 0; areas up to
     * 0.1 score 0; larger areas score min(1, 2·area). For example, x 0.1..0.6 and y 0.2..0.8 give
     * area 0.3 and a score of 0.6.
     */
    private fun calculateModelConfidence(output: FloatArray): Float {
        // YOLO-style output processing
        // Format: [x1, y1, x2, y2, confidence, class_id]
        
        val x1 = output[0]
        val y1 = output[1]
        val x2 = output[2]
        val y2 = output[3]
        
        // Validate coordinates
        if (x1 < 0 || x1 > 1 || y1 < 0 || y1 > 1 || x2 < 0 || x2 > 1 || y2 < 0 || y2 > 1 ||
            x2 <= x1 || y2 <= y1) {
            return 0f
        }
        
        val area = (x2 - x1) * (y2 - y1)
        
        return if (area > 0.1f) { // If detection is reasonably large
            minOf(1f, area * 2f) // Convert area to pseudo-confidence
        } else {
            0f
        }
    }

    /**
     * Draws the bitmap through a saturation-0 color matrix into a new ARGB_8888 bitmap, so each
     * pixel's red, green and blue become equal; analyzeSharpness and analyzeEdgeDensity rely on
     * this when they read only the low byte.
     */
    private fun convertToGrayscale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        val canvas = Canvas(grayBitmap)
        val paint = Paint()
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(0f)
        
        val colorFilter = ColorMatrixColorFilter(colorMatrix)
        paint.colorFilter = colorFilter
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        
        return grayBitmap
    }

    /**
     * Sobel gradient on the red channel only. The one-pixel border is never written and stays 0,
     * which is fully transparent black. Magnitudes are clamped to 255, e.g. gx = 300 and gy = 400
     * give 500, stored as 255.
     */
    private fun detectEdges(bitmap: Bitmap): Bitmap {
        // Sobel edge detection on the red channel
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        val edgePixels = IntArray(width * height)
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                
                // Sobel X and Y kernels
                val gx = Color.red(pixels[(y - 1) * width + (x - 1)]) +
                        2 * Color.red(pixels[y * width + (x - 1)]) +
                        Color.red(pixels[(y + 1) * width + (x - 1)]) -
                        Color.red(pixels[(y - 1) * width + (x + 1)]) -
                        2 * Color.red(pixels[y * width + (x + 1)]) -
                        Color.red(pixels[(y + 1) * width + (x + 1)])
                        
                val gy = Color.red(pixels[(y - 1) * width + (x - 1)]) +
                        2 * Color.red(pixels[(y - 1) * width + x]) +
                        Color.red(pixels[(y - 1) * width + (x + 1)]) -
                        Color.red(pixels[(y + 1) * width + (x - 1)]) -
                        2 * Color.red(pixels[(y + 1) * width + x]) -
                        Color.red(pixels[(y + 1) * width + (x + 1)])
                
                val magnitude = kotlin.math.sqrt((gx * gx + gy * gy).toDouble()).toInt()
                val intensity = min(255, max(0, magnitude))
                edgePixels[index] = Color.rgb(intensity, intensity, intensity)
            }
        }
        
        val edgeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        edgeBitmap.setPixels(edgePixels, 0, width, 0, 0, width, height)
        return edgeBitmap
    }

    /**
     * Ignores the edge content and returns one fixed rectangle centered in the image, 80% of the
     * width by 60% of the height; for 1000x800 the corners are (100,160), (900,160), (900,640) and
     * (100,640).
     */
    private fun findContours(edgeBitmap: Bitmap): List<List<Point>> {
        // Simplified contour detection
        val contours = mutableListOf<List<Point>>()
        
        // Assume a rectangular contour near the center
        val width = edgeBitmap.width
        val height = edgeBitmap.height
        
        val centerX = width / 2
        val centerY = height / 2
        val rectWidth = (width * 0.8).toInt() // 80% of width
        val rectHeight = (height * 0.6).toInt() // 60% of height
        
        val rectangle = listOf(
            Point(centerX - rectWidth / 2, centerY - rectHeight / 2), // Top-left
            Point(centerX + rectWidth / 2, centerY - rectHeight / 2), // Top-right
            Point(centerX + rectWidth / 2, centerY + rectHeight / 2), // Bottom-right  
            Point(centerX - rectWidth / 2, centerY + rectHeight / 2)  // Bottom-left
        )
        
        contours.add(rectangle)
        return contours
    }

    /**
     * Picks the largest-area contour among those with at least four points that cover more than
     * 10% of the image. Equal areas keep the earlier contour; an empty list, or one with no
     * qualifying contour, returns null.
     */
    private fun findLargestRectangularContour(contours: List<List<Point>>, imageWidth: Int, imageHeight: Int): List<Point>? {
        if (contours.isEmpty()) return null
        
        var bestContour: List<Point>? = null
        var bestArea = 0.0
        
        for (contour in contours) {
            if (contour.size >= 4) {
                val area = calculatePolygonArea(contour)
                val contourAreaRatio = area / (imageWidth * imageHeight)
                
                // Check if it's a reasonable size
                if (contourAreaRatio > MIN_AREA_THRESHOLD && area > bestArea) {
                    bestArea = area
                    bestContour = contour
                }
            }
        }
        
        return bestContour
    }

    /**
     * Shoelace formula over consecutive point pairs, wrapping from the last point to the first;
     * the square (0,0), (10,0), (10,10), (0,10) sums to 200, giving an area of 100. Fewer than
     * three points give 0.
     */
    private fun calculatePolygonArea(points: List<Point>): Double {
        if (points.size < 3) return 0.0
        
        var area = 0.0
        for (i in points.indices) {
            val j = (i + 1) % points.size
            area += points[i].x * points[j].y
            area -= points[j].x * points[i].y
        }
        
        return abs(area) / 2.0
    }

    /**
     * Scans the points for the smallest and largest x and y; an empty contour leaves the sentinels
     * in place, giving a RectF from Int.MAX_VALUE to Int.MIN_VALUE.
     */
    private fun getBoundingRect(contour: List<Point>): RectF {
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE
        var maxY = Int.MIN_VALUE
        
        for (point in contour) {
            minX = min(minX, point.x)
            minY = min(minY, point.y)
            maxX = max(maxX, point.x)
            maxY = max(maxY, point.y)
        }
        
        return RectF(minX.toFloat(), minY.toFloat(), maxX.toFloat(), maxY.toFloat())
    }

    /**
     * Blends 70% area share with 30% closeness to a 1.586 ratio, clamped to 0..1. An 800x480 box
     * in 1000x800 gives area share 0.48 and ratio 1.667, so the shape score is about 0.949 and the
     * confidence about 0.336 + 0.285 = 0.62.
     */
    private fun calculateConfidence(contour: List<Point>, imageWidth: Int, imageHeight: Int): Float {
        val area = calculatePolygonArea(contour)
        val imageArea = imageWidth * imageHeight
        val areaRatio = area / imageArea
        
        // Basic confidence calculation based on area and shape
        val aspectRatio = calculateAspectRatio(contour)
        val idealAspectRatio = 1.586f // Ideal document aspect ratio
        val aspectRatioScore = 1f - abs(aspectRatio - idealAspectRatio) / idealAspectRatio
        
        // Combine area ratio and aspect ratio scores
        val confidence = areaRatio.toFloat() * 0.7f + aspectRatioScore * 0.3f
        
        return confidence.coerceIn(0f, 1f)
    }

    /**
     * Width over height of the contour's bounding box; a zero height divides by zero in floating
     * point and gives an infinite or NaN ratio.
     */
    private fun calculateAspectRatio(contour: List<Point>): Float {
        val bounds = getBoundingRect(contour)
        return bounds.width() / bounds.height()
    }

    /**
     * Chooses a conversion by the frame's format. YUV_420_888 and NV21 go through a JPEG round
     * trip, and JPEG bytes are decoded directly, throwing if undecodable. Any other format is
     * first tried as compressed bytes, then decoded pixel by pixel from the YUV planes.
     */
    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap {
        return when (imageProxy.format) {
            ImageFormat.YUV_420_888 -> {
                yuvToRgb(imageProxy)
            }
            ImageFormat.NV21 -> {
                nv21ToBitmap(imageProxy)
            }
            ImageFormat.JPEG -> {
                val buffer = imageProxy.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    bitmap
                } else {
                    throw IllegalStateException("Failed to decode JPEG image")
                }
            }
            else -> {
                // Try to handle other formats
                try {
                    val buffer = imageProxy.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    bitmap ?: run {
                        // If still null, create a fallback bitmap using YUV to RGB conversion
                        createBitmapFromYUV(imageProxy)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error converting ImageProxy to Bitmap: ${e.message}")
                    // Create fallback bitmap
                    createBitmapFromYUV(imageProxy)
                }
            }
        }
    }

    /**
     * Packs the three planes into one NV21 byte array and lets YuvImage and BitmapFactory turn it
     * into an ARGB bitmap.
     */
    private fun yuvToRgb(imageProxy: ImageProxy): Bitmap {
        val yBuffer = imageProxy.planes[0].buffer
        val uBuffer = imageProxy.planes[1].buffer
        val vBuffer = imageProxy.planes[2].buffer

        // Copy sizes use each buffer's remaining bytes, and the bulk gets below advance the
        // buffers' positions, so this call consumes the planes.
        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        val nv21 = ByteArray(ySize + uSize + vSize)

        yBuffer.get(nv21, 0, ySize)
        // V is written before U so the chroma section starts with V, the order of the NV21 format
        // passed to YuvImage.
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, imageProxy.width, imageProxy.height, null)
        val out = ByteArrayOutputStream()
        // Compresses the whole frame at quality 100 and decodes the JPEG back, which costs one
        // encode and one decode per frame.
        yuvImage.compressToJpeg(Rect(0, 0, imageProxy.width, imageProxy.height), 100, out)
        val imageBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalStateException("Failed to convert YUV to Bitmap")
    }

    /**
     * Treats plane 0 as holding the complete NV21 frame, luma and chroma together, and runs the
     * same JPEG round trip as yuvToRgb.
     */
    private fun nv21ToBitmap(imageProxy: ImageProxy): Bitmap {
        val buffer = imageProxy.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        
        val yuvImage = YuvImage(bytes, ImageFormat.NV21, imageProxy.width, imageProxy.height, null)
        
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, imageProxy.width, imageProxy.height), 100, out)
        val imageBytes = out.toByteArray()
        
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalStateException("Failed to convert NV21 to Bitmap")
    }

    /**
     * Converts YUV to RGB one pixel at a time using the planes' own strides. Images with fewer
     * than three planes, or any error in the loop, fall back to a luma-only grayscale image.
     */
    private fun createBitmapFromYUV(imageProxy: ImageProxy): Bitmap {
        val width = imageProxy.width
        val height = imageProxy.height
        
        // Check if we have valid planes
        if (imageProxy.planes.size < 3) {
            // Fallback: create a simple grayscale bitmap from first plane
            return createGrayscaleBitmap(imageProxy)
        }
        
        try {
            // Extract Y, U and V plane data
            val yBuffer = imageProxy.planes[0].buffer
            val uBuffer = imageProxy.planes[1].buffer
            val vBuffer = imageProxy.planes[2].buffer
            
            // Get pixel strides and row strides
            val yPixelStride = imageProxy.planes[0].pixelStride
            // U and V are both indexed with the U plane's row and pixel strides.
            val uvPixelStride = imageProxy.planes[1].pixelStride
            val uvRowStride = imageProxy.planes[1].rowStride
            
            // Create RGB bitmap
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(width * height)
            
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Get Y value
                    val yIndex = y * imageProxy.planes[0].rowStride + x * yPixelStride
                    // Chroma is sampled at half resolution in both directions: pixel (5, 3) with
                    // uvRowStride 320 and uvPixelStride 2 reads index 1·320 + 2·2 = 324.
                    val uvIndex = (y / 2) * uvRowStride + (x / 2) * uvPixelStride
                    
                    // Reads past a buffer's limit become 0 for luma and 128 for chroma, the
                    // midpoint that makes the chroma terms in the formulas below vanish.
                    val yValue = if (yIndex < yBuffer.limit()) {
                        yBuffer.get(yIndex).toInt() and 0xFF
                    } else 0
                    
                    val uValue = if (uvIndex < uBuffer.limit()) {
                        uBuffer.get(uvIndex).toInt() and 0xFF
                    } else 128
                    
                    val vValue = if (uvIndex < vBuffer.limit()) {
                        vBuffer.get(uvIndex).toInt() and 0xFF
                    } else 128
                    
                    // YUV to RGB conversion
                    val r = (yValue + 1.370705 * (vValue - 128)).toInt().coerceIn(0, 255)
                    // Each channel adds weighted chroma offsets from 128 to luma and is clamped to
                    // 0..255; with U = V = 128 the pixel is gray at its luma value, e.g. Y = 90
                    // gives (90, 90, 90).
                    val g = (yValue - 0.698001 * (vValue - 128) - 0.337633 * (uValue - 128)).toInt().coerceIn(0, 255)
                    val b = (yValue + 1.732446 * (uValue - 128)).toInt().coerceIn(0, 255)
                    
                    pixels[y * width + x] = Color.rgb(r, g, b)
                }
            }
            
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error in YUV conversion, falling back to grayscale: ${e.message}")
            // Any error in the loop discards the partial result and converts luma only.
            return createGrayscaleBitmap(imageProxy)
        }
    }
    
    /**
     * Builds a gray image from plane 0 using its row and pixel strides; positions past the
     * buffer's limit become black, so a short buffer leaves the remaining rows black.
     */
    private fun createGrayscaleBitmap(imageProxy: ImageProxy): Bitmap {
        val width = imageProxy.width
        val height = imageProxy.height
        val buffer = imageProxy.planes[0].buffer
        
        // Simple grayscale conversion from Y plane
        val pixels = IntArray(width * height)
        val rowStride = imageProxy.planes[0].rowStride
        val pixelStride = imageProxy.planes[0].pixelStride
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * rowStride + x * pixelStride
                if (index < buffer.limit()) {
                    val gray = buffer.get(index).toInt() and 0xFF
                    pixels[y * width + x] = Color.rgb(gray, gray, gray)
                } else {
                    pixels[y * width + x] = Color.BLACK
                }
            }
        }
        
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Maps the model class to a document type
     */
    private fun determineStampsType(stampsClass: Int, corners: List<Point>? = null): StampsType {
        Log.d(TAG, "=== DOCUMENT TYPE MAPPING ===")
        Log.d(TAG, "Input stamps class: $stampsClass")
        
        // Class 0 maps to PASSPORT, class 1 to INE_IFE, and any other value to UNKNOWN.
        var modelResult = when (stampsClass) {
            0 -> {
                Log.d(TAG, "Model class 0 -> PASSPORT (requires 1 photo)")
                StampsType.PASSPORT
            }
            1 -> {
                Log.d(TAG, "Model class 1 -> INE_IFE (requires 2 photos)")
                StampsType.INE_IFE
            }
            else -> {
                Log.w(TAG, "Unknown document class: $stampsClass - defaulting to UNKNOWN")
                StampsType.UNKNOWN
            }
        }
        
        // If model detects passport and we have corners, double-check with aspect ratio
        if (stampsClass == 0 && corners != null && corners.size >= 4) {
            // A class-0 result with at least four corners is replaced entirely by the aspect-ratio
            // verdict and can become INE_IFE; class 1 is never rechecked.
            val aspectRatioResult = determineStampsTypeByAspectRatio(corners)
            Log.d(TAG, "Using aspect ratio fallback: $aspectRatioResult")
            modelResult = aspectRatioResult
        }
        
        Log.d(TAG, "Final document type: $modelResult")
        Log.d(TAG, "=== END DOCUMENT TYPE MAPPING ===")
        
        return modelResult
    }
    
    /**
     * Determine document type based on aspect ratio
     * @param corners Document corner coordinates
     * @return StampsType based on aspect ratio analysis
     */
    private fun determineStampsTypeByAspectRatio(corners: List<Point>): StampsType {
        // Calculate document dimensions from the bounding box of the corners
        val minX = corners.minOf { it.x }
        val minY = corners.minOf { it.y }
        val maxX = corners.maxOf { it.x }
        val maxY = corners.maxOf { it.y }
        
        // Uses the corners' bounding box, so the order in which the corners are listed does not
        // matter.
        val width = maxX - minX
        val height = maxY - minY
        
        // Calculate aspect ratio
        val aspectRatio = width.toFloat() / height
        
        Log.d(TAG, "=== ASPECT RATIO ANALYSIS ===")
        Log.d(TAG, "Document dimensions: ${width}x${height}")
        Log.d(TAG, "Aspect ratio: $aspectRatio")
        
        // Determine type based on aspect ratio thresholds
        val result = when {
            // Above 1.2 is INE_IFE, below 1.0 is PASSPORT, and 1.0 through 1.2 defaults to
            // INE_IFE, e.g. 1.58 or 1.1 give INE_IFE and 0.7 gives PASSPORT. A zero height gives
            // an infinite ratio, which is INE_IFE, or NaN when the width is also zero, which
            // reaches the default.
            aspectRatio > 1.2f -> {
                Log.d(TAG, "High aspect ratio ($aspectRatio > 1.2) -> INE_IFE")
                StampsType.INE_IFE
            }
            aspectRatio < 1.0f -> {
                Log.d(TAG, "Low aspect ratio ($aspectRatio < 1.0) -> PASSPORT")
                StampsType.PASSPORT
            }
            else -> {
                Log.d(TAG, "Unclear aspect ratio ($aspectRatio) -> defaulting to INE_IFE")
                StampsType.INE_IFE
            }
        }
        
        Log.d(TAG, "=== END ASPECT RATIO ANALYSIS ===")
        return result
    }

    /**
     * Classify document using ONNX Runtime (orientation and type)
     */
    private fun classifyStampsWithONNX(bitmap: Bitmap, cameraFacing: String = "UNKNOWN"): StampsType {
        // Runs the ONNX classifier and returns the type stabilized over recent frames rather than
        // this frame's raw result. A destroyed detector or a null result returns UNKNOWN without
        // adding to the history; exceptions also return UNKNOWN.
        return try {
            // Check if StampsDetector is being destroyed
            if (isDestroyed) {
                Log.d(TAG, "StampsDetector está siendo destruido, saltando clasificación ONNX")
                return StampsType.UNKNOWN
            }
            
            val onnxResult = onnxClassifier?.classifyStamps(bitmap, cameraFacing)
            if (onnxResult != null) {
                Log.d(TAG, "=== CLASIFICACIÓN ONNX ===")
                Log.d(TAG, "Tipo detectado: ${onnxResult.stampsType}")
                Log.d(TAG, "Confianza: ${(onnxResult.confidence * 100).toInt()}%")
                Log.d(TAG, "Tiempo inferencia ONNX: ${onnxResult.inferenceTimeMs}ms")
                
                // Adjust required consistent classifications based on camera
                minConsistentClassifications = when (cameraFacing) {
                    "FRONT" -> 2  // Front camera: faster stabilization
                    "BACK" -> 3   // Back camera: more gradual stabilization  
                    else -> 2     // Unknown: default behavior
                }
                
                // Add to classification history for stabilization
                addToClassificationHistory(onnxResult.stampsType)
                
                // Get stabilized classification
                val stabilizedType = getStabilizedClassification()
                
                Log.d(TAG, "Tipo estabilizado: $stabilizedType")
                Log.d(TAG, "Historial: $classificationHistory")
                Log.d(TAG, "=== FIN CLASIFICACIÓN ONNX ===")
                
                stabilizedType
            } else {
                Log.w(TAG, "ONNX classifier returned null")
                StampsType.UNKNOWN
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en clasificación ONNX: ${e.message}")
            StampsType.UNKNOWN
        }
        
    }
    
    /**
     * Add classification to history for stabilization
     */
    private fun addToClassificationHistory(type: StampsType) {
        // Appends the newest type and trims from the front, so the list stays ordered oldest to
        // newest and never exceeds maxHistorySize after this call.
        classificationHistory.add(type)
        
        // Keep history size limited
        while (classificationHistory.size > maxHistorySize) {
            classificationHistory.removeAt(0)
        }
    }
    
    /**
     * Get stabilized document type classification
     */
    private fun getStabilizedClassification(): StampsType {
        if (classificationHistory.isEmpty()) {
            return StampsType.UNKNOWN // Return UNKNOWN when no history
        }
        
        // With fewer entries than the required count, the newest entry is returned unchanged, e.g.
        // a history holding only INE_IFE returns INE_IFE.
        if (classificationHistory.size < minConsistentClassifications) {
            return classificationHistory.last() // Return most recent if not enough data
        }
        
        // Count occurrences of each document type
        val typeCounts = classificationHistory.groupingBy { it }.eachCount()
        
        // Find document types with enough consistent classifications
        val consistentTypes = typeCounts.filter { it.value >= minConsistentClassifications }
        
        // Among the types that reach the required count, the most frequent wins. With 3 required,
        // [INE_IFE, INE_IFE, PASSPORT, INE_IFE, PASSPORT] gives INE_IFE; with 2 required, both
        // types qualify and INE_IFE still wins on count. If no type reaches the count, the result
        // is UNKNOWN.
        return if (consistentTypes.isNotEmpty()) {
            val mostFrequent = consistentTypes.maxByOrNull { it.value }!!
            Log.d(TAG, "Tipo estabilizado encontrado: ${mostFrequent.key} (${mostFrequent.value}/${classificationHistory.size} ocurrencias)")
            mostFrequent.key
        } else {
            Log.d(TAG, "Sin tipo estabilizado - usando UNKNOWN. Conteos: $typeCounts")
            StampsType.UNKNOWN // Return UNKNOWN instead of most recent when not consistent
        }
    }
    
    /**
     * Set destroyed state to prevent further processing during cleanup
     */
    fun setDestroyed(destroyed: Boolean) {
        // Affects only the flag and the ONNX classifier; the interpreter and text classifier keep
        // working, and passing false re-enables ONNX classification.
        isDestroyed = destroyed
        onnxClassifier?.setDestroyed(destroyed)
        Log.d(TAG, "StampsDetector destroyed state set to: $destroyed")
    }
    
    /**
     * Clean up model resources
     */
    fun close() {
        // The flag is set before the resources are closed, so classifyStampsWithONNX returns
        // UNKNOWN from this point on.
        isDestroyed = true
        Log.d(TAG, "Closing StampsDetector - marking as destroyed")
        interpreter?.close()
        onnxClassifier?.close()
        textClassifier?.close()
        // Reset passport detection flag
        resetPassportDetection()
    }
    
    /**
     * Reset passport detection flag for new document
     */
    fun resetPassportDetection() {
        hasDetectedPassportKeywords = false
        passportDetectionFrame = 0
        Log.d(TAG, "🔄 Flag de detección de pasaporte reseteado")
    }
    
    /**
     * Validate ONNX classification against physical document characteristics
     */
    private fun validateClassificationWithAspectRatio(
        onnxResult: StampsType, 
        aspectRatio: Float,
        cameraFacing: String
    ): StampsType {
        
        Log.d(TAG, "=== VALIDACIÓN CRUZADA ===")
        Log.d(TAG, "ONNX clasificó como: $onnxResult")
        Log.d(TAG, "Aspect ratio físico: $aspectRatio")
        Log.d(TAG, "Cámara: $cameraFacing")
        
        // Cross-validation applies only for FRONT or BACK; any other camera string returns the
        // ONNX type unchanged.
        val shouldApplyCrossValidation = cameraFacing == "FRONT" || cameraFacing == "BACK"
        
        if (!shouldApplyCrossValidation) {
            Log.d(TAG, "Cámara desconocida - sin validación cruzada")
            return onnxResult
        }
        
        Log.d(TAG, "Aplicando validación cruzada para cámara $cameraFacing")
        
        // INE_IFE: aspect ratio entre 1.2 y 2.1
        // Pasaporte: aspect ratio entre 0.55 y 0.95
        // Fuera de ambos rangos no se corrige
        val isPhysicallyINE = aspectRatio > 1.2f && aspectRatio < 2.1f
        // The two open ranges do not overlap, so at most one flag is true: 0.7 is passport-shaped,
        // 1.6 is INE-shaped, and 1.0 is neither.
        val isPhysicallyPassport = aspectRatio > 0.55f && aspectRatio < 0.95f
        
        Log.d(TAG, "Físicamente parece INE: $isPhysicallyINE")
        Log.d(TAG, "Físicamente parece Pasaporte: $isPhysicallyPassport")
        
        // A shape that disagrees swaps INE_IFE and PASSPORT, e.g. ONNX INE_IFE at ratio 0.7
        // becomes PASSPORT. UNKNOWN, and ratios in between such as 1.0, keep the ONNX type.
        val correctedResult = when {
            // Caso 1: ONNX dice INE pero físicamente parece pasaporte
            onnxResult == StampsType.INE_IFE && isPhysicallyPassport && !isPhysicallyINE -> {
                Log.w(TAG, "🔄 CORRECCIÓN: ONNX clasificó como INE pero aspect ratio indica PASAPORTE")
                Log.w(TAG, "Corrigiendo de INE_IFE → PASSPORT (cámara $cameraFacing)")
                StampsType.PASSPORT
            }
            
            // Caso 2: ONNX dice pasaporte pero físicamente parece INE
            onnxResult == StampsType.PASSPORT && isPhysicallyINE && !isPhysicallyPassport -> {
                Log.w(TAG, "🔄 CORRECCIÓN: ONNX clasificó como PASAPORTE pero aspect ratio indica INE")
                Log.w(TAG, "Corrigiendo de PASSPORT → INE_IFE (cámara $cameraFacing)")
                StampsType.INE_IFE
            }
            
            // Caso 3: zona intermedia → mantener ONNX
            !isPhysicallyINE && !isPhysicallyPassport -> {
                Log.w(TAG, "⚠️ Aspect ratio en zona intermedia ($aspectRatio) - confiando en ONNX")
                Log.w(TAG, "Manteniendo clasificación ONNX: $onnxResult (cámara $cameraFacing)")
                onnxResult
            }
            
            // Caso 4: ONNX y aspect ratio coinciden
            else -> {
                Log.d(TAG, "✅ ONNX y aspect ratio coinciden - clasificación correcta (cámara $cameraFacing)")
                onnxResult
            }
        }
        
        Log.d(TAG, "Resultado final: $onnxResult → $correctedResult")
        Log.d(TAG, "=== FIN VALIDACIÓN CRUZADA ===")
        
        return correctedResult
    }
    
    /**
     * Analyze image brightness to detect overexposure/glare
     */
    private fun analyzeBrightness(bitmap: Bitmap): Triple<Float, Float, Boolean> {
        // Computes per-pixel luma as a weighted sum of the ARGB channels and averages it over the
        // frame; pixels above 245 count as overexposed. For example, 900 such pixels in a 100x100
        // frame give overexposedRatio 0.09, and isOverexposed is set when either the average or
        // that ratio exceeds its configured limit.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        
        var totalBrightness = 0f
        var overexposedPixels = 0
        val overexposureThreshold = 245 // Very bright pixels
        
        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            
            // Calculate luminance using standard formula
            val brightness = (0.299 * r + 0.587 * g + 0.114 * b).toFloat()
            totalBrightness += brightness
            
            if (brightness > overexposureThreshold) {
                overexposedPixels++
            }
        }
        
        val averageBrightness = totalBrightness / pixels.size
        val overexposedRatio = overexposedPixels.toFloat() / pixels.size
        val isOverexposed = averageBrightness > Constants.MAX_BRIGHTNESS_THRESHOLD || 
                           overexposedRatio > Constants.OVEREXPOSED_PIXEL_RATIO
        
        return Triple(averageBrightness, overexposedRatio, isOverexposed)
    }
    
    /**
     * Analyze image contrast (standard deviation of brightness)
     */
    private fun analyzeContrast(bitmap: Bitmap): Double {
        // Contrast is the standard deviation of per-pixel luma, built from a list holding one
        // value per pixel; a frame half at 0 and half at 255 has mean 127.5 and contrast 127.5,
        // and a uniform frame has 0.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        
        // Calculate brightness values
        val brightnesses = pixels.map { pixel ->
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            (0.299 * r + 0.587 * g + 0.114 * b)
        }
        
        // Calculate mean
        val mean = brightnesses.average()
        
        // Calculate variance
        val variance = brightnesses.map { (it - mean).pow(2.0) }.average()
        
        // Return standard deviation as contrast measure
        return kotlin.math.sqrt(variance)
    }
    
    /**
     * Analyze image sharpness using Laplacian variance
     */
    private fun analyzeSharpness(bitmap: Bitmap): Double {
        // Convert to grayscale first
        val grayBitmap = convertToGrayscale(bitmap)
        // Averages the squared 4-neighbour Laplacian response over interior pixels without
        // subtracting a mean. Flat areas contribute 0, while a pixel 10 levels brighter than four
        // equal neighbours contributes 40² = 1600.
        val width = grayBitmap.width
        val height = grayBitmap.height
        val pixels = IntArray(width * height)
        grayBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // Apply Laplacian kernel
        val laplacianKernel = arrayOf(
            intArrayOf(0, -1, 0),
            intArrayOf(-1, 4, -1),
            intArrayOf(0, -1, 0)
        )
        
        var variance = 0.0
        var count = 0
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var sum = 0
                
                for (ky in -1..1) {
                    for (kx in -1..1) {
                        val pixelIndex = (y + ky) * width + (x + kx)
                        // The low byte is the blue channel, which equals the gray value after
                        // convertToGrayscale.
                        val gray = pixels[pixelIndex] and 0xFF
                        sum += gray * laplacianKernel[ky + 1][kx + 1]
                    }
                }
                
                variance += (sum * sum).toDouble()
                count++
            }
        }
        
        // count is 0 when the width or height is below 3, and the sharpness is then 0.
        return if (count > 0) variance / count else 0.0
    }
    
    /**
     * Analyze edge density using gradient magnitude
     */
    private fun analyzeEdgeDensity(bitmap: Bitmap): Float {
        // Counts interior pixels whose central-difference gradient magnitude exceeds 30, as a
        // share of all pixels in the frame.
        val grayBitmap = convertToGrayscale(bitmap)
        val width = grayBitmap.width
        val height = grayBitmap.height
        val pixels = IntArray(width * height)
        grayBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        var edgePixels = 0
        val edgeThreshold = 30 // Minimum gradient magnitude to count as edge
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                // Central differences for gradient calculation
                val center = pixels[y * width + x] and 0xFF
                val top = pixels[(y - 1) * width + x] and 0xFF
                val bottom = pixels[(y + 1) * width + x] and 0xFF
                val left = pixels[y * width + (x - 1)] and 0xFF
                val right = pixels[y * width + (x + 1)] and 0xFF
                
                // Differences span two pixels across the center. Left 100 and right 140 with equal
                // top and bottom give 40, which counts; a difference of exactly 30 does not.
                val gradientX = abs(right - left)
                val gradientY = abs(bottom - top)
                val gradient = kotlin.math.sqrt((gradientX * gradientX + gradientY * gradientY).toDouble())
                
                if (gradient > edgeThreshold) {
                    edgePixels++
                }
            }
        }
        
        // Divides by the full pixel count, border included, although only interior pixels can be
        // counted; for example, 5000 edge pixels in a 100x100 frame give 0.5.
        return edgePixels.toFloat() / (width * height)
    }
    
    /**
     * Check if OCR result contains passport-specific keywords
     */
    private fun checkForPassportKeywordsImmediate(ocrResult: TextClassificationResult): Boolean {
        // Matches each found keyword by case-insensitive substring, so any keyword containing MEX
        // or UNIDOS counts; an OCR type of PASSPORT alone also returns true, even with no matching
        // keyword.
        val passportKeywordsForCheck = listOf("PASSPORT", "PASAPORTE", "MEX", "NATIONALITY", "NACIONALIDAD", "UNIDOS")
        
        val foundPassportKeywords = ocrResult.foundKeywords.any { keyword ->
            passportKeywordsForCheck.any { passportWord ->
                keyword.contains(passportWord, ignoreCase = true)
            }
        }
        
        // Always check for passport keywords on every frame
        val hasPassportWords = foundPassportKeywords || ocrResult.documentType == StampsType.PASSPORT
        
        if (hasPassportWords) {
            Log.w(TAG, "🎯🎯🎯 PALABRAS DE PASAPORTE DETECTADAS EN ESTE FRAME! 🎯🎯🎯")
            Log.w(TAG, "🎯 Palabras encontradas: ${ocrResult.foundKeywords}")
            Log.w(TAG, "🎯 Tipo OCR original: ${ocrResult.documentType}")
            Log.w(TAG, "🎯 ACTIVANDO FORZADO INMEDIATO A PASSPORT")
        } else {
            Log.d(TAG, "🔍 Frame actual - palabras: ${ocrResult.foundKeywords} - NO son de pasaporte")
        }
        
        return hasPassportWords
    }
    
    /**
     * Calculate alignment score based on document corner positions
     */
    private fun calculateAlignmentScore(corners: List<Point>?, frameWidth: Int, frameHeight: Int): Float {
        // The frame 1000x800 has center (500, 400); corners averaging (600, 400) give deviations
        // 0.2 and 0, and a score of 1 - 0.2/2 = 0.9. Anything other than exactly four corners
        // scores 0.
        if (corners == null || corners.size != 4) return 0f
        
        // Calculate how well-centered the document is
        val centerX = frameWidth / 2f
        val centerY = frameHeight / 2f
        
        // Calculate document center
        val docCenterX = corners.map { it.x }.average().toFloat()
        val docCenterY = corners.map { it.y }.average().toFloat()
        
        // Calculate deviation from center
        val deviationX = abs(docCenterX - centerX) / centerX
        val deviationY = abs(docCenterY - centerY) / centerY
        
        // Score is higher when document is more centered
        val alignmentScore = 1f - (deviationX + deviationY) / 2f
        
        return alignmentScore.coerceIn(0f, 1f)
    }
}
