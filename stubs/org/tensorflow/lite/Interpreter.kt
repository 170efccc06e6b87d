/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (its native library is
 * Android-only, and the real org.tensorflow:tensorflow-lite is not on the class path; Tensor and
 * DataType are the real ones from tensorflow-lite-api). It plays the document detector
 * detector_yolov11_256sz_float16.tflite (an asset that is only a placeholder: no weights are read):
 * input [1, 256, 256, 3] float32 (RGB in 0..1), output [1, 1, 6] float32, one row
 * [x1, y1, x2, y2, score, class] in 0..1 coordinates.
 * run() finds the document as the region that stands apart from the frame's border: the border
 * colour is the median of the outer ring of pixels, pixels farther from it than the ring's own
 * spread (at least 0.1) are marked, and the largest 4-connected marked region gives the box. The
 * score is how clearly it stands apart: how fully the region fills its box times its contrast with
 * the border (saturating at a difference of 0.25), 0 when no region covers at least 1% of the
 * frame. The class is always 0 (the code only logs it).
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class Interpreter(byteBuffer: ByteBuffer, options: Options?) {

    private val inputTensor = StandInTensor("input", 0, intArrayOf(1, SIZE, SIZE, 3))
    private val outputTensor = StandInTensor("output", 0, intArrayOf(1, 1, ROW))
    private var closed = false

    class Options {
        private var numThreads = -1

        fun setNumThreads(numThreads: Int): Options {
            this.numThreads = numThreads
            return this
        }
    }

    fun getInputTensor(inputIndex: Int): Tensor {
        checkOpen()
        require(inputIndex == 0) { "Invalid input Tensor index: $inputIndex" }
        return inputTensor
    }

    fun getOutputTensor(outputIndex: Int): Tensor {
        checkOpen()
        require(outputIndex == 0) { "Invalid output Tensor index: $outputIndex" }
        return outputTensor
    }

    fun run(input: Any, output: Any) {
        checkOpen()
        require(input is ByteBuffer) { "The stand-in interpreter takes a float32 ByteBuffer input" }
        val bytes = input.duplicate().order(input.order())
        bytes.rewind()
        require(bytes.remaining() == inputTensor.numBytes()) {
            "Cannot copy to a TensorFlowLite tensor (input) with ${inputTensor.numBytes()} bytes from a Java Buffer with ${bytes.remaining()} bytes."
        }
        val rgb = FloatArray(SIZE * SIZE * 3) { bytes.getFloat() }
        inputTensor.data.clear()
        rgb.forEach { inputTensor.data.putFloat(it) }

        val row = detect(rgb)

        outputTensor.data.clear()
        row.forEach { outputTensor.data.putFloat(it) }
        val target = ((output as? Array<*>)?.getOrNull(0) as? Array<*>)?.getOrNull(0) as? FloatArray
        require(target != null && target.size >= ROW) { "The stand-in interpreter writes a [1][1][6] float array output" }
        row.copyInto(target)
    }

    fun close() {
        closed = true
    }

    private fun checkOpen() = check(!closed) { "Internal error: The Interpreter has already been closed." }

    /** [x1, y1, x2, y2, score, class] of the region of [rgb] (SIZE x SIZE x 3) that stands apart from the border. */
    private fun detect(rgb: FloatArray): FloatArray {
        val n = SIZE * SIZE
        val ring = (0 until n).filter { p ->
            val x = p % SIZE
            val y = p / SIZE
            x < RING || y < RING || x >= SIZE - RING || y >= SIZE - RING
        }
        val border = FloatArray(3) { c -> median(ring.map { rgb[it * 3 + c] }) }
        val distance = FloatArray(n) { p -> (0 until 3).maxOf { c -> abs(rgb[p * 3 + c] - border[c]) } }
        val spread = median(ring.map { distance[it] })
        val threshold = maxOf(MIN_THRESHOLD, 4 * spread)

        // Largest 4-connected region of pixels that differ from the border colour.
        val label = IntArray(n) { if (distance[it] > threshold) 0 else -1 }
        val queue = IntArray(n)
        var best = Region(0, 0, 0, 0, 0, 0.0)
        var nextLabel = 1
        for (start in 0 until n) {
            if (label[start] != 0) continue
            label[start] = nextLabel
            var head = 0
            var tail = 0
            queue[tail++] = start
            var minX = SIZE
            var minY = SIZE
            var maxX = -1
            var maxY = -1
            var sum = 0.0
            while (head < tail) {
                val p = queue[head++]
                val x = p % SIZE
                val y = p / SIZE
                minX = minOf(minX, x); maxX = maxOf(maxX, x)
                minY = minOf(minY, y); maxY = maxOf(maxY, y)
                sum += distance[p]
                if (x > 0 && label[p - 1] == 0) { label[p - 1] = nextLabel; queue[tail++] = p - 1 }
                if (x < SIZE - 1 && label[p + 1] == 0) { label[p + 1] = nextLabel; queue[tail++] = p + 1 }
                if (y > 0 && label[p - SIZE] == 0) { label[p - SIZE] = nextLabel; queue[tail++] = p - SIZE }
                if (y < SIZE - 1 && label[p + SIZE] == 0) { label[p + SIZE] = nextLabel; queue[tail++] = p + SIZE }
            }
            nextLabel++
            if (tail > best.count) best = Region(minX, minY, maxX, maxY, tail, sum)
        }
        if (best.count < n * MIN_AREA) return FloatArray(ROW)

        val boxArea = (best.maxX - best.minX + 1) * (best.maxY - best.minY + 1)
        val fill = best.count.toFloat() / boxArea
        val contrast = minOf(1f, (best.distanceSum / best.count).toFloat() / FULL_CONTRAST)
        return floatArrayOf(
            best.minX.toFloat() / SIZE,
            best.minY.toFloat() / SIZE,
            (best.maxX + 1).toFloat() / SIZE,
            (best.maxY + 1).toFloat() / SIZE,
            fill * contrast,
            0f
        )
    }

    private class Region(val minX: Int, val minY: Int, val maxX: Int, val maxY: Int, val count: Int, val distanceSum: Double)

    private fun median(values: List<Float>): Float {
        val sorted = values.sorted()
        return sorted[sorted.size / 2]
    }

    /** A float32 tensor of the stand-in model; [data] holds its last contents. */
    private class StandInTensor(private val name: String, private val index: Int, private val shape: IntArray) : Tensor {
        val data: ByteBuffer = ByteBuffer.allocateDirect(shape.fold(4) { a, b -> a * b }).order(ByteOrder.nativeOrder())

        override fun dataType(): DataType = DataType.FLOAT32
        override fun numDimensions(): Int = shape.size
        override fun numBytes(): Int = numElements() * 4
        override fun numElements(): Int = shape.fold(1) { a, b -> a * b }
        override fun shape(): IntArray = shape.clone()
        override fun shapeSignature(): IntArray = shape.clone()
        override fun index(): Int = index
        override fun name(): String = name
        override fun quantizationParams(): Tensor.QuantizationParams = Tensor.QuantizationParams(0f, 0)
        override fun asReadOnlyBuffer(): ByteBuffer = data.asReadOnlyBuffer().order(ByteOrder.nativeOrder()).also { it.rewind() }
    }

    private companion object {
        const val SIZE = 256
        const val ROW = 6
        const val RING = 4
        const val MIN_THRESHOLD = 0.1f
        const val MIN_AREA = 0.01f
        const val FULL_CONTRAST = 0.25f
    }
}
