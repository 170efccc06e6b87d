/*
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis (no camera here): hands the stand-in
 * camera's current frame to the analyzer, on the analyzer's executor, every
 * standin.CameraFrames.frameIntervalMs while bound and started. Frames are RGBA_8888 ImageProxys
 * (the format the scan screen asks for) at most 640 px on their long side, like CameraX's default
 * analysis size. With STRATEGY_KEEP_ONLY_LATEST, no frame is handed over until the previous one is
 * closed (frames meanwhile are dropped).
 */
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    @Volatile
    internal var analyzerExecutor: Executor? = null

    @Volatile
    internal var analyzer: Analyzer? = null

    /** True from handing a frame to the analyzer until that frame is closed. */
    internal val frameOut = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzerExecutor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this

        fun setOutputImageFormat(outputImageFormat: Int): Builder = this

        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
