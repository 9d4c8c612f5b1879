/*
 * One feeding reaction noted for a babyId: the food, the symptom seen and when it was noted.
 */
package com.ralrorix.petinfohelper.util

data class FeedReaction(
    val id: String,
    val babyId: String,
    val food: String,
    val symptom: String,
    val time: Long
)
