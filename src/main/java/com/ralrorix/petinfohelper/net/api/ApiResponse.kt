package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 统一 API 响应封装（适配后端 code/message/data 结构）。
 *
 * 说明：
 * - message 为提示文案。
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T,
    @SerializedName("error_code")
    val errorCode: String? = null,
)
