/*
 * Declares the generic feedback call, resolved against the API root; its reply payload is untyped.
 */
package com.ralrorix.petinfohelper.net.api

import retrofit2.http.Body
import retrofit2.http.POST

interface GenericFeedbackApiService {
    @POST("feedback/submit")
    suspend fun submitFeedback(@Body req: GenericFeedbackRequest): ApiResponse<Any?>
}
