/*
 * Keeps local pet profiles and records in step with a remote service and stores the sync
 * bookkeeping in MMKVStore. Local edits call markDirty(); sync() then calls bootstrap to count the
 * remote babies and records, and pushes the full local state. Only a push whose code passes
 * ApiConfig.isSuccessV2 clears the pending and blocked flags, stamps the sync time and saves the
 * counts. The getters return what the last such push saved.
 */
package com.ralrorix.petinfohelper.util

import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetRecord
import com.ralrorix.petinfohelper.net.api.ApiConfig
import com.ralrorix.petinfohelper.net.api.PetSyncApiService
import com.ralrorix.petinfohelper.net.http.NetworkManager

/**
 * Pet 域数据同步管理（Bootstrap / Push）。
 */
object PetSyncManager {
    private const val KEY_PENDING = "pet_sync_pending"
    private const val KEY_LAST_SYNC = "pet_sync_last_at"
    private const val KEY_CLOUD_BABIES = "pet_sync_cloud_babies"
    private const val KEY_CLOUD_RECORDS = "pet_sync_cloud_records"
    private const val KEY_REMOTE_BLOCKED = "pet_sync_remote_blocked"

    private val api: PetSyncApiService by lazy {
        NetworkManager.createPetService(PetSyncApiService::class.java)
    }

    /**
     * Outcome of sync(): NotLoggedIn is returned before any request, Degraded when a push fails
     * with an auth-like error, Failed when an exception escapes the inner handling, and Success
     * otherwise, even if nothing was pushed.
     */
    sealed class SyncResult {
        data class Success(val pushed: Int, val pulled: Int) : SyncResult()
        data class Degraded(val reason: String) : SyncResult()
        data class Failed(val reason: String) : SyncResult()
        object NotLoggedIn : SyncResult()
    }

    fun hasPending(): Boolean = MMKVStore.getBoolean(KEY_PENDING, false)
    fun lastSyncAt(): Long = MMKVStore.getLong(KEY_LAST_SYNC, 0L)
    fun cloudBabyCount(): Int = MMKVStore.getInt(KEY_CLOUD_BABIES, 0)
    fun cloudRecordCount(): Int = MMKVStore.getInt(KEY_CLOUD_RECORDS, 0)
    val isRemoteBlocked: Boolean get() = MMKVStore.getBoolean(KEY_REMOTE_BLOCKED, false)

    fun markDirty() {
        MMKVStore.putBoolean(KEY_PENDING, true)
    }

    suspend fun sync(): SyncResult {
        if (!UserPrefs.isLoggedIn()) return SyncResult.NotLoggedIn
        return runCatching {
            // A failed bootstrap is swallowed and gives no counts, so a later successful push
            // keeps the stored cloud counts.
            val bootstrap = runCatching { api.bootstrap() }.getOrNull()
            val counts = bootstrap?.data?.let { extractCounts(it) }

            val pushResult = runCatching { api.push(buildPushPayload()) }
            pushResult.exceptionOrNull()?.let { t ->
                if (isAuthError(t)) {
                    MMKVStore.putBoolean(KEY_REMOTE_BLOCKED, true)
                    // This return leaves sync() itself, skipping the success bookkeeping, so the
                    // pending flag stays set while the blocked flag is raised.
                    return SyncResult.Degraded("远端暂不可用，已切换本地模式")
                }
            }
            val pushResp = pushResult.getOrNull()
            // pushed counts profiles only. For example, a successful push of 3 profiles and 20
            // records reports pushed = 3, and pulled is the remote baby count. A non-auth failure
            // or a non-success code gives pushed = 0.
            val pushed = if (pushResp != null && ApiConfig.isSuccessV2(pushResp.code)) {
                MMKVStore.putBoolean(KEY_PENDING, false)
                MMKVStore.putBoolean(KEY_REMOTE_BLOCKED, false)
                MMKVStore.putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                counts?.let {
                    MMKVStore.putInt(KEY_CLOUD_BABIES, it.first)
                    MMKVStore.putInt(KEY_CLOUD_RECORDS, it.second)
                }
                PetProfileStore.profiles.size
            } else 0
            SyncResult.Success(pushed, counts?.first ?: 0)
        }.getOrElse { SyncResult.Failed(it.message ?: "同步失败") }
    }

    suspend fun pushPending(): SyncResult = sync()

    private fun isAuthError(t: Throwable?): Boolean {
        val msg = t?.message.orEmpty()
        // Matches substrings of the exception message, so a message such as "HTTP 401
        // Unauthorized" counts as an auth error.
        return msg.contains("403") || msg.contains("Forbidden") || msg.contains("401")
    }

    private fun extractCounts(data: Any?): Pair<Int, Int> {
        // Reads the sizes of the lists under "babies" and "records", and any other shape counts as
        // zero. For example, a map whose "babies" list has two items and which has no "records"
        // list gives (2, 0).
        val map = data as? Map<*, *> ?: return Pair(0, 0)
        val babies = (map["babies"] as? List<*>)?.size ?: 0
        val records = (map["records"] as? List<*>)?.size ?: 0
        return Pair(babies, records)
    }

    /**
     * Every push sends every stored profile and record, and the remaining collections are always
     * sent empty.
     */
    private fun buildPushPayload(): Map<String, Any> {
        val babies = PetProfileStore.profiles.map { it.toBabyPayload() }
        val records = PetProfileStore.records.map { it.toRecordPayload() }
        return mapOf(
            "babies" to babies,
            "records" to records,
            "special_records" to emptyList<Any>(),
            "milestones" to emptyList<Any>(),
            "photos" to emptyList<Any>(),
            "albums" to emptyList<Any>()
        )
    }

    /**
     * Renames local fields to the remote keys, for example name to nickname and weightKg to
     * birth_weight.
     */
    fun PetProfile.toBabyPayload(): Map<String, Any?> = mapOf(
        "id" to id,
        "nickname" to name,
        "gender" to gender,
        "birth_time_ms" to birthdayMs,
        "birth_weight" to weightKg,
        "birth_height" to heightCm,
        "avatar_url" to avatar,
        "is_current" to isDefault
    )

    fun PetRecord.toRecordPayload(): Map<String, Any?> = mapOf(
        "id" to id,
        "baby_id" to babyId,
        "type" to type,
        "category" to category,
        "timestamp" to timestamp,
        "title" to title,
        "content" to content,
        "mood" to mood,
        "tags" to tags,
        "media_urls" to mediaUrls,
        "location" to location,
        "metrics" to metrics,
        "favorite" to favorite
    )
}
