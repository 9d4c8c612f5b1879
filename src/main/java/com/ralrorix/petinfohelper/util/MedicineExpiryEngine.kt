/*
 * Classifies pet medicine items as expired, expiring soon, low on stock or healthy against a clock
 * time the caller supplies, then sorts or counts them. evaluateStatus is the only classifier.
 * sortAndEvaluate and summarizeAlerts each run it once per item with one nowMillis, so passing the
 * same timestamp to both keeps the sorted list and the counts consistent. useOnce and restock
 * return modified copies and leave the input untouched. defaultSeeds builds sample items with
 * times offset from the given now.
 */
package com.ralrorix.petinfohelper.util

import java.util.concurrent.TimeUnit

object MedicineExpiryEngine {
    /**
     * Expiry within this many days, inclusive, counts as EXPIRING_SOON.
     */
    const val EXPIRING_SOON_DAYS = 30L
    /**
     * A remaining count of 1 or less, including 0, counts as LOW_STOCK.
     */
    const val LOW_STOCK_THRESHOLD = 1
    /**
     * A fixed 24-hour span in milliseconds, so day counts are divisions of elapsed time, not
     * calendar dates.
     */
    private val DAY_MS = TimeUnit.DAYS.toMillis(1)

    enum class MedicineCategory(val label: String) {
        INTERNAL_DEWORM("体内驱虫"),
        EXTERNAL_DEWORM("体外驱虫"),
        EAR_CARE("耳道护理"),
        PROBIOTIC("肠胃益生菌"),
        SKIN_SPRAY("皮肤护理"),
        BATH_WASH("洗毛洗护"),
        OTHER("其他常备")
    }

    /**
     * Lower sortPriority sorts first. evaluateStatus checks the states in the same order, so an
     * expiry state always wins over low stock.
     */
    enum class MedicineStatus(val label: String, val sortPriority: Int) {
        EXPIRED("已过期", 0),
        EXPIRING_SOON("30天内临期", 1),
        LOW_STOCK("余量不足", 2),
        HEALTHY("状态良好", 3)
    }

    data class PetMedicineItem(
        val id: String,
        val babyId: String,
        val name: String,
        val category: MedicineCategory,
        val remainingDoses: Int,
        val unit: String = "次",
        val expireAtMillis: Long,
        val lastUsedAtMillis: Long = 0,
        val note: String = ""
    )

    /**
     * daysRemaining is the negative whole number of overdue days for EXPIRED, days rounded up for
     * EXPIRING_SOON, and days rounded down otherwise.
     */
    data class EvaluatedMedicine(
        val item: PetMedicineItem,
        val status: MedicineStatus,
        val daysRemaining: Long,
        val statusText: String
    )

    data class AlertSummary(
        val totalCount: Int,
        val expiredCount: Int,
        val expiringSoonCount: Int,
        val lowStockCount: Int
    ) {
        /**
         * HEALTHY items are left out, so this equals totalCount minus the healthy count.
         */
        val totalAlertCount: Int
            get() = expiredCount + expiringSoonCount + lowStockCount
    }

    // 核心状态计算（精确时间换算，无 LocalDate）
    fun evaluateStatus(item: PetMedicineItem, nowMillis: Long): EvaluatedMedicine {
        val delta = item.expireAtMillis - nowMillis
        // An expiry time exactly equal to nowMillis already counts as expired.
        if (delta <= 0L) {
            // Overdue time is rounded down: 36 hours past gives 1, and anything under a day past
            // gives 0, which shows the text without a number.
            val overdueDays = (-delta / DAY_MS).coerceAtLeast(0L)
            val text = if (overdueDays == 0L) "已过期" else "已过期 $overdueDays 天"
            return EvaluatedMedicine(item, MedicineStatus.EXPIRED, -overdueDays, text)
        }

        // Ceiling division: 29.5 days left becomes 30 and 1 ms left becomes 1, so an unexpired
        // item never shows 0.
        val daysRemaining = ((delta + DAY_MS - 1) / DAY_MS).coerceAtLeast(1L)
        // Exactly 30 days left is still EXPIRING_SOON. 30 days plus 1 ms falls through and is then
        // rounded down to 30.
        if (delta <= (EXPIRING_SOON_DAYS * DAY_MS)) {
            val text = "$daysRemaining 天内临期"
            return EvaluatedMedicine(item, MedicineStatus.EXPIRING_SOON, daysRemaining, text)
        }

        val day = delta / DAY_MS
        // Stock is checked only when expiry is more than 30 days away, so an item with 0 doses
        // that expires soon reports EXPIRING_SOON.
        if (item.remainingDoses <= LOW_STOCK_THRESHOLD) {
            val text = "余量仅 ${item.remainingDoses} ${item.unit}"
            return EvaluatedMedicine(item, MedicineStatus.LOW_STOCK, day, text)
        }

        return EvaluatedMedicine(item, MedicineStatus.HEALTHY, day, "状态良好")
    }

    // 排序：状态优先级 -> 到期时间 -> 剩余量（升序）
    fun sortAndEvaluate(items: List<PetMedicineItem>, nowMillis: Long): List<EvaluatedMedicine> {
        return items
            .map { evaluateStatus(it, nowMillis) }
            .sortedWith(
                compareBy<EvaluatedMedicine> { it.status.sortPriority }
                    .thenBy { it.item.expireAtMillis }
                    .thenBy { it.item.remainingDoses }
            )
    }

    // 告警数量汇总（单次遍历）
    fun summarizeAlerts(items: List<PetMedicineItem>, nowMillis: Long): AlertSummary {
        val evaluated = items.map { evaluateStatus(it, nowMillis) }
        var expired = 0
        var expiringSoon = 0
        var lowStock = 0

        // The when covers every enum value, so each item lands in at most one counter.
        evaluated.forEach { model ->
            when (model.status) {
                MedicineStatus.EXPIRED -> expired++
                MedicineStatus.EXPIRING_SOON -> expiringSoon++
                MedicineStatus.LOW_STOCK -> lowStock++
                MedicineStatus.HEALTHY -> Unit
            }
        }

        return AlertSummary(
            totalCount = evaluated.size,
            expiredCount = expired,
            expiringSoonCount = expiringSoon,
            lowStockCount = lowStock
        )
    }

    // 使用一次：余量减一（不低于 0）并记录使用时间
    fun useOnce(item: PetMedicineItem, nowMillis: Long): PetMedicineItem {
        // The count stays at 0 once used up, and further calls only update lastUsedAtMillis.
        val nextRemaining = (item.remainingDoses - 1).coerceAtLeast(0)
        return item.copy(
            remainingDoses = nextRemaining,
            lastUsedAtMillis = nowMillis
        )
    }

    // 再次购入：余量累加 + 到期时间覆盖
    fun restock(
        item: PetMedicineItem,
        addedDoses: Int,
        newExpireAtMillis: Long
    ): PetMedicineItem {
        // A negative addition is treated as 0, yet the expiry is still replaced with
        // newExpireAtMillis even if that is earlier.
        val safeAddedDoses = addedDoses.coerceAtLeast(0)
        return item.copy(
            remainingDoses = item.remainingDoses + safeAddedDoses,
            expireAtMillis = newExpireAtMillis
        )
    }

    // 默认种子：包含已过期 / 临期 / 低库存样例
    fun defaultSeeds(babyId: String, nowMillis: Long): List<PetMedicineItem> {
        // Evaluated at the same nowMillis, these give one of each alert: the external dewormer at
        // 18 days is EXPIRING_SOON, the internal one at 95 days with 1 dose is LOW_STOCK, and the
        // spray 3 days past is EXPIRED with text showing 3 days. The other three are HEALTHY. Ids
        // embed babyId so each baby gets distinct seed ids.
        return listOf(
            PetMedicineItem(
                id = "med_seed_deworm_ext_$babyId",
                babyId = babyId,
                name = "体外驱虫滴剂",
                category = MedicineCategory.EXTERNAL_DEWORM,
                remainingDoses = 1,
                unit = "支",
                expireAtMillis = nowMillis + (18 * DAY_MS),
                lastUsedAtMillis = nowMillis - (24 * DAY_MS),
                note = "每月一次滴于肩胛骨皮肤"
            ),
            PetMedicineItem(
                id = "med_seed_deworm_int_$babyId",
                babyId = babyId,
                name = "广谱体内驱虫片",
                category = MedicineCategory.INTERNAL_DEWORM,
                remainingDoses = 1,
                unit = "片",
                expireAtMillis = nowMillis + (95 * DAY_MS),
                lastUsedAtMillis = nowMillis - (60 * DAY_MS),
                note = "按体重核算季度喂服"
            ),
            PetMedicineItem(
                id = "med_seed_probiotic_$babyId",
                babyId = babyId,
                name = "肠胃调理益生菌",
                category = MedicineCategory.PROBIOTIC,
                remainingDoses = 8,
                unit = "袋",
                expireAtMillis = nowMillis + (120 * DAY_MS),
                lastUsedAtMillis = nowMillis - (5 * DAY_MS),
                note = "换粮或软便时拌粮使用"
            ),
            PetMedicineItem(
                id = "med_seed_ear_$babyId",
                babyId = babyId,
                name = "植物温和洗耳液",
                category = MedicineCategory.EAR_CARE,
                remainingDoses = 12,
                unit = "次",
                expireAtMillis = nowMillis + (165 * DAY_MS),
                lastUsedAtMillis = nowMillis - (10 * DAY_MS),
                note = "每周清洁耳道并配合棉球擦干"
            ),
            PetMedicineItem(
                id = "med_seed_skin_$babyId",
                babyId = babyId,
                name = "皮肤抑菌护理喷剂",
                category = MedicineCategory.SKIN_SPRAY,
                remainingDoses = 6,
                unit = "次",
                expireAtMillis = nowMillis - (3 * DAY_MS),
                lastUsedAtMillis = nowMillis - (45 * DAY_MS),
                note = "已过效期，建议及时清理更换"
            ),
            PetMedicineItem(
                id = "med_seed_wash_$babyId",
                babyId = babyId,
                name = "低敏燕麦洗毛液",
                category = MedicineCategory.BATH_WASH,
                remainingDoses = 10,
                unit = "次",
                expireAtMillis = nowMillis + (240 * DAY_MS),
                lastUsedAtMillis = nowMillis - (14 * DAY_MS),
                note = "洗浴后注意彻底吹干底层毛发"
            )
        )
    }
}
