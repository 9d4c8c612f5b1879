/*
 * Base class of repositories that call business endpoints. safeBusinessCall turns every outcome
 * of one call into a BusinessResult and never throws: a success code (ApiConfig.isSuccessV2) gives
 * Success with the payload; any other code gives Failure with that code and the message plus the
 * error_code; an HTTP error gives Failure with the HTTP status and the error body text; any other
 * exception gives Failure with a null code and the exception message.
 */
package com.ralrorix.petinfohelper.net.base

import com.ralrorix.petinfohelper.net.api.ApiConfig
import com.ralrorix.petinfohelper.net.api.ApiResponse
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

abstract class BusinessRepository {

    protected suspend fun <T> safeBusinessCall(block: suspend () -> ApiResponse<T>): BusinessResult<T> {
        return try {
            val resp = block()
            if (ApiConfig.isSuccessV2(resp.code)) {
                BusinessResult.Success(resp.data)
            } else {
                // Gson may leave message null; "参数错误 VALIDATION_ERROR" is a typical result.
                BusinessResult.Failure(resp.code, listOfNotNull(resp.message, resp.errorCode).joinToString(" "))
            }
        } catch (e: HttpException) {
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            BusinessResult.Failure(e.code(), body?.ifBlank { null } ?: e.message())
        } catch (e: CancellationException) {
            // Cancellation is not a failure of the call; the caller's coroutine stops.
            throw e
        } catch (e: Exception) {
            BusinessResult.Failure(null, e.message ?: e.javaClass.simpleName)
        }
    }
}
