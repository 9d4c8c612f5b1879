package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 意见反馈请求（业务通道）。contact 可为空字符串。
 */
data class FeedbackRequest(
    @SerializedName("content") val content: String,
    @SerializedName("contact") val contact: String,
)
