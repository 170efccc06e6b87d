/*
 * Serialized license request body, keyed in snake_case by its SerializedName annotations.
 */
package com.alnolix.stampssdk.data.model.license

import com.google.gson.annotations.SerializedName

/**
 * Origin and product default to android and kyc; callers pass the rest.
 */
data class LicenseRequest(
    @SerializedName("license")
    val license: String,
    
    @SerializedName("origin")
    val origin: String = "android",
    
    @SerializedName("product")
    val product: String = "kyc",
    
    @SerializedName("product_version")
    val productVersion: String,
    
    @SerializedName("app_id")
    val appId: String,
    
    @SerializedName("metadata")
    val metadata: LicenseMetadata
)
