/*
 * Behavior tag with a name, an emoji and an integer order value; Gson reads sort_order into
 * sortOrder.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetBehaviorTag(
    @SerializedName("id")         val id: String,
    @SerializedName("name")       val name: String,
    @SerializedName("emoji")      val emoji: String,
    @SerializedName("sort_order") val sortOrder: Int,
)
