package com.alnolix.stampssdk.ui.adapter

import android.net.Uri

/**
 * Callback interface for receiving document capture results from the Stamps SDK.
 *
 * This interface defines the callback methods that clients must implement to handle
 * the outcomes of document capture operations, including success cases and errors.
 */
interface StampsListener {
    /**
     * Called when document(s) have been successfully captured and processed.
     *
     * @param typeProcess The type of process that was executed
     * @param frontOriginalUri Original front document image
     * @param frontCropUri Cropped front document image
     * @param backOriginalUri Original back document image
     * @param backCropUri Cropped back document image
     * @param frontFaceCropUri Cropped face image from front document
     */
    fun onSuccessStamps(
        typeProcess: Int,
        frontOriginalUri: Uri?,
        frontCropUri: Uri?,
        backOriginalUri: Uri?,
        backCropUri: Uri?,
        frontFaceCropUri: Uri? = null
    )

    /**
     * Called when an error occurs during document capture.
     *
     * @param text A description of what went wrong
     */
    fun onErrorStamps(text: String)
}
