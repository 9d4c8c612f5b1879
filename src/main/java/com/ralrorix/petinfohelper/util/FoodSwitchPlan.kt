/*
 * A food switch for a babyId that started at startedAt and lasts dayCount days. Every parameter has
 * a default, so Kotlin adds a no-argument constructor and Gson, which builds objects through it,
 * keeps dayCount at 7 when stored JSON lacks the field.
 */
package com.ralrorix.petinfohelper.util

data class FoodSwitchPlan(
    val babyId: String = "",
    val startedAt: Long = 0L,
    val dayCount: Int = 7
)
