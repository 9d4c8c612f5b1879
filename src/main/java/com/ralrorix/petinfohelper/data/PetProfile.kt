/*
 * One pet's profile as the wizard and the intake dialog save it. species is "dog", "cat" or
 * "other"; gender is 0 unknown, 1 male, 2 female; birthdayMs is local midnight of the birthday, or
 * 0 when unset. isDefault marks the current pet, which PetProfileStore keeps unique. ageText is
 * worked out from birthdayMs on each read and is not stored.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName
import java.util.Calendar

data class PetProfile(
    @SerializedName("id")          val id: String,
    @SerializedName("name")        val name: String,
    @SerializedName("species")     val species: String,
    @SerializedName("breed")       val breed: String,
    @SerializedName("gender")      val gender: Int,
    @SerializedName("birthday_ms") val birthdayMs: Long,
    @SerializedName("weight_kg")   val weightKg: Float,
    @SerializedName("height_cm")   val heightCm: Float,
    @SerializedName("sterilized")  val sterilized: Boolean,
    @SerializedName("personality") val personality: List<String>,
    @SerializedName("avatar")      val avatar: String,
    @SerializedName("is_default")  val isDefault: Boolean,
) {
    /**
     * Whole calendar months since the birthday: 14 months gives "1岁2个月", 24 gives "2岁", 5 gives
     * "5个月" and under one month "未满1个月". No birthday, or one in the future, gives "".
     */
    val ageText: String
        get() {
            if (birthdayMs <= 0L) return ""
            val birth = Calendar.getInstance().apply { timeInMillis = birthdayMs }
            val now = Calendar.getInstance()
            var months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 +
                now.get(Calendar.MONTH) - birth.get(Calendar.MONTH)
            if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) months -= 1
            if (months < 0) return ""
            val years = months / 12
            val rest = months % 12
            return when {
                years == 0 && rest == 0 -> "未满1个月"
                years == 0 -> "${rest}个月"
                rest == 0 -> "${years}岁"
                else -> "${years}岁${rest}个月"
            }
        }
}
