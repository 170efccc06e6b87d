/*
 * Callbacks that end a camera session: photo URIs with optional face crop, a video URI, an error
 * text, or cancellation.
 */
package com.alnolix.stampssdk.sdk.interfaces

import android.net.Uri

interface PhotoVideoCaptureListener {
    fun onPhotoCameraCapture(frontOriginalUri: Uri?, frontCropUri: Uri?, backOriginalUri: Uri?, backCropUri: Uri?, frontFaceCropUri: Uri? = null)
    fun onVideoCameraCapture(uri: Uri?)
    fun onErrorCameraCaptured(errorText :String)
    fun onCanceledUserCamera()
}
