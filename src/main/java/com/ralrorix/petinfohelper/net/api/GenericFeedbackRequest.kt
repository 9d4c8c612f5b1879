package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 意见反馈请求（通用通道）。
 */
data class GenericFeedbackRequest(
    @SerializedName("message") val message: String,
    @SerializedName("contact_email") val contactEmail: String,
    @SerializedName("rating") val rating: Int,
)
