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
    private const val MED_SEED_ID_PREFIX = "med_seed_"

    fun clearStarter(petId: String) {
        // A seeded item keeps its seed title and an empty note.
        PetLocalStore.removePrepItems {
            it.babyId == petId && it.note.isEmpty() && PetPrepSeeds.seedTitles[it.scene]?.contains(it.title) == true
        }
        MMKVStore.putBoolean("${PetPrepSeeds.KEY_DONE}_$petId", true)

        // Seed medicine ids start with med_seed_. PetMedicineStore keys its flag by the normalized id.
        PetMedicineStore.getAll(petId)
            .filter { it.id.startsWith(MED_SEED_ID_PREFIX) }
            .forEach { PetMedicineStore.delete(it.id) }
        MMKVStore.putBoolean(PetMedicineStore.KEY_SEED_PREFIX + PetMedicineStore.normalizeBabyId(petId), true)
    }
}
