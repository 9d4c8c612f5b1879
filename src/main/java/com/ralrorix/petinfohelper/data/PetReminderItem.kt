/*
 * One reminder for a baby id, due at dueAt; snoozeUntil hides it until that time and 0 means not
 * snoozed.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetReminderItem(
    @SerializedName("id")           val id: String,
    @SerializedName("baby_id")      val babyId: String,
    @SerializedName("title")        val title: String,
    @SerializedName("due_at")       val dueAt: Long,
    @SerializedName("done")         val done: Boolean,
    @SerializedName("snooze_until") val snoozeUntil: Long,
)
