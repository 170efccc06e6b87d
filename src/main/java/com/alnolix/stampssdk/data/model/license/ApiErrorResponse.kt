/*
 * Gson-mapped error reply: status code and message are required, while event id and error code
 * default to null.
 */
package com.alnolix.stampssdk.data.model.license

import com.google.gson.annotations.SerializedName

data class ApiErrorResponse(
    @SerializedName("eventId")
    val eventId: String? = null,
    
    @SerializedName("statusCode")
    val statusCode: Int,
    
    @SerializedName("errorCode")
    val errorCode: String? = null,
    
    @SerializedName("message")
    val message: String
)
