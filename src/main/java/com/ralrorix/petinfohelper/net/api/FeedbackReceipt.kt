package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 意见反馈回执。submittedAt 为空表示服务端未给出提交时间。
 */
data class FeedbackReceipt(
    @SerializedName("id") val id: String,
    @SerializedName("status") val status: String,
    @SerializedName("submitted_at") val submittedAt: Long?,
)
