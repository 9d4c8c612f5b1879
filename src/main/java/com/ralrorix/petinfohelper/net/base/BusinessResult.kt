/*
 * Outcome of a business call: Success carries the payload; Failure carries the response or HTTP
 * code (null when no reply came) and a message to search or show.
 */
package com.ralrorix.petinfohelper.net.base

sealed class BusinessResult<out T> {
    data class Success<out T>(val data: T) : BusinessResult<T>()
    data class Failure(val code: Int?, val message: String) : BusinessResult<Nothing>()
}
