/*
 * Keeps four per-pet lists as Gson JSON in MMKVStore, each under one key for all pets: prep
 * checklist items, medical visits, growth targets and medication courses. Reads filter by babyId;
 * every change reads the whole list, edits it in memory and writes it back.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrorix.petinfohelper.data.PetGrowthTarget
import com.ralrorix.petinfohelper.data.PetMedCourse
import com.ralrorix.petinfohelper.data.PetMedicalCase
import com.ralrorix.petinfohelper.data.PetPrepItem

/**
 * 本地清单、就诊、成长目标与用药疗程。
 */
object PetLocalStore {
    private const val KEY_PREP = "local_prep_items"
    private const val KEY_CASES = "local_medical_cases"
    private const val KEY_TARGETS = "local_growth_targets"
    private const val KEY_COURSES = "local_med_courses"

    private val gson = Gson()

    /** Items of one pet and scene, by their order value. */
    fun getPrepItems(babyId: String, scene: String): List<PetPrepItem> =
        readList<PetPrepItem>(KEY_PREP)
            .filter { it.babyId == babyId && it.scene == scene }
            .sortedBy { it.order }

    fun addPrepItem(item: PetPrepItem) {
        writeList(KEY_PREP, readList<PetPrepItem>(KEY_PREP) + item)
    }

    /** Drops every item that matches. */
    fun removePrepItems(match: (PetPrepItem) -> Boolean) {
        writeList(KEY_PREP, readList<PetPrepItem>(KEY_PREP).filterNot(match))
    }

    /** An unknown id changes nothing. */
    fun setPrepDone(id: String, done: Boolean) {
        writeList(KEY_PREP, readList<PetPrepItem>(KEY_PREP).map { if (it.id == id) it.copy(done = done) else it })
    }

    /** Newest visit first. */
    fun getCases(babyId: String): List<PetMedicalCase> =
        readList<PetMedicalCase>(KEY_CASES)
            .filter { it.babyId == babyId }
            .sortedByDescending { it.visitTime }

    fun addCase(case: PetMedicalCase) {
        writeList(KEY_CASES, readList<PetMedicalCase>(KEY_CASES) + case)
    }

    fun getTargets(babyId: String): List<PetGrowthTarget> =
        readList<PetGrowthTarget>(KEY_TARGETS).filter { it.babyId == babyId }

    fun addTarget(target: PetGrowthTarget) {
        writeList(KEY_TARGETS, readList<PetGrowthTarget>(KEY_TARGETS) + target)
    }

    fun getCourses(babyId: String): List<PetMedCourse> =
        readList<PetMedCourse>(KEY_COURSES).filter { it.babyId == babyId }

    /**
     * Removes any course with the same id before appending, so saving an existing course replaces
     * it and moves it to the end.
     */
    fun addCourse(course: PetMedCourse) {
        writeList(KEY_COURSES, readList<PetMedCourse>(KEY_COURSES).filter { it.id != course.id } + course)
    }

    /**
     * Counts one more dose taken and saves the course; returns the updated course, or null without
     * writing anything for an unknown id.
     */
    fun takeCourseDose(id: String): PetMedCourse? {
        val current = readList<PetMedCourse>(KEY_COURSES).firstOrNull { it.id == id } ?: return null
        val updated = current.copy(taken = current.taken + 1)
        addCourse(updated)
        return updated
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
