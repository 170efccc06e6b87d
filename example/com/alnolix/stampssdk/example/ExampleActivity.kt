/*
 * The example host app's one screen: it does what a host app does with the SDK and no more. In
 * onCreate it builds StampsSDK(this, this), applies the options it was started with (intent extras,
 * see AndroidHost) and calls startStamps(process); as the StampsListener it records what it hears.
 */
package com.alnolix.stampssdk.example

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.ui.adapter.StampsListener
import com.alnolix.stampssdk.utils.CameraFacing
import com.alnolix.stampssdk.utils.Constants

class ExampleActivity : AppCompatActivity(), StampsListener {
    lateinit var sdk: StampsSDK

    /** What the listener heard, in order: "onSuccessStamps(...)" or "onErrorStamps: ...". */
    val received = mutableListOf<String>()

    /** The six arguments of onSuccessStamps, by name (null until it is called). */
    var results: Map<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdk = StampsSDK(this, this)
        val option = { key: String -> intent.getStringExtra(key) }

        if ((option("mode") ?: "embedded") == "embedded") {
            StampsSDK.initializeEmbedded(option("token") ?: "example-parent-token-0123456789", option("session") ?: "example-session")
        } else {
            option("license")?.let { StampsSDK.initialize(it, applicationContext) }
        }
        option("environment")?.let { StampsSDK.setEnvironment(StampsSDK.Environment.valueOf(it), this) }

        option("tolerance")?.let { sdk.setAlignmentTolerance(it.toInt()) }
        option("mask")?.let { sdk.setMaskSize(it.toInt()) }
        option("crop-margin")?.let { sdk.setCropMargin(it.toInt()) }
        option("delay")?.let { sdk.setCaptureDelay(it.toInt()) }
        option("facing")?.let { sdk.setCameraFacing(CameraFacing.valueOf(it)) }
        option("config-panel")?.let { sdk.setShowConfigPanel(it.toBoolean()) }
        option("debug")?.let { sdk.setShowDebugMode(it.toBoolean()) }
        option("image-size")?.let { sdk.setShowImageSize(it.toBoolean()) }
        option("auto-classification")?.let { sdk.setAutoStampsClassification(it.toBoolean()) }
        option("ine-side")?.let { sdk.setINESideClassificationEnabled(it.toBoolean()) }
        option("security")?.let { sdk.setSecurityValidationEnabled(it.toBoolean()) }
        // No SDK setter for these two (setShowPreview always writes false): a host sets the flags.
        Constants.ENABLE_VALIDATION_SERVICE = option("kyc").toBoolean()
        Constants.SHOW_PREVIEW = option("preview") != null

        sdk.startStamps(option("process")?.toInt() ?: 1)
    }

    override fun onSuccessStamps(typeProcess: Int, frontOriginalUri: Uri?, frontCropUri: Uri?, backOriginalUri: Uri?, backCropUri: Uri?, frontFaceCropUri: Uri?) {
        results = linkedMapOf(
            "typeProcess" to typeProcess, "frontOriginalUri" to frontOriginalUri, "frontCropUri" to frontCropUri,
            "backOriginalUri" to backOriginalUri, "backCropUri" to backCropUri, "frontFaceCropUri" to frontFaceCropUri
        )
        received += "onSuccessStamps(typeProcess=$typeProcess)"
    }

    override fun onErrorStamps(text: String) {
        received += "onErrorStamps: $text"
    }
}
