/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (ML Kit needs Android-only
 * native libraries): process() hands the image to Debian's `tesseract` command (packages
 * tesseract-ocr and tesseract-ocr-spa; `-l spa+eng` when Spanish data is installed, else eng;
 * `--psm 1`: tesseract first finds the text's orientation, as ML Kit also reads text lying sideways
 * in a camera frame) via a temporary PNG, on a background thread, and completes the returned Task
 * with the recognised Text (its non-blank lines joined by "\n"), or fails it when tesseract cannot
 * run or exits non-zero.
 * As with ML Kit, listeners added without an executor run on the main thread.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.runOnImage
import java.io.IOException

interface TextRecognizer : AutoCloseable {
    fun process(image: InputImage): Task<Text>

    override fun close()
}

internal class TesseractTextRecognizer : TextRecognizer {
    @Volatile
    private var closed = false

    override fun process(image: InputImage): Task<Text> =
        runOnImage(image.upright(), "standin-tesseract", closed, { png ->
            listOf(TESSERACT, png, "stdout", "-l", languages, "--psm", "1")
        }) { output -> Text(output.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")) }

    override fun close() {
        closed = true
    }

    private companion object {
        const val TESSERACT = "/usr/bin/tesseract"

        /** Spanish and English when tesseract has Spanish data, else English. */
        val languages: String by lazy {
            val installed = try {
                val process = ProcessBuilder(TESSERACT, "--list-langs").redirectErrorStream(true).start()
                process.inputStream.bufferedReader().readLines().also { process.waitFor() }.map { it.trim() }
            } catch (e: IOException) {
                emptyList()
            }
            if ("spa" in installed) "spa+eng" else "eng"
        }
    }
}
