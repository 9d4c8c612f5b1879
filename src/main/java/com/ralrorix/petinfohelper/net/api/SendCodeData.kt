package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 发送验证码结果：验证码有效秒数。
 */
data class SendCodeData(
    @SerializedName("expire_seconds") val expireSeconds: Int,
)
