/*
 * Builds a seasonal archive receipt on the device after an optional suspending delay, with no
 * network access. The summary joins the year, season, pet, species, task counts, score and badge,
 * and the receipt number draws on a shared counter.
 */
package com.ralrorix.petinfohelper.data

import com.ralrorix.petinfohelper.util.SeasonalCareEngine

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.delay

/**
 * 季节档案提交仓库（演示版）。
 *
 * 在本地生成提交回执，不访问网络。
 */
object MockSeasonalSyncRepository {

    data class SyncReceipt(
        val receiptNo: String,
        val syncedAt: Long,
        val summary: String,
        val offlineFallback: Boolean = false
    )

    /**
     * Every caller of this object shares this counter, and AtomicInteger keeps its increments
     * distinct across concurrent coroutines.
     */
    private val sequence = AtomicInteger(1000)

    suspend fun submitSeasonArchive(
        year: Int,
        season: SeasonalCareEngine.Season,
        petName: String,
        species: String,
        evaluation: SeasonalCareEngine.SeasonalEvaluation,
        note: String,
        nowMillis: Long = System.currentTimeMillis(),
        delayMs: Long = 260L
    ): SyncReceipt {
        if (delayMs > 0L) delay(delayMs)

        val receiptNo = generateReceiptNo(nowMillis)
        val safePetName = petName.trim().ifBlank { "爱宠" }
        /**
         * Any species that resolveSpecies does not map to CAT, including unrecognised values, gets
         * the dog label.
         */
        val speciesLabel = if (SeasonalCareEngine.resolveSpecies(species) == SeasonalCareEngine.PetSpeciesKind.CAT) {
            "猫咪"
        } else {
            "犬类"
        }

        val summary = buildString {
            append("${year}年 ${season.label} · ${safePetName}（$speciesLabel）")
            append(" · 完成 ${evaluation.completedTasks}/${evaluation.totalTasks}")
            append(" · 得分 ${evaluation.hazardScore} 分（${evaluation.grade.badge}）")
            if (note.isNotBlank()) append(" · 备注：${note.trim()}")
        }

        return SyncReceipt(
            receiptNo = receiptNo,
            syncedAt = nowMillis,
            summary = summary,
            offlineFallback = false
        )
    }

    internal fun generateReceiptNo(nowMillis: Long): String {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(nowMillis))
        val seq = sequence.getAndIncrement() % 9000 + 1000
        // With the first counter value of 1000, seq is 1000 % 9000 + 1000 = 2000. At nowMillis
        // 5000 the salt is 5 xor 2000 = 2005, printed as "07D5". Only this four-hex-digit salt,
        // not seq itself, follows the yyyyMMdd day in the receipt number.
        val salt = ((nowMillis / 1000L) xor seq.toLong()) and 0xFFFF
        val saltText = String.format(Locale.US, "%04X", salt.toInt())
        return "SSN-$day-$saltText"
    }
}
