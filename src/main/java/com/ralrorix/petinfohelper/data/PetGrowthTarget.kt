/*
 * Target value for a named metric under a baby id, with a creation time and an archived flag,
 * mapped from snake_case JSON by Gson.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetGrowthTarget(
    @SerializedName("id")         val id: String,
    @SerializedName("baby_id")    val babyId: String,
    @SerializedName("metric")     val metric: String,
    @SerializedName("value")      val value: Float,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("archived")   val archived: Boolean,
)
