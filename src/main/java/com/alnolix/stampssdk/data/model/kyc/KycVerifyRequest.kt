/*
 * Serialized KYC verification request body: the cropped front and back images in base64 (the back
 * may be missing) and the device location, keyed in snake_case by its SerializedName annotations.
 */
package com.alnolix.stampssdk.data.model.kyc

import com.google.gson.annotations.SerializedName

data class KycVerifyRequest(
    @SerializedName("front_image")
    val frontImage: String,

    @SerializedName("back_image")
    val backImage: String? = null,

    @SerializedName("latitude")
    val latitude: Double,

    @SerializedName("longitude")
    val longitude: Double
)
