/*
 * Keeps pet profiles and each pet's records, care schedules, habit checks, photos and milestones
 * as Gson JSON lists in MMKVStore. Each kind has one list covering all pets, told apart by babyId;
 * photos, which carry no babyId, get one list per pet. The current pet is the profile marked
 * isDefault: saving a default profile or calling setCurrent clears the mark on every other one.
 * Every read parses the whole list and every change rewrites it.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.HabitCheck
import com.ralrorix.petinfohelper.data.PetMilestone
import com.ralrorix.petinfohelper.data.PetPhoto
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetRecord
import java.util.UUID

/**
 * 宠物档案与按档案划分的记录、护理计划、习惯、照片、里程碑。
 */
object PetProfileStore {
    private const val KEY_PROFILES = "pet_profiles"
    private const val KEY_RECORDS = "pet_records"
    private const val KEY_SCHEDULES = "pet_schedules"
    private const val KEY_HABITS = "pet_habits"
    private const val KEY_PHOTOS_PREFIX = "pet_photos_"
    private const val KEY_MILESTONES = "pet_milestones"

    private val gson = Gson()

    /** Every stored profile, in the order they were first saved. */
    val profiles: List<PetProfile> get() = readList(KEY_PROFILES)

    /** Records of every pet. */
    val records: List<PetRecord> get() = readList(KEY_RECORDS)

    /**
     * The profile marked isDefault, or the first profile when none is marked; null with no
     * profiles.
     */
    fun getCurrentProfile(): PetProfile? {
        val all = profiles
        return all.firstOrNull { it.isDefault } ?: all.firstOrNull()
    }

    /** An unknown id changes nothing. */
    fun setCurrent(id: String) {
        val all = profiles
        if (all.none { it.id == id }) return
        writeList(KEY_PROFILES, all.map { it.copy(isDefault = it.id == id) })
    }

    /**
     * Replaces the profile with the same id in place, or appends a new one. A default profile
     * becomes the only default one.
     */
    fun saveProfile(p: PetProfile) {
        val all = profiles.map { old ->
            if (p.isDefault && old.isDefault) old.copy(isDefault = false) else old
        }.toMutableList()
        val idx = all.indexOfFirst { it.id == p.id }
        if (idx >= 0) all[idx] = p else all.add(p)
        writeList(KEY_PROFILES, all)
    }

    fun getRecords(babyId: String): List<PetRecord> = records.filter { it.babyId == babyId }

    fun getSchedules(babyId: String): List<CareSchedule> =
        readList<CareSchedule>(KEY_SCHEDULES).filter { it.babyId == babyId }

    fun addSchedule(schedule: CareSchedule) {
        writeList(KEY_SCHEDULES, readList<CareSchedule>(KEY_SCHEDULES) + schedule)
    }

    /** Replaces the schedule with the same id in place; an unknown id changes nothing. */
    fun updateSchedule(schedule: CareSchedule) {
        writeList(
            KEY_SCHEDULES,
            readList<CareSchedule>(KEY_SCHEDULES).map { if (it.id == schedule.id) schedule else it }
        )
    }

    fun getHabits(babyId: String): List<HabitCheck> =
        readList<HabitCheck>(KEY_HABITS).filter { it.babyId == babyId }

    /**
     * Checks the habit for that day, or removes the check when the pet already has one for the
     * same habit and day.
     */
    fun toggleHabit(babyId: String, name: String, day: String) {
        val list = readList<HabitCheck>(KEY_HABITS).toMutableList()
        val removed = list.removeAll { it.babyId == babyId && it.habit == name && it.day == day }
        if (!removed) {
            list.add(HabitCheck(UUID.randomUUID().toString(), babyId, name, day, System.currentTimeMillis()))
        }
        writeList(KEY_HABITS, list)
    }

    fun getPhotos(babyId: String): List<PetPhoto> = readList(KEY_PHOTOS_PREFIX + babyId)

    fun getMilestones(babyId: String): List<PetMilestone> =
        readList<PetMilestone>(KEY_MILESTONES).filter { it.babyId == babyId }

    fun addMilestone(milestone: PetMilestone) {
        writeList(KEY_MILESTONES, readList<PetMilestone>(KEY_MILESTONES) + milestone)
    }

    /**
     * A missing, blank or unparseable value reads as an empty list.
     */
    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<T>>(raw, object : TypeToken<List<T>>() {}.type)
        }.getOrNull().orEmpty()
    }

    private fun <T> writeList(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }
}
