/*
 * One family member with a display name and a role, kept as a FamilyRole name string.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class FamilyMemberProfile(
    @SerializedName("id")   val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("role") val role: String,
)
