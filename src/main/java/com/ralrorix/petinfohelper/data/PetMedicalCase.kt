/*
 * One clinic visit for a baby id: when, where, the complaint and the cost. followUpAt is 0 when no
 * return visit is set.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetMedicalCase(
    @SerializedName("id")            val id: String,
    @SerializedName("baby_id")       val babyId: String,
    @SerializedName("visit_time")    val visitTime: Long,
    @SerializedName("hospital_name") val hospitalName: String,
    @SerializedName("doctor")        val doctor: String,
    @SerializedName("complaint")     val complaint: String,
    @SerializedName("diagnosis")     val diagnosis: String,
    @SerializedName("prescription")  val prescription: String,
    @SerializedName("total_cost")    val totalCost: Float,
    @SerializedName("follow_up_at")  val followUpAt: Long,
)
