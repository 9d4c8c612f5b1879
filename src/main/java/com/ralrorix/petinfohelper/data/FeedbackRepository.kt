/*
 * Submits user feedback to a business endpoint and, if that endpoint rejects the payload as
 * invalid, resends it through a generic endpoint. A boolean flag stored in MMKVStore remembers
 * that switch, so later calls to submit go straight to the generic path. Both paths wrap their
 * calls in safeBusinessCall and return a BusinessResult of FeedbackReceipt.
 */
package com.ralrorix.petinfohelper.data

import com.ralrorix.petinfohelper.net.api.FeedbackApiService
import com.ralrorix.petinfohelper.net.api.FeedbackReceipt
import com.ralrorix.petinfohelper.net.api.FeedbackRequest
import com.ralrorix.petinfohelper.net.api.GenericFeedbackApiService
import com.ralrorix.petinfohelper.net.api.GenericFeedbackRequest
import com.ralrorix.petinfohelper.net.base.BusinessRepository
import com.ralrorix.petinfohelper.net.base.BusinessResult
import com.ralrorix.petinfohelper.net.http.NetworkManager
import com.ralrorix.petinfohelper.util.MMKVStore

/**
 * 意见反馈仓库。
 * 优先走业务通道；若业务通道返回校验失败（如 HTTP 422），自动降级走通用通道，并记住该选择。
 */
class FeedbackRepository : BusinessRepository() {

    private val api = NetworkManager.createBusinessService(FeedbackApiService::class.java)
    private val genericApi = NetworkManager.createService(GenericFeedbackApiService::class.java)

    suspend fun submit(req: FeedbackRequest): BusinessResult<FeedbackReceipt> {
        // Once the flag is true, no later call reaches the business endpoint, because this early
        // return skips everything below it.
        if (MMKVStore.getBoolean(KEY_FEEDBACK_FALLBACK, false)) {
            return submitGeneric(req)
        }

        val businessResult = safeBusinessCall { api.submitFeedback(req) }
        if (businessResult is BusinessResult.Success) {
            MMKVStore.putBoolean(KEY_FEEDBACK_FALLBACK, false)
            return businessResult
        }

        // Only a validation-style failure triggers the switch. Other failures, such as network
        // errors, are returned unchanged at the end and leave the flag untouched.
        if (isValidationFailure(businessResult)) {
            MMKVStore.putBoolean(KEY_FEEDBACK_FALLBACK, true)
            return submitGeneric(req)
        }

        return businessResult
    }

    private suspend fun submitGeneric(req: FeedbackRequest): BusinessResult<FeedbackReceipt> {
        val genericResult = safeBusinessCall {
            genericApi.submitFeedback(
                GenericFeedbackRequest(
                    message = req.content,
                    contactEmail = req.contact,
                    rating = 0,
                )
            )
        }
        // The generic reply body is discarded. On success the caller gets a receipt made on the
        // device, whose id is "local-" plus the current epoch milliseconds and whose submittedAt
        // is null.
        return when (genericResult) {
            is BusinessResult.Success -> BusinessResult.Success(
                FeedbackReceipt(
                    id = "local-${System.currentTimeMillis()}",
                    status = "received",
                    submittedAt = null,
                )
            )
            is BusinessResult.Failure -> genericResult
        }
    }

    private fun isValidationFailure(result: BusinessResult<FeedbackReceipt>): Boolean {
        val failure = result as? BusinessResult.Failure ?: return false
        // Apart from code 422, the failure message is searched for these substrings, so a failure
        // with a different code still counts if its text mentions any of them.
        if (failure.code == HTTP_UNPROCESSABLE_ENTITY) return true

        val raw = failure.message
        return raw.contains("422") ||
            raw.contains("VALIDATION_ERROR") ||
            raw.contains("app_name") ||
            raw.contains("package_name")
    }

    companion object {
        private const val KEY_FEEDBACK_FALLBACK = "feedback_use_generic_channel"
        private const val HTTP_UNPROCESSABLE_ENTITY = 422
    }
}
