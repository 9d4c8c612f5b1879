/*
 * One member action with its detail and time value; Gson maps the snake_case JSON keys below onto
 * these fields.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class OperationLogEntry(
    @SerializedName("id")        val id: String,
    @SerializedName("member_id") val memberId: String,
    @SerializedName("action")    val action: String,
    @SerializedName("detail")    val detail: String,
    @SerializedName("at")        val at: Long,
)
