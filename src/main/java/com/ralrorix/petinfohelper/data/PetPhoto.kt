/*
 * One photo of a pet, by its image URI.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetPhoto(
    @SerializedName("url") val url: String,
)
