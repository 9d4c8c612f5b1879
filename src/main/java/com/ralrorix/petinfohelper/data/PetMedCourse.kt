/*
 * Medication course for a baby id with drug, dosage, doses per day, days, start time and doses
 * taken, plus values derived from them.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

data class PetMedCourse(
    @SerializedName("id")       val id: String,
    @SerializedName("baby_id")  val babyId: String,
    @SerializedName("drug")     val drug: String,
    @SerializedName("dosage")   val dosage: String,
    @SerializedName("per_day")  val perDay: Int,
    @SerializedName("days")     val days: Int,
    @SerializedName("start_at") val startAt: Long,
    @SerializedName("taken")    val taken: Int,
    @SerializedName("archived") val archived: Boolean,
) {
    val totalTimes: Int get() = perDay * days
    /**
     * Fraction of doses taken, clamped to 0..1; for example, 3 per day for 2 days with 9 taken
     * gives 1.0, and a zero total gives 0.
     */
    val progress: Float get() = if (totalTimes > 0) (taken.toFloat() / totalTimes).coerceIn(0f, 1f) else 0f
    /**
     * With a zero total, any taken count of 0 or more counts as finished.
     */
    val finished: Boolean get() = taken >= totalTimes
}
