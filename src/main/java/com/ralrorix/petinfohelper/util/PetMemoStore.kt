/*
 * Stores a pet name, a JSON list of memo records and a reminder count in MMKVStore, and works out
 * a daily posting streak from the records. Records are always read back sorted newest first, and
 * every add or delete rewrites the whole list. The streak counts calendar days in the device's
 * default time zone.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrorix.petinfohelper.data.RecordItem
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

object PetMemoStore {
    private const val KEY_RECORDS = "petmemo_records"
    private const val KEY_PET_NAME = "petmemo_pet_name"
    private const val KEY_REMINDERS = "petmemo_reminders"
    const val DEFAULT_PET_NAME = "栗子"

    private val gson = Gson()

    fun getPetName(): String {
        return MMKVStore.getString(KEY_PET_NAME).ifBlank { DEFAULT_PET_NAME }
    }

    /**
     * Rejects a name that is empty after trimming, leaves the stored name unchanged and returns
     * false.
     */
    fun savePetName(name: String): Boolean {
        val clean = name.trim()
        if (clean.isEmpty()) return false
        MMKVStore.putString(KEY_PET_NAME, clean)
        return true
    }

    fun getRecords(): List<RecordItem> {
        val raw = MMKVStore.getString(KEY_RECORDS)
        if (raw.isBlank()) return emptyList()

        return (runCatching {
            gson.fromJson<List<RecordItem>>(
                raw,
                object : TypeToken<List<RecordItem>>() {}.type
            )
        }.getOrNull() ?: emptyList())
            .sortedByDescending { it.createdAt }
    }

    fun addRecord(content: String, createdAt: Long = System.currentTimeMillis()): RecordItem {
        val item = RecordItem(
            id = UUID.randomUUID().toString(),
            content = content.trim(),
            createdAt = createdAt
        )
        // Putting the new item first keeps the list newest first for the usual current-time add.
        // An older createdAt is put in its right place on the next read, which sorts again.
        val records = getRecords().toMutableList()
        records.add(0, item)
        persist(records)
        return item
    }

    fun deleteRecord(id: String) {
        val remained = getRecords().filterNot { it.id == id }
        persist(remained)
    }

    private fun persist(records: List<RecordItem>) {
        MMKVStore.putString(KEY_RECORDS, gson.toJson(records))
    }

    /**
     * A stored negative count reads as zero.
     */
    fun getPendingReminderCount(): Int = MMKVStore.getInt(KEY_REMINDERS, 0).coerceAtLeast(0)

    fun getContinuousDays(): Int {
        val records = getRecords()
        if (records.isEmpty()) return 0

        val days = records
            .map { dayIndex(it.createdAt) }
            .toSortedSet()
            .toList()
            .asReversed()

        val todayIndex = dayIndex(System.currentTimeMillis())
        // The streak may end yesterday, so a run is not lost before today's first record. If
        // neither today nor yesterday has a record, the streak is 0.
        var cursor = if (days.contains(todayIndex)) {
            todayIndex
        } else if (days.contains(todayIndex - 1)) {
            todayIndex - 1
        } else {
            return 0
        }

        // Example: with records on days 20100, 20099 and 20097 and today 20100, the loop counts
        // 20100 and 20099, stops at 20098 and returns 2.
        var streak = 0
        while (days.contains(cursor)) {
            streak += 1
            cursor -= 1
        }
        return streak
    }

    // Encodes a date as its local day number since the epoch, so New Year follows 31 Dec.
    private fun dayIndex(timeMillis: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = timeMillis
        return Math.floorDiv(timeMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET), 86_400_000L)
    }
}
