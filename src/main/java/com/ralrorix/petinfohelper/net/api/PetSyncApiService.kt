/*
 * Declares the pet sync calls, resolved against the pet base URL: bootstrap reads the cloud state
 * and push sends the whole local state; both payloads are untyped.
 */
package com.ralrorix.petinfohelper.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PetSyncApiService {
    @GET("sync/bootstrap")
    suspend fun bootstrap(): ApiResponse<Any?>

    @POST("sync/push")
    suspend fun push(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>
}
