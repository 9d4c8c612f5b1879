/*
 * A milestone in a pet's life for a baby id, dated in epoch milliseconds; Gson maps the snake_case
 * keys.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetMilestone(
    @SerializedName("id")         val id: String,
    @SerializedName("baby_id")    val babyId: String,
    @SerializedName("title")      val title: String,
    @SerializedName("date")       val date: Long,
    @SerializedName("note")       val note: String,
    @SerializedName("age_months") val ageMonths: Int,
    @SerializedName("favorite")   val favorite: Boolean,
    @SerializedName("photo_url")  val photoUrl: String,
)
