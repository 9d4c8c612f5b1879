/*
 * Keeps three per-baby lists (stock entries, feeding reactions and food-switch plans) as JSON
 * strings in MMKVStore under separate keys. Every change reads the whole list through readList,
 * edits it in memory and writes the full list back through writeList. The object also holds fixed
 * reference data and calculations that touch no storage.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import java.util.concurrent.TimeUnit

object PetNutritionStore {
    private const val KEY_STOCK = "trs_nutrition_stock"
    private const val KEY_REACTION = "trs_feed_reaction"
    private const val KEY_FOOD_SWITCH = "trs_food_switch"
    private val gson = Gson()

    // Percentage pairs for each day of the seven-day food switch
    val foodSwitchRatios = listOf(
        25 to 75, 25 to 75, 50 to 50, 50 to 50,
        75 to 25, 75 to 25, 100 to 0
    )

    /**
     * Reads every stored entry and filters by babyId, so each call parses the full list.
     */
    fun stock(babyId: String) = readList<NutritionStock>(KEY_STOCK).filter { it.babyId == babyId }

    fun saveStock(item: NutritionStock) {
        // Removes any entry with the same id before appending, so saving an existing item replaces
        // it and moves it to the end.
        val list = readList<NutritionStock>(KEY_STOCK).filter { it.id != item.id }.toMutableList()
        list.add(item)
        writeList(KEY_STOCK, list)
    }

    fun reactions(babyId: String) = readList<FeedReaction>(KEY_REACTION).filter { it.babyId == babyId }

    fun addReaction(babyId: String, food: String, symptom: String) {
        val list = readList<FeedReaction>(KEY_REACTION).toMutableList()
        list.add(FeedReaction(UUID.randomUUID().toString(), babyId, food, symptom, System.currentTimeMillis()))
        writeList(KEY_REACTION, list)
    }

    /**
     * Only the first match is returned; startFoodSwitch keeps at most one plan per babyId.
     */
    fun foodSwitch(babyId: String) = readList<FoodSwitchPlan>(KEY_FOOD_SWITCH).firstOrNull { it.babyId == babyId }

    fun startFoodSwitch(babyId: String) {
        if (babyId.isBlank()) return
        // Dropping the old plan first means a restart resets the start time instead of adding a
        // second plan.
        val list = readList<FoodSwitchPlan>(KEY_FOOD_SWITCH).filter { it.babyId != babyId }.toMutableList()
        list.add(FoodSwitchPlan(babyId, System.currentTimeMillis()))
        writeList(KEY_FOOD_SWITCH, list)
    }

    /**
     * Returns -1 with no plan, otherwise whole days elapsed, clamped to the plan's range. For
     * example, 2.5 days after the start gives 2, which maps to foodSwitchRatios[2], 50 to 50. A
     * clock earlier than startedAt clamps to 0.
     */
    fun foodSwitchDayIndex(babyId: String, now: Long = System.currentTimeMillis()): Int {
        val plan = foodSwitch(babyId) ?: return -1
        val diff = (now - plan.startedAt) / TimeUnit.DAYS.toMillis(1)
        return diff.toInt().coerceIn(0, plan.dayCount - 1)
    }

    val toxinGuides = listOf(
        ToxinGuide("巧克力", "犬猫", "高", "立即停止进食，联系兽医，保留包装说明成分。"),
        ToxinGuide("葡萄/葡萄干", "犬", "高", "尽快就医，途中勿自行催吐除非兽医指导。"),
        ToxinGuide("百合", "猫", "高", "远离花粉，立即就医，冲洗口鼻接触部位。"),
        ToxinGuide("木糖醇", "犬", "高", "紧急就医，注意低血糖与肝损伤症状。"),
        ToxinGuide("对乙酰氨基酚", "猫", "高", "严禁自行用药，立即联系兽医。"),
        ToxinGuide("洋葱/大蒜", "犬猫", "中", "停止进食，记录摄入量与时间，尽快就医。")
    )

    /**
     * Activity is capped at 60 minutes, so it adds at most 8 g/kg. For example, 5 kg, 60 min, not
     * neutered gives 5 × (32 + 8) = 200, with the fraction truncated.
     */
    fun suggestDailyGrams(weightKg: Float, activityMin: Int, neutered: Boolean): Int {
        if (weightKg <= 0f) return 0
        val base = if (neutered) 28f else 32f
        val actFactor = (activityMin / 30f).coerceAtMost(2f) * 4f
        return (weightKg * (base + actFactor)).toInt()
    }

    /**
     * Checks run in order and the first match wins, so temperature warnings hide the age and
     * duration ones.
     */
    fun walkLoadWarning(weightKg: Float, ageMonths: Int, tempC: Int, durationMin: Int): String? {
        if (tempC >= 32) return "气温偏高，缩短户外时长并补水"
        if (tempC <= 0) return "低温注意保暖与肉垫防冻"
        if (ageMonths >= 84 && durationMin > 45) return "老年宠物建议分段休息"
        if (weightKg > 0 && durationMin > 90) return "本次时长偏长，留意跛行与喘息"
        return null
    }

    /**
     * reified lets the TypeToken capture T. Blank or unparsable JSON gives an empty list, and the
     * next write of that key then replaces the stored data.
     */
    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<T>>(raw, object : TypeToken<List<T>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    private fun <T> writeList(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }
}
