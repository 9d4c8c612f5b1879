/*
 * Removes the starter data seeded for one pet: the checklist items PetPrepSeeds adds to four
 * scenes and the medicine items PetMedicineStore adds from MedicineExpiryEngine.defaultSeeds. Items
 * the user added stay. Both "seeded" flags are then set, so the ensure calls made when a page is
 * drawn do not add the starter data again.
 */
package com.ralrorix.petinfohelper.util

/**
 * 清除当前宠物的预置清单与药箱条目。
 */
object PetStarterSeed {
    /** The flag names PetPrepSeeds and PetMedicineStore use. */
    private const val KEY_PREP_SEEDED = "pet_prep_seeded"
    private const val KEY_MED_SEEDED_PREFIX = "trs_pet_medicines_seeded_"
    private const val MED_SEED_ID_PREFIX = "med_seed_"

    /** The titles PetPrepSeeds.ensureForBaby seeds, by scene. */
    private val prepSeedTitles = mapOf(
        "TRAVEL" to setOf("口粮（按天数）", "饮用水", "食碗", "牵引或猫包", "拾便袋", "常用药", "免疫证照片", "垫毯", "小玩具"),
        "BOARDING" to setOf("口粮与进食习惯", "常去医院电话", "过敏说明", "可联系的人", "授权说明"),
        "NEWBIE" to setOf("窝", "主粮", "食碗水碗", "猫砂或尿垫", "第一周观察（食欲/精神/排便）", "隔离安排"),
        "CLINIC" to setOf("症状怎么开始的", "最近饮食", "正在吃的药", "既往就诊", "想问的三个问题", "便样是否需要"),
    )

    fun clearStarter(petId: String) {
        // A seeded item keeps its seed title and an empty note.
        PetLocalStore.removePrepItems {
            it.babyId == petId && it.note.isEmpty() && prepSeedTitles[it.scene]?.contains(it.title) == true
        }
        MMKVStore.putBoolean("${KEY_PREP_SEEDED}_$petId", true)

        // Seed medicine ids start with med_seed_. PetMedicineStore keys its flag by the trimmed id,
        // with blank ids as "default_pet".
        PetMedicineStore.getAll(petId)
            .filter { it.id.startsWith(MED_SEED_ID_PREFIX) }
            .forEach { PetMedicineStore.delete(it.id) }
        MMKVStore.putBoolean(KEY_MED_SEEDED_PREFIX + petId.trim().ifBlank { "default_pet" }, true)
    }
}
