/*
 * Gson-mapped license reply carrying an access token, its type and expiry, a session id, jti, step
 * and license.
 */
package com.alnolix.stampssdk.data.model.license

import com.google.gson.annotations.SerializedName

/**
 * expiresAt is kept as an unparsed string.
 */
data class LicenseResponse(
    @SerializedName("access_token")
    val accessToken: String,
    
    @SerializedName("token_type")
    val tokenType: String,
    
    @SerializedName("expires_at")
    val expiresAt: String,
    
    @SerializedName("session_id")
    val sessionId: String,
    
    @SerializedName("jti")
    val jti: String,
    
    @SerializedName("step")
    val step: Int,
    
    @SerializedName("license")
    val license: String
)
