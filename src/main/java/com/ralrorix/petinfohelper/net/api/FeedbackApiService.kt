/*
 * Declares the business-channel feedback call, resolved against the business base URL; it returns
 * the server's receipt.
 */
package com.ralrorix.petinfohelper.net.api

import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackApiService {
    @POST("feedback")
    suspend fun submitFeedback(@Body req: FeedbackRequest): ApiResponse<FeedbackReceipt>
}
