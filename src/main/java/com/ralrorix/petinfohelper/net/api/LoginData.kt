package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 登录结果：会话 token 与用户信息。
 */
data class LoginData(
    @SerializedName("token") val token: String,
    @SerializedName("user") val user: UserInfo,
)
