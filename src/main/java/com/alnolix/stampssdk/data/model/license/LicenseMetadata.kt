/*
 * Nested as metadata in a license request: SDK version plus optional IP.
 */
package com.alnolix.stampssdk.data.model.license

import com.google.gson.annotations.SerializedName

data class LicenseMetadata(
    @SerializedName("ip")
    val ip: String? = null,
    
    @SerializedName("sdk_version")
    val sdkVersion: String
)
