/*
 * Declares suspend Retrofit calls resolved against the client's base URL; both return ApiResponse
 * with an untyped payload.
 */
package com.ralrorix.petinfohelper.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    // 公共请求：提交任意参数
    @POST("common/submit")
    suspend fun submit(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    // 用户资料：返回任意结构
    @GET("user/profile")
    suspend fun getUserProfile(): ApiResponse<Any?>
}
