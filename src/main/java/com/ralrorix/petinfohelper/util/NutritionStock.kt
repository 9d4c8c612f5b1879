/*
 * Holds one stock entry: its name, grams remaining and expiry value, keyed by babyId.
 */
package com.ralrorix.petinfohelper.util

data class NutritionStock(
    val id: String,
    val babyId: String,
    val name: String,
    val gramsLeft: Float,
    val expireAt: Long
)
