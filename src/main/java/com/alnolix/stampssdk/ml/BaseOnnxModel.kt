/*
 * Shared base for the SDK's ONNX image models. It keeps the Context that subclasses read their
 * model asset from, plus the ONNX Runtime environment and session that load() fills in. A model is
 * ready once its session exists; destroy() releases the session and environment and drops both
 * references, so isReady() turns false afterwards.
 */
package com.alnolix.stampssdk.ml

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log

internal abstract class BaseOnnxModel(protected val context: Context) {

    protected var ortEnvironment: OrtEnvironment? = null
    protected var ortSession: OrtSession? = null

    /**
     * Creates the environment and session from the subclass's model asset.
     */
    abstract fun load()

    fun isReady(): Boolean = ortSession != null

    fun destroy() {
        try {
            ortSession?.close()
            ortEnvironment?.close()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Error closing ONNX resources: ${e.message}")
        } finally {
            ortSession = null
            ortEnvironment = null
        }
    }
}
