/*
 * Keeps every pet's medicine items in one JSON list under a single MMKVStore key, and gives
 * per-pet views of that list. Each public call reads the whole list, filters or replaces entries,
 * then writes the whole list back. Pets share one stored array and are told apart only by their
 * normalized babyId. Dose and expiry changes come from MedicineExpiryEngine; this store only looks
 * items up and saves the results.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PetMedicineStore {
    private const val KEY_MEDICINES = "trs_pet_medicines_v1"
    internal const val KEY_SEED_PREFIX = "trs_pet_medicines_seeded_"

    private val gson = Gson()

    /**
     * Seeding runs at most once per normalized babyId. The flag is set whether seeds were added or
     * the pet already had items, so deleting all items later does not bring the defaults back.
     */
    fun ensureSeeded(babyId: String, nowMillis: Long = System.currentTimeMillis()) {
        val safeBabyId = normalizeBabyId(babyId)
        val seedKey = KEY_SEED_PREFIX + safeBabyId
        if (MMKVStore.getBoolean(seedKey, false)) return

        val existing = getAll(safeBabyId)
        if (existing.isEmpty()) {
            val all = readAllRaw().toMutableList()
            all += MedicineExpiryEngine.defaultSeeds(safeBabyId, nowMillis)
            writeAllRaw(all)
        }

        MMKVStore.putBoolean(seedKey, true)
    }

    fun getAll(babyId: String): List<MedicineExpiryEngine.PetMedicineItem> {
        val safeBabyId = normalizeBabyId(babyId)
        return readAllRaw().filter { item -> item.babyId == safeBabyId }
    }

    fun getEvaluated(babyId: String, nowMillis: Long = System.currentTimeMillis()): List<MedicineExpiryEngine.EvaluatedMedicine> {
        return MedicineExpiryEngine.sortAndEvaluate(getAll(babyId), nowMillis)
    }

    fun alertSummary(babyId: String, nowMillis: Long = System.currentTimeMillis()): MedicineExpiryEngine.AlertSummary {
        return MedicineExpiryEngine.summarizeAlerts(getAll(babyId), nowMillis)
    }

    /**
     * Replacement matches on id across all pets, not only this item's pet. An item with a new id
     * is appended, and an updated item moves to the end of the stored list.
     */
    fun addOrUpdate(item: MedicineExpiryEngine.PetMedicineItem) {
        val normalized = item.copy(babyId = normalizeBabyId(item.babyId))
        val all = readAllRaw().filterNot { old -> old.id == normalized.id }.toMutableList()
        all += normalized
        writeAllRaw(all)
    }

    /**
     * Returns null without writing anything when this pet has no item with the given id.
     */
    fun useOnce(babyId: String, itemId: String, nowMillis: Long = System.currentTimeMillis()): MedicineExpiryEngine.PetMedicineItem? {
        val current = getAll(normalizeBabyId(babyId)).firstOrNull { it.id == itemId } ?: return null
        val updated = MedicineExpiryEngine.useOnce(current, nowMillis)
        addOrUpdate(updated)
        return updated
    }

    fun restock(babyId: String, itemId: String, addedDoses: Int, newExpireAtMillis: Long): MedicineExpiryEngine.PetMedicineItem? {
        val current = getAll(normalizeBabyId(babyId)).firstOrNull { it.id == itemId } ?: return null
        val updated = MedicineExpiryEngine.restock(current, addedDoses, newExpireAtMillis)
        addOrUpdate(updated)
        return updated
    }

    fun delete(itemId: String) {
        writeAllRaw(readAllRaw().filterNot { item -> item.id == itemId })
    }

    /**
     * Surrounding spaces are dropped, and every blank id falls back to the same fixed id, so all
     * blank ids share one pet's items.
     */
    internal fun normalizeBabyId(babyId: String): String {
        return babyId.trim().ifBlank { "default_pet" }
    }

    /**
     * A missing, blank or unparseable value reads as an empty list instead of throwing.
     */
    private fun readAllRaw(): List<MedicineExpiryEngine.PetMedicineItem> {
        val raw = MMKVStore.getString(KEY_MEDICINES)
        if (raw.isBlank()) return emptyList()

        return runCatching {
            gson.fromJson<List<MedicineExpiryEngine.PetMedicineItem>>(
                raw,
                object : TypeToken<List<MedicineExpiryEngine.PetMedicineItem>>() {}.type
            )
        }.getOrNull() ?: emptyList()
    }

    private fun writeAllRaw(items: List<MedicineExpiryEngine.PetMedicineItem>) {
        MMKVStore.putString(KEY_MEDICINES, gson.toJson(items))
    }
}
