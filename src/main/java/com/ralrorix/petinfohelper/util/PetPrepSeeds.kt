/*
 * Seeds default checklist items for four scenes the first time a baby is seen. A per-baby boolean
 * in MMKVStore records that seeding happened.
 */
package com.ralrorix.petinfohelper.util

import com.ralrorix.petinfohelper.data.PetPrepItem
import java.util.UUID

object PetPrepSeeds {
    internal const val KEY_DONE = "pet_prep_seeded"

    /** The titles seeded for each scene, in scene and list order; PetStarterSeed clears by them. */
    internal val seedTitles = mapOf(
        "TRAVEL" to listOf("口粮（按天数）", "饮用水", "食碗", "牵引或猫包", "拾便袋", "常用药", "免疫证照片", "垫毯", "小玩具"),
        "BOARDING" to listOf("口粮与进食习惯", "常去医院电话", "过敏说明", "可联系的人", "授权说明"),
        "NEWBIE" to listOf("窝", "主粮", "食碗水碗", "猫砂或尿垫", "第一周观察（食欲/精神/排便）", "隔离安排"),
        "CLINIC" to listOf("症状怎么开始的", "最近饮食", "正在吃的药", "既往就诊", "想问的三个问题", "便样是否需要"),
    )

    fun ensureForBaby(babyId: String) {
        if (babyId.isBlank()) return
        val k = "${KEY_DONE}_$babyId"
        if (MMKVStore.getBoolean(k, false)) return
        // Existing TRAVEL items count as already seeded, so the flag is set without adding
        // duplicates.
        if (PetLocalStore.getPrepItems(babyId, "TRAVEL").isNotEmpty()) {
            MMKVStore.putBoolean(k, true)
            return
        }
        seedTitles.forEach { (scene, titles) -> seedScene(babyId, scene, titles) }
        // The flag is set only after all four scenes are written.
        MMKVStore.putBoolean(k, true)
    }

    private fun seedScene(babyId: String, scene: String, titles: List<String>) {
        // The list index becomes each item's order value, keeping the listed order.
        titles.forEachIndexed { idx, title ->
            PetLocalStore.addPrepItem(
                PetPrepItem(UUID.randomUUID().toString(), babyId, scene, title, "", false, idx)
            )
        }
    }
}
