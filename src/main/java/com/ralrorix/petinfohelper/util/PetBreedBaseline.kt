/*
 * Looks up fixed reference weight, lifespan, exercise and vaccine values by species and breed, and
 * formats them as one summary line.
 */
package com.ralrorix.petinfohelper.util

/**
 * 本地参考品种基线。
 */
object PetBreedBaseline {
    data class Baseline(
        val species: String,
        val breedKeyword: String,
        val weightMinKg: Float,
        val weightMaxKg: Float,
        val lifespanYears: String,
        val exerciseMin: Int,
        val vaccineNote: String,
    )

    private val items = listOf(
        Baseline("犬", "金毛", 25f, 34f, "10–12", 60, "幼犬基础免疫通常 3 针 + 狂犬"),
        Baseline("犬", "柯基", 10f, 14f, "12–15", 45, "注意体重与腰椎负荷"),
        Baseline("猫", "英短", 3.5f, 7f, "12–20", 30, "室内猫可按年度加强评估"),
        Baseline("猫", "布偶", 4.5f, 9f, "12–17", 25, "关注心肌病筛查建议"),
        Baseline("兔", "垂耳", 1.2f, 2.5f, "7–12", 20, "定期剪牙与粪便监测"),
    )

    fun match(species: String, breed: String): Baseline? {
        // Profiles store "dog" / "cat" / "other"; "other" has only the rabbit baseline.
        val sp = when (species.trim()) { "dog" -> "犬"; "cat" -> "猫"; "other" -> if (breed.contains("兔")) "兔" else ""; else -> species.trim() }
        val br = breed.trim()
        /**
         * A species match whose breed contains the keyword wins; otherwise the first entry of that
         * species is used. For example, 犬 with 小柯基 matches 柯基, while 犬 with 泰迪 falls back to 金毛.
         */
        return items.firstOrNull { it.species == sp && br.contains(it.breedKeyword, ignoreCase = true) }
            ?: items.firstOrNull { it.species == sp }
    }

    fun summaryLine(species: String, breed: String): String {
        // match returns null only for a species with no entry.
        val b = match(species, breed) ?: return "可参考兽医建立个体基线"
        return "参考体重 ${b.weightMinKg}–${b.weightMaxKg} kg · 寿命 ${b.lifespanYears} 年 · 运动 ≥${b.exerciseMin} 分/日"
    }
}
