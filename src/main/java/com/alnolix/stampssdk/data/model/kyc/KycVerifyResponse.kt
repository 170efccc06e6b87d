/*
 * Gson-mapped KYC verification reply: success flag, message, session and verification ids and the
 * verification status. Every field may be absent from the reply, so each defaults to null.
 */
package com.alnolix.stampssdk.data.model.kyc

import com.google.gson.annotations.SerializedName

data class KycVerifyResponse(
    @SerializedName("success")
    val success: Boolean? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("session_id")
    val sessionId: String? = null,

    @SerializedName("verification_id")
    val verificationId: String? = null,

    @SerializedName("status")
    val status: String? = null
)
