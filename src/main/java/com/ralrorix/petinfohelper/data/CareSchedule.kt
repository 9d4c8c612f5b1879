/*
 * A recurring care task for a baby id. nextAt is stamped with the current time when the task is
 * created and again when it is marked done; the task falls due intervalDays days after nextAt.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class CareSchedule(
    @SerializedName("id")            val id: String,
    @SerializedName("baby_id")       val babyId: String,
    @SerializedName("type")          val type: String,
    @SerializedName("title")         val title: String,
    @SerializedName("next_at")       val nextAt: Long,
    @SerializedName("interval_days") val intervalDays: Int,
    @SerializedName("done")          val done: Boolean,
)
