/*
 * Keeps a most-recent-first list of up to eight MagCircle entries as JSON in MMKVStore.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrorix.petinfohelper.net.api.MagCircle

object PetRecentBreeds {
    private const val KEY = "qc_recent_breeds"
    private val gson = Gson()

    fun remember(circle: MagCircle) {
        // Removing the same id first moves a repeat to the front, never duplicating it.
        val next = load().filterNot { it.id == circle.id }.toMutableList()
        next.add(0, circle)
        MMKVStore.putString(KEY, gson.toJson(next.take(8)))
    }

    fun load(): List<MagCircle> {
        val raw = MMKVStore.getString(KEY)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<MagCircle>>() {}.type
        // Malformed JSON yields an empty list instead of throwing.
        return runCatching { gson.fromJson<List<MagCircle>>(raw, type) }.getOrNull().orEmpty()
    }
}
