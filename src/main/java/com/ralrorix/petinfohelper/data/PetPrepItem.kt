/*
 * One checklist item of a preparation scene ("TRAVEL", "BOARDING", "NEWBIE" or "CLINIC") for a
 * baby id; order sets its place within the scene.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetPrepItem(
    @SerializedName("id")      val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("scene")   val scene: String,
    @SerializedName("title")   val title: String,
    @SerializedName("note")    val note: String,
    @SerializedName("done")    val done: Boolean,
    @SerializedName("order")   val order: Int,
)
