/*
 * Opens ScanStampsActivity for the activity that builds it and hands the outcome to a
 * PhotoVideoCaptureListener. The result launcher is registered when the object is built, so it
 * must be built in the activity's onCreate. RESULT_OK carries the five image URIs; any other
 * result is an error when it carries an "error_message" extra, and a cancel otherwise.
 */
package com.alnolix.stampssdk.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.alnolix.stampssdk.sdk.interfaces.PhotoVideoCaptureListener
import com.alnolix.stampssdk.utils.Constants

class PhotoVideoCameraSDK(private val activity: AppCompatActivity, private val listener: PhotoVideoCaptureListener) {

    private val cameraLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK) {
                listener.onPhotoCameraCapture(
                    uriExtra(data, "uri_front_original"),
                    uriExtra(data, "uri_front_crop"),
                    uriExtra(data, "uri_back_original"),
                    uriExtra(data, "uri_back_crop"),
                    uriExtra(data, "uri_front_face_crop")
                )
            } else {
                val errorMessage = data?.getStringExtra("error_message")
                if (errorMessage != null) listener.onErrorCameraCaptured(errorMessage)
                else listener.onCanceledUserCamera()
            }
        }

    /**
     * ScanStampsActivity reads no extra for this; the value goes to the Constants flag.
     */
    fun setIsEnableModelStamps(isEnableModelStamps: Boolean) {
        Constants.IS_ENABLE_MODEL_STAMPS = isEnableModelStamps
    }

    fun startCameraPhoto() {
        // ScanStampsActivity reads the process type from "init_process" and defaults to 1.
        val intent = Intent(activity, ScanStampsActivity::class.java)
        intent.putExtra("init_process", activity.intent.getIntExtra("init_process", 1))
        cameraLauncher.launch(intent)
    }

    private fun uriExtra(data: Intent?, key: String): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableExtra(key, Uri::class.java)
        else @Suppress("DEPRECATION") (data?.getParcelableExtra<Parcelable>(key) as? Uri)
}
