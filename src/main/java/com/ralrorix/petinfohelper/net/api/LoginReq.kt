package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 手机号 + 验证码登录请求。
 */
data class LoginReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String,
)
