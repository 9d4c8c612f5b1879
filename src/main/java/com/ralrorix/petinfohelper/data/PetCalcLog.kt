/*
 * One tool run tied to a baby id, storing text summaries of its input and result plus a timestamp;
 * Gson maps the snake_case keys.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetCalcLog(
    @SerializedName("id")             val id: String,
    @SerializedName("baby_id")        val babyId: String,
    @SerializedName("tool")           val tool: String,
    @SerializedName("input_summary")  val inputSummary: String,
    @SerializedName("result_summary") val resultSummary: String,
    @SerializedName("timestamp")      val timestamp: Long,
)
