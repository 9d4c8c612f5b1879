/*
 * Keeps per-pet seasonal care state in MMKVStore as JSON lists: checked task ids and a note for
 * each pet, year and season, plus archive records. Every read loads and decodes the whole list for
 * a key, and every write rewrites it. Check and note buckets are keyed by normalized pet id, year
 * and season code. toggleTask reads the current set and then writes it back.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PetSeasonalStore {

    /**
     * Each key holds one JSON array that covers all pets.
     */
    private const val KEY_CHECKS = "trs_seasonal_checks_v1"
    private const val KEY_NOTES = "trs_seasonal_notes_v1"
    private const val KEY_ARCHIVES = "trs_seasonal_archives_v1"

    private val gson = Gson()

    fun getCheckedIds(
        babyId: String,
        year: Int,
        season: SeasonalCareEngine.Season
    ): Set<String> {
        // Normalizing here and in setCheckedIds lets blank or padded ids find the same bucket.
        val normalizedBabyId = normalizeBabyId(babyId)
        return readList<CheckBucket>(KEY_CHECKS)
            .firstOrNull {
                it.babyId == normalizedBabyId &&
                        it.year == year &&
                        it.seasonCode == season.code
            }
            ?.checkedIds
            .orEmpty()
            .toSet()
    }

    fun setCheckedIds(
        babyId: String,
        year: Int,
        season: SeasonalCareEngine.Season,
        ids: Set<String>
    ) {
        val normalizedBabyId = normalizeBabyId(babyId)
        val list = readList<CheckBucket>(KEY_CHECKS).toMutableList()
        // Removing before adding keeps at most one bucket per pet, year and season, so the new set
        // replaces the old one rather than merging with it.
        list.removeAll {
            it.babyId == normalizedBabyId &&
                    it.year == year &&
                    it.seasonCode == season.code
        }
        list.add(
            CheckBucket(
                babyId = normalizedBabyId,
                year = year,
                seasonCode = season.code,
                checkedIds = ids.toList()
            )
        )
        writeList(KEY_CHECKS, list)
    }

    fun toggleTask(
        babyId: String,
        year: Int,
        season: SeasonalCareEngine.Season,
        taskId: String
    ): Set<String> {
        // With {a} stored and taskId "b", the result is {a, b}; toggling "a" instead leaves {}.
        val current = getCheckedIds(babyId, year, season).toMutableSet()
        if (current.contains(taskId)) {
            current.remove(taskId)
        } else {
            current.add(taskId)
        }
        setCheckedIds(babyId, year, season, current)
        return current
    }

    fun getNote(
        babyId: String,
        year: Int,
        season: SeasonalCareEngine.Season
    ): String {
        val normalizedBabyId = normalizeBabyId(babyId)
        return readList<NoteBucket>(KEY_NOTES)
            .firstOrNull {
                it.babyId == normalizedBabyId &&
                        it.year == year &&
                        it.seasonCode == season.code
            }
            ?.note
            .orEmpty()
    }

    fun saveNote(
        babyId: String,
        year: Int,
        season: SeasonalCareEngine.Season,
        note: String
    ) {
        val normalizedBabyId = normalizeBabyId(babyId)
        val list = readList<NoteBucket>(KEY_NOTES).toMutableList()
        list.removeAll {
            it.babyId == normalizedBabyId &&
                    it.year == year &&
                    it.seasonCode == season.code
        }
        list.add(
            NoteBucket(
                babyId = normalizedBabyId,
                year = year,
                seasonCode = season.code,
                note = note.trim()
            )
        )
        writeList(KEY_NOTES, list)
    }

    fun getArchives(babyId: String): List<SeasonalCareEngine.SeasonalArchiveRecord> {
        val normalizedBabyId = normalizeBabyId(babyId)
        return readList<SeasonalCareEngine.SeasonalArchiveRecord>(KEY_ARCHIVES)
            .filter { it.babyId == normalizedBabyId }
            .sortedByDescending { it.archivedAt }
    }

    fun getLatestArchive(
        babyId: String,
        year: Int,
        season: SeasonalCareEngine.Season
    ): SeasonalCareEngine.SeasonalArchiveRecord? {
        return getArchives(babyId).firstOrNull {
            it.year == year && it.seasonCode == season.code
        }
    }

    fun saveArchive(record: SeasonalCareEngine.SeasonalArchiveRecord) {
        val list = readList<SeasonalCareEngine.SeasonalArchiveRecord>(KEY_ARCHIVES)
            .toMutableList()

        // Replacing by id turns this into an upsert. The babyId is normalized like every other
        // bucket's, so getArchives finds the record.
        list.removeAll { it.id == record.id }
        list.add(record.copy(babyId = normalizeBabyId(record.babyId)))

        writeList(KEY_ARCHIVES, list)
    }

    private fun normalizeBabyId(babyId: String): String {
        // For example, "  " becomes "default_pet" and " a " becomes "a".
        return babyId.trim().ifBlank { "default_pet" }
    }

    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        // A missing or blank value reads as an empty list.
        if (raw.isBlank()) return emptyList()

        // JSON that fails to parse also reads as empty, so the next write for this key saves only
        // the new entry.
        return runCatching {
            gson.fromJson<List<T>>(
                raw,
                object : TypeToken<List<T>>() {}.type
            )
        }.getOrNull().orEmpty()
    }

    private fun <T> writeList(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }

    private data class CheckBucket(
        val babyId: String,
        val year: Int,
        val seasonCode: String,
        val checkedIds: List<String>
    )

    private data class NoteBucket(
        val babyId: String,
        val year: Int,
        val seasonCode: String,
        val note: String
    )
}
