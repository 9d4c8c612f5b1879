/*
 * Serves the breed catalogue from the bundled asset breeds.json, as groups and their breeds. No
 * breed API exists, so nothing goes over the network. The asset is read through the application
 * context that MMKVStore.init keeps, parsed once and cached in this instance; force reads it
 * again. A missing or unreadable asset gives empty lists, which the pickers show as a retry.
 * Breed ids are groupId * 1000 plus the breed's 1-based place in its group, so they stay the same
 * while the asset's order does.
 */
package com.ralrorix.petinfohelper.data

import com.google.gson.Gson
import com.ralrorix.petinfohelper.net.api.MagCircle
import com.ralrorix.petinfohelper.net.api.MagGroup
import com.ralrorix.petinfohelper.util.MMKVStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 品种目录（本地 assets/breeds.json）。
 */
class BreedRepository {

    private class Catalogue(val groups: List<Group>?)
    private class Group(val id: Int, val name: String, val breeds: List<String>?)

    private var cache: List<Group>? = null

    suspend fun groups(force: Boolean = false): List<MagGroup> =
        load(force).map { MagGroup(it.id, it.name) }

    suspend fun circles(groupId: Int, force: Boolean = false): List<MagCircle> =
        load(force).firstOrNull { it.id == groupId }?.let { circlesOf(it) }.orEmpty()

    suspend fun allCircles(): List<MagCircle> = load(false).flatMap { circlesOf(it) }

    private fun circlesOf(group: Group): List<MagCircle> =
        group.breeds.orEmpty().mapIndexed { i, name -> MagCircle(group.id * 1000 + i + 1, name, "") }

    /** A failed read is not cached, so the next call tries again. */
    private suspend fun load(force: Boolean): List<Group> {
        if (!force) cache?.let { return it }
        val groups = withContext(Dispatchers.IO) {
            runCatching {
                MMKVStore.appContext.assets.open(ASSET).bufferedReader().use { reader ->
                    Gson().fromJson(reader, Catalogue::class.java)?.groups
                }
            }.getOrNull()
        } ?: return emptyList()
        cache = groups
        return groups
    }

    companion object {
        private const val ASSET = "breeds.json"
    }
}
