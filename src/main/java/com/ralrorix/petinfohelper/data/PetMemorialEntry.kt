/*
 * Marks a pet's profile as a memorial: when it was archived and the remembered day as text.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetMemorialEntry(
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("at")      val at: Long,
    @SerializedName("day")     val day: String,
)
