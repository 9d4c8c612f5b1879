/*
 * One dated entry in a pet's log, tied to a baby id. metrics holds measured values by name, such as
 * "weight" in kg, which the charts and the growth report read; Gson maps the snake_case keys.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetRecord(
    @SerializedName("id")         val id: String,
    @SerializedName("baby_id")    val babyId: String,
    @SerializedName("type")       val type: String,
    @SerializedName("category")   val category: String,
    @SerializedName("timestamp")  val timestamp: Long,
    @SerializedName("title")      val title: String,
    @SerializedName("content")    val content: String,
    @SerializedName("mood")       val mood: String,
    @SerializedName("tags")       val tags: List<String>,
    @SerializedName("media_urls") val mediaUrls: List<String>,
    @SerializedName("location")   val location: String,
    @SerializedName("metrics")    val metrics: Map<String, Float>,
    @SerializedName("favorite")   val favorite: Boolean,
)
